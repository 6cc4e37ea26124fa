package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager;
import com.lanmetra.thechurchapp.s_3DD475.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Downloaded media library (job S30): a sermon downloaded from its detail page is listed on the mediaDownloads screen
 * that the page's download button then opens; a tap plays it, and Delete removes its file and its row.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaDownloadsTest {

    @Test
    public void downloadedSermonIsListedPlayedAndDeleted() throws Exception {
        FragmentHostActivity detail = AppHost.open("{\"handler\":\"mediaDetail\",\"url\":\"{{base}}/sermon/faith.json\"}", FragmentHostActivity.class);
        AppHost.waitFor(() -> detail.findViewById(R.id.detail_play_audio_button_action_cap) != null);
        detail.findViewById(R.id.detail_play_audio_button_action_cap).performClick();
        PlaylistItem item = PlaylistLibrary.getItems().get(0);
        AppHost.waitFor(() -> item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE);
        File file = new File(item.downloadedFilePath);
        assertTrue(file.isFile());

        detail.findViewById(R.id.detail_play_audio_button_action_cap).performClick();
        FragmentHostActivity downloads = AppHost.next(detail, FragmentHostActivity.class);
        RecyclerView list = downloads.findViewById(R.id.recycler_view);
        AppHost.waitFor(() -> list.getChildCount() == 1);
        assertEquals("Faith and Works", ((TextView) list.getChildAt(0).findViewById(R.id.item_title)).getText().toString());

        list.getChildAt(0).performClick();
        assertEquals(MediaActivity.class.getName(), shadowOf(downloads).getNextStartedActivity().getComponent().getClassName());
        assertEquals(file.getPath(), MediaPlaybackManager.getInstance().getCurrentItem().getAudioSource());

        list.getChildAt(0).findViewById(R.id.item_action_menu_button).performClick();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        shadowOf(menu).performItemClick(0);
        AppHost.waitFor(() -> list.getChildCount() == 0);
        assertEquals(0, list.getChildCount());
        assertFalse(file.exists());
    }
}
