/*
 * Shows the PlaylistLibrary's items in a recycler list and refreshes it on library callbacks. A
 * tap loads a copy of the library into the playback manager, starting at the tapped item, and
 * opens the player. The listener is added in initializeContent and removed in onDestroyView, so
 * refreshes only reach a live view.
 */
package com.lanmetra.thechurchapp.media;

import android.annotation.SuppressLint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.glide.GlideApp;

import java.util.ArrayList;

/**
 * Lists the downloaded media of the PlaylistLibrary; a tap plays the library from that item.
 */
public class MediaDownloadsFragment extends HandlerFragment implements PlaylistLibrary.Listener, View.OnClickListener {

    private DownloadsAdapter adapter = null;

    /**
     * Empty constructor for system recreation; that path has no navigation handler.
     */
    public MediaDownloadsFragment() {}

    @SuppressLint("ValidFragment")
    public MediaDownloadsFragment(NavigationHandler handler) {
        super(handler);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.media_downloads;
    }

    @Override
    public void initializeContent() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // This fragment is the click listener, so each row view must carry its PlaylistItem as tag
        // for onClick to read.
        adapter = new DownloadsAdapter(getActivity(), recyclerView, this, null, GlideApp.with(this), PlaylistLibrary.getItems());
        recyclerView.setAdapter(adapter);
        PlaylistLibrary.addListener(this);

        setTitle(getString(R.string.media_downloads_title));
        showContent();
    }

    @Override
    public void onDestroyView() {
        PlaylistLibrary.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        MediaPlaybackManager player = MediaPlaybackManager.getInstance();
        player.resumeAfterPrepare = true;
        // resumeAfterPrepare is set first so that playback starts once the item is prepared. The
        // start index is the tapped item's position in the library list.
        player.loadPlaylist(new ArrayList<>(PlaylistLibrary.getItems()), PlaylistLibrary.getItems().indexOf((PlaylistItem) view.getTag()), false);
        player.openPlaylist(getActivity());
    }

    @Override
    public void onItemUpdated(PlaylistItem item) {
        // Any item change refreshes the whole list, not just that row.
        adapter.refresh();
    }

    @Override
    public void onLibraryChanged() {
        adapter.refresh();
    }
}
