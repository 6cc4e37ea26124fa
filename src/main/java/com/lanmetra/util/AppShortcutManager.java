/*
 * Turns the navigation items of the root application structure into dynamic launcher shortcuts.
 * loadData walks the items in order and skips any without a navigation handler or name. It
 * serialises each remaining handler to JSON and Base64-encodes it into a deep-link URI aimed at
 * DeepLinkActivity. It then publishes the list, capped at the platform's per-activity shortcut
 * limit.
 */
package com.lanmetra.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.DeepLinkActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Publishes the app's root tabs as launcher shortcuts, each opening its tab through a sap deep link.
 */
public class AppShortcutManager {
    private static AppShortcutManager instance = null;

    public static AppShortcutManager getInstance() {
        if (instance == null) {
            instance = new AppShortcutManager();
        }
        return instance;
    }

    public void loadData() {
        Context context = TheChurchApp.getAppContext();
        ApplicationStructure structure = ApplicationInstance.getRootInstance().getStructure();
        // With no structure or no items it returns before publishing, so shortcuts published
        // earlier stay in place.
        if (structure == null || structure.navigationItems == null) {
            return;
        }

        int maxCount = ShortcutManagerCompat.getMaxShortcutCountPerActivity(context);
        List<ShortcutInfoCompat> shortcuts = new ArrayList<>();
        for (NavigationItem item : structure.navigationItems) {
            // Later items are dropped once the platform limit is reached; with a limit of 4 and
            // six usable items, only the first four get shortcuts.
            if (shortcuts.size() >= maxCount) {
                break;
            }

            NavigationHandler handler = item.getNavigationHandler();
            if (handler == null || StringUtils.isEmpty(item.getName())) {
                continue;
            }

            // URL_SAFE swaps + and / for - and _, and NO_WRAP omits line breaks, so the encoded
            // JSON fits in a single URI path segment.
            String encodedHandler = Base64.encodeToString(handler.toJson().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sap3dd475://sap/" + encodedHandler), context, DeepLinkActivity.class);

            // IDs count only shortcuts already added: for items A (skipped), B and C, B gets tab_0
            // and C gets tab_1.
            shortcuts.add(new ShortcutInfoCompat.Builder(context, "tab_" + shortcuts.size())
                    .setShortLabel(item.getName())
                    .setIntent(intent)
                    .build());
        }

        // This replaces the whole dynamic set, so tabs no longer in the structure lose their
        // shortcuts.
        ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts);
    }
}
