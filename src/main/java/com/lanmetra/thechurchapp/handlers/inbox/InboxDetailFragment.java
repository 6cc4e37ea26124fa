package com.lanmetra.thechurchapp.handlers.inbox;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.BlurUtils;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DateFormatter;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ViewUtils;

import java.net.URL;
import java.util.List;

import com.lanmetra.util.glide.GlideApp;
import com.lanmetra.util.glide.GlideUtil;

/**
 * Fragment for the inbox detail screen.
 */
public class InboxDetailFragment extends HandlerFragment {
    //--------------------------------------------------------
    // Private Variables
    //--------------------------------------------------------
    private InboxDetailHandler inboxDetailHandler = null;

    // --------------------------------------------------------
    // Constructors
    // --------------------------------------------------------
    public InboxDetailFragment() {
    }

    public InboxDetailFragment(NavigationHandler navigationHandler) {
        super(navigationHandler);
        inboxDetailHandler = (InboxDetailHandler)handler;
    }

    //--------------------------------------------------------
    // Private Methods
    //--------------------------------------------------------
    private void setupDetailButton() {
        List<NavigationItem> detailButtons = inboxDetailHandler.getButtons(0);
        NavigationItem button = detailButtons != null && !detailButtons.isEmpty() ? detailButtons.get(0) : null;

        final Button detailButton = (Button)findViewById(R.id.inbox_detail_button);

        if (button != null) {
            detailButton.setText(button.getName());
            final NavigationItem action = button;
            detailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationHandler.navigateOrShowError(action.getNavigationHandler(), getActivity());
                }
            });
        } else {
            detailButton.setVisibility(View.GONE);
        }
    }

    private void setupPosterImage() {
        if (inboxDetailHandler.images == null) {
            return;
        }

        // Figure out the image size (16x9 with a maximum width of the device width)
        int padding = (int)(getResources().getDimension(R.dimen.inbox_detail_poster_margin_horizontal) * 2);
        int width = DeviceUtils.getDisplayMetrics().widthPixels - padding;
        int height = (int)(width * 0.5625f);

        // Figure out which image to use
        ImageSet.ImageSpec image = inboxDetailHandler.images.getOptimalImageSpec(width, 0, null);
        if (image == null) {
            return;
        }

        // Setup the container size
        ViewGroup posterContainer = (ViewGroup)findViewById(R.id.inbox_detail_poster_container);
        ViewGroup.LayoutParams containerParams = posterContainer.getLayoutParams();
        containerParams.height = height;
        posterContainer.setLayoutParams(containerParams);

        // Setup the content view size
        ViewGroup posterContent = (ViewGroup)findViewById(R.id.inbox_detail_poster_content);
        ViewGroup.LayoutParams params = posterContent.getLayoutParams();
        params.width = width;
        posterContent.setLayoutParams(params);
        BlurUtils.blurBackground(GlideApp.with(this), contentRootView, width, height);

        // Load the image
        URL imageUrl = image.url;
        if (imageUrl != null) {
            String imageUrlStr = imageUrl.toString();

            GlideUtil.load(imageUrlStr, GlideApp.with(this))
                    .into((ImageView)findViewById(R.id.poster_image));
        }

        // Apply the background color
        String color = image.color;
        if (color != null) {
            posterContainer.setBackgroundColor(ColorUtils.parseColor(color));
        }
    }

    private void setupTitleImage() {
        ImageView titleIcon = (ImageView)findViewById(R.id.title_icon);
        if (titleIcon != null) {
            // Load the icon at the "small favorites icon size".
            Context context = TheChurchApp.getAppContext();
            int smallFavoritesIconSize = context.getResources().getDimensionPixelSize(R.dimen.favorites_icon_size_small);

            ImageSet images = inboxDetailHandler.images;
            URL iconUrl = images != null ? images.getOptimalUrl(smallFavoritesIconSize, smallFavoritesIconSize, "title") : null;
            String iconUrlString = iconUrl != null ? iconUrl.toString() : null;
            if (iconUrlString != null) {
                GlideUtil.load(iconUrlString, GlideApp.with(this))
                        .into(titleIcon);
            }

            // Hide or show, based on if we have an icon to display
            ViewUtils.setVisibility(titleIcon, iconUrlString != null);
        }
    }

    //--------------------------------------------------------
    // Public Methods
    //--------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setBackgroundResource(getBackgroundResourceId());
        return view;
    }

    @Override
    public int getBackgroundResourceId() {
        return R.color.white;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.inbox_detail;
    }

    @Override
    public void initializeContent() {
        if (contentRootView == null) {
            return;
        }

        // Resets the time of when we last read the inbox notifications
        InboxHandler.saveReadTime();

        // Setup the various fields
        setupPosterImage();
        setupTitleImage();
        ViewUtils.setText(contentRootView, R.id.inbox_detail_text, inboxDetailHandler.title, true);
        setupDetailButton();
        ViewUtils.setHtmlText(contentRootView, R.id.inbox_detail_more_information, inboxDetailHandler.description, true);
        ViewUtils.setText(contentRootView, R.id.inbox_detail_channel, inboxDetailHandler.subtitle, true);
        ViewUtils.setText(contentRootView, R.id.inbox_detail_date, DateFormatter.format(inboxDetailHandler.date, true), true);

        // Show the content
        showContent();
    }
}
