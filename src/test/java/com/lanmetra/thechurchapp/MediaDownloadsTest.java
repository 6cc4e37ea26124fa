package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
 * Downloaded media library: sermons downloaded from their detail pages are listed on the mediaDownloads
 * screen that a page's download button then opens; a tap plays one, and Delete removes its file and its row.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaDownloadsTest {

    @Test
    public void downloadedSermonsAreListedPlayedAndDeleted() throws Exception {
        // Two downloads are made so that one row is still listed after the other is deleted.
        download("faith");
        FragmentHostActivity detail = download("hope");
        // The sermon is found by title because the library order is not fixed here.
        File hope = new File(PlaylistLibrary.getItems().stream().filter(item -> item.title.equals("Hope Renewed")).findFirst().get().downloadedFilePath);
        assertTrue(hope.isFile());

        RecyclerView list = openDownloads(detail, 2);
        // Screen order is not asserted, so the row is chosen by its title.
        int row = title(list, 0).equals("Hope Renewed") ? 0 : 1;
        list.getChildAt(row).performClick();
        assertEquals(MediaActivity.class.getName(), shadowOf((FragmentHostActivity) list.getContext()).getNextStartedActivity().getComponent().getClassName());
        // A downloaded item plays from its local file path, not from its URL.
        assertEquals(hope.getPath(), MediaPlaybackManager.getInstance().getCurrentItem().getAudioSource());

        // deleting the download that plays stops it; the other stays listed and plays
        delete(list, row);
        assertFalse(hope.exists());
        assertNull(MediaPlaybackManager.getInstance().getCurrentItem());
        assertEquals("Faith and Works", title(list, 0));
        list.getChildAt(0).performClick();
        // After the delete, the remaining library item is at index 0, and its local file is what
        // plays.
        assertEquals(PlaylistLibrary.getItems().get(0).downloadedFilePath, MediaPlaybackManager.getInstance().getCurrentItem().getAudioSource());
    }

    /** Opens a sermon's detail page from the app's start and downloads its audio. */
    private static FragmentHostActivity download(String sermon) throws Exception {
        FragmentHostActivity detail = AppHost.open("{\"handler\":\"mediaDetail\",\"url\":\"{{base}}/sermon/" + sermon + ".json\"}", FragmentHostActivity.class);
        AppHost.waitFor(() -> detail.findViewById(R.id.detail_play_audio_button_action_cap) != null);
        // The count before the tap lets the wait require a new item. Every item must also be
        // complete, so an earlier download cannot satisfy the wait on its own.
        int downloaded = PlaylistLibrary.getItems().size();
        detail.findViewById(R.id.detail_play_audio_button_action_cap).performClick();
        AppHost.waitFor(() -> PlaylistLibrary.getItems().size() > downloaded && PlaylistLibrary.getItems().stream()
                .allMatch(item -> item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE));
        return detail;
    }

    /** The download button of a downloaded sermon's page opens the downloads screen. */
    private static RecyclerView openDownloads(FragmentHostActivity detail, int rows) throws Exception {
        detail.findViewById(R.id.detail_play_audio_button_action_cap).performClick();
        RecyclerView list = AppHost.next(detail, FragmentHostActivity.class).findViewById(R.id.recycler_view);
        // Waits for exactly the expected number of rows, so a partly filled list is not read.
        AppHost.waitFor(() -> list.getChildCount() == rows);
        return list;
    }

    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.item_title)).getText().toString();
    }

    /** Deletes a row's download from its popup menu. */
    private static void delete(RecyclerView list, int row) throws Exception {
        // The row count before the delete lets the wait detect exactly one removal.
        int rows = list.getChildCount();
        list.getChildAt(row).findViewById(R.id.item_action_menu_button).performClick();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Delete is the popup's first entry.
        shadowOf(menu).performItemClick(0);
        AppHost.waitFor(() -> list.getChildCount() == rows - 1);
    }
}
