/*
 * Opens a mediaDetail link, waits for the title, then compares four detail fields joined with '|'
 * in a single assertion. The main play action starts MediaActivity with an audio handler and sets
 * the shared MediaPlaybackManager's current item to the feed's mp3 URL; the test then waits until
 * the server has logged a request for that file. The other action downloads the item into
 * PlaylistLibrary, and the stored audio and artwork are compared byte for byte with the server's
 * source files.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Media detail: a mediaDetail link shows the sermon's fields; Listen opens the player on the feed's item,
 * whose media the player then fetches from the stand-in; Download stores the media file and its artwork.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaDetailTest {

    private static String text(FragmentHostActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Resolves a relative path against the working directory, which is how the stubs/content paths
     * below are found.
     */
    private static byte[] bytes(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void detailShowsFieldsListensAndDownloads() throws Exception {
        FragmentHostActivity screen = AppHost.open("{\"handler\":\"mediaDetail\",\"url\":\"{{base}}/sermon/faith.json\"}", FragmentHostActivity.class);
        AppHost.waitFor(() -> screen.findViewById(R.id.detail_title) != null);
        // Joining the fields gives one message that lists every value when any of them differs.
        assertEquals("Faith and Works|Pastor John|March 2, 2025|Faith without works is dead.", text(screen, R.id.detail_title) + "|"
                + text(screen, R.id.detail_subtitle) + "|" + text(screen, R.id.detail_alt1) + "|" + text(screen, R.id.detail_description));

        String mp3 = AppHost.server.getBaseUrl() + "/sermon/faith.mp3";
        screen.findViewById(R.id.detail_play_audio_button_action_main).performClick();
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("audio", ((NavigationHandler) player.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL)).getHandlerName());
        // The current item is read right after the click, before any wait, so the manager must
        // already hold it.
        assertEquals(mp3, MediaPlaybackManager.getInstance().getCurrentItem().getAudioUrlString());
        BooleanSupplier fetched = () -> AppHost.server.getRequests().stream().anyMatch(r -> r.path.equals("/sermon/faith.mp3"));
        AppHost.waitFor(fetched);
        assertTrue(fetched.getAsBoolean());

        screen.findViewById(R.id.detail_play_audio_button_action_cap).performClick();
        // get(0) relies on this download being the only item in the library at this point.
        PlaylistItem item = PlaylistLibrary.getItems().get(0);
        // The wait needs both the completed state and a non-null artwork path before the files are
        // compared.
        AppHost.waitFor(() -> item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE && item.getAudioMediaItemImageDownloadPath() != null);
        assertEquals(mp3, item.getAudioUrlString());
        assertArrayEquals(bytes("stubs/content/sermon/faith.mp3"), bytes(item.downloadedFilePath));
        assertArrayEquals(bytes("stubs/content/photo.png"), bytes(item.getAudioMediaItemImageDownloadPath()));
    }
}
