/*
 * Fills the "More" page from a MoreHandler: a banner, a description, and two button grids, where
 * group 0 sits before the content and group 1 after it. initializeContent looks up the container
 * and grid views and picks the layout mode. It then runs banner, container, description and button
 * setup in that order, and those steps read the fields it fills. When the content container is
 * horizontal and the page lacks a description or buttons, the content becomes a single fixed-width
 * column with no side margins. The static sizes are worked out once, when the class loads.
 */
package com.lanmetra.thechurchapp.handlers.more;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.BlurUtils;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.ButtonGridLayout;
import com.lanmetra.widgets.SlideShowImageView;

import java.net.URL;
import java.util.List;

import com.lanmetra.util.glide.GlideApp;

/**
 * The "More" page.
 */
public class MoreFragment extends HandlerFragment {

    private static final String TAG = "MoreFragment";

    /**
     * These static sizes are evaluated once, at class load, from the screen width at that moment,
     * and later changes do not update them.
     */
    private static int contentMarginHorizontal = TheChurchApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.more_content_margin_horizontal);
    /**
     * Screen width times a ratio resource; for example, a 1080 px screen with a ratio of 0.6 gives
     * 648 px.
     */
    private static int horizontalContentLayoutSingleColumnWidth = (int) (DeviceUtils.getScreenWidth() * AppUtil.getFloatResource(R.dimen.more_width_ratio_content_container));
    private static int preButtonMarginBottomForNoDescription = TheChurchApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.button_grid_spacing);


    private MoreHandler morePage;
    private LinearLayout contentContainer = null;
    private ButtonGridLayout preButtons = null;
    private ButtonGridLayout postButtons = null;

    /**
     * Set in initializeContent, before any setup step reads it.
     */
    private boolean isHorizontalContentLayoutSingleColumn = false;

    /**
     * A public no-argument constructor is what the system uses to re-create fragments; morePage
     * stays null in that case.
     */
    public MoreFragment() {}

    @SuppressLint("ValidFragment")
    public MoreFragment(MoreHandler page) {
        super(page);
        morePage = page;
    }

    /**
     * A null grid is skipped, and the grid's layout params must be LinearLayout params.
     */
    private void setButtonGridLayoutWidth(ButtonGridLayout grid, int width) {
        if(grid !=null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) grid.getLayoutParams();
            lp.width = width;
            grid.setLayoutParams(lp);
        }
    }

    private void setupBanner() {
        // Set the color behind the banner.
        View background = findViewById(R.id.banner_background);
        if (background != null) {
            background.setBackgroundColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().block));
        }

        // Set the size of the banner.
        View bannerContainer = findViewById(R.id.banner_container);
        ViewGroup.LayoutParams lp = bannerContainer.getLayoutParams();
        lp.width = (int) (DeviceUtils.getScreenWidth() * AppUtil.getFloatResource(R.dimen.more_width_ratio_banner));
        // Keeps a 576:210 aspect ratio; a 1080 px wide banner gets 1080 * 210 / 576 = 393.75,
        // which truncates to 393 px.
        lp.height = (int) (lp.width * (210.0 / 576));
        bannerContainer.setLayoutParams(lp);

        bannerContainer.setBackgroundColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().block));

        // Looked up again into a final variable so the anonymous listener below can use it.
        final View fBannerContainer = findViewById(R.id.banner_container);

        // The blur fills the banner area at its computed size until an image arrives.
        BlurUtils.applyBlur(GlideApp.with(MoreFragment.this), fBannerContainer, lp.width, lp.height);
        final SlideShowImageView bannerImage = (SlideShowImageView) findViewById(R.id.more_banner);

        ImageLoader.ImageLoadListener imageLoadListeners = new ImageLoader.ImageLoadListener() {
            @Override
            public void onImageLoaded(ImageView view, boolean is2xRetina) {
                // Any banner image that loads successfully hides the blurred placeholder.
                BlurUtils.setVisibility(fBannerContainer, View.GONE);
            }

            @Override
            public void onImageLoadFailed(ImageView imageView) {}
        };

        List<URL> bannerUrls = morePage.getBannerUrls();
        // With no banner URLs, only the blurred placeholder remains.
        if (bannerUrls != null) {
            for (URL bannerUrl : bannerUrls) {
                ImageLoader.loadBitmaps(bannerImage.getBitmapCollection(), bannerUrl.toString(), true, imageLoadListeners);
            }
        }
    }

    private void setupContentContainer() {
        if(contentContainer != null) {

            LinearLayout.LayoutParams contentContainerLP = (LinearLayout.LayoutParams) contentContainer.getLayoutParams();

            // In single-column mode, the container gets the fixed column width, and the side
            // margins are removed from it and from each direct child.
            if(isHorizontalContentLayoutSingleColumn) {

                contentContainerLP.width = horizontalContentLayoutSingleColumnWidth;
                contentContainerLP.leftMargin = 0;
                contentContainerLP.rightMargin = 0;
                contentContainer.setLayoutParams(contentContainerLP);

                int contentChildCount = contentContainer.getChildCount();
                for (int i = 0; i < contentChildCount; i++) {
                    View contentChild = contentContainer.getChildAt(i);
                    LinearLayout.LayoutParams contentChildLP = (LinearLayout.LayoutParams)contentChild.getLayoutParams();
                    contentChildLP.leftMargin = 0;
                    contentChildLP.rightMargin = 0;
                    contentChild.setLayoutParams(contentChildLP);
                }

            } else if (DeviceUtils.isTablet()) {

                // On tablets outside single-column mode, the container spans the full screen
                // width.
                contentContainerLP.width = (DeviceUtils.getScreenWidth());
                contentContainer.setLayoutParams(contentContainerLP);

            }
        }
    }

    private void setupDescription() {

        TextView descriptionTextView = (TextView) findViewById(R.id.more_description);

        if (morePage.hasDescription()) {
            descriptionTextView.setText(morePage.description);
        } else {
            // The view is gone when there is no description; setupPrePostButtons checks the same
            // condition to adjust spacing.
            descriptionTextView.setVisibility(View.GONE);
        }

        ViewUtils.setTextColor(descriptionTextView, ApplicationInstance.getThemePalette().secondaryAccent);

    }

    private void setupPrePostButtons() {
        // Group 0 holds the buttons above the content and group 1 the buttons below it.
        ViewUtils.setVisible(preButtons, morePage.hasButtons(0));
        ViewUtils.setVisible(postButtons, morePage.hasButtons(1));


        if (morePage.hasButtons()) {
            if(contentContainer !=null && contentContainer.getOrientation() == LinearLayout.VERTICAL) {
                // In a vertical layout with no description, the pre-button grid gets the grid
                // spacing as its bottom margin.
                if (!morePage.hasDescription()) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) preButtons.getLayoutParams();
                    lp.bottomMargin = preButtonMarginBottomForNoDescription;
                    preButtons.setLayoutParams(lp);
                }
            }

            if(isHorizontalContentLayoutSingleColumn) {
                if (morePage.hasButtons(0)) {
                    setButtonGridLayoutWidth(preButtons, horizontalContentLayoutSingleColumnWidth);
                }
                if (morePage.hasButtons(1)) {
                    setButtonGridLayoutWidth(postButtons, horizontalContentLayoutSingleColumnWidth);
                }
            }

            // Existing buttons are cleared before populating, so calling initializeContent again
            // does not duplicate them.
            if (preButtons != null) {
                preButtons.removeAllViews();
                preButtons.populateButtons(morePage.getButtons(0), true, getActivity());
            }

            if (postButtons != null) {
                postButtons.removeAllViews();
                postButtons.populateButtons(morePage.getButtons(1), true, getActivity());
            }
        }

    }

    @Override
    public void initializeContent() {
        contentContainer = (LinearLayout) findViewById(R.id.content_container);

        preButtons = (ButtonGridLayout) getView().findViewById(R.id.more_pre_buttons);
        postButtons = (ButtonGridLayout) getView().findViewById(R.id.more_post_buttons);

        // For example, a horizontal container with a description but no buttons gives true, and
        // one with both gives false; a vertical container always gives false.
        isHorizontalContentLayoutSingleColumn = (contentContainer.getOrientation() == LinearLayout.HORIZONTAL) && (!morePage.hasDescription() || !morePage.hasButtons());

        setupBanner();
        setupContentContainer();
        setupDescription();
        setupPrePostButtons();

        setTitle(morePage.title);
        showContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Applies the theme's primary color once the superclass has built the view.
        setBackgroundColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().primary));
        return v;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.more;
    }

    @Override
    protected void updateLoadingView(DisplayOptions d) {
        // The passed options are ignored; the theming instance's display options are always used
        // instead.
        super.updateLoadingView(ApplicationInstance.getInstanceForTheming().displayOptions);
    }
}
