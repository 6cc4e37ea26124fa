/*
 * Hosts a WebView that shows either the inline HTML passed in the activity intent or the URL
 * supplied by the attached browser handler, and steers link taps to native intents, other app
 * handlers or a fresh internal browser. onCreateView builds the WebView once. initializeContent
 * then reads handler and intent data, applies modifiers, sets the title, wires the toolbar and
 * gesture listeners, and loads the page. The WebViewClient holds only a weak reference and
 * forwards page start, finish, error and navigation events back here. The isErrorActive,
 * needsReloadForAuth and initialLoadComplete flags are shared between error handling, the
 * loading/content display and loadContent, and decide whether the URL is loaded again.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.ToolbarHost;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.JsBridge;
import com.lanmetra.thechurchapp.api.ScrollGestureHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.CommonUtils;
import com.lanmetra.util.LocationHelper;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.HttpStatus;
import com.lanmetra.util.StringUtils;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Of the gesture callbacks, only a raw touch has an effect: it re-reads the WebView history so the
 * back and forward buttons stay in step with navigation started from inside the page.
 */
public class BrowserFragment extends HandlerFragment implements ScrollGestureHandler.ContentGestureListener
{
	private static final String TAG = "BrowserFragment";
    /**
     * Substring looked for in the handler name; when it is present, getHandlerData turns the
     * browser bar on.
     */
    private static final String SHOW_BROWSER_BAR = "showBrowserBar";
	/**
	 * Default value for a missing link parameter; it is also loaded when the back key leaves the
	 * page, so no script keeps running on the old page.
	 */
	private static final String WEBVIEW_BLANK = "about:blank";

	/**
	 * Filled from the hosting intent's "title" extra; when it is non-blank it wins over the
	 * WebView's own document title.
	 */
	private String pageTitle;
	/**
	 * Filled from the intent's "content" extra; when it has text, loadContent renders it as a data
	 * URL and never loads originalUrl.
	 */
	private String pageContent;

	/**
	 * Created in setupWebView and released in onDestroy; it is used to evaluate the JavaScript
	 * callbacks for location requests.
	 */
	protected JsBridge jsManagerCompat = null;
	private ScrollGestureHandler gestureManager = null;

	private WebView webView;
	private boolean hideNavBar = false;
	private boolean showBrowserBar = false;
	private boolean clickOpensExternalBrowser = false;
	/**
	 * Set only by setErrorActive and cleared only when loadContent reloads the URL; while it is
	 * true, showContent does nothing and showLoading still shows.
	 */
	private boolean isErrorActive = false;
	/**
	 * Taken from the interceptBackButton link parameter; while it is true, the back key finishes
	 * the whole activity instead of walking back through the WebView history.
	 */
	private boolean isInterceptingBack = false;

	/**
	 * The handler's content URI, with local URIs rewritten to asset URIs; this is what loadContent
	 * loads.
	 */
	protected String originalUrl;
	/**
	 * URL of the page most recently started; onReceivedError uses it to ignore failures from other
	 * resources on the page.
	 */
	protected String pageUrl;
	protected boolean initialLoadComplete = false;
	/**
	 * Set on auth errors, or on any error while the handler is validating auth; it forces the next
	 * loadContent to load the URL again.
	 */
	private boolean needsReloadForAuth = false;
	protected boolean suppressWebViewTitle = false;

	/**
	 * At most one location request is in flight; the field is cleared when a result arrives and in
	 * onDestroy, and a further request is ignored while it is set.
	 */
	private LocationHelper.LocationCallback currentLocationCallback = null;

	public BrowserFragment()
	{
		super();
	}

	public BrowserFragment(NavigationHandler handler)
	{
		super(handler);
	}
	
	@Override
	public int getLayoutResourceId()
	{
		return R.layout.browser;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreateView()");

		// If there doesn't already exist a view
		if (this.viewPort == null)
		{
			super.onCreateView(inflater, container, savedInstanceState);

			this.setBackgroundResource(this.getBackgroundResourceId());

			this.setupWebView();
		}

		return this.viewPort;
	}

	@Override
	public int getSupportedOrientations() {
		// Picks the returned value by SDK level: 2 from API 28 upward, 4 below it.
		if (Build.VERSION.SDK_INT >= 28) {
			return 2;
		} else {
			return 4;
		}
	}

	@Override
	public void initializeContent()
	{
		super.initializeContent();

		// Order matters here. getHandlerData sets originalUrl, pageTitle and showBrowserBar, and
		// setupModifiers can only turn flags on after that. The bar visibility is applied only
		// once both have run, and loadContent comes last because it needs originalUrl or
		// pageContent.
		this.getHandlerData();

		this.setupModifiers();
		this.updatePageTitle();

		this.setupListeners();

		this.updateInternalBrowser();
		this.loadContent();
	}

