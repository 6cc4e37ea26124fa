package com.lanmetra.thechurchapp.handlers.common;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.Observable;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.ErrorFragment;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ActionBarCallback;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ServiceLocator;
import com.lanmetra.util.BottomBarTheme;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.util.cast.PlaybackUtils;

/**
 * Hosts a handler's content inside a ViewAnimator that switches between loading, content and error
 * children. The instance is retained, so fields such as currentViewState outlive a view rebuild.
 */
public class HandlerFragment extends Fragment {
    private static final String TAG = HandlerFragment.class.getSimpleName();

    private static final int LOADING_LAYOUT = R.layout.loading;

    /**
     * These values are used directly as child indices of viewStates. They must stay in step with
     * the order in which onCreateView adds the children.
     */
    public static final int VIEW_STATE_LOADING = 0;
    public static final int VIEW_STATE_CONTENT = 1;
    public static final int VIEW_STATE_ERROR = 2;

    private static final int SPINNER_FADE_DURATION = 300;

    /**
     * The handler that supplies this fragment's data.
     */
    protected NavigationHandler handler = null;

    /**
     * A simple animator that cycles through the various states.
     */
    protected ViewAnimator viewStates = null;

    /**
     * Our view port, which contains the connection bar and the viewStates animator.
     */
    protected ViewGroup viewPort = null;

    /**
     * The view for the normal content state.
     */
    protected View contentRootView = null;

    /**
     * The view for the error state.
     */
    protected ViewGroup errorView = null;

    /**
     * The view for the loading state.
     */
    protected ViewGroup loadingView = null;

    /**
     * The current view state.
     */
    protected int currentViewState = VIEW_STATE_CONTENT;

    /**
     * Data binding for the connection bar (network status).
     */
    private ViewDataBinding connectionBarBinding = null;

    protected boolean castIconEnabled = true;

    /**
     * The fade out animation for the spinners.
     */
    private AlphaAnimation spinnerFadeOutAnimation = null;

