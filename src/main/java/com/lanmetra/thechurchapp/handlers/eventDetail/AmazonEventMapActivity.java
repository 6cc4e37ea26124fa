package com.lanmetra.thechurchapp.handlers.eventDetail;

import com.lanmetra.thechurchapp.handlers.common.HandlerActivity;

import imageloading.GlideApp;

public class AmazonEventMapActivity extends HandlerActivity {
  @Override
  protected void initHandler() {
    if (mapView == null) {
      mapView = new EventDetailMapController(GlideApp.withActivity(this), (EventDetailHandler) navigationHandler, this);
    }
  }
}
