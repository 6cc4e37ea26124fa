/*
 * Draws the album panel for the current media item: a tinted background, a blurred backdrop,
 * rounded artwork and a download-state badge, all read from the shared MediaPlaybackManager. The
 * constructor inflates the layout through data binding and calls refreshState once. refreshState
 * redraws the artwork and badge only on the first call or when playback reaches Preparing. While
 * attached to a window, the view listens to PlaylistLibrary, so the badge follows download changes
 * of the current item or of the whole library.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;

import com.bumptech.glide.request.RequestOptions;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.BlurUtils;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.ViewUtils;

import com.lanmetra.util.glide.GlideApp;
import com.lanmetra.util.glide.GlideUtil;
import com.lanmetra.util.glide.RoundedCornersTransform;

public class MediaAlbumView extends ConstraintLayout implements PlaylistLibrary.Listener
{
    /**
     * Last playback state seen by refreshState. Starting at Idle makes the constructor's call
     * always draw.
     */
    private PlaybackState playbackState = PlaybackState.Idle;

    private void setupArtwork()
    {
        //artwork
        ImageView artwork = (ImageView)findViewById(R.id.artwork);
        // With no artwork view, the tint, blur and image load are all skipped.
        if (artwork == null)
        {
            return;
        }

        int artworkColor = ColorUtils.parseColor(MediaPlaybackManager.getInstance().getColorHex());
        // A parsed color of 0 or white is replaced by a fixed dark color, so the tinted background
        // never ends up blank or white.
        if (artworkColor == 0 || ColorUtils.isSameColor(artworkColor, Color.WHITE))
        {
            artworkColor = ColorUtils.parseColor("#141414");
        }

        ViewUtils.setBackgroundTint(findViewById(R.id.background_view_tintable), artworkColor);

        // The blur and image load need the view's real size, which is only known after layout, so
        // they wait for a pre-draw pass. Returning true lets each draw go on. Passes with zero
        // width keep the listener for the next pass.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Get the width at runtime
                if (getWidth() > 0) {
                    Context context = getContext();
                    // Glide is only given a context whose activity is still alive. The check is
                    // repeated before the artwork load because each load stands alone.
                    if (context instanceof BaseActivity && ((BaseActivity) context).isAlive()) {
                        int width = MediaAlbumView.this.getWidth();
                        int height = MediaAlbumView.this.getHeight();

                        BlurUtils.applyBlur(GlideApp.with(context), MediaAlbumView.this, width, height, ColorUtils.withAlpha(Color.WHITE, .2f), 0.6f, false);
                    }

                    //artwork
                    if (context instanceof BaseActivity && ((BaseActivity) context).isAlive()) {
                        // Artwork corners are rounded with an 8 dp radius.
                        RequestOptions artworkOptions = GlideUtil.getInstance().transform(new RoundedCornersTransform(context, ViewUtils.dpToPx(8.0), 0));

                        //set the album art on the view
                        GlideUtil.load(MediaPlaybackManager.getInstance().getAlbumArtSource(), GlideApp.with(context), artworkOptions, null).into(artwork);
                    }

                    // Remove the listener so you only handle this once
                    if (getViewTreeObserver().isAlive()) {
                        getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                }

                return true;
            }
        });
    }

    private void commonInit()
    {
        // In the layout editor only the plain layout is inflated. No binding and no reads from the
        // playback manager take place.
        if (isInEditMode())
        {
            ViewUtils.inflateLayout(R.layout.media_album_view, this, getContext());
            return;
        }

        LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DataBindingUtil.inflate(inflater, R.layout.media_album_view, this, true);

        // Lets child views and their effects draw past this view's bounds and padding.
        setClipChildren(false);
        setClipToPadding(false);

        refreshState();
    }

    private void updateDownloadIndicator()
    {
        ImageView imageView = (ImageView)findViewById(R.id.download_indicator);
        if (imageView != null)
        {
            // With no current item there is nothing to look up, so the state falls back to UNKNOWN
            // and the badge is hidden.
            PlaylistItem item = MediaPlaybackManager.getInstance().getCurrentItem() != null
                                    ? PlaylistLibrary.getItem(MediaPlaybackManager.getInstance().getCurrentItem())
                                    : null;

            PlaylistItem.DownloadState downloadState = item != null ? item.downloadState : PlaylistItem.DownloadState.UNKNOWN;


            boolean show = false;

            // A completed download shows the downloaded icon. An in-progress or pending download
            // shows the downloading icon. Any other state hides the badge.
            switch (downloadState)
            {
                case DOWNLOAD_COMPLETE:
                {
                    show = true;
                    imageView.setImageResource(R.drawable.indicator_overlay_trackdownloadstate_downloaded);
                    break;
                }
                case DOWNLOAD_IN_PROGRESS:
                case DOWNLOAD_PENDING:
                {
                    show = true;
                    imageView.setImageResource(R.drawable.indicator_overlay_trackdownloadstate_downloading);
                    break;
                }

                default:
                    break;
            }

            ViewUtils.setVisible(imageView, show);
        }
    }

    public void refreshState()
    {
        PlaybackState oldState = this.playbackState;
        this.playbackState = MediaPlaybackManager.getInstance().getPlaybackState();

        // Same rule as the media screen's bar colors. Example: Playing to Paused leaves the
        // artwork and badge as they are, while any change to Preparing redraws them.
        if (oldState == PlaybackState.Idle || this.playbackState == PlaybackState.Preparing)
        {
            setupArtwork();
            updateDownloadIndicator();
        }
    }

    public MediaAlbumView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        commonInit();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // No library listener in the layout editor. Detaching skips removal under the same check,
        // so registration and removal stay paired.
        if (isInEditMode())
        {
            return;
        }

        //listen for playlist library changes
        PlaylistLibrary.addListener(this);

    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (isInEditMode())
        {
            return;
        }

        //stop listening to our stuff
        PlaylistLibrary.removeListener(this);
    }

    @Override
    public void onItemUpdated(PlaylistItem item)
    {
        PlaylistItem currItem = MediaPlaybackManager.getInstance().getCurrentItem();
        // Only an update to the item now playing changes the badge. Updates to other items are
        // ignored.
        if (item.matches(currItem))
        {
            updateDownloadIndicator();
        }
    }

    @Override
    public void onLibraryChanged()
    {
        // A change to the whole library may affect the current item, so the badge is always
        // checked again.
        updateDownloadIndicator();
    }
}