    /**
     * Rebuilds or removes the connection bar whenever the shared connection bar data changes. It
     * is registered in onCreateView and removed only in onDestroy.
     */
    private Observable.OnPropertyChangedCallback connectionBarDataChangeCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            setupConnectionBar();
        }
    };

    /**
     * We require an empty constructor for Fragment as per http://developer.android.com/reference/android/app/Fragment.html,
     * but we should NEVER use it.  Use HandlerFragment(NavigationHandler) instead.
     */
    public HandlerFragment() {
        super();
        // The retained instance keeps its fields across a configuration change. onCreateView then
        // rebuilds the views and shows the state recorded before.
        setRetainInstance(true);

        Log.d(TAG, "WARNING: Using empty fragment constructor.");
    }

    /**
     * The only constructor we should use.
     *
     * @param handler The handler
     */
    public HandlerFragment(NavigationHandler handler) {
        super();
        setRetainInstance(true);

        this.handler = handler;
    }

    /**
     * Set up the connection bar (in case we have network connectivity issues).
     */
    private void setupConnectionBar() {
        if (viewPort == null) {
            return;
        }

        // A subclass that opts out gets any previously inflated bar taken out of the view port.
        if (!supportsConnectionBar()) {
            if (connectionBarBinding != null) {
                viewPort.removeView(connectionBarBinding.getRoot());
            }
            return;
        }

        // The bar is inflated at most once per view port. Later calls only find it and return.
        if (viewPort.findViewById(R.id.connection_bar) != null) {
            return;
        }

        // Inflation needs a live BaseActivity as context. Otherwise the bar is silently skipped
        // until the next call.
        if (getContext() == null || !(getContext() instanceof BaseActivity) || !((BaseActivity)getContext()).isAlive()) {
            return;
        }

        // Attaching to viewPort puts the bar after the view states, because onCreateView adds
        // viewStates first.
        ViewDataBinding binding = DataBindingUtil.inflate((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), R.layout.connection_bar, viewPort, true);

        binding.setVariable(2, ApplicationInstance.getCurrentInstance().connectionBarData);
        binding.setVariable(11, ApplicationInstance.getInstanceForTheming().displayOptions.getPalette("theme"));
        binding.executePendingBindings();

        connectionBarBinding = binding;
    }

    /**
     * Indicates that the fragment supports the connection bar.
     *
     * @return Flag
     */
    protected boolean supportsConnectionBar() {
        return true;
    }

    /**
     * Indicates that the activity toolbar should be suppressed.
     *
     * @return Flag
     */
    public boolean suppressMainToolbar() {
        return false;
    }

    /**
     * Add the menu items for this activity.
     *
     * @param menu The menu
     */
    protected void addMenuItems(Menu menu) {
        if (castIconEnabled) {
            PlaybackUtils.setupMediaRouteButton(menu, getActivity());
        }

        if (supportsKebabMenu()) {
            AppUtil.addKebabMenuItems(menu, getActivity());
        }
    }

    /**
     * Theme the menu.
     *
     * @param menu The menu to theme.
     */
    protected void themeMenu(Menu menu) {
        // Nothing is themed while the hosting BaseActivity hides its action bar.
        if ((getActivity() instanceof BaseActivity) && !((BaseActivity)getActivity()).shouldShowActionBar()) {
            return;
        }

        // Only the fragment whose handler owns the top bar themes the menu, so inactive tabs don't
        // recolour it. NO_GRAVITY overrides the TOP set by the builder.
        if (getActivity() instanceof BaseActivity && ((BaseActivity)getActivity()).getTopBarHandler() == handler) {
            getThemeBuilderForTopBar()
                    .withGravity(Gravity.NO_GRAVITY)
                    .withMenu(menu)
                    .apply();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        addMenuItems(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create the viewport that hosts the content
        viewPort = (ViewGroup)inflater.inflate(getRootLayoutResourceId(), container, false);

        // We always use a viewStates for the different viewStates
        viewStates = new ViewAnimator(getActivity());

        // Inflating with a null root drops the layout's own root layout params. The params given
        // to addView below are used instead.
        contentRootView = inflater.inflate(getLayoutResourceId(), null);

        loadingView = (ViewGroup)inflater.inflate(LOADING_LAYOUT, null);

        // With no display options the spinner keeps its layout colour. Subclasses tint it later by
        // calling with real options.
        updateLoadingView(null);

        // The error view starts empty and is filled by updateErrorView each time an error is
        // shown.
        errorView = new RelativeLayout(getActivity());
        errorView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        spinnerFadeOutAnimation = new AlphaAnimation(1, 0);
        spinnerFadeOutAnimation.setInterpolator(new AccelerateInterpolator());
        spinnerFadeOutAnimation.setDuration(SPINNER_FADE_DURATION);
        spinnerFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (viewStates != null) {
                    // Reads currentViewState at the end of the fade, not at its start. If several
                    // state changes happen during the fade, the last one wins.
                    viewStates.setDisplayedChild(currentViewState);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        // One params object is shared by all three children and by viewStates itself.
        ViewGroup.LayoutParams params = generateViewStatesLayoutParams();

        // The order must be loading, content, error, giving child indices 0, 1 and 2 to match
        // VIEW_STATE_*.
        viewStates.addView(loadingView, params);
        viewStates.addView(contentRootView, params);
        viewStates.addView(errorView, params);
        // Restores the state recorded before the view was rebuilt. It defaults to content.
        viewStates.setDisplayedChild(currentViewState);

        viewPort.addView(viewStates, params);

        // The registration happens every time the view is created, but it is undone only in
        // onDestroy.
        ApplicationInstance.getCurrentInstance().connectionBarData.addOnPropertyChangedCallback(connectionBarDataChangeCallback);

        return viewPort;
    }

    protected ViewGroup.LayoutParams generateViewStatesLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Finds a view within the content root view.
     *
     * @param id View ID
     *
     * @return The view, or null if there is no content root view
     */
    public View findViewById(int id) {
        if (contentRootView != null) {
            return contentRootView.findViewById(id);
        }

        return null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only bind content if we have data.
        if (handler != null && handler.hasData()) {
            // Without data, the subclass is not asked to bind. Binding is expected once data
            // arrives.
            initializeContent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setMenuVisibility(true);

        setUserVisibleHint(true);

        refreshOptionsMenu();

        // Assumes the fragment is attached, because getActivity() is dereferenced without a null
        // check.
        ViewUtils.setVisible(getActivity().findViewById(R.id.main_toolbar), !suppressMainToolbar());

        updateTopAndBottomBars();

        // Re-evaluate the handler's authorization every time the fragment resumes.
        ServiceLocator.INSTANCE.getCallbacks().getCurrentInstanceOrCreate().getAuthManager().evaluateAuthorization(handler);

        // By default this retries only after an error, and only for an authorized handler.
        if (shouldLoadDataOnResume()) {
            handler.loadData();
        }
    }

    /**
     * Updates the activity's top and bottom bars if this fragment's handler owns them.
     */
    private void updateTopAndBottomBars() {
        if (getActivity() instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity)getActivity();
            // Bars are updated only by the fragment whose handler owns the top bar. A null handler
            // falls back to the DEFAULT style.
            if (activity.getTopBarHandler() == handler) {
                activity.updateContentLayout();
                activity.setTopBarStyle(handler != null? handler.topBarStyle : TopBarStyle.DEFAULT, false);
                activity.showBottomBar();
            }
        }
    }

    /**
     * The fragment should return true to indicate that the key press was consumed, otherwise false (for normal handling,
     * i.e. super.onBackKeyPressed())
     *
     * @return Flag
     */
    public boolean onBackKeyPressed() {
        return false;
    }

    /**
     * Override to supply layout ID of layout that provides view objects.
     *
     * @return Resource ID
     */
    public int getLayoutResourceId() {
        return R.layout.activity_layout;
    }

    /**
     * Override to supply layout ID of layout that acts as the root.
     *
     * @return Resource ID
     */
    public int getRootLayoutResourceId() {
        return R.layout.activity_layout;
    }

    /**
     * Override in subclass to perform data-binding.  Called from onStart() when the handler has data.
     */
    public void initializeContent() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Must mirror the registration in onCreateView. Otherwise the shared data keeps a callback
        // into a destroyed fragment.
        ApplicationInstance.getCurrentInstance().connectionBarData.removeOnPropertyChangedCallback(connectionBarDataChangeCallback);

        if (viewPort != null && connectionBarBinding != null) {
            viewPort.removeView(connectionBarBinding.getRoot());
        }

        connectionBarBinding = null;

        if (spinnerFadeOutAnimation != null) {
            // Detaches the listener so a fade still running can't switch a view that is being torn
            // down.
            spinnerFadeOutAnimation.setAnimationListener(null);
        }

        spinnerFadeOutAnimation = null;

        if (viewStates != null) {
            viewStates.removeAllViews();
        }
        viewStates = null;

        contentRootView = null;
        errorView = null;
        loadingView = null;
        viewPort = null;
        handler = null;
    }

    /**
     * Sets the background resource.
     *
     * @param resId Resource ID
     */
    public void setBackgroundResource(int resId) {
        if (viewPort == null) {
            return;
        }

        viewPort.setBackgroundResource(resId);
    }

    /**
     * Sets the background color.
     *
     * @param color RGB value
     */
    public void setBackgroundColor(int color) {
        if (viewPort == null) {
            return;
        }

        viewPort.setBackgroundColor(color);
    }

    /**
     * Builder for theming elements in the top bar.
     *
     * @return Builder
     */
    public BottomBarTheme.BottomBarThemeBuilder getThemeBuilderForTopBar() {
        View mainActionBar = getActivity() != null? getActivity().findViewById(R.id.main_toolbar) : null;
        // The transparent style has no visible top bar, so it uses a transparent background with
        // white icons. Otherwise it uses the topBar palette while the toolbar is visible and the
        // theme palette when it is hidden.
        BottomBarTheme.BottomBarThemeBuilder builder = new BottomBarTheme.BottomBarThemeBuilder(getActivity())
                .withTargetView(mainActionBar)
                .withGravity(Gravity.TOP);

        // TRANSPARENT tab style does not have a top bar, therefore we make the background transparent, and change icons to white.
        return handler != null && handler.topBarStyle == TopBarStyle.TRANSPARENT?
                builder
                        .withBackgroundColor(Color.TRANSPARENT)
                        .withForegroundColor(Color.WHITE)
                : builder.withPalette(mainActionBar != null && mainActionBar.getVisibility() == View.VISIBLE?
                        "topBar" :
                        "theme");
    }

    /**
     * Builder for theming elements in the bottom bar.
     *
     * @return Builder
     */
    public BottomBarTheme.BottomBarThemeBuilder getThemeBuilderForBottomBar() {
        return new BottomBarTheme.BottomBarThemeBuilder(getActivity())
                .withPalette("bottomBar")
                .withGravity(Gravity.BOTTOM);
    }

    public void setupCustomAnimations(FragmentTransaction transaction) {

    }

    /**
     * Refreshes the menu.
     */
    public void refreshOptionsMenu() {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        refreshOptionsMenu();
    }

    /**
     * Override to indicate which orientations are supported.
     *
     * @return Bitmask of all supported orientations
     */
    public int getSupportedOrientations() {
        // This is a bitmask of supported orientations. Subclasses narrow it by overriding.
        return 7;
    }

    protected boolean supportsKebabMenu() {
        AppUtil.getAssociatedInstance(getActivity());

        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (supportsKebabMenu()) {
            AppUtil.updateFavoritesMenuItems(menu);
        }

        themeMenu(menu);
    }

    /**
     * Updates the title in the viewport, if it exists.
     *
     * @param title Title string
     */
    protected void setTitleInViewPort(String title) {
        if (viewPort == null) {
            return;
        }

        FadingTextView tv = (FadingTextView)viewPort.findViewById(R.id.actionbar_title);

        if (tv != null) {
            tv.setText(title);
        }
    }

    /**
     * Updates the title in the action bar.
     *
     * @param title Title string
     */
    protected void setTitle(String title) {
        // Null titles are ignored, and MainActivity never receives the title from here.
        if (title == null || !(getActivity() instanceof ActionBarCallback) || getActivity() instanceof MainActivity) {
            return;
        }

        ((ActionBarCallback)getActivity()).setTitle(title);
    }

    /**
     * @return Indicator of the current View state
     */
    public int getViewState() {
        return currentViewState;
    }

    /**
     * Indicates whether the hosting activity is a live BaseActivity.
     *
     * @return Flag
     */
    public boolean isActivityContextAlive() {
        return getActivity() != null && getActivity() instanceof BaseActivity && ((BaseActivity)getActivity()).isAlive();
    }

    /**
     * Sets the view state to be displayed.
     *
     * @param viewState View state indicator (VIEW_STATE_*)
     */
    protected void setViewState(final int viewState) {
        // The requested state is stored even before the view exists, so onCreateView can show it
        // later.
        currentViewState = viewState;

        if (viewStates == null) {
            return;
        }

        // When leaving the loading child, the spinner fades out first and the listener then shows
        // currentViewState. Requesting loading while loading is shown also fades out and then
        // shows loading again.
        if (viewStates.getDisplayedChild() == VIEW_STATE_LOADING) {
            viewStates.getCurrentView().startAnimation(spinnerFadeOutAnimation);
        } else {
            // From content or error, the switch happens immediately without animation.
            viewStates.setDisplayedChild(viewState);
        }
    }

    /**
     * Whether we should load the data upon resuming.  Default criteria is viewState == VIEW_STATE_ERROR and we have a handler that is authorized.
     *
     * @return Flag
     */
    protected boolean shouldLoadDataOnResume() {
        // An error screen left in place is retried on return to the fragment. Loading and content
        // states are left alone.
        return getViewState() == VIEW_STATE_ERROR && handler != null && handler.isAuthorized();
    }

    /**
     * Displays the loading view.
     */
    public void showLoading() {
        setupConnectionBar();
        updateLoadingView(null);
        setViewState(VIEW_STATE_LOADING);
    }

    /**
     * Displays the content view.
     */
    public void showContent() {
        View rootView = contentRootView != null? contentRootView : null;
        // Stops any pull-to-refresh indicator so it doesn't keep spinning over fresh content.
        SwipeRefreshLayout swipeRefreshLayout = rootView != null? (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh) : null;

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        setupConnectionBar();
        setViewState(VIEW_STATE_CONTENT);
    }

    /**
     * Displays the error view.
     */
    public void showError() {
        showError(ActionHandler.FailureReason.NONE);
    }

    /**
     * Displays the error view.
     *
     * @param failureReason Indicator of why the load failed
     */
    public void showError(ActionHandler.FailureReason failureReason) {
        setupConnectionBar();
        updateErrorView(failureReason);
        setViewState(VIEW_STATE_ERROR);
    }

    /**
     * Simple indicator that data is loading.
     *
     * @return Flag
     */
    public boolean isDataRefreshing() {
        return handler != null && handler.dataState == ActionHandler.DataState.REFRESHING;
    }

    /**
     * Update the error view.
     *
     * @param failureReason Indicator of why the load failed
     *
     * @return Flag indicating whether the error state is being displayed.
     */
    protected boolean updateErrorView(ActionHandler.FailureReason failureReason) {
        if (errorView == null) {
            return false;
        }

        // Clears the previous error layout so repeated errors don't stack views.
        errorView.removeAllViews();
        int errorLayoutId = getErrorLayoutResourceId(failureReason);
        ViewUtils.inflateInto(errorLayoutId, errorView, TheChurchApp.getInstance());

        // Only the default error layout is populated here. A subclass that returns another layout
        // must fill it itself.
        if (errorLayoutId == R.layout.error) {
            int errorIconResId = 0;
            int errorTitleResId = R.string.error_default_title;
            int errorTextResId = R.string.error_default_text;

            // An auth failure shows auth-specific text and no icon, because the icon id stays 0.
            // Every other reason uses the default text with the lightning graphic.
            switch (failureReason) {
                case AUTH_FAILED:
                    errorTitleResId = R.string.error_auth_title;
                    errorTextResId = R.string.error_auth_text;
                    break;

                default:
                    errorIconResId = R.drawable.graphic_lightning;
                    break;
            }

            ErrorFragment.populateErrorView(errorView, errorIconResId, errorTitleResId, errorTextResId, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // We take NO action if there is no handler
                    if (handler == null) {
                        return;
                    }

                    // The auth retry state and the data state are both reset before loadData, so
                    // the retry starts from NOT_LOADED.
                    handler.resetAuthRetryState();
                    handler.dataState = ActionHandler.DataState.NOT_LOADED;
                    handler.loadData();
                }
            });
        }

        return true;
    }

    /**
     * Override in subclass to provide resource ID to use for showing error state.
     *
     * @param reason Indicator of why the load failed
     *
     * @return Resource ID
     */
    protected int getErrorLayoutResourceId(ActionHandler.FailureReason reason) {
        return R.layout.error;
    }

    /**
     * Override in subclass to provide the palette to use for the loading spinner, if the layout is loaded.
     *
     * @param displayOptions Display options, if available
     */
    protected void updateLoadingView(DisplayOptions displayOptions) {
        // Tinting needs both the loading view and a theme palette. It also assumes a
        // brandableElements palette is present whenever a theme palette is.
        if (displayOptions != null && this.loadingView != null && displayOptions.getPalette("theme") != null) {
            int backgroundColor = ColorUtils.parseColor(displayOptions.getPalette("theme").primary);
            ColorPalette brandableElementsPalette = displayOptions.getPalette("brandableElements");
            String color = brandableElementsPalette.primaryAccent;

            // The spinner uses primaryAccent by default. It switches to the brand primary only
            // when that colour is a brand palette colour and contrasts with the theme background.
            if (displayOptions.isBrandPalette(brandableElementsPalette) && ColorUtils.isContrasting(ColorUtils.parseColor(brandableElementsPalette.primary), backgroundColor)) {
                color = brandableElementsPalette.primary;
            }

            ViewUtils.tintSpinner(loadingView.findViewById(R.id.loading_spinner), color);
        }
    }

    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public void onTabActive(boolean tabIsActive) {
        if (tabIsActive) {
            updateActivityElevation();

            updateTopAndBottomBars();
        }

        refreshOptionsMenu();
    }

    /**
     * Updates the main activity's toolbar elevation.  Called when the tab becomes active.
     */
    private void updateActivityElevation() {
        // Elevation is suppressed if either this fragment or a parent HandlerFragment asks for it.
        if (getActivity() instanceof BaseActivity) {
            boolean suppress = suppressesMainToolbarElevation() ||
                    getParentFragment() instanceof HandlerFragment && ((HandlerFragment)getParentFragment()).suppressesMainToolbarElevation();

            ((BaseActivity)getActivity()).setToolbarElevation(!suppress);
        }
    }

    /**
     * If this fragment elevates the activity toolbar as a normal matter of course, its subclass can suppress it by overriding this and returning true.
     */
    public boolean suppressesMainToolbarElevation() {
        return false;
    }

    /**
     * We provide a mechanism to return a color in case there is no background drawable that is supplied.
     *
     * @return Color hex string
     */
    public String getBackgroundColorHex() {
        return null;
    }

    /**
     * Specifies the background resource ID that is to be used for the fragment's contents.
     *
     * @return Resource ID
     */
    public int getBackgroundResourceId() {
        return R.color.plain_background;
    }
}
