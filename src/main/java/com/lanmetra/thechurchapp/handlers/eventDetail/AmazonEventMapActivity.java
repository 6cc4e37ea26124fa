/*
 * Shows event detail on a map in an activity, creating one EventDetailMapController from its Glide
 * requests and the navigation handler cast to EventDetailHandler.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import com.lanmetra.thechurchapp.handlers.common.HandlerActivity;

import com.lanmetra.util.glide.GlideApp;

public class AmazonEventMapActivity extends HandlerActivity {
  @Override
  protected void initHandler() {
    if (mapView == null) {
      mapView = new EventDetailMapController(GlideApp.with(this), (EventDetailHandler) navigationHandler, this);
    }
  }
}
