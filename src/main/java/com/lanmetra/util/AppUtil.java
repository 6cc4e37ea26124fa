/*
 * Static helpers used across the app's screens: they build and refresh the toolbar and overflow
 * menus, keep the chat badge count and install identifiers in shared preferences, and launch
 * dialer, email and browser intents, showing a toast when that fails. The menu code reads the
 * current ApplicationInstance, MediaPlaybackManager and favorites handler state each time it runs,
 * so it has to run again after that state changes. updateChatBadge does this by saving the count
 * and invalidating the current activity's options menu. Several helpers act on TheChurchApp's
 * current activity or application context rather than on a context they are given. Several return
 * without doing anything when an object they need is missing or the context is not an Activity.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiClient;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandlers;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesState;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesType;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.widgets.BadgeDrawable;
import com.lanmetra.widgets.TCAShareActionProvider;
import com.lanmetra.widgets.appMenu.AppMenuHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.google.android.gms.security.ProviderInstaller;

public class AppUtil
{
    /**
     * Sets the start margin, which flips with layout direction; a null params object is ignored,
     * so callers need no null check of their own.
     */
    public static void setMarginStartCompat(ViewGroup.MarginLayoutParams marginLayoutParams, int start) {
        if (marginLayoutParams == null) {
            return;
        }
        marginLayoutParams.setMarginStart(start);
    }

    /**
     * Same as setMarginStartCompat, but for the end margin.
     */
    public static void setMarginEndCompat(ViewGroup.MarginLayoutParams marginLayoutParams, int end) {
        if (marginLayoutParams == null) {
            return;
        }
        marginLayoutParams.setMarginEnd(end);
    }

    /**
     * Adds or removes the now-playing and chat items so their presence matches current state, then
     * applies the top bar when the context is a BaseActivity. Each item is added only when missing
     * and removed only when present, so calling this on every menu rebuild never duplicates an
     * item.
     */
    public static void configureToolbarMenu(Menu menu, Context context)
    {
        boolean suppressActionBar = false;
        if (context instanceof Activity)
        {
            Activity activity = (Activity)context;
            // Any non-null "suppress_actionbar" extra, even an empty string, skips everything
            // below, including the top bar setup.
            if (activity.getIntent() != null && activity.getIntent().getStringExtra("suppress_actionbar") != null) {
                suppressActionBar = true;
            }
        }
        if (suppressActionBar) {
            return;
        }

        boolean showNowPlaying = false;
        // The now-playing item is wanted while playback is active or while a queue exists, even if
        // nothing is playing.
        if (MediaPlaybackManager.getInstance().isActive() || MediaPlaybackManager.getInstance().hasQueue() ) {
            showNowPlaying = true;
        }

        MenuItem nowPlayingItem = menu.findItem(R.id.nowPlayingButton);
        if (nowPlayingItem == null && showNowPlaying) {
            nowPlayingItem = menu.add(0, R.id.nowPlayingButton, 0, R.string.nowplaying_button);
            nowPlayingItem.setIcon(R.drawable.title_bar_now_playing);
            nowPlayingItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            if (nowPlayingItem != null && !showNowPlaying) {
                menu.removeItem(R.id.nowPlayingButton);
            }
        }

        //handle chat button
        MenuItem chatItem = menu.findItem(R.id.menuitem_chat);
        // Chat is offered only when enabled and when this activity is not already the
        // chat-associated screen (see isChatAssociated), so the chat screen does not show a button
        // that leads back to itself.
        boolean showChat = ApplicationInstance.getCurrentInstance().isChatEnabled() && !AppUtil.isChatAssociated(context);
        if (chatItem != null) {
            if(!showChat) {
                menu.removeItem(R.id.menuitem_chat);
            }
        } else if (showChat) {
            chatItem = menu.add(0, R.id.menuitem_chat, 1, R.string.button_chat);
            chatItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // A new chat item gets a BadgeDrawable icon so the saved unread count can be drawn
            // over it.
            chatItem.setIcon(new BadgeDrawable(R.drawable.icon_bar_chat));
        }

        // The badge is refreshed on every call from the count stored by saveChatBadgeNumber. If
        // the chat item's icon is not a BadgeDrawable, no count is drawn.
        if(showChat && chatItem.getIcon() instanceof BadgeDrawable)
        {
            int savedChatBadgeNumber = getSavedChatBadgeNumber();
            ((BadgeDrawable) chatItem.getIcon()).setBadgeCount(savedChatBadgeNumber);
        }
        // Runs last so the top bar is built from the final set of menu items.
        if(context instanceof BaseActivity) {
             ((BaseActivity)context).createTopBar().setStyle(0).setMenu(menu).apply();
        }
    }

    /**
     * Stores the count under "savedChatBadgeNumber"; apply() writes to disk in the background, but
     * the in-memory value can be read back at once by getSavedChatBadgeNumber.
     */
    public static void saveChatBadgeNumber(int number)
    {
        SharedPreferences prefs = TheChurchApp.getDefaultPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("savedChatBadgeNumber", number);
        edit.apply();
    }

    /**
     * Walks this app's tasks and moves to the front the first one whose base intent carries
     * CATEGORY_LAUNCHER, then stops. If no task matches it only logs, and any exception is logged
     * rather than thrown.
     */
    public static void restoreLauncherTask() {
        ActivityManager am = (ActivityManager)getAppContext().getSystemService(Context.ACTIVITY_SERVICE);

        if (am == null) {
            Log.e("AppUtil", "ActivityManager unavailable");
            return;
        }

        try {
            List<ActivityManager.AppTask> appTasks = am.getAppTasks();
            for (ActivityManager.AppTask task : appTasks) {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                Set<String> cats = info.baseIntent.getCategories();
                if (cats != null && cats.contains(Intent.CATEGORY_LAUNCHER)) {
                    task.moveToFront();
                    return;
                }
            }

            Log.e("AppUtil", "Could not restore launcher task");
        }catch (Exception e){
            Log.e("AppUtil",e.getLocalizedMessage());
        }
    }

    public static void dialPhoneNumber(Context context, String number)
    {
        // Every non-digit is dropped, including a leading plus sign: "+1 (23) 45-6" becomes
        // "123456".
        String tel = number.replaceAll("\\D", "");

        try {
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.setData(Uri.parse("tel:" + tel));
            context.startActivity(dialIntent);
        } catch (Exception e) {
            // Reached, for example, when no installed app handles ACTION_DIAL; the user sees a
            // toast instead of a crash.
            showToast(context, context.getString(R.string.error_cannot_place_call));
            Log.e("AppUtil", "Call failed to " + tel, e);
        }

    }

    /**
     * Does nothing when chat is disabled. Otherwise it builds a navigation handler for "chat",
     * marks it with the root-app and chat associations, and navigates from TheChurchApp's current
     * activity. A null handler means no navigation.
     */
    public static void openChat() {

        if (!ApplicationInstance.getChatProviderInstance().isChatEnabled()) {
            return;
        }

        NavigationHandler handler = NavigationHandler.CreateHandler("chat", (String) null);
        if (handler != null) {
            handler.setExtraWithRootAppAssociation();
            handler.setExtraWithChatAssociation();
            handler.navigate(TheChurchApp.getCurrentActivity());
        }
    }

    /**
     * Saving before invalidating matters: the rebuilt menu reads the badge from preferences, so
     * the reverse order would show the old count.
     */
    public static void updateChatBadge(int count) {

        saveChatBadgeNumber(count);
        Activity activity = TheChurchApp.getCurrentActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Resolves the resource, following references, and returns its float value. Any other type,
     * such as an integer or a dimension, yields 1f.
     */
    public static float getFloatResource(int id) {
        TypedValue outValue = new TypedValue();
        TheChurchApp.getAppContext().getResources().getValue(id, outValue, true);
        if (outValue.type == TypedValue.TYPE_FLOAT) {
            return outValue.getFloat();
        }
        return 1f;
    }

    /**
     * Returns the stored long as text only when it is positive; a missing key reads as 0 and gives
     * null. For example, a stored 42 returns "42".
     */
    public static String getAppInstallUid() {
        SharedPreferences prefs = TheChurchApp.getDefaultPreferences();
        long oldPrefInstall = prefs.getLong("app_install_uid", 0);
        if (oldPrefInstall > 0) {
            return String.valueOf(oldPrefInstall);
        }
        return null;
    }

    /**
     * Returns a per-install id that is kept in the no-backup preferences and created there on
     * first use. Both writes use commit(), so they are on disk before the method returns.
     */
    public static String getUserInstallId() {
        SharedPreferences backupPrefs = TheChurchApp.getNoBackupPreferences();
        String userInstallId = backupPrefs.getString("user_install_id", null);

        if (userInstallId == null) {
            SharedPreferences prefs = TheChurchApp.getDefaultPreferences();
            userInstallId = prefs.getString("user_install_id", null);
            //Remove the id from the default preferences and store it in the no backup prefs
            prefs.edit().remove("user_install_id").commit();
            backupPrefs.edit().putString("user_install_id", userInstallId).commit();
        }

        // Still null means neither store held an id. A random UUID is made and saved, so every
        // later call returns the same value.
        if (userInstallId == null) {
            userInstallId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = backupPrefs.edit();
            editor.putString("user_install_id", userInstallId);
            editor.commit();
        }

        return userInstallId;
    }

    public static Context getAppContext()
    {
        return TheChurchApp.getAppContext();
    }

    /**
     * Milliseconds since the epoch, read through a Calendar for the default time zone and locale.
     */
    public static long getCurrentTime()
    {
        return currentDate().getTime();
    }

    /**
     * Returns the current date
     */
    public static java.util.Date currentDate()
    {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        return calendar.getTime();
    }

    /**
     * Opens a chooser for ACTION_SEND. Subject and body extras are added only when they are
     * non-null. Any failure inside the try, including a context that is not an Activity, ends in a
     * toast and a log entry instead of an exception.
     */
    public static void sendEmail(Context context, String subject, String body)
    {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            if (subject != null) {
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (body != null) {
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            }
            emailIntent.setType("plain/text");
            ((Activity) context).startActivity(Intent.createChooser(emailIntent, context.getString(R.string.email_chooser)));
        } catch (Exception e) {
            showToast(context, "Could not launch email application");
            Log.e("AppUtil", "Could not send email", e);
        }
    }

    public static void showToast(Context context, String msg)
    {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Uses the application context, so it works without an activity at hand.
     */
    public static void showAppToast(String msg){
        Toast toast = Toast.makeText(getAppContext().getApplicationContext(),msg,Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Passes the message to ignoreMessage, whose body is empty, so nothing is shown.
     */
    public static void showToastInApp(String msg){
        ignoreMessage(getAppContext(),msg);
    }

    // Intentionally does nothing
    public static void ignoreMessage(Context context, String msg) {

    }

    /**
     * A null field is ignored. SHOW_IMPLICIT asks for the keyboard as a soft request, which the
     * system may decline.
     */
    public static void showKeyboard(EditText editText, Context context)
    {
        if (editText == null)
            return;

        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Only an Activity context is handled. The keyboard is hidden using the window token of the
     * activity's decor view, so no focused view needs to be known.
     */
    public static void hideKeyboard(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        View view = null;

        if (activity.getWindow() != null) {
            view = activity.getWindow().getDecorView();
        }

        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager)getAppContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * If the string is malformed, url stays null; openBrowser then fails inside its own try block
     * and shows its "Could not launch browser" toast.
     */
    public static void openUrl(Context context, String urlString)
    {
        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            Log.e("AppUtil", "Malformed URL", e);
        }

        openBrowser(context, url);
    }

    public static void openBrowser(Context context, URL url)
    {
        try {
            Intent readyIntent = new Intent(Intent.ACTION_VIEW);
            readyIntent.setData(Uri.parse(url.toExternalForm()));
            context.startActivity(readyIntent);

        } catch (Exception e) {
            showToast(context, "Could not launch browser");
            Log.e("AppUtil", "Intent calling external browser failed", e);
        }
    }

    /**
     * True only for an Activity whose intent carries a non-empty "associated_chat" extra. Any
     * other context gives false.
     */
    public static boolean isChatAssociated(Context context) {
        boolean result = false;
        if (context instanceof Activity)
        {
            Activity activity = (Activity)context;
            result = StringUtils.isNotEmpty(activity.getIntent().getStringExtra("associated_chat"));
        }

        return result;
    }

    /**
     * Returns null unless three checks pass in order: the context is an Activity, it has a
     * non-empty "associated_appkey" extra, and an instance is registered for that key.
     */
    public static ApplicationInstance getAssociatedInstance(Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }

        Activity activity = (Activity)context;

        String associatedKey = activity.getIntent().getStringExtra("associated_appkey");

        if (!StringUtils.isNotEmpty(associatedKey)) {
            return null;
        }

        if (!ApplicationInstance.hasInstanceForKey(associatedKey)) {
            return null;
        }

        return ApplicationInstance.getInstance(associatedKey);
    }

    /**
     * Sets the visibility and title of the favorites items that addKebabMenuItems adds hidden. If
     * either item is not in the menu, it is skipped.
     */
    public static void updateFavoritesMenuItems(Menu menu) {

        ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
        FavoritesHandler appFavoritesHandler = FavoritesHandlers.getInstance().getHandler(FavoritesType.APPS);

        MenuItem addRemoveFavorite = menu.findItem(R.id.menuitem_favorites_addremove);
        if (addRemoveFavorite != null) {

            // Visible only when the apps favorites handler is ready, the root instance allows
            // favorites, and the current app key is set and differs from the default key, compared
            // without case. The default app itself can therefore never be added to favorites.
            boolean visible = appFavoritesHandler.state == FavoritesState.READY_FOR_ACTION
                    && ApplicationInstance.getRootInstance().isFavoritesEnabled()
                    && instance.appKey != null && !instance.appKey.equalsIgnoreCase(ApiClient.getDefaultAppKey());

            if(visible)
                addRemoveFavorite.setTitle(appFavoritesHandler.hasResource(instance) ? R.string.favorites_action_remove : R.string.favorites_action_add);
            addRemoveFavorite.setVisible(visible);
        }

        MenuItem setAsHome = menu.findItem(R.id.menuitem_set_as_home);
        if (setAsHome != null) {
            // Uses the same conditions as the favorites item, plus canBecomeHome on the current
            // instance.
            boolean visible = appFavoritesHandler.state == FavoritesState.READY_FOR_ACTION
                    && ApplicationInstance.getRootInstance().isFavoritesEnabled()
                    && instance.appKey != null && !instance.appKey.equalsIgnoreCase(ApiClient.getDefaultAppKey())
                    && instance.canBecomeHome();
            setAsHome.setVisible(visible);
        }
    }

    /**
     * Only a BaseActivity can be refreshed; any other current activity, or none, is left as it is.
     */
    public static void refreshMainScreen() {
        Activity activity = TheChurchApp.getCurrentActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity)activity).refresh();
        }
    }

    /**
     * Fills the overflow menu once per menu. The disabled title item acts as a marker, so later
     * calls return early. Menu rows come from the "kebab_menu" feed cache. The favorites and
     * set-as-home items are added hidden, and updateFavoritesMenuItems decides whether they show.
     */
    public static void addKebabMenuItems(Menu menu, Context context) {

        if (menu.findItem(R.id.kebab_menu_title) != null) {
            return;
        }

        AppMenuHandler handler = new AppMenuHandler();
        handler.feedCacheKey = "kebab_menu";
        handler.loadData();

        if (menu.findItem(R.id.kebab_menu_title) == null) {
            // A disabled item at order 0 shows the current app's title as a header.
            MenuItem item1 = menu.add(0, R.id.kebab_menu_title, 0, ApplicationInstance.getCurrentInstance().getTitle());
            item1.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_NEVER);
            item1.setEnabled(false);
        }
        // Each row that gets a menu item takes this value as both its item id and its order,
        // starting at 1.
        int id = 1;
        if (handler.rows != null && handler.rows.size() > 0) {
            for (final TableRow row : handler.rows) {
                SharingData sharingData = row.getSharingData();
                // A row with sharing data becomes a share item driven by TCAShareActionProvider. A
                // row without sharing data becomes a plain item that navigates when clicked.
                if (sharingData != null) {
                    if (sharingData.hasContent()) {
                        if (menu.findItem(id) == null) {
                            MenuItem item1 = menu.add(0, id, id, row.getName());
                            item1.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_NEVER);
                            MenuItemCompat.setActionProvider(item1, new TCAShareActionProvider(context));
                            TCAShareActionProvider.setupMenuItem(context, item1, sharingData, null);
                        }
                    } else {
                        // A row with empty sharing data gets no item, and continue skips id++. For
                        // example, if row A has empty sharing data and row B has none, B gets id
                        // 1.
                        continue;
                    }
                } else if (menu.findItem(id) == null) {
                    MenuItem item1 = menu.add(0, id, id, row.getName());
                    item1.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_NEVER);
                    // The click is consumed and returns true even when the row's handler is not a
                    // NavigationHandler, in which case nothing happens.
                    item1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            if (row.getHandler() instanceof NavigationHandler) {
                                ((NavigationHandler)row.getHandler()).navigate(AppUtil.getAppContext());
                            }
                            return true;
                        }
                    });
                }
                id++;
            }
        }

        if (menu.findItem(R.id.menuitem_favorites_addremove) == null)
        {
            // Uses the next free id as its order, so it sorts after the row items. Each click
            // toggles the current instance in the apps favorites, adding it if absent and removing
            // it if present.
            MenuItem calendarMenuItem = menu.add(0, R.id.menuitem_favorites_addremove, id, R.string.favorites_action_add);
            calendarMenuItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_NEVER);
            calendarMenuItem.setVisible(false);

            calendarMenuItem.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    ApplicationInstance instance = ApplicationInstance.getCurrentInstance();

                    FavoritesHandler favoritesHandler = FavoritesHandlers.getInstance().getHandler(FavoritesType.APPS);
                    if (!favoritesHandler.hasResource(instance)) {
                        favoritesHandler.add(instance);
                    } else {
                        favoritesHandler.remove(instance);
                    }

                    return true;
                }
            });
        }
        // Moving past the favorites order places set-as-home after it.
        id++;

        if (menu.findItem(R.id.menuitem_set_as_home) == null) {
            MenuItem setAsHome = menu.add(0, R.id.menuitem_set_as_home, id, R.string.favorites_action_set_as_home);
            setAsHome.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_NEVER);
            setAsHome.setVisible(false);

            setAsHome.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
                    // Checked again on click, because the instance may have changed since the item
                    // was made visible.
                    if (instance.canBecomeHome()) {
                        instance.dispatchPromptForSetAsHome();
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Returns 0 when no count has been saved.
     */
    public static int getSavedChatBadgeNumber()
    {
        SharedPreferences prefs = TheChurchApp.getDefaultPreferences();
        return prefs.getInt("savedChatBadgeNumber", 0);
    }

    /**
     * Only SUCCESS counts; any other result, such as an update being required, gives false.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        int available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if(available == ConnectionResult.SUCCESS) {
            return true;
        }
        return false;
    }

    /**
     * Runs ProviderInstaller only when Play services is available. A failure is logged and the
     * platform's existing provider stays in use.
     */
    public static void updateSecurityProvider(Context context) {

        if (isPlayServicesAvailable(context)) {
            try {
                ProviderInstaller.installIfNeeded(context);
            } catch (Exception e) {
                Log.e("SecurityException", "Could not update Security Provider.");
            }
        }
    }


    /**
     * Dispatches triggers at once when MainActivity is current. Otherwise it registers a lifecycle
     * callback that dispatches on the next MainActivity resume and then unregisters itself, so
     * each call dispatches at most once.
     */
    public static void dispatchTriggersWhenReady() {
        Activity currentActivity = TheChurchApp.getCurrentActivity();
        if (currentActivity instanceof MainActivity) {
            ApplicationInstance.getCurrentInstance().dispatchTriggers();
        } else {
            //register a callback, just in case it is not ready yet
            Application app = TheChurchApp.getInstance();
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    if (activity instanceof MainActivity) {
                        ApplicationInstance.getCurrentInstance().dispatchTriggers();
                        TheChurchApp.getInstance().unregisterActivityLifecycleCallbacks(this);
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            });
        }
    }

    public static void deleteObsoleteNotificationChannels() {
        // Notification channels exist only on API 26 and later, so older versions have nothing to
        // delete.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) TheChurchApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // The "sap" channel is deleted on every call.
        notificationManager.deleteNotificationChannel("sap");

        NotificationChannel sapChannel = notificationManager.getNotificationChannel("sapPushNotifications");
        // "sapPushNotifications" is deleted only when it exists with an importance other than
        // high, so a channel that is already high importance is left alone.
        if (sapChannel != null && sapChannel.getImportance() != NotificationManager.IMPORTANCE_HIGH) {
            notificationManager.deleteNotificationChannel("sapPushNotifications");
        }
    }
}
