/*
 * Shows the playback manager's current playlist as a single-choice list in a bottom sheet and
 * starts playback of the row the user taps. The constructor wires the list and fills it through
 * refresh, which can be called again to rebuild the rows; release detaches the click handler and
 * closes the sheet.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.widgets.PlayerBottomSheetDialog;

import java.util.List;

/**
 * Bottom sheet listing the now-playing playlist; picking an entry plays it.
 */
public class PlaylistDialog extends PlayerBottomSheetDialog implements AdapterView.OnItemClickListener {

    private ListView listView;
    private ArrayAdapter<String> adapter;

    public PlaylistDialog(Context context) {
        super(context);
        setContentView(R.layout.bottom_sheet);

        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice);
        // The bottom_sheet layout must contain a ListView with the id android.R.id.list.
        listView = (ListView) findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        refresh();
    }

    public void refresh() {
        MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
        List<PlaylistItem> playlist = manager.getPlaylist();
        // Clearing first lets refresh run repeatedly without duplicating rows; a null playlist
        // leaves the list empty.
        adapter.clear();
        if (playlist != null) {
            for (PlaylistItem item : playlist) {
                // Rows follow playlist order, so a row position is the playlist index that
                // playItemAt expects; an untitled item shows its subtitle instead.
                adapter.add(item.title != null ? item.title : item.getSubtitle());
            }
        }
        // In single-choice mode this marks the manager's current entry as the one checked row.
        listView.setItemChecked(manager.getPlaylistIndex(), true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MediaPlaybackManager.getInstance().playItemAt(position);
        dismiss();
    }

    public void release() {
        // Removing the listener first stops a tap that arrives while the sheet is closing from
        // starting playback.
        listView.setOnItemClickListener(null);
        dismiss();
    }
}
