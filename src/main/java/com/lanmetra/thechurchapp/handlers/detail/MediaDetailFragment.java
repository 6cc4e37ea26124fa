/*
 * Shows the detail screen for one media item, with every value taken from the `mediaDetail`
 * handler, which only the handler-taking constructor sets. `initializeContent` runs the setup
 * steps in a fixed order: a 16:9 poster area sized from the screen width, a blurred background and
 * artwork, themed text, and two button grids, the first of which can start with a listen button
 * carrying a download cap. Between `onCreateView` and `onDestroyView` the fragment listens to
 * `PlaylistLibrary`, so the download icon follows library changes; it also refreshes the icon on
 * resume and when its tab becomes active. Starting a download plays an animation: a copy of the
 * artwork in a transparent full-screen dialog fades, shrinks and slides toward the app menu
 * button, and the dialog is dismissed when the animation ends.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.gridlayout.widget.GridLayout;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.Analytics;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.BlurUtils;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.TCAShareActionProvider;
import com.lanmetra.widgets.TransparentDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.lanmetra.util.glide.GlideUtil;
import com.lanmetra.util.glide.GlideApp;

/**
 * Implements `PlaylistLibrary.Listener` so that `onItemUpdated` and `onLibraryChanged` can redraw
 * the download icon while the view exists.
 */
public class MediaDetailFragment extends HandlerFragment implements PlaylistLibrary.Listener {

    private static final String TAG = "MediaDetailFragment";

    /**
     * `getAudioButtonView` looks up the download cap view only in the with-download listen layout,
     * so the no-download layout is never searched for it.
     */
    private static final int LAYOUT_BUTTON                      = R.layout.button;
    private static final int LAYOUT_LISTEN_BUTTON_WITH_DOWNLOAD = R.layout.button_listen_with_download;
    private static final int LAYOUT_LISTEN_BUTTON_NO_DOWNLOAD   = R.layout.button_listen_no_download;

    private static final int ID_POSTER_CONTAINER = R.id.detail_poster_container;
    private static final int ID_ARTWORK          = R.id.detail_artwork;
    private static final int ID_TITLE            = R.id.detail_title;
    private static final int ID_SUBTITLE         = R.id.detail_subtitle;
    private static final int ID_ALT1             = R.id.detail_alt1;
    private static final int ID_ALT2             = R.id.detail_alt2;
    private static final int ID_ALT3             = R.id.detail_alt3;
    private static final int ID_DESCRIPTION      = R.id.detail_description;
    private static final int ID_PREBUTTONS       = R.id.detail_pre_buttons;
    private static final int ID_POSTBUTTONS      = R.id.detail_post_buttons;

    /**
     * Set by `showDownloadDialog` on each started download and dismissed by the animation listener
     * once the fly-away animation ends; each new download replaces the earlier reference.
     */
    private Dialog downloadDialog      = null;

    private PlaylistItem item = null;

    /**
     * The data source for every setup step; it stays null when the no-argument constructor is
     * used.
     */
    private MediaDetailHandler mediaDetail = null;

    /**
     * Leaves `mediaDetail` null, so `initializeContent` and the setup methods, which dereference
     * it, need the other constructor.
     */
    public MediaDetailFragment() {}

    /**
     * Hands the handler to the superclass and also keeps it here under its concrete type, for the
     * media-specific calls.
     */
    @SuppressLint("ValidFragment")
    public MediaDetailFragment(MediaDetailHandler altDetail) {
        super(altDetail);
        mediaDetail = altDetail;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.detail;
    }

    /**
     * The gravity is chosen after the view is added, from the new child count: an odd count gets
     * LEFT and an even count gets RIGHT. For example, the first child (count 1) goes left, the
     * second right and the third left again. A width of -1 from `getButtonWidthForGridLayout`
     * equals `MATCH_PARENT` in the layout params.
     */
    private void addViewToGrid(final View button, GridLayout gridLayout, int buttonWidth, int buttonHeight, int buttonTopMargin) {
        gridLayout.addView(button);
        GridLayout.LayoutParams gridLayoutParams = (GridLayout.LayoutParams) button.getLayoutParams();
        gridLayoutParams.setGravity((gridLayout.getChildCount() % 2 == 1) ? Gravity.LEFT : Gravity.RIGHT);
        gridLayoutParams.width = buttonWidth;
        gridLayoutParams.height = buttonHeight;
        gridLayoutParams.topMargin = buttonTopMargin;
        button.setLayoutParams(gridLayoutParams);
    }

