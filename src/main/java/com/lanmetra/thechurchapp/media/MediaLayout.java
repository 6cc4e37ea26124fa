/*
 * Builds the full-screen player from stacked layers: a background, a video surface, a vertical
 * column with top controls, album art and bottom controls, and an optional overlay on top.
 * Construction hands the surface to the shared player and registers for playback property changes;
 * each change posts refresh, which switches between video and album art and syncs the child views.
 * release must be called when the layout goes away, to unregister and detach the surface.
 */
package com.lanmetra.thechurchapp.media;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.databinding.Observable;

import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ViewUtils;

/**
 * The player screen: background, video surface, album art and controls, under the React Native overlay.
 */
public class MediaLayout extends FrameLayout {

    /**
     * Latest system window insets in pixels, zero until the first insets pass.
     */
    public Rect safeAreaInsets = new Rect();

    private final MediaBackgroundView backgroundView;
    private final SurfaceView videoView;
    private final LinearLayout controlsView;
    private final MediaTopControls topControls;
    private final MediaAlbumView albumView;
    private final MediaBottomControls bottomControls;

    /**
     * One Runnable instance reused for every post.
     */
    private final Runnable refresher = this::refresh;

    private final Observable.OnPropertyChangedCallback playbackChangeCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            // post runs refresh on this view's UI thread, whatever thread reported the change.
            post(refresher);
        }
    };

    public MediaLayout(Activity activity, View overlayView) {
        super(activity);

        backgroundView = new MediaBackgroundView(activity, null);
        addView(backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        videoView = new SurfaceView(activity);
        videoView.setId(R.id.media_video_view);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        controlsView = new LinearLayout(activity);
        controlsView.setOrientation(LinearLayout.VERTICAL);
        topControls = new MediaTopControls(activity, null);
        albumView = new MediaAlbumView(activity, null);
        bottomControls = new MediaBottomControls(activity, null);
        controlsView.addView(topControls, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets album art fill the space between the two wrap-content
        // bars.
        controlsView.addView(albumView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        controlsView.addView(bottomControls, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(controlsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        if (overlayView != null) {
            // Added last, so it draws above the native controls and gets touches before them.
            addView(overlayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        setOnApplyWindowInsetsListener(new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                // Only the controls column is padded, so the background and video extend under the
                // system bars while the controls stay clear of them.
                safeAreaInsets.set(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                controlsView.setPadding(safeAreaInsets.left, safeAreaInsets.top, safeAreaInsets.right, safeAreaInsets.bottom);
                // The insets are returned unconsumed, so children still receive them.
                return insets;
            }
        });

        MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
        manager.getPlayer().setVideoSurfaceView(videoView);
        manager.addOnPropertyChangedCallback(playbackChangeCallback);
        // Initial sync, so the layout matches the current state before any change fires.
        refresh();
    }

    public void refresh() {
        boolean showingVideo = MediaPlaybackManager.getInstance().getShowingVideo();
        ViewUtils.setVisible(videoView, showingVideo);
        // INVISIBLE rather than GONE keeps album art's weighted space, so the control bars don't
        // move when video shows.
        albumView.setVisibility(showingVideo ? INVISIBLE : VISIBLE);
        backgroundView.refresh();
        albumView.refreshState();
        topControls.updateControls();
        bottomControls.syncState();
    }

    public void release() {
        MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
        // Unregistering first stops further posts, and the manager no longer holds this view
        // through the callback.
        manager.removeOnPropertyChangedCallback(playbackChangeCallback);
        manager.getPlayer().clearVideoSurfaceView(videoView);
        topControls.release();
        bottomControls.dismissMenus();
    }
}
