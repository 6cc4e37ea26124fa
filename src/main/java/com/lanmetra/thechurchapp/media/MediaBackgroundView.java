/*
 * Draws the full-size media backdrop: the current album art, blurred, under a color overlay taken
 * from the shared MediaPlaybackManager. The constructor inflates the layout through data binding
 * and calls refresh once. refresh reloads the image and overlay only on the first call or when
 * playback reaches Preparing, so other state changes leave the backdrop as it is.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingUtil;

import com.bumptech.glide.request.RequestOptions;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.ViewUtils;

import com.lanmetra.util.glide.GlideApp;
import com.lanmetra.util.glide.GlideUtil;
import com.lanmetra.util.glide.BlurTransform;

public class MediaBackgroundView extends RelativeLayout
{
    /**
     * Last playback state seen by refresh. Starting at Idle makes the constructor's call always
     * load.
     */
    private PlaybackState playbackState = PlaybackState.Idle;

    public MediaBackgroundView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initView();
    }

    private void initView()
    {
        // In the layout editor only the plain layout is inflated and nothing is loaded.
        if (isInEditMode())
        {
            ViewUtils.inflateLayout(R.layout.media_background_view, this, getContext());
            return;
        }

        LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DataBindingUtil.inflate(inflater, R.layout.media_background_view, this, true);

        refresh();
    }

    private void loadBackground()
    {
        ImageView backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            RequestOptions requestOptions = GlideUtil.getInstance().transform(new BlurTransform(getContext(), 20, 128));

            String albumArtSource = MediaPlaybackManager.getInstance().getAlbumArtSource();
            //keep glide happy about activity lifecycle
            if (getContext() instanceof BaseActivity && ((BaseActivity)getContext()).isAlive())
            {
                GlideUtil.load(albumArtSource, GlideApp.with(getContext()), requestOptions, null)
                        .into(backgroundImage);
            }
        }
    }

    private void updateColorView()
    {
        View colorView = findViewById(R.id.color_view);
        if (colorView != null)
        {
            // With no color hex set, the overlay color is 0, which as an ARGB value is fully
            // transparent.
            int color = MediaPlaybackManager.getInstance().getColorHex() != null ? ColorUtils.parseColor(MediaPlaybackManager.getInstance().getColorHex()) : 0;
            // When album art exists, the overlay gets alpha 0.7 so the blurred art shows through.
            // Without art, the color is used as parsed.
            colorView.setBackgroundColor(MediaPlaybackManager.getInstance().getAlbumArtSource() != null ? ColorUtils.withAlpha(color, .7f) : color);
        }
    }

    public void refresh()
    {
        PlaybackState oldState = this.playbackState;
        this.playbackState = MediaPlaybackManager.getInstance().getPlaybackState();

        // Example: the first call, or any change to Preparing, reloads the image and overlay.
        // Playing to Paused does not.
        if (oldState == PlaybackState.Idle || this.playbackState == PlaybackState.Preparing)
        {
            loadBackground();
            updateColorView();
        }
    }
}
