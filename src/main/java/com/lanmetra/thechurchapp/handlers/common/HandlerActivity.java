package com.lanmetra.thechurchapp.handlers.common;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.amazon.geo.maps.MapActivity;
import com.lanmetra.thechurchapp.api.LoadStateListener;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ActionBarCallback;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.tcaMapView.TCAMapController;

/**
 * Map activity that hosts a navigation handler passed in through the intent.
 */
public class HandlerActivity extends MapActivity implements LoadStateListener, ActionBarCallback
{
	protected TCAMapController mapView;
	protected FragmentCompatNavigationHandler navigationHandler = null;

	/**
	 *  checks if there is a navigationHandler and then sees if the navigationHandler has data, if it does it sets the data,
	 *  if it does not it loads the data
	 */
	private void setupContent()
	{
		if (navigationHandler == null) return;


	    initHandler();
	    navigationHandler.setHandlerFragmentCompatCallback(this);
	    setContentView(getContentView());
	    
	    if (!navigationHandler.hasData())
	    {
	    	navigationHandler.loadData();
	    }
	    else
	    {
	    	onLoadSucceeded();
	    }
	}

	/**
	 * initializes the handler
	 */
	protected void initHandler()
	{
		throw null;
	}

	/**
	 * creates the mapView's content view
	 * @return the view, or null if there is no mapView
	 */
	public View getContentView()
	{
		return mapView != null ? mapView.createView() : null;
	}
	
	// ActionBarCallback Interface

	public void onHandlerChanged(HandlerType handlerKind) {
		
	}

	public HandlerType getHandlerType()
	{
		return null;
	}

	/**
	 * sets title and handlers are loaded
	 */
	@Override
	public void onLoadSucceeded()
	{
		// Only set the title once the navigationHandler has data
		if (navigationHandler != null && navigationHandler.hasData()) setTitle(navigationHandler.getTitle());

		// Let the mapView know the data is loaded
	    if (mapView != null) mapView.onLoadSucceeded();
	}

	/**
	 * if there is a mapView then we let the map view know that the action has failed
	 */
	@Override
	public void onLoadFailed()
	{
	    if (mapView != null) mapView.onLoadFailed();
	}

	/**
	 * used to configure the layout in landscape or portrait mode
	 * limits to portrait mode unless DeviceUtils allows landscape mode
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !DeviceUtils.allowsLandscape())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else
		{
			setupContent();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

	    Intent requestIntent = getIntent();
	    
	    ActionBar actionbar = getActionBar();

	    if (actionbar != null)
	    {
	        actionbar.setDisplayHomeAsUpEnabled(true);
	        actionbar.setLogo(R.mipmap.icon);
	    }

	    getWindow().setFormat(PixelFormat.RGBA_8888);

	    navigationHandler = (FragmentCompatNavigationHandler)requestIntent.getParcelableExtra("keyHandlerParcel");

	    setupContent();
	}

	/**
	 * if the toolbar menuitem (button) is clicked we check first if it is back, if the id is not then
	 *  we check if it is chat menuitem, if not then media player menuitem, if not then super
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
	            finish();
	            return true;
	        case R.id.menuitem_chat:
	        	AppUtil.openChat();
	        	return true;
	        case R.id.nowPlayingButton:
	        	MediaPlaybackManager.getInstance().openPlaylist(this);
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * configures the toolbar menu items
	 * @param menu
	 * @return always true
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
	    AppUtil.configureToolbarMenu(menu, this);
	    
	    return true;
	}

	/**
	 * resumes the mapView
	 */
	@Override
	public void onResume()
	{
	    super.onResume();

        if (mapView != null) mapView.onResume();
	}

	/**
	 * destroys the mapView
	 */
	@Override
	protected void onDestroy()
	{
	    super.onDestroy();

        if (mapView != null) mapView.onDestroy();
	}

	/**
	 * this sets the title of the toolbar if it is not null and also checks if the toolbar contains a fadingteXtView
	 *  and sets the text
	 * @param title
	 */
	@Override
	public void setTitle(String title)
	{
	    if (getActionBar() != null)
        {
            FadingTextView headerView = (FadingTextView)findViewById(R.id.actionbar_title);

            if (headerView != null)
                headerView.setText(title);
        }
	}

    public void setLogo(Drawable logo) {
    }

    public Drawable getLogo() {
        return null;
    }

    protected boolean isRouteDisplayed()
    {
        return false;
    }
}
