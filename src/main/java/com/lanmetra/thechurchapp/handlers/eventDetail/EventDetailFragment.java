/*
 * Shows an event's detail as a map fragment: onCreateView keeps the saved state, and
 * initializeContent later sets the title, rebuilds the content view from the map controller and
 * moves the controller through load-succeeded and resume before showing it. The handler is cast to
 * EventDetailHandler in several methods, so it must be one.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_3DD475.R;
import com.lanmetra.widgets.TCAShareActionProvider;
import com.lanmetra.widgets.tcaMapView.TCAMapFragment;

import com.lanmetra.util.glide.GlideApp;

public class EventDetailFragment extends TCAMapFragment {

  //==== Member variables ================================================================

  private Bundle savedState = null;

  //==== Public methods ==================================================================

  public EventDetailFragment() {
    super();
  }

  @SuppressLint("ValidFragment")
  public EventDetailFragment(NavigationHandler handler) {
    super(handler);
  }

  @Override
  public int getBackgroundResourceId() {
    return R.color.detail_items_layout_background;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    View v = super.onCreateView(inflater, container, savedState);

    setBackgroundResource(getBackgroundResourceId());
    // Kept so initializeContent, which runs after this callback, can pass it to
    // createMapControllerView.
    this.savedState = savedState;

    return v;
  }

  //==== TCAMapFragment override methods =================================================

  @Override
  protected void addMenuItems(Menu menu) {
    super.addMenuItems(menu);
    // The share action takes the handler's sharingData.
    TCAShareActionProvider.setup(getActivity(), menu, ((EventDetailHandler) handler).sharingData, null);
  }

  @Override
  public void initializeContent() {
    setTitle(((EventDetailHandler) handler).getTitle());
    refreshOptionsMenu();

    // Attach content view
    if (contentRootView != null) {
      // On repeated initialization the old controller view is torn down and detached, so only one
      // content view stays in viewStates.
      if (mapController != null) mapController.onDestroyView();
      viewStates.removeView(contentRootView);
    }

    contentRootView = createMapControllerView(savedState);
    // Index 1 puts the content after the first child of viewStates.
    viewStates.addView(contentRootView, 1);

    // On load succeeded
    mapController.onLoadSucceeded();

    // On resume
    mapController.onResume();

    showContent();
  }

  @Override
  protected void initializeMapController() {
    if (mapController == null) {
      mapController = new EventDetailMapController(GlideApp.with(this), (EventDetailHandler) handler, getActivity());
    }
  }
}