    /**
     * Builds a stand-alone `ImageView` that shows the artwork's drawable and places it over the
     * poster container's on-screen spot, then opens the animation dialog around it. The container
     * height passed along becomes the base for the shrink factor.
     */
    private void displayDownloadAnimation() {
        ImageView poster = new ImageView(getActivity());
        ImageView img = (ImageView) getView().findViewById(ID_ARTWORK);
        poster.setImageDrawable(img.getDrawable());

        // Converts the artwork's params to `RelativeLayout` params so that margins can position
        // the copy inside the dialog's `RelativeLayout`.
        poster.setLayoutParams(new RelativeLayout.LayoutParams(img.getLayoutParams()));
        RelativeLayout.LayoutParams plp = (RelativeLayout.LayoutParams) poster.getLayoutParams();

        ViewGroup posterContainer = (ViewGroup)getView().findViewById(ID_POSTER_CONTAINER);

        ViewGroup.LayoutParams plcp = posterContainer.getLayoutParams();

        // Window coordinates are used as the left and top margins because the dialog fills the
        // window, so the copy starts exactly over the real poster.
        final int[] location = new int[2];
        posterContainer.getLocationInWindow(location);
        plp.leftMargin = location[0];
        plp.topMargin = location[1];
        // Only positive sizes are copied. `MATCH_PARENT` (-1) and `WRAP_CONTENT` (-2) would not
        // describe the container's real pixel size.
        if ((plcp.width > 0) || (plcp.height > 0)) {
            if (plcp.width > 0) {
                plp.width = plcp.width;
            }
            if (plcp.height > 0) {
                plp.height = plcp.height;
            }
            poster.setLayoutParams(plp);
        }
        showDownloadDialog(poster, location[1], plp.leftMargin, plcp.height);
    }

    /**
     * Reads the item again from the library, since the handler's copy may hold an older
     * `downloadState`. A download that is finished, pending or in progress opens the downloads
     * screen instead of starting again. The animation runs only when `downloadItem` reports true.
     */
    private void downloadAudio() {
        // Get latest state of item from library
        PlaylistItem item = PlaylistLibrary.getItem(mediaDetail.getPlaylistItem());
        switch (item.downloadState){
            case DOWNLOAD_COMPLETE:
            case DOWNLOAD_PENDING:
            case DOWNLOAD_IN_PROGRESS:
                NavigationHandler.navigate("mediaDownloads", (String) null, getContext());
                break;
            case ONLINE_FILE:
            case UNKNOWN:
                boolean el = PlaylistLibrary.downloadItem(item);

                if (el) {
                    Analytics.INSTANCE.logEvent("download_started_from_media_detail", null);
                    displayDownloadAnimation();
                }
                break;
        }
    }

