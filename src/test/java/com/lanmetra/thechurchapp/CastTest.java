package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.ActionMenuView;
import androidx.mediarouter.media.MediaRouter;

import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Cast: the player's cast button is set up through the cast framework, which reads the app's cast options
 * into the media router and then needs Google Play services' cast module: the host has none, so the framework
 * refuses and no cast button is added.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

    @Test
    public void castButtonIsSetUpThroughTheCastFramework() throws Exception {
        MediaActivity screen = AppHost.open("{\"handler\":\"audio\",\"url\":\"{{base}}/play/audio.json\"}", MediaActivity.class);
        // Router params being set shows the cast options reached the media router before the
        // framework failed.
        assertNotNull(MediaRouter.getInstance(screen).getRouterParams());
        // Without the cast module the framework throws. The failure is logged under PlaybackUtils
        // and no route button is added, so the menu below stays empty.
        assertTrue(ShadowLog.getLogsForTag("PlaybackUtils").stream().anyMatch(log -> log.msg.startsWith(
                "Cast is not available: com.google.android.gms.cast.framework.ModuleUnavailableException")));
        assertEquals(0, ((ActionMenuView) screen.findViewById(R.id.media_route_action_menu_view)).getMenu().size());
    }
}