	public void updatePageTitle()
	{
		String pageTitle = this.currentPageTitle();

		// A blank title leaves whatever title the host already shows.
		if (StringUtils.hasText(pageTitle))
		{
			this.setTitle(pageTitle);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (this.webView != null)
		{
			// Resumes the WebView processing that onPause paused.
			this.webView.onResume();

            /*
            * Re-sending this event so that any listeners in the loaded web page will know that they came back into view.
             */
            this.webView.loadUrl("javascript:dispatchEvent(new Event('pageshow'));");
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (this.webView != null)
		{
			this.webView.onPause();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Gesture and click listeners are detached first; then the bridge is released and the
		// references are dropped, so the weakly referenced WebView client and the location
		// callback can no longer reach a live page.
		this.removeListeners();
		
		if (this.jsManagerCompat != null)
		{
			this.jsManagerCompat.release();
		}
		
		this.jsManagerCompat = null;
		this.webView = null;

		this.currentLocationCallback = null;
	}

	@Override
	public boolean onBackKeyPressed()
	{
	    // When back is being intercepted, closeIfInterceptingBack finishes the activity and
	    // returns true, so the else branch still runs: the page is blanked and false lets the host
	    // treat the key. Otherwise the key is consumed by a step back in the WebView history when
	    // one exists.
	    if (!closeIfInterceptingBack() && this.webView.canGoBack()) {
	        this.webView.goBack();
            return true;
        } else {
            // Clear current page to prevent any JS from running and reloading since we are finished with this page
            this.webView.loadUrl(WEBVIEW_BLANK);
            return false;
        }
	}

    private boolean closeIfInterceptingBack() {
	    if (this.isInterceptingBack) {
            getActivity().finish();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onContentScrollVertical(boolean forward)
    {
        // Do nothing
    }

    @Override
    public void onContentScrollFast()
    {
        // Do nothing
    }

	@Override
	public void onContentTapped()
	{
		// Do nothing
	}

	@Override
	public void onContentTouch(View v, MotionEvent event)
	{
		this.refreshToolbar();
	}

	protected void refreshToolbar()
	{
		// The back and forward buttons are optional in the layout; a missing button is skipped.
		View rootView = this.contentRootView;
		ImageButton backButton = (ImageButton) rootView.findViewById(R.id.browser_back);
		ImageButton forwardButton = (ImageButton) rootView.findViewById(R.id.browser_forward);

		if (backButton != null)
			backButton.setEnabled(this.webView.canGoBack());

		if (forwardButton != null)
			forwardButton.setEnabled(this.webView.canGoForward());
	}

	protected WebView getWebView()
	{
		return this.webView;
	}

	protected void setupWebView()
	{
		if (this.webView == null)
		{
			// Remote WebView debugging is switched on only when the application is built with the
			// debuggable flag.
			boolean isDebuggable = (0 != (TheChurchApp.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

			if (isDebuggable)
			{
				WebView.setWebContentsDebuggingEnabled(true);
			}
		
			View rootView = this.contentRootView;
			this.webView = (WebView) rootView.findViewById(R.id.browser_webview);
			this.webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	        // The client forwards its callbacks to this fragment through a weak reference.
	        this.webView.setWebViewClient(this.createWebViewClient());
	        this.webView.setWebChromeClient(new WebChromeClient() {});
	
	        final WebSettings settings = this.webView.getSettings();
	        // Pinch zoom is allowed but the on-screen zoom buttons are hidden, and the wide
	        // viewport with overview mode fits the page to the screen width at first.
	        settings.setBuiltInZoomControls(true);
	        settings.setDefaultTextEncodingName("utf-8");
	        settings.setDomStorageEnabled(true);
	        settings.setDisplayZoomControls(false);
	        // JavaScript and DOM storage are needed both by the pages and by the JsBridge that is
	        // attached below.
	        settings.setJavaScriptEnabled(true);
			settings.setLoadWithOverviewMode(true);
	        settings.setSupportZoom(true);
			settings.setUseWideViewPort(true);
	        
	        this.webView.requestFocus(View.FOCUS_DOWN);
	        
	        // manages communication between external scripts and native actions
			this.jsManagerCompat = new JsBridge(this.getWebView(), this.getJSManagerCompatDelegate());
		}
	}

	/**
	 * Used by derived classes to specify a delegate for external scripts
	 * 
	 * @return The handler that is used to listen for JsManagerCompat result events
	 */
	protected JsBridge.JsResultListener getJSManagerCompatDelegate()
	{
		return null;
	}

	protected void setupListeners()
	{
		// Nothing is wired once the activity is gone.
		if (!this.isActivityContextAlive())
			return;

		// The gesture handler reports touches on the WebView back to this fragment, which
		// refreshes the button states.
		this.gestureManager = new ScrollGestureHandler(this.getActivity(), this.webView, this);

		final View toolbar = findViewById(R.id.browser_bar);
		// Without a browser bar in the layout, only the gesture handler is set up.
		if (toolbar == null)
			return;
		ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.browser_back);
		ImageButton forwardButton = (ImageButton) toolbar.findViewById(R.id.browser_forward);
		ImageButton refreshButton = (ImageButton) toolbar.findViewById(R.id.browser_refresh);
		ImageButton actionsButton = (ImageButton) toolbar.findViewById(R.id.browser_actions);

		this.refreshToolbar();

		if (backButton != null)
			backButton.setOnClickListener(this.getBackOnClickListener());
		if (forwardButton != null)
			forwardButton.setOnClickListener(this.getForwardOnClickListener());
		if (refreshButton != null)
			refreshButton.setOnClickListener(this.getRefreshOnClickListener());
		if (actionsButton != null)
			actionsButton.setOnClickListener(this.getActionsOnClickListener());
	}

	private void removeListeners()
	{
		// Mirrors setupListeners: the gesture handler is released and each click listener is
		// cleared, so the anonymous listeners that capture this fragment are dropped.
		if (this.gestureManager != null)
		{
			this.gestureManager.release();
		}

		this.gestureManager = null;

		final View toolbar = findViewById(R.id.browser_bar);
		if (toolbar == null)
			return;
		ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.browser_back);
		ImageButton forwardButton = (ImageButton) toolbar.findViewById(R.id.browser_forward);
		ImageButton refreshButton = (ImageButton) toolbar.findViewById(R.id.browser_refresh);
		ImageButton actionsButton = (ImageButton) toolbar.findViewById(R.id.browser_actions);

		if (backButton != null)
			backButton.setOnClickListener(null);
		if (forwardButton != null)
			forwardButton.setOnClickListener(null);
		if (refreshButton != null)
			refreshButton.setOnClickListener(null);
		if (actionsButton != null)
			actionsButton.setOnClickListener(null);
	}

	protected String currentPageTitle()
	{
		return this.pageTitle;
	}

	private void getHandlerData()
	{
		// The attached handler is treated as a BrowserHandler; it is read here for its content URI
		// and browser-controls flag.
		BrowserHandler browserHandler = (BrowserHandler) this.handler;

        // Reset first, so that a re-read after launchedSapURI swaps the handler cannot keep the
        // previous URL.
        this.originalUrl = null;

        if (this.handler != null)
        {
            if (browserHandler.getContentUri() != null)
            {
                this.originalUrl = browserHandler.getContentUri().toString();
            }
        }

		if (this.originalUrl == null)
		{
			// Without a URL the error view is shown, and the extras and the bar flag are left
			// untouched.
			this.showError();
		}
		else
		{
			if (this.isActivityContextAlive())
			{
				// Convert local asset links
				if (NetworkUtils.isLocalUri(this.originalUrl))
				{
					this.originalUrl = NetworkUtils.toAssetUri(this.originalUrl).toString();
				}

				Log.d(TAG, "Original URL: " + this.originalUrl);

                // title and content are overwritten only when the hosting intent carries extras.
                Bundle extras = this.getActivity().getIntent().getExtras();
                if (extras != null)
                {
                    this.pageTitle = extras.getString("title");
                    this.pageContent = extras.getString("content");
                }

                // Plain assignment, so any earlier value is replaced. The bar is on when the
                // handler name contains showBrowserBar or the handler asks for browser controls.
                this.showBrowserBar = (this.handler != null && this.handler.getHandlerName() != null  &&
                                    this.handler.getHandlerName().contains(SHOW_BROWSER_BAR)) ||
                                    browserHandler.showBrowserControls;
			}
		}
	}

	/**
	 * The factory for the default Web View Client
	 * instantiated within onCreateView
	 *
	 * @return A WebViewClient handling non-standard URLs
	 */
	private WebViewClient createWebViewClient() {

		// Doing this keeps a weak reference of fragment in WebViewClient and prevents strong reference cycles
		final WeakReference<BrowserFragment> fragmentRef = new WeakReference<>(this);

		// Every forwarded callback looks up the fragment and does nothing once it has been
		// collected; for shouldOverrideUrlLoading that means returning false, so the WebView loads
		// the URL itself.
		return new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				BrowserFragment fragment = fragmentRef.get();
				if (fragment == null) { return; }

				fragment.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				BrowserFragment fragment= fragmentRef.get();
				if (fragment == null) { return; }

				fragment.onPageStarted(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				BrowserFragment fragment = fragmentRef.get();
				if (fragment == null) { return; }

				// The older error callback carries no response headers, so null is passed on.
				fragment.onReceivedError(view, errorCode, description, null, failingUrl);
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
			{
				BrowserFragment fragment = fragmentRef.get();
				if (fragment == null) { return; }

				fragment.onReceivedHttpAuthRequest(view, handler, host, realm);
			}

			// HTTP error responses share the same error path, with the status code, reason phrase,
			// headers and request URL; errors for subresources are filtered out there by comparing
			// against pageUrl.
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				BrowserFragment fragment = fragmentRef.get();
				if (fragment == null) { return; }

				fragment.onReceivedError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(),
						errorResponse.getResponseHeaders(), request.getUrl().toString());
			}

	        // refuse to load content with SSL errors
	        @Override
	        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	        {
	            // Cancelling on any SSL error means the page is never shown over a certificate
	            // problem.
	            handler.cancel();
	        }
	
			@Override
			@SuppressWarnings("deprecation")
	        public boolean shouldOverrideUrlLoading(WebView view, String url)
	        {
				BrowserFragment fragment = fragmentRef.get();
				if (fragment == null) { return false; }
	        	// A true result stops the WebView from loading the URL.
	        	return fragment.shouldOverrideUrlLoading(view, url);
	        }
		};
	}

	private void showActionsDialog()
	{
        // The item index maps to the action: 0 opens the current URL externally and 1 emails it
        // with the share subject.
        String[] actions = {"Open in Browser", "Mail Link to this Page"};
		final WeakReference<BrowserFragment> fragmentRef = new WeakReference<>(this);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle("Actions");
		builder.setItems(actions, new DialogInterface.OnClickListener(){
		    public void onClick(DialogInterface dialog, int which) {
				BrowserFragment fragment = fragmentRef.get();
				if (fragment == null) { return; }
		    	Context context = fragment.getActivity();
		        switch (which)
		        {
	                case 0:
	                	AppUtil.openUrl(context, fragment.webView.getUrl());
	                	break;
	                case 1:
	                	String subject = context.getString(R.string.email_share_subject);
	                	AppUtil.sendEmail(context, subject, fragment.webView.getUrl());
	                	break;
		        }
		    	
		    }
		});
		// Cancel only dismisses the dialog.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
		    public void onClick(DialogInterface dialog, int which) {
		        // do nothing
		    }
		});
		builder.show();
	}

	private View.OnClickListener getBackOnClickListener()
	{
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Navigates first, then re-reads canGoBack and canGoForward so the button states
				// match the new position.
				webView.goBack();

				refreshToolbar();
			}
		};
	}

	private View.OnClickListener getForwardOnClickListener()
	{
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goForward();

				refreshToolbar();
			}
		};
	}

	private View.OnClickListener getRefreshOnClickListener()
	{
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads the WebView's current page directly, without going through loadContent.
				webView.reload();
			}
		};
	}

	private View.OnClickListener getActionsOnClickListener()
	{
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showActionsDialog();
			}
		};
	}

	protected boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		boolean didLaunchNatively = this.didLaunchNatively(url);
		
		// URLs with the custom scheme return true even when no launcher took them, so the WebView
		// never tries to load such a scheme itself.
		if (!didLaunchNatively)
		{
			didLaunchNatively = this.isLanmetraURI(url);
		}
		
		return didLaunchNatively;
	}

	private boolean isLanmetraURI(String url)
	{
		// Case-insensitive, and matches requires the whole URL to start with the scheme.
		Pattern pattern = Pattern.compile("lanmetra://(.*)", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(url);

		return (matcher.matches());
	}

	/**
	 * Called when the WebView client begins loading each page.
	 *
	 * @param view The web view responsible for loading the page
	 * @param url The URL of the page loading
	 */
	protected void onPageStarted(WebView view, String url)
	{
		// Only a change of URL counts as a new page; it clears the handler's
		// hasAttemptedAuthRefresh flag for that page.
		if (!CommonUtils.areEqual(this.pageUrl, url)) {
			this.pageUrl = url;
			if (this.handler != null) {
				this.handler.hasAttemptedAuthRefresh = false;
			}
		}
	}

	/**
	 * Called when the WebView client fully loads a page
	 *
	 * @param view The web view responsible for loading the page
	 * @param url The URL of the page loaded
	 */
	protected void onPageFinished(WebView view, String url)
	{
		Log.i(TAG, "onPageFinished()");

		String title = this.currentPageTitle();

		// The document title is used only when no explicit title is set and subclasses have not
		// suppressed it. A title that parses as a URI whose host contains the string tested below
		// is skipped; a plain title such as "Welcome" has no host and is shown.
		if (StringUtils.isBlank(title) && !this.suppressWebViewTitle)
		{
			title = view.getTitle();
			Uri uri = StringUtils.parseUri(TAG, title);

			if (uri == null || uri.getHost() == null || !uri.getHost().contains("lanmetra"))
			{
				this.setTitle(title);
			}
		}

		// This has no effect while an error is active, because of the showContent override.
		this.showContent();

		view.requestFocus(View.FOCUS_DOWN);

		// From here on, showLoading stays hidden unless an error becomes active.
		if (!this.initialLoadComplete) {
			this.initialLoadComplete = true;
		}
	}

	protected void updateInternalBrowser()
	{
		this.updateInternalBrowser(null);
	}
	
	private void updateInternalBrowser(String title)
	{
		// The bar is shown or set to GONE, taking no space, according to showBrowserBar; layouts
		// without the bar are ignored.
		final View browserBar = this.findViewById(R.id.browser_bar);
		
		if (browserBar != null)
		{
			browserBar.setVisibility(this.showBrowserBar ? View.VISIBLE : View.GONE);			
		}
	}

	protected boolean didLaunchNatively(String url)
	{
		return
			   this.launchedMP3(url)
			|| this.launchedMP4(url)
			|| this.launched3GP(url)
			|| this.launchedChromeIntent(url)
			|| this.launchedTelephoneHandler(url)
			|| this.launchedEmailHandler(url)
			|| this.launchedPDFHandler(url)
			|| this.launchedInternalBrowserHandler(url)
			|| this.launchedHandler(url)
			|| this.launchedYouTubeUrl(url)
			|| this.launchedSapURI(url)
            || this.launchedCallbackUri(url)
            || this.launchedMailToScheme(url)
            || this.launchedSmsScheme(url)
            || this.launchedTelScheme(url);
	}

	private boolean launchedMP3(String url)
	{
		boolean handled = url.contains(".mp3");
		
		if (handled)
		{
			// The MIME type is set so the system offers a media app for the URL.
			this.launchUsingNativeIntent(url, "audio/mp3");
		}
		
		return handled;
	}
	
	private boolean launchedMP4(String url)
	{
		boolean handled = url.contains(".mp4");
		
		if (handled)
		{
			this.launchUsingNativeIntent(url, "video/mp4");
		}
		
		return handled;		
	}
	
	private boolean launched3GP(String url)
	{
		boolean handled = url.contains(".3gp");
		
		if (handled)
		{
			this.launchUsingNativeIntent(url, "video/3gp");
		}
		
		return handled;	
	}

	protected Class getCallbackClass(Uri uri) {
        if (uri != null && "browser".equals(uri.getScheme())) {
            if ("callback".equals(uri.getHost())) {
                return BrowserHandler.CallbackContent.class;
            }
        }

	    return null;
    }

    private boolean launchedCallbackUri(String url) {
	    Uri uri = Uri.parse(url);
	    Class clazz = getCallbackClass(uri);

	    if (clazz != null) {
	        // The last path segment holds URL-safe Base64 of JSON; a blank segment returns false,
	        // so the rest of the launcher chain still runs.
	        String data = uri.getLastPathSegment();
	        if (StringUtils.isBlank(data)) {
	            return false;
            }
            BrowserHandler.CallbackContent item = null;
	        try {
                data = new String(Base64.decode(data, Base64.URL_SAFE));
                item = (BrowserHandler.CallbackContent) new GsonBuilder().create().fromJson(data, clazz);
            } catch (Exception ignored) {}
	        return handleCallbackWithContent(item);
        }
        return false;
    }

    /**
     * Any non-null item counts as handled, even one without requests. Only GET requests for
     * CURRENT_LOCATION with a callback do anything, and only one location callback exists at a
     * time. A second such request in the same item is skipped unless the first was answered
     * synchronously and had already cleared the field.
     */
    protected boolean handleCallbackWithContent(BrowserHandler.CallbackContent item) {
        if (item == null) {
            return false;
        }
	    List<BrowserHandler.RequestItem> requestItems = item.requests;
        if (requestItems != null) {
            for (final BrowserHandler.RequestItem request : requestItems) {
                if (BrowserHandler.RequestItem.RequestId.CURRENT_LOCATION == request.id
                        && BrowserHandler.RequestItem.MethodType.GET == request.method
                        && request.callback != null) {
                    if (currentLocationCallback == null) {
                        final WeakReference<BrowserFragment> fragmentRef = new WeakReference<>(this);
                        currentLocationCallback = new LocationHelper.LocationCallback() {
                            @Override
                            public void onLocationError(String errorMessage) {
                                BrowserFragment fragment = fragmentRef.get();
                                if (fragment == null) return;
                                // The field is cleared before the JavaScript runs, so the page can
                                // start a new request from inside its callback.
                                fragment.currentLocationCallback = null;
                                fragment.executeJSForCurrentLocation(request, null, errorMessage);
                            }

                            @Override
                            public void onLocationUpdated(Location location) {
                                BrowserFragment fragment = fragmentRef.get();
                                if (fragment == null) return;
                                fragment.currentLocationCallback = null;
                                fragment.executeJSForCurrentLocation(request, location, null);
                            }

                            @Override
                            public String getIdentifier() {
                                return "handler_internal_browser";
                            }
                        };
                        // The location lookup may invoke this callback at once when a last
                        // location is already known.
                        this.requestLocationWithCurrentCallback();
                    }
                }
            }
        }
        return true;
    }

    private boolean launchedTelephoneHandler(String url)
	{
		Pattern regex = Pattern.compile("subsplash://phone\\?number=[0-9]+", Pattern.CASE_INSENSITIVE);
		Matcher m = regex.matcher(url);
		// The whole URL must match and the number must be all digits; a match is reported as
		// handled even when the activity is gone and nothing is dialed.
		boolean handled = m.matches();
		
		if (handled)
		{
			if (this.isActivityContextAlive())
			{
				String phoneNumber = url.replace("lanmetra://phone?number=", "");

                AppUtil.dialPhoneNumber(this.getActivity(), phoneNumber);
			}
		}
		
		return handled;
	}
	
	private boolean launchedPDFHandler(String url)
	{
		// The PDF test is left to NavigationHandler, and a match opens the URL through the "pdf"
		// handler.
		boolean handled = NavigationHandler.isPDF(Uri.parse(url));
		
		if (handled)
		{
			if (this.isActivityContextAlive())
			{
				NavigationHandler.navigate("pdf", url, this.getActivity());
			}
		}
		
		return handled;
	}

	/**
	 * lanmetra://internalBrowser?link=...&hideNavBar=(0|1)&showBrowserBar=(0|1)&close=(0|1)
	 */
	private boolean launchedInternalBrowserHandler(String url)
	{
		Pattern regex = Pattern.compile("lanmetra://internalBrowser\\?(.*)", Pattern.CASE_INSENSITIVE);
		Matcher m = regex.matcher(url);
		boolean handled = m.matches();

		if (handled)
		{
			// Reported as handled even with no activity, so the WebView does not try to load the
			// custom URL.
			if (!this.isActivityContextAlive())
			{
				return true;
			}

		    // close=1 finishes the activity before any other parameter is read.
		    if (this.getCloseParameter(url)) {
		        this.getActivity().finish();
		        return true;
            }

			String link = this.getLinkParameter(url);
			// A missing hideNavBar parameter keeps the current value, which may come from
			// setupModifiers.
			this.hideNavBar = this.getHideNavBarParameter(url);
			boolean showNavBar = !this.hideNavBar;

			// The toolbar is restyled only when the wanted state differs from the current one, so
			// repeated links do not reapply the theme.
			if (showNavBar != ((ToolbarHost)getActivity()).getToolbarController().isNavBarShown())
			{
				Toolbar toolbar = (Toolbar) this.getActivity().findViewById(R.id.main_toolbar);
				if (showNavBar)
				{
					// Restore the default top bar style
					getThemeBuilderForTopBar().apply();
					((ToolbarHost) this.getActivity()).getToolbarController().showNavBar();
				}
				else
				{
					// If the navigation bar is hidden, use custom theme style for internal browser.
					getThemeBuilderForTopBar()
							.setBackground(null)
							.setTextColor(Color.BLACK)
							.setIconColor(Color.WHITE)
							.apply();
					((ToolbarHost) this.getActivity()).getToolbarController().hideNavBar();
				}
			}

			// Each flag falls back to its current value when the link leaves the parameter out.
			this.showBrowserBar = this.getShowBrowserBarParameter(url);
			this.clickOpensExternalBrowser = this.getClickOpensExternalBrowserParameter(url);
            this.isInterceptingBack = this.getIsInterceptingBackParameter(url);
			String title = this.getTitleParameter(url);

			// The bar visibility is applied before the link opens in a new handler.
			this.updateInternalBrowser(title);
			this.launchLink(link);
		}

		return handled;
	}

	private boolean getHideNavBarParameter(String url) {
	    // The greedy .+ means the last occurrence of the name wins, and only a single 0 or 1 is
	    // captured. For example, ...?link=a&hideNavBar=1 gives "1", which is true.
	    return this.getBooleanParameterValue(url, ".+hideNavBar=([0-1])&*.*", this.hideNavBar);
    }

	private boolean getShowBrowserBarParameter(String url) {
		return this.getBooleanParameterValue(url, ".+showBrowserBar=([0-1])&*.*", this.showBrowserBar);
	}

	private boolean getClickOpensExternalBrowserParameter(String url) {
		return this.getBooleanParameterValue(url, ".+clickOpensExternalBrowser=([0-1])&*.*", this.clickOpensExternalBrowser);
	}

	private boolean getIsInterceptingBackParameter(String url) {
		return this.getBooleanParameterValue(url, ".+interceptBackButton=([0-1])&*.*", this.isInterceptingBack);
	}

	private boolean getBooleanParameterValue(String url, String regex, boolean defaultValue) {
		// The default becomes "1" or "0", so a missing parameter parses back to it. Any nonzero
		// value means true, and a parse failure is logged while the default is kept.
		String defaultValueString = defaultValue ? "1" : "0";
		String intValue = this.getParameterValue(url, regex, defaultValueString);

		boolean value = defaultValue;

		try {
			int intVal = new Integer(intValue);
			value = (intVal != 0);
		} catch (NumberFormatException e) {
			// use default
            Log.e(TAG, e.toString());
		}
		return value;
	}

	private String getLinkParameter(String url)
	{
		// The group takes every character up to the next '&', so the link must itself be
		// URL-encoded; launchLink decodes it. For example,
		// link=https%3A%2F%2Fa.org&showBrowserBar=1 yields https%3A%2F%2Fa.org.
		return this.getParameterValue(url, ".+link=([.[^&]]+)&*.*", WEBVIEW_BLANK);
	}

	private boolean getCloseParameter(String url)
	{
		return this.getBooleanParameterValue(url, ".+close=([0-1])&*.*", false);
	}

	private String getTitleParameter(String url)
	{
		String value = this.getParameterValue(url, ".+title=([.[^&]]+)&*.*", "");
		// Decoded with URLDecoder, so "My+Page%21" becomes "My Page!"; a missing title stays "".
		String titleText = URLDecoder.decode(value);

		return titleText;
	}

	protected String getParameterValue(String url, String regex, String defaultValue)
	{
		String resultString = defaultValue;

		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcherBool = pattern.matcher(url);

		// matches needs the regex to cover the whole URL; otherwise the default is returned
		// unchanged.
		if (matcherBool.matches())
		{
			if (matcherBool.groupCount() > 0)
				resultString = matcherBool.group(1);
		}
		
		return resultString;
	}
	
	private boolean launchedHandler(String url)
	{
		// This generic form also fits internalBrowser links, which is why the internal browser
		// launcher runs first. For example, a host of video with ?link=a%2Fb&autoplay=1&x gives
		// the handler "video", the detail "a/b" and the extras {autoplay: "1", x: ""}.
		Pattern regex = Pattern.compile("lanmetra://([a-zA-Z 0-9]+)\\?link=([.[^&]]+)&?(.*)", Pattern.CASE_INSENSITIVE);
		Matcher m = regex.matcher(url);
		boolean handled = m.matches();
		
		if (handled)
		{
			if (!this.isActivityContextAlive())
			{
				return true;
			}

			String handlerName = m.group(1);
			
			// The captured name serves as both the item name and the handler type.
			NavigationItem item = this.createNavigationItem(handlerName, handlerName, URLDecoder.decode(m.group(2)), getHashMapFromUrlParameters(m.group(3)));
	
			NavigationHandler.loadHandler(TAG, item.getNavigationHandler(), this.getActivity());
		}
		
		return handled;
	}

    private boolean launchedChromeIntent(String url) {
	    String fallbackUrl = null;

	    // The lazy group stops at the first ';' after the fallback key, and the value is
	    // URL-decoded before use.
	    Pattern r = Pattern.compile("intent://(.+);S.browser_fallback_url=(.+?);(.*)", Pattern.CASE_INSENSITIVE);
	    Matcher m = r.matcher(url);
	    while (m.matches() && m.groupCount() >= 2) {
	        fallbackUrl = URLDecoder.decode(m.group(2));
	        break;
        }

	    if (fallbackUrl != null && !fallbackUrl.equals(this.webView.getUrl())) {
	        // The webview can't handle this Chrome intent link, so load the fallback url instead.
	        this.webView.loadUrl(fallbackUrl);
        }

	    return fallbackUrl != null;
    }

    private boolean launchedEmailHandler(String url) {
	    // Parameters must come in the order subject, address, body; the address needs an '@'
	    // followed later by a dot, and each part is URL-decoded.
	    Pattern r = Pattern.compile("subsplash://email\\?subject=(.+)&address=(.+@.+\\..+)&body=(.+)", Pattern.CASE_INSENSITIVE);
	    Matcher matcher = r.matcher(url);
	    boolean handled = matcher.matches();
	    
	    if (handled)
	    {
	    	Intent emailIntent = new Intent(Intent.ACTION_SEND);
	    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ URLDecoder.decode(matcher.group(2)) });
	    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, URLDecoder.decode(matcher.group(1)));
	    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, URLDecoder.decode(matcher.group(3)));
	        emailIntent.setType("plain/text");
	        String chooserTitle = this.getString(R.string.email_chooser);
	        
            if (this.isActivityContextAlive())
            {
            	this.getActivity().startActivity(Intent.createChooser(emailIntent, chooserTitle));
            }
	    }
	    
	    return handled;
    }


    private boolean launchedMailToScheme(String url) {
        if (url.startsWith("mailto:")) {
            // MailTo splits out the recipient, subject, CC and body. Without a context the method
            // returns false and the remaining launchers get the URL.
            final MailTo mailTo = MailTo.parse(url);
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{ mailTo.getTo() });
            i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            i.putExtra(Intent.EXTRA_CC, mailTo.getCc());
            i.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            Context context = getContext();
            if (context != null) {
                context.startActivity(i);
                return true;
            }
        }
        return false;
    }

    private boolean launchedSmsScheme(String url) {
        if (url.startsWith("sms:")) {
            // The original sms: URI is handed to a send-to intent; this is reported as handled
            // only when a context exists.
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            Context context = getContext();
            if (context != null) {
                context.startActivity(smsIntent);
                return true;
            }
        }
        return false;
    }

    private boolean launchedTelScheme(String url) {
        if (url.startsWith("tel:")) {
            // The tel: URI opens the dialer without placing the call; this is reported as handled
            // only when a context exists.
            Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            Context context = getContext();
            if (context != null) {
                context.startActivity(telIntent);
                return true;
            }
        }
        return false;
    }

    private boolean launchedYouTubeUrl(String url)
    {
    	Pattern regex = Pattern.compile("vnd.youtube:([^\\?]+)?.*", Pattern.CASE_INSENSITIVE);
    	Matcher matcher = regex.matcher(url);
    	boolean handled = matcher.matches();
    	
    	if (handled)
    	{
    		// The full URL is passed to ACTION_VIEW so a video app can open it; the match counts
    		// as handled even when the activity is gone.
    		Intent videoIntent = new Intent(Intent.ACTION_VIEW);
    		videoIntent.setData(Uri.parse(url));
    		
    		if (this.isActivityContextAlive())
    		{
    			this.getActivity().startActivity(videoIntent);
    		}
    	}
    	
    	return handled;
    }
    
	private boolean launchedSapURI(String url)
	{
		Uri uri = Uri.parse(url);
		// Both scheme checks are delegated to HttpStatus, and ActionHandler turns the URI into a
		// handler.
		boolean handled = (HttpStatus.isSapScheme(uri)||HttpStatus.isLanmetraScheme(uri));

		if (handled)
		{
			ActionHandler sapHandler = ActionHandler.createSapActionItem(uri);
			if (sapHandler != null)
			{
				if (sapHandler instanceof BrowserHandler)
				{
					if (((BrowserHandler)sapHandler).style == BrowserHandler.BrowserStyle.Internal)
					{
						BrowserHandler browserHandler = (BrowserHandler)sapHandler;
						if (browserHandler.contentUri != null)
						{
							// An internal-style browser handler with a content URI is adopted in
							// place: this fragment takes it as its handler, binds to it and
							// re-reads its data, so getHandlerData also recomputes showBrowserBar
							// and the intent extras.
							this.handler = browserHandler;
							((BrowserHandler)this.handler).setFragment(this);
							this.getHandlerData();

							this.initialLoadComplete = false;
							// Resetting the flag forces loadContent to load the URL again. pageUrl
							// is set ahead of onPageStarted so that errors from the new URL are
							// not filtered out.
							this.pageUrl = this.originalUrl;
							this.loadContent();

							return true;
						}
					}
				}
				
				// Any other navigation handler opens in its own screen; the URI counts as handled
				// even when no activity is left to navigate from.
				if (sapHandler instanceof NavigationHandler)
				{
					if (this.isActivityContextAlive())
					{
						((NavigationHandler)sapHandler).navigate(this.getActivity());
					}
					
					return true;
				}
			}
		}
		
		return false;
	}

	private void launchLink(String link)
	{
		link = URLDecoder.decode(link);

		// An empty link or about:blank, compared case-insensitively, opens nothing.
		if (!StringUtils.isEmpty(link) && !link.toLowerCase().equals(WEBVIEW_BLANK))
		{
	        String handler = "internalBrowser";

            // clickOpensExternalBrowser=1 switches the target to the external browser handler.
            if (this.clickOpensExternalBrowser) {
                handler = "externalBrowser";
            }

			NavigationItem item = this.createNavigationItem(handler, handler, link, null);

			if (this.isActivityContextAlive())
			{
				NavigationHandler.loadHandler(TAG, item.getNavigationHandler(), this.getActivity());
			}
		}
	}

	private NavigationItem createNavigationItem(String name, String type, String detail, HashMap<String, String> extras)
	{
		NavigationItem item = new NavigationItem(false);
		item.setName(name);
		item.setNavigationHandler(NavigationHandler.CreateHandler(type, detail));

		// Each extra is set on the created handler; null extras add nothing.
		if(extras != null)
		{
		 for (Map.Entry<String, String > entry: extras.entrySet())
		 {
			item.getNavigationHandler().setExtra(entry.getKey(), entry.getValue());
		 }
		}

		return item;
	}

	private void launchUsingNativeIntent(String url, String typeKey)
	{
		// When the activity is gone nothing launches, although the calling launcher still returns
		// true.
		if (!this.isActivityContextAlive())
			return;

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
    	intent.setDataAndType(Uri.parse(url), typeKey);
    	
    	this.getActivity().startActivity(intent);
	}

    private void onReceivedError(WebView view, int errorCode, String description, Map<String, String> headers, final String failingUrl) {
	    // Errors are ignored without a handler, and also when pageUrl is known and differs from
	    // the failing URL, as for a failed image on the page.
	    if (this.handler == null) { return; }
        if (this.pageUrl != null && !CommonUtils.areEqual(this.pageUrl, failingUrl)) {
            return;
        }
        // On an auth error the handler decides whether to retry. The error view is shown when it
        // will not retry or the body is at most five bytes long; a Content-Length of 0, for
        // example, always shows it.
        if (HttpStatus.isAuthError(errorCode)) {
            this.needsReloadForAuth = true;
            boolean retryLoad = this.handler.handleAuthErrorResponse(headers);
            String contentLength = CommonUtils.getHeaderValue("Content-Length", headers);
            int maxLength = StringUtils.parseIntOrZero(TAG, contentLength);
            boolean isShortEnough = maxLength <= 5;
            if (isShortEnough || !retryLoad) {
                this.setErrorActive(ActionHandler.FailureReason.AUTH_FAILED);
            }
        } else if (this.handler.isValidatingAuth) {
            this.needsReloadForAuth = true;
        } else {
            if (!this.isActivityContextAlive())
                return;
            // -2 is the value of WebViewClient.ERROR_HOST_LOOKUP, which switches to the error
            // view; other failures only show a short toast over the current page.
            if (errorCode == -2) {
                this.setErrorActive(ActionHandler.FailureReason.NONE);
            } else {
                Log.e(TAG, String.format(Locale.US, "Loading page: %s failed with error code: %d. %s", failingUrl, errorCode, description));
                CharSequence txt = this.getActivity().getString(R.string.error_sorry);
                txt = txt + " " + description;
                Toast.makeText(this.getActivity(), txt, Toast.LENGTH_SHORT).show();
            }
        }
    }

	/**
	 * Hook to allow trying to handle authorization response at the
	 * fragment level instead of at the action handler level.
	 *
	 * Default implementation does nothing.
	 */
	protected void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {}
    
    private void executeJSForCurrentLocation(final BrowserHandler.RequestItem request, Location location, String message) {
        // Only location requests that carry a callback are answered, and an empty callback name
        // stops here.
        if (request == null || request.id != BrowserHandler.RequestItem.RequestId.CURRENT_LOCATION
                || request.callback == null) { return; }
        if (!StringUtils.isNotEmpty(request.callback.name)) return;
        final String funcTemplate = "%s(%s)";
        final String argTemplate = "%s%s%s";
        String args = "";
        // Builds "name(arg,arg)". LAT and LNG come from the location or fall back to "0", ERROR
        // becomes the quoted message or null, and any other argument is empty. For example, [LAT,
        // LNG, ERROR] with 1.5, 2.25 and no message gives cb(1.5,2.25,null).
        for (BrowserHandler.CallbackArg arg : request.callback.args) {
            String argValue = "0";
            switch (arg.name) {
                case LAT:
                    argValue = (location != null) ? Double.toString(location.getLatitude()) : argValue;
                    break;
                case LNG:
                    argValue = (location != null) ? Double.toString(location.getLongitude()) : argValue;
                    break;
                case ERROR:
                    argValue = (message != null) ? String.format("\"%s\"", message) : "null";
                    break;
                default:
                    argValue = "";
            }
            // A comma is appended after every argument except the one at the last index.
            boolean isLastArg = request.callback.args.indexOf(arg) == request.callback.args.size() - 1;
            args = String.format(argTemplate, args, argValue, isLastArg ? "" : ",");
        }

        // The script runs through the bridge with no result listener.
        this.jsManagerCompat.evaluate(String.format(funcTemplate, request.callback.name, args), null);
    }

    private void requestLocationWithCurrentCallback() {
        // Does nothing without a pending callback. When the last location is already known, the
        // callback fires at once; otherwise it stays in currentLocationCallback until one of its
        // methods is called.
        if (this.currentLocationCallback == null) return;
        Location location = LocationHelper.getInstance().getLastLocation(currentLocationCallback);
        if (location != null) {
            this.currentLocationCallback.onLocationUpdated(location);
        }
    }

	@Override
	public void handleRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled. A grant retries the lookup, while a denial or an empty
        // result reports "Authorization Denied" to the page callback.
        if (this.currentLocationCallback == null) { return; }
		switch (requestCode)
		{
			case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocationWithCurrentCallback();
                } else {
                    currentLocationCallback.onLocationError("Authorization Denied");
                }
                break;
            default:
                break;
		}
	}
    
	/**
	 * Splits on '&' and then on '='. A key without a value maps to "", anything after a second '='
	 * is dropped, later duplicates win, and values are not decoded. For example, "a=1&b&c=x=y"
	 * gives {a: "1", b: "", c: "x"}.
	 */
	private HashMap<String, String> getHashMapFromUrlParameters(String parameters) {
		HashMap<String, String> params = new HashMap<String, String>();
		if(!StringUtils.isEmpty(parameters))
		{
			// Contains ampersand
			String[] temParams = parameters.split("&");
			for (int i = 0; i < temParams.length; i++) {
				String[] temParam =  temParams[i].split("=");
				params.put(temParam[0], temParam.length > 1 ? temParam[1] : "");
			}
		}
		
		return params;
	}

	@Override
	public void showLoading() {
        // Only show loading before the initial load completes or while an error is active
        if (!initialLoadComplete || isErrorActive) {
            super.showLoading();
        }
    }

	@Override
	public void showContent() {
	    // Don't show any content while an error is active
	    if (!isErrorActive) {
            super.showContent();
        }
    }

	private void setErrorActive(ActionHandler.FailureReason reason) {
		// The history is cleared so the back key cannot return to the failed page, and the handler
		// is told the failure reason.
		this.isErrorActive = true;
		this.webView.clearHistory();
		if (this.handler != null)
			this.handler.loadDataFailed(reason);
	}

    private void loadContent()
    {
    	// if the page content exists, just load it in the WebView
    	if (StringUtils.hasText(this.pageContent))
    	{
    		// The inline HTML is Base64-encoded into a data URL, so characters such as '#' or '%'
    		// in it cannot be misread. getBytes uses Android's default charset, UTF-8, which
    		// matches the declared charset.
    		String dataUrl = String.format("data:text/html;charset=utf-8;base64,%s", Base64.encodeToString(this.pageContent.getBytes(), Base64.DEFAULT));
	        this.webView.loadUrl(dataUrl);

	        this.showContent();
    	}

		// Only load the url if we never got the initial load, an error is active,
		// a reload is needed after an auth failure, or nothing is loaded yet.
    	else if (!this.initialLoadComplete || this.isErrorActive || this.needsReloadForAuth || this.webView.getUrl() == null)
        {
            // Both flags are cleared before the load, so failures of this load can set them again.
            this.isErrorActive = false;
            this.needsReloadForAuth = false;
            Log.i(TAG, "Loading url in webView: " + this.originalUrl);
			Map<String, String> headers = null;
			if (this.handler != null) {
				// Request headers come from the handler's connection options; without a handler
				// the URL loads with none.
				headers = HttpStatus.buildHeaderMap(this.handler.getHttpURLConnectionOptions());
			}
	        this.webView.loadUrl(this.originalUrl, headers);
        }
   	}

	private void setupModifiers()
	{
		if (!this.isActivityContextAlive())
			return;
		
		Intent intent = this.getActivity().getIntent();
		String modifier = intent.getStringExtra("modifier");
		if (modifier == null || modifier.equals(""))
			return;

		// The "modifier" extra holds whitespace-separated, case-insensitive tokens; unknown tokens
		// are ignored and flags can only be turned on. For example, "hideNavBar  showBrowserBar"
		// sets both.
		String[] modifiers = modifier.split("\\s+");

		for (int i = 0; i < modifiers.length; i++)
		{
			modifier = modifiers[i].toLowerCase();

			if (modifier.equals("hidenavbar"))
			{
				this.hideNavBar = true;
			}
			else if (modifier.equals("showbrowserbar"))
			{
				this.showBrowserBar = true;
			}
		}

		this.updateInternalBrowser();
	}
}