    /**
     * Returns null when `setup` is false; `setupButtonGrid` then adds no audio button. The listen
     * area and the download cap are tinted with the block color, and the icon and text with the
     * primary accent.
     */
    private ViewGroup getAudioButtonView(boolean setup, boolean showDownload){
        ViewGroup button = null;
        if ( setup ) {

            ColorPalette cpLocal = ApplicationInstance.getThemePalette();

            if ( showDownload ) {
                button = (ViewGroup) ViewUtils.inflate(LAYOUT_LISTEN_BUTTON_WITH_DOWNLOAD, null, getActivity());

                View dlView = button.findViewById(R.id.detail_play_audio_button_action_cap);

                ViewUtils.setTint(dlView, cpLocal.block);
                dlView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadAudio();
                    }
                });
            }else {
                button = (ViewGroup)ViewUtils.inflate(LAYOUT_LISTEN_BUTTON_NO_DOWNLOAD, null, getActivity());
            }

            View listenView = button.findViewById(R.id.detail_play_audio_button_action_main);

            listenView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAudio();
                }
            });

            ViewUtils.setTint(listenView, cpLocal.block);
            ViewUtils.setTint(button.findViewById(R.id.button_listen_imageview), cpLocal.primaryAccent);
            ViewUtils.setTextColor(button, R.id.button_listen_textview, cpLocal.primaryAccent);
        }

        return button;
    }

    /**
     * Returns -1 for a null grid or for any column count other than 2. For a 2-column grid, the
     * width is the screen width times the ratio resource, minus the spacing after `dpToPx`,
     * halved. For example, a 1080 px screen at ratio 0.9 gives 972; with a converted spacing of 24
     * px this leaves 948, so each button is 474 px wide.
     */
    private int getButtonWidthForGridLayout(GridLayout gridLayout){
        int columnWidth = -1;
        if ( gridLayout != null ) {
            if (gridLayout.getColumnCount() == 2) {
                // This is a 2 column grid
                int screenWidth = DeviceUtils.getDisplayMetrics().widthPixels;
                int columnSpacing = getActivity().getResources().getDimensionPixelSize(R.dimen.button_column_spacing);

                float gridWidth = screenWidth * AppUtil.getFloatResource(R.dimen.detail_button_grid_width_ratio);

                columnWidth = (int) ((gridWidth - ViewUtils.dpToPx(columnSpacing)) / 2);

                Log.d(TAG, "2 column grid --> gridWidth(px)=" + gridWidth + " buttonWidth (px)=" + columnWidth);
            }
        }
        return columnWidth;
    }
    
    /**
     * Dismissing the dialog at the end of the animation also removes the poster copy, because the
     * dialog holds the only container it lives in.
     */
    private Animation.AnimationListener getDownloadAnimationListener(){
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (downloadDialog != null){
                    downloadDialog.dismiss();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    /**
     * The animation starts in `onShow` so the poster copy is attached to a showing window before
     * it moves. The target is the app menu button's window position. Without that button, the
     * target is (0,0) and its height counts as 0.
     */
    private DialogInterface.OnShowListener getDownloadDialogOnShowListener(final View poster, final int initialY, final int initialX, final int containerHeight){
        return new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AnimationSet alphaAnimationSet = new AnimationSet(true);
                alphaAnimationSet.setInterpolator(new AccelerateDecelerateInterpolator());

                View appMenuButton = getActivity().findViewById(R.id.app_menu_button);
                int downloadsDestinationX = 0;
                int downloadsDestinationY = 0;
                if ( appMenuButton != null ) {
                    // Get the position of the app menu button
                    int position[] = new int[2];
                    appMenuButton.getLocationInWindow(position);
                    downloadsDestinationX = position[0];
                    downloadsDestinationY = position[1];
                }

                int appMenuButtonHeight = appMenuButton != null? appMenuButton.getHeight() : 0;

                Animation fadeOut = new AlphaAnimation(1, 0);                           // change alpha from visible to transparent
                fadeOut.setDuration(600);
                
                int buttonSize = ViewUtils.dpToPx(30.0);

                // The same factor is used on both axes to keep the poster's aspect ratio. For
                // example, a 150 px menu button, a 30 dp button of 90 px and a 600 px container
                // give (150-90)/600 = 0.1.
                float scaleFactorY = ((float)(appMenuButtonHeight-buttonSize))/containerHeight;
                float scaleFactorX = scaleFactorY;

                // The pivot sits at the view's own top-left corner, so the shrinking poster stays
                // anchored at the point the translation moves.
                ScaleAnimation shrink = new ScaleAnimation(1.0f, scaleFactorX, 1.0f, scaleFactorY, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                shrink.setDuration(400);

                // Moves the top-left corner from its start to half a button inside the target. For
                // example, a destination x of 960, a start of 40 and a 90 px button give 960-40+45
                // = 965 px. `buttonSize/2` is integer division.
                float xt = downloadsDestinationX - initialX + buttonSize/2;
                float yt = downloadsDestinationY - initialY + buttonSize/2;

                TranslateAnimation down = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, xt,        // X Axis
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, yt);       // Y Axis
                    down.setDuration(500);

                // The set is built with a shared interpolator, so all three children ease in and
                // out. The fade lasts 600 ms, the shrink 400 ms and the slide 500 ms, and the
                // set's end callback comes once the longest child, the fade, has finished.
                alphaAnimationSet.addAnimation(fadeOut);
                alphaAnimationSet.addAnimation(shrink);
                alphaAnimationSet.addAnimation(down);

                alphaAnimationSet.setAnimationListener(getDownloadAnimationListener());

                poster.startAnimation(alphaAnimationSet);
            }
         };
    }

    /**
     * Returns the shared playback manager; `hasPlayer` only checks it for null.
     */
    private MediaPlaybackManager getPlayer() {
        return MediaPlaybackManager.getInstance();

    }

    private boolean hasPlayer(){
        return (getPlayer() != null);
    }

    /**
     * Picks the queue to play: the player's current playlist, or its saved one when the current
     * one is empty. That queue is replaced by this item's playlist unless `comparePlaylist`
     * reports they match, so reopening an item that is already queued keeps the existing queue.
     * The video overlay runs the same sequence but passes true as the last argument to
     * `loadPlaylist`.
     */
    private void playAudio(){

        if ( !hasPlayer() ) {
            AppUtil.showToast(getActivity(), getString(R.string.error_player_not_ready));
        } else {
            List<PlaylistItem> pItems = getPlayer().getPlaylist();

            if (!StringUtils.isNotEmpty(pItems)){
                pItems = getPlayer().getSavedPlaylist();
            }

            ArrayList<PlaylistItem> newPlaylist = mediaDetail.getPlaylist();

            if (!PlaylistUtil.comparePlaylist(newPlaylist, pItems)) {
                pItems = newPlaylist;
            }

            // The flag is set before `loadPlaylist`, so it is already in place when loading
            // starts.
            getPlayer().resumeAfterPrepare = true;

            getPlayer().loadPlaylist(pItems, 0, false);

            getPlayer().openPlaylist(getActivity());
        }
    }

    /**
     * Maps the download state to a drawable: complete gets the downloaded icon, pending or in
     * progress the downloading icon, and any other state, such as `ONLINE_FILE` or `UNKNOWN`, the
     * plain download icon. Nothing happens when the icon view is absent, as with the no-download
     * listen layout.
     */
    private void setDownloadIcon(PlaylistItem item){
        int imgRes;
        switch (item.downloadState) {
            case DOWNLOAD_COMPLETE:
                imgRes = R.drawable.icon_button_downloaded_mediadetail;
                break;
            case DOWNLOAD_PENDING:
            case DOWNLOAD_IN_PROGRESS:
                imgRes = R.drawable.icon_button_downloading_mediadetail;
                break;
            default:
                imgRes = R.drawable.icon_button_download;
                break;
        }

        ImageView iconDownload = (ImageView) findViewById(R.id.detail_play_audio_icon_download);
        if (iconDownload != null){
            iconDownload.setBackgroundResource(imgRes);
            ViewUtils.setTint(iconDownload, ApplicationInstance.getThemePalette().primaryAccent);
        }

    }

    /**
     * Clears the grid first, so repeated calls don't stack duplicate buttons. The audio button is
     * added first, so it takes the first, left-hand cell. Items whose `hideItem()` is true are
     * skipped without taking a cell, so the left and right alternation counts only the buttons
     * shown.
     */
    private void setupButtonGrid(GridLayout buttonGrid, List<NavigationItem> buttons, int buttonHeight, int buttonTopMargin, ViewGroup audioButton){
        if (buttonGrid != null){
            // Remove all children in case we've been called before.
            buttonGrid.removeAllViews();
            // Get the width of button that will fill a column
            int buttonWidth = getButtonWidthForGridLayout(buttonGrid);
            if (audioButton != null){
                addViewToGrid(audioButton, buttonGrid, buttonWidth, buttonHeight, buttonTopMargin);
            }
            if (buttons != null){
                for (final NavigationItem f : buttons) {

                    if (f.hideItem()) continue;

                    Button b = (Button)ViewUtils.inflate(LAYOUT_BUTTON, null, getActivity());
                    b.setText(f.getName());

                    // Change the tint of the button to the block color from the theme
                    ViewUtils.setTint(b, ApplicationInstance.getThemePalette().block);
                    ViewUtils.setOutlineColor(b, ApplicationInstance.getThemePalette().primaryAccent);

                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NavigationHandler.navigateOrShowError(f.getNavigationHandler(), getActivity());
                        }
                    });

                    addViewToGrid(b, buttonGrid, buttonWidth, buttonHeight, buttonTopMargin);
                }
            }
        }
    }

    /**
     * Group 0 buttons go into the pre grid, after any audio button, and group 1 buttons into the
     * post grid. `setupDownloadIcon` runs last because the icon lives inside the audio button,
     * which exists in the view tree only after the pre grid is filled. `getPlaylistItem()` must be
     * non-null here even when there is no audio.
     */
    private void setupButtons(){
        boolean hasAudioButton = mediaDetail.hasAudio();
        PlaylistItem item = mediaDetail.getPlaylistItem();
        boolean showDownload = item.isDownloadable();

        ViewGroup audioButton = getAudioButtonView(hasAudioButton, showDownload);

        GridLayout preButtonGrid = (GridLayout) getView().findViewById(ID_PREBUTTONS);
        GridLayout postButtonGrid = (GridLayout) getView().findViewById(ID_POSTBUTTONS);
        
        int buttonHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.button_height);
        int buttonTopMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.button_top_margin);

        setupButtonGrid(preButtonGrid, mediaDetail.getButtons(0), buttonHeight, buttonTopMargin, audioButton);
        setupButtonGrid(postButtonGrid, mediaDetail.getButtons(1), buttonHeight, buttonTopMargin, null);
        
        setupDownloadIcon();
    }

    /**
     * Hides the button container and shows the divider only when there is action-sheet data and a
     * description, but no audio and no group 0 buttons. On a tablet in portrait, group 1 must also
     * be empty; on a phone or in landscape, the container is hidden even if group 1 has buttons.
     * Since this runs before `setupButtons`, those buttons are still added into the hidden
     * container.
     */
    private void setupDivider() {

        View divider = findViewById(R.id.detail_divider);
        if (divider != null){
            divider.setBackgroundColor(ColorUtils.toOpaque(ApplicationInstance.getThemePalette().block));
        }

        ViewGroup buttonContainer = (ViewGroup) findViewById(R.id.button_container);

        if ((divider != null) &&
                (buttonContainer != null) &&
                mediaDetail.hasActionSheetData() &&
                (mediaDetail.description != null) &&
                !mediaDetail.hasAudio() &&
                !mediaDetail.hasButtons(0)) {
            if (DeviceUtils.isTablet() &&
                    (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
                if (!mediaDetail.hasButtons(1)) {
                    // There are no post buttons either, so hide the container
                    buttonContainer.setVisibility(View.GONE);
                    divider.setVisibility(View.VISIBLE);
                }
            } else {
                // Phone, or tablet in landscape
                buttonContainer.setVisibility(View.GONE);
                divider.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The library copy is read rather than the handler's, so the icon reflects the current
     * download state.
     */
    private void setupDownloadIcon(){
        View iconDownload = findViewById(R.id.detail_play_audio_icon_download);
        if (iconDownload != null){
            // Get latest state of item from library
            PlaylistItem item = PlaylistLibrary.getItem(mediaDetail.getPlaylistItem());
            setDownloadIcon(item);
        }
    }

    /**
     * The poster width is the screen width times a ratio resource, and the height is 9/16 of that
     * width. For example, 1080 px at ratio 1.0 gives 1080×9 = 9720, and 9720/16 = 607.5, which
     * truncates to 607. `setupPosterImage` reads these params, so it runs only after they are set.
     */
    private void setupPosterContainer() {
        // Size the poster container
        ViewGroup posterContainer = (ViewGroup) findViewById(ID_POSTER_CONTAINER);
        if (posterContainer != null) {
            ViewGroup.LayoutParams params = posterContainer.getLayoutParams();

            int screenWidth = DeviceUtils.getDisplayMetrics().widthPixels;

            // Calculate height for standard 16:9 aspect ratio
            params.width = (int) (screenWidth * AppUtil.getFloatResource(R.dimen.detail_poster_width_ratio));
            params.height = (int) (params.width * 9 / 16f);

            posterContainer.setLayoutParams(params);

            // Set a background
            posterContainer.setBackgroundColor(ColorUtils.toOpaque(ApplicationInstance.getThemePalette().block));

            ViewGroup actionBarSpacer = (ViewGroup)findViewById(R.id.action_bar_spacer);
            // The spacer's margins are zeroed except when the host is a
            // `FullscreenFragmentActivity`.
            if ((actionBarSpacer != null) && ! (getActivity() instanceof FullscreenFragmentActivity)) {
                LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) actionBarSpacer.getLayoutParams();
                linearLayoutParams.setMargins(0, 0, 0, 0);
                actionBarSpacer.setLayoutParams(linearLayoutParams);
            }
        }
        setupPosterImage();
    }

    /**
     * Uses the poster container's sized params, or a square of the screen width when there is no
     * container. The same size drives the blurred background, the image URL request and Glide's
     * override, so the loaded artwork matches the box.
     */
    private void setupPosterImage(){
        ViewGroup posterContainer = (ViewGroup) findViewById(ID_POSTER_CONTAINER);
        int width, height;
        if ( posterContainer != null ) {
            ViewGroup.LayoutParams params = posterContainer.getLayoutParams();
            width = params.width;
            height = params.height;
        } else {
            width = height = DeviceUtils.getScreenWidth();
        }

        BlurUtils.blur(GlideApp.with(this), contentRootView, width, height);

        // Get the artwork image
        ImageView artwork = (ImageView) findViewById(ID_ARTWORK);
        if (artwork != null) {
            final URL imageUrl = mediaDetail.getImageUrl(false, width);
            if (imageUrl != null) {
                // Load the image into the view
                GlideUtil.load(imageUrl.toString(), GlideApp.with(this))
						.override(width, height)
						.into(artwork);
            }
        }
    }

    /**
     * Sets up the share action and tints its icon with the secondary accent. `mutate()` gives the
     * icon its own drawable state, so the tint doesn't reach other users of the same drawable. The
     * share view is shown only when the sharing data exists and has content.
     */
    private void setupSharingView() {
        SharingData sharingData = null;
        ActionMenuView actionMenuView = null;
        if(mediaDetail != null) {
            sharingData = (mediaDetail.sharingData);
        }

        // Setup the share button
        actionMenuView = (ActionMenuView) findViewById(R.id.detail_share_action_menu_view);
        if (actionMenuView != null) {
            actionMenuView.setPopupTheme(com.lanmetra.thechurchapp.resources.R.style.ThemeOverlay_AppCompat_Light);
            TCAShareActionProvider.setup(getActivity(), actionMenuView.getMenu(), sharingData, null);

            // recolor the icon
            MenuItem fullScreenMenuItem = actionMenuView.getMenu().findItem(R.id.menuitem_share);
            if (fullScreenMenuItem != null) {
                Drawable iconDrawable = DrawableCompat.wrap(fullScreenMenuItem.getIcon()).mutate();
                DrawableCompat.setTint(iconDrawable, ColorUtils.toOpaque(ApplicationInstance.getThemePalette().secondaryAccent));
                fullScreenMenuItem.setIcon(iconDrawable);
            }
        }

        ViewUtils.setVisible(actionMenuView, (sharingData != null) && sharingData.hasContent());
    }

    /**
     * Title, subtitle and the three extra subtitles take the accent colors of the theme palette.
     * The description is set through `setHtmlText`, so its markup is rendered rather than shown as
     * plain text.
     */
    private void setupTextViews() {

        ColorPalette cpLocal = ApplicationInstance.getThemePalette();

        ViewUtils.setText(getView(), ID_TITLE, mediaDetail.title, true);
        ViewUtils.setTextColor(getView(), ID_TITLE, cpLocal.primaryAccent);

        ViewUtils.setText(getView(), ID_SUBTITLE, mediaDetail.subtitle, true);
        ViewUtils.setTextColor(getView(), ID_SUBTITLE, cpLocal.secondaryAccent);

        ViewUtils.setText(getView(), ID_ALT1, mediaDetail.getExtraSubtitle(0), true);
        ViewUtils.setTextColor(getView(), ID_ALT1, cpLocal.secondaryAccent);

        ViewUtils.setText(getView(), ID_ALT2, mediaDetail.getExtraSubtitle(1), true);
        ViewUtils.setTextColor(getView(), ID_ALT2, cpLocal.secondaryAccent);

        ViewUtils.setText(getView(), ID_ALT3, mediaDetail.getExtraSubtitle(2), true);
        ViewUtils.setTextColor(getView(), ID_ALT3, cpLocal.secondaryAccent);

        ViewUtils.setHtmlText(getView(), ID_DESCRIPTION, mediaDetail.description, false);
        ViewUtils.setTextColor(getView(), ID_DESCRIPTION, cpLocal.secondaryAccent);
    }

    /**
     * When there is no video, the overlay is made INVISIBLE, so it still takes space, and its
     * click listener is set to null, which clears any listener from an earlier call. Unlike
     * `playAudio`, a tap with no player shows no toast.
     */
    private void setupVideoLayout() {

        boolean setup = mediaDetail.hasVideo();
        // Build the Play Button
        showIntermediaryPlayButton(setup);

        ImageButton playButtonOverlay = (ImageButton)findViewById(R.id.video_play_button_overlay);

        if (playButtonOverlay != null) {

            View.OnClickListener listener = null;
            if ( setup ) {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (hasPlayer()) {
                            List<PlaylistItem> pItems = getPlayer().getPlaylist();

                            if (!StringUtils.isNotEmpty(pItems)){
                                pItems = getPlayer().getSavedPlaylist();
                            }

                            ArrayList<PlaylistItem> newPlaylist = mediaDetail.getPlaylist();

                            if (!PlaylistUtil.comparePlaylist(newPlaylist, pItems)) {
                                pItems = newPlaylist;
                            }

                            getPlayer().resumeAfterPrepare = true;

                            getPlayer().loadPlaylist(pItems, 0, true);

                            getPlayer().openPlaylist(getActivity());
                        }
                    }
                };

            }

            playButtonOverlay.setOnClickListener(listener);
        }
    }

    /**
     * The poster copy sits in a `RelativeLayout` inside a full-screen transparent dialog, so its
     * margins act as window coordinates. The on-show listener is attached before `show()` so that
     * it fires for this showing.
     */
    private void showDownloadDialog(View poster, int initialY, int initialX, int containerHeight) {

        RelativeLayout dialogLayout = new RelativeLayout(getActivity());
        dialogLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        dialogLayout.addView(poster);
        downloadDialog = new TransparentDialog(getActivity(), false);
        downloadDialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        downloadDialog.addContentView(dialogLayout, dialogLayout.getLayoutParams());

        DialogInterface.OnShowListener listener = getDownloadDialogOnShowListener(poster, initialY, initialX, containerHeight);

        downloadDialog.setOnShowListener(listener);
        downloadDialog.show();
    }

    /**
     * On devices that are not tablets, the requested orientation is locked first. The order that
     * follows matters: the poster container is sized before the image loads from its params, and
     * `setupDivider` runs before `setupButtons`, so the container may already be hidden when the
     * buttons are added.
     */
    @Override
    public void initializeContent() {

        // Apply the supported orientations on non tablets
        if (!DeviceUtils.isTablet()) {
            getActivity().setRequestedOrientation(getSupportedOrientations());
        }

        mediaDetail.initializePlaylist();

        setupPosterContainer();
        setupVideoLayout();
        setupSharingView();

        setupTextViews();

        setupDivider();
        setupButtons();

        setTitle(mediaDetail.getHeaderTitle());

        refreshOptionsMenu();

        // Finish initialization
        showContent();
    }

    /**
     * The listener is registered here and removed in `onDestroyView`, so library callbacks only
     * arrive while the fragment has a view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setBackgroundColor(ColorUtils.toOpaque(ApplicationInstance.getThemePalette().primary));
        PlaylistLibrary.addListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        PlaylistLibrary.removeListener(this);
        super.onDestroyView();
    }

    /**
     * Updates for other items are ignored; only an item that matches this screen's item changes
     * the icon.
     */
    @Override
    public void onItemUpdated(PlaylistItem item) {
        if (item.matches(mediaDetail.getPlaylistItem())){
            setDownloadIcon(item);
        }
    }

    /**
     * Re-reads the item from the library after a bulk change, since the item's state may have
     * changed with it.
     */
    @Override
    public void onLibraryChanged() {
        if ((mediaDetail != null) && (mediaDetail.getPlaylistItem() != null)){
            setDownloadIcon(PlaylistLibrary.getItem(mediaDetail.getPlaylistItem()));
        }
    }

    /**
     * The download may have progressed while the fragment was paused, so the icon is read again.
     */
    @Override
    public void onResume() {
        super.onResume();
        setupDownloadIcon();
    }

    /**
     * Refreshes only on activation, since an inactive tab's icon isn't visible.
     */
    @Override
    public void onTabActive(boolean active) {
        super.onTabActive(active);
        if (active) {
            setupDownloadIcon();
        }
    }

    /**
     * A false value leaves the overlay INVISIBLE rather than GONE, so the layout around it keeps
     * its place.
     */
    public void showIntermediaryPlayButton(boolean setup) {
        ViewUtils.setVisibilityCompat(findViewById(R.id.video_play_button_overlay), setup, View.INVISIBLE, false);
    }

    /**
     * The passed options are ignored; the loading view always uses the display options of the
     * theming instance.
     */
    @Override
    protected void updateLoadingView(DisplayOptions options) {
        options = ApplicationInstance.getInstanceForTheming().displayOptions;
        super.updateLoadingView(options);
    }
}
