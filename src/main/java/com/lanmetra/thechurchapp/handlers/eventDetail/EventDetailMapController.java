/*
 * Builds and fills the event detail screen from an EventDetailHandler. createView fixes the image
 * width, the image URL and the layout choice, then inflates the layout, so it must run before
 * onLoadSucceeded. onLoadSucceeded then binds the header (image, title, date, calendar button) and
 * rebuilds the list of detail items, which includes an embedded, non-interactive map. The header
 * image is loaded into the bitmaps list; onImageLoaded shows its first entry and, when the layout
 * has a background view, also shows a blurred copy there. Taps on the calendar button, tagged
 * detail items and the map all go through one onClick that dispatches on the view id.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.EventItem;
import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.location.Location;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.thechurchapp.s_3DD475.R;
import com.lanmetra.util.BitmapUtils;
import com.lanmetra.util.BlurUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.widgets.TypefaceTextView;
import com.lanmetra.widgets.tcaMapView.CameraPosition;
import com.lanmetra.widgets.tcaMapView.TCAMapController;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import androidx.core.content.ContextCompat;
import com.lanmetra.util.glide.GlideRequests;

public class EventDetailMapController extends TCAMapController implements View.OnClickListener, ImageLoader.ImageLoadListener {

  //==== Private properties ==============================================================

  private ArrayList<Bitmap> bitmaps;
  /**
   * May be null; every builder and onClick checks it before use.
   */
  public EventDetailHandler detailHandler;
  /**
   * Set by createView and used by bindHeaderImage as the header width.
   */
  private int imageWidth = 0;
  /**
   * Set by createView; it is non-null exactly when layoutId is the image layout, so
   * bindHeaderImage can call toString on it without a check.
   */
  private URL imageUrl = null;
  /**
   * Selects the header and items branches in bindHeaderInfo and rebuildItems; it stays 0 until
   * createView runs.
   */
  private int layoutId = 0;

  //==== Public Methods ==================================================================

  public EventDetailMapController(GlideRequests glideRequests, EventDetailHandler detailHandler, Context c) {
    super(c);
    this.glideRequests = glideRequests;
    this.detailHandler = detailHandler;
    // Filled by ImageLoader.loadBitmaps in bindHeaderImage; only the first bitmap is ever
    // displayed.
    this.bitmaps = new ArrayList<>();
  }

  //==== Overriding methods ==============================================================

  @Override
  public void onImageLoaded(ImageView imageView, boolean useDefaultAvatarResId) {
    // Does nothing when the artwork view is missing or no bitmap arrived. Without a background
    // view, the first bitmap is set directly; otherwise both views are set only after the blur
    // finishes.
    final ImageView artwork = (ImageView) rootView.findViewById(R.id.artwork);
    final ImageView backgroundArtwork = (ImageView) rootView.findViewById(R.id.background_artwork);
    if (artwork != null && bitmaps.size() != 0) {
      if (backgroundArtwork == null) {
        artwork.setImageBitmap(bitmaps.get(0));
      } else {
        // The blur runs off the UI thread in doInBackground, and onPostExecute sets both views
        // back on the UI thread.
        AsyncTask<Object, Void, Bitmap> asyncTask = new AsyncTask<Object, Void, Bitmap>() {
          @Override
          protected Bitmap doInBackground(Object... params) {
            Bitmap result = null;

            if (params.length > 0) {
              // If the blur throws, result stays null, so the background artwork is cleared while
              // the foreground artwork still shows the bitmap.
              try {
                result = BitmapUtils.Effects.blur((Bitmap) params[0]);
              } catch (Exception e) {
              }
            }

            return result;
          }

          @Override
          protected void onPostExecute(Bitmap result) {
            // Show the artwork and its blurred version as the background artwork
            artwork.setImageBitmap(bitmaps.get(0));
            backgroundArtwork.setImageBitmap(result);
          }
        };

        Bitmap bitmapToBlur = bitmaps.get(0);
        // Using the thread pool executor lets this blur run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmapToBlur);
      }
    }
  }

  @Override
  public void onImageLoadFailed(ImageView imageView) {
  }

  @Override
  public void onLoadSucceeded() {
    // The header is bound before the items are rebuilt; rebuilding clears the items container
    // first, so repeated loads do not stack duplicates.
    bindHeaderInfo();
    rebuildItems();
  }

  //==== Protected methods ===============================================================

  @Override
  public View createView() {
    // Check if the device is in portrait mode
    boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

    // Determine size of image
    imageWidth = portrait ? DeviceUtils.getScreenWidth() : (int) (DeviceUtils.getDisplayMetrics().widthPixels * 0.5f);

    // Determine image URL
    imageUrl = detailHandler != null ? detailHandler.getImageUrl(imageWidth) : null;

    // Use layout with or without image
    layoutId = imageUrl != null ? R.layout.event_detail : R.layout.event_detail_no_image;

    // Inflate the layout
    rootView = ViewUtils.inflate(layoutId, null, context);

    // At this point imageWidth, imageUrl and layoutId are fixed. For example, 1080 pixels in
    // portrait gives 1080, and a 1920-pixel-wide display in landscape gives 960. The inflated root
    // returned here is the view that every later findViewById searches.
    showDefaultMap();
    return rootView;
  }

  @Override
  public void attachMapView(final CameraPosition cameraPosition) {
    // Turned off before super.attachMapView receives the position, so the map is built
    // non-interactive from the start.
    cameraPosition.interactive = false;
    super.attachMapView(cameraPosition);

    // With the map disabled and only 0.3 of its width in height, it serves as a preview; taps are
    // caught by the overlay below.
    mapView.setEnabled(false);
    mapView.setHeightRatio(0.3f);
    mapView.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.event_detail_map_item_corner_radius));

    // create click view to handle clicks over the map
    View clickView = new View(context);
    // The overlay fills the map, and its mapClickView id sends taps to the branch of onClick that
    // opens the location in an external maps app.
    clickView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    clickView.setId(R.id.mapClickView);
    clickView.setClickable(true);
    clickView.setOnClickListener(this);

    mapView.addView(clickView);
  }

  @Override
  public void onClick(View view) {
    // The calendar branch repeats this null check; the other branches rely on this early return.
    if (detailHandler == null) return;

    int viewId = view.getId();
    switch (viewId) {
      case R.id.calendar:
        if (detailHandler != null && detailHandler.events != null && detailHandler.events.size() != 0) {
          EventItem event = detailHandler.events.get(0);
          // The calendar insert needs a begin time, so nothing happens without a start date. An
          // end date is optional.
          if (event.getCalendarStartDate() == null) return;

          Date endDate = event.getCalendarEndDate();
          Date startDate = event.getCalendarStartDate();

          // Get location description
          String locationDescription = detailHandler.location != null ? detailHandler.location.getFormattedDescription() : null;

          // Create an intent to save event into calendar
          Intent intent = new Intent(Intent.ACTION_INSERT);
          intent.setData(Events.CONTENT_URI);
          intent.putExtra(Events.ALL_DAY, event.allDay);
          intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());
          // Time zones are only attached to all-day events; timed events rely on the begin and end
          // instants alone.
          if (event.allDay) {
            intent.putExtra(Events.EVENT_TIMEZONE, event.timeZone);
            intent.putExtra(Events.EVENT_END_TIMEZONE, event.timeZone);
          }
          if (endDate != null) intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());

          if (StringUtils.hasText(detailHandler.title))
            intent.putExtra(Events.TITLE, detailHandler.title);
          if (detailHandler.getCalendarEventDescription() != null)
            intent.putExtra(Events.DESCRIPTION, detailHandler.getCalendarEventDescription());

          // The location string is computed once above, so a missing or empty location simply
          // leaves the calendar's location field unset.
          if (detailHandler.location != null && locationDescription != null) {
            intent.putExtra(Events.EVENT_LOCATION, locationDescription);
          }

          context.startActivity(intent);
        }
        break;
      case R.id.detailItem:
        // Check which navigation handler is tagged on the item view and call navigate on it
        NavigationHandler actionHandler = null;
        // addItemGroup sets a NavigationItem as the tag only on items whose handler is non-null.
        NavigationItem navigationItem = (NavigationItem) view.getTag();
        if (navigationItem != null)
          actionHandler = navigationItem.getNavigationHandler();
        if (actionHandler != null) {
          actionHandler.navigate(context);
        }
        break;
      case R.id.mapClickView:
        // This id is set both by the overlay from attachMapView and by the directions item from
        // addLocationMapItem when the map is hidden.
        Intent intent = new Intent(Intent.ACTION_VIEW, detailHandler.location.getGoogleMapsUri());
        context.startActivity(intent);
    }
  }

  //==== Private methods =================================================================

  private void addDateItem() {
    // now create another section for the date
    if (detailHandler == null) return;

    // Without a readable date, no Date/Time row is added at all.
    String date = detailHandler.getDateDescription();

    if (!StringUtils.hasText(date)) return;

    ViewGroup items = (ViewGroup) rootView.findViewById(R.id.itemsContainer);
    ViewGroup itemGroup = (ViewGroup) ViewUtils.inflate(R.layout.detail_item, null, context);

    // add title
    ViewUtils.setText(itemGroup, R.id.title, "Date/Time", false);
    ViewUtils.setText(itemGroup, R.id.subtitle, date, false);

    items.addView(itemGroup);
  }

  private void addDescriptionItem() {
    // The description is placed in the title slot with the title-only style, so it shows as a
    // single text block.
    if (detailHandler == null || !StringUtils.hasText(detailHandler.description)) return;

    // create container for detail items
    ViewGroup detailItemsContainer = (ViewGroup) rootView.findViewById(R.id.itemsContainer);
    ViewGroup itemGroup = (ViewGroup) ViewUtils.inflate(R.layout.detail_item, null, context);

    // add title
    ViewUtils.setText(itemGroup, R.id.title, detailHandler.description, false);
    ViewUtils.applyTitleOnlyStyle(itemGroup, R.id.title);

    detailItemsContainer.addView(itemGroup);
  }

  private void addItemGroup(int index) {
    if (detailHandler == null) return;

    // create container for detail items
    ViewGroup detailItemsContainer = (ViewGroup) rootView.findViewById(R.id.itemsContainer);
    // getItems receives the group index; rebuildItems asks for groups 0 and 1 around the
    // description row.
    List<NavigationItem> itemList = detailHandler.itemGroups != null ? detailHandler.itemGroups.getItems(index) : null;

    if (itemList == null) return;

    for (NavigationItem item : itemList) {
      View detailItem = ViewUtils.inflate(R.layout.detail_item, null, context);
      ViewUtils.setText(detailItem, R.id.title, item.getName(), false);
      ViewUtils.setText(detailItem, R.id.subtitle, item.subtitle, false);

      // Items without a subtitle get the title-only style so that no empty subtitle line remains.
      if (StringUtils.isNullOrEmpty(item.subtitle)) {
        ViewUtils.applyTitleOnlyStyle(detailItem, R.id.title);
      }

      NavigationHandler action = item.getNavigationHandler();
      // Only items with a navigation handler become clickable and get the tint color. Browser and
      // phone targets are kept to one line with a faded edge, so long URLs or numbers do not wrap.
      if (action != null) {
        detailItem.setTag(item);
        detailItem.setClickable(true);
        detailItem.setOnClickListener(this);

        TypefaceTextView subtitle = (TypefaceTextView) detailItem.findViewById(R.id.subtitle);
        subtitle.setTextColor(-14840322); // -14840322 is the tint color to show clickable UI elements
        if (action instanceof ExternalBrowserHandler || action instanceof InternalBrowserHandler || action instanceof PhoneHandler) {
          subtitle.setSingleLine(true);
          subtitle.setFadingEdge(TypefaceTextView.FadingEdge.HORIZONTAL);
        }
      }
      detailItemsContainer.addView(detailItem);
    }
  }

  private void addLocationItem() {
    if (detailHandler == null) return;

    if (detailHandler.location == null) return;

    String addressString = detailHandler.location.getFormattedDescription();

    // No row is added when the location cannot produce a description.
    if (addressString == null) return;

    ViewGroup detailItemsContainer = (ViewGroup) rootView.findViewById(R.id.itemsContainer);
    ViewGroup locationItem = (ViewGroup) ViewUtils.inflate(R.layout.detail_item, null, context);

    ViewUtils.setText(locationItem, R.id.title, "Location", false);
    TextView subtitle = (TextView) locationItem.findViewById(R.id.subtitle);

    if (subtitle != null) {
      subtitle.setText(addressString);
      // The address is selectable so the user can copy it.
      subtitle.setTextIsSelectable(true);
    }
    detailItemsContainer.addView(locationItem);
  }

  private void addLocationMapItem() {
    // A null or invalid location leaves out the map row entirely.
    if (detailHandler == null || detailHandler.location == null || !detailHandler.location.isValid()) return;

    // A view can only have one parent, so the shared mapView is detached from its previous
    // container before it is moved into the new row. This matters on every rebuild.
    ViewGroup mapContainer = (ViewGroup) mapView.getParent();
    if (mapContainer != null) mapContainer.removeView(mapView);

    ViewGroup detailItemsContainer = (ViewGroup) rootView.findViewById(R.id.itemsContainer);
    ViewGroup detailItem = (ViewGroup) ViewUtils.inflate(R.layout.detail_item, null, context);
    ViewGroup content = (ViewGroup) detailItem.findViewById(R.id.detailItemContent);

    content.removeAllViews();
    // Padding is removed so the map fills the row content edge to edge.
    content.setPadding(0, 0, 0, 0);
    content.addView(mapView);
    detailItemsContainer.addView(detailItem);

    // When the map is hidden, the row becomes a directions link. It takes the mapClickView id so
    // onClick opens the location in a maps app, and the pins are never set.
    if (mapView.getVisibility() == View.GONE) {
      ViewUtils.setText(detailItem, R.id.title, context.getResources().getString(R.string.directions_field_text), false);

      detailItem.setId(R.id.mapClickView);
      detailItem.setClickable(true);
      detailItem.setOnClickListener(this);
      return;
    }

    // Pins are placed only when the location has coordinates, even if it is otherwise valid.
    if (detailHandler.location.hasPosition()) {
      showLocationMap();
    }
  }

  private void bindHeaderImage() {
    // Retrieve header panel
    ViewGroup headerContainer = (ViewGroup) rootView.findViewById(R.id.headerContainer);

    // Check if the device is in portrait mode
    boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

    // In portrait, the header and the image are both width times 0.5625, so 1080 gives 607. In
    // landscape, the header fills its parent and only the artwork gets that height, so 960 gives
    // 540.
    int width = imageWidth;
    int headerHeight, imageHeight;

    if (portrait) {
      headerHeight = (int) (width * 0.5625f);
      imageHeight = headerHeight;
    } else {
      headerHeight = ViewGroup.LayoutParams.MATCH_PARENT;
      ImageView artwork = (ImageView) headerContainer.findViewById(R.id.artwork);
      if (artwork != null) {
        ViewGroup.LayoutParams ivLayoutParams = artwork.getLayoutParams();
        ivLayoutParams.height = (int) (width * 0.5625f);
        artwork.setLayoutParams(ivLayoutParams);
        imageHeight = ivLayoutParams.height;
      } else {
        // With no artwork view in landscape, the placeholder is sized to wrap its content.
        imageHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
      }
    }

    // Resize header as it's fixed based on the image aspect ratio
    ViewGroup.LayoutParams hlp = headerContainer.getLayoutParams();
    // The header keeps a fixed size so that the layout does not jump when the image arrives.
    hlp.width = width;
    hlp.height = headerHeight;
    headerContainer.setLayoutParams(hlp);

    // Download image
    BlurUtils.showLoadingPlaceholder(this.glideRequests, headerContainer, width, imageHeight, ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.event_detail_header_logo_loader));
    // Cleared before loading so onImageLoaded's get(0) returns this load's bitmap rather than one
    // from an earlier bind.
    bitmaps.clear();
    ImageLoader.loadBitmaps(bitmaps, imageUrl.toString(), true, this);
  }

  private void bindHeaderInfo() {
    // Retrieve header panel
    ViewGroup headerContainer = (ViewGroup) rootView.findViewById(R.id.headerContainer);
    // Only called from onLoadSucceeded, after createView has inflated rootView.
    if (headerContainer == null || detailHandler == null) return;

    // Only the image layout loads a header image; the no-image layout goes straight to the text.
    if (layoutId == R.layout.event_detail) {
      bindHeaderImage();
    }

    // Set info
    View infoContainer = headerContainer.findViewById(R.id.infoContainer);
    // In the no-image layout, the info block moves from the bottom edge to the vertical center.
    if (layoutId == R.layout.event_detail_no_image) {
      // center the info vertically and drop the text shadows
      RelativeLayout.LayoutParams infoParams = (RelativeLayout.LayoutParams) infoContainer.getLayoutParams();
      infoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
      infoParams.addRule(RelativeLayout.CENTER_VERTICAL);
      infoParams.topMargin = 0;
      infoParams.bottomMargin = 0;

      infoContainer.setLayoutParams(infoParams);

      // Text shadows are cleared on each text view, because without an image behind the text they
      // serve no purpose.
      for (int id : new int[]{R.id.title, R.id.subtitle, R.id.time}) {
        TextView view = (TextView) infoContainer.findViewById(id);
        if (view != null) {
          view.setShadowLayer(0.0f, 0f, 0f, 0);
        }
      }
    }
    ViewUtils.setText(infoContainer, R.id.title, detailHandler.title, true);
    ViewUtils.setText(infoContainer, R.id.subtitle, detailHandler.subtitle, true);

    // When both title and subtitle have text, the time line is cleared and the date appears only
    // in the Date/Time row.
    String dateString = detailHandler.getDateDescription();
    // if both title and subtitle are set, don't show dateString since the date item already shows it
    if (!StringUtils.hasText(detailHandler.title) || !StringUtils.hasText(detailHandler.subtitle))
      ViewUtils.setText(infoContainer, R.id.time, dateString, true);
    else
      ViewUtils.setText(infoContainer, R.id.time, null, true);

    TextView subTitleTextView = (TextView) infoContainer.findViewById(R.id.subtitle);
    TextView timeTextView = (TextView) infoContainer.findViewById(R.id.time);

    // if subtitle is unavailable set margin top for timeTextView
    if (subTitleTextView != null && timeTextView != null) {
      // The extra top margin applies only when the subtitle is gone but the time is still showing,
      // so the time does not sit directly under the title.
      if (subTitleTextView.getVisibility() == View.GONE && timeTextView.getVisibility() != View.GONE) {
        LinearLayout.LayoutParams timeTextViewParams = (LinearLayout.LayoutParams) timeTextView.getLayoutParams();
        timeTextViewParams.setMargins(0, context.getResources().getDimensionPixelSize(R.dimen.event_detail_time_no_subtitle_margin_top), 0, 0);
        timeTextView.setLayoutParams(timeTextViewParams);
      }
    }

    View calendarBtn = infoContainer.findViewById(R.id.calendar);
    // The button is hidden unless the first event has a start date. onClick checks
    // getCalendarStartDate again before building the intent.
    if (detailHandler.events == null || detailHandler.events.size() <= 0 || detailHandler.events.get(0).startDate == null) {
      calendarBtn.setVisibility(View.GONE);
    } else {
      calendarBtn.setOnClickListener(this);
    }
  }

  private void rebuildItems() {
    ViewGroup v = (ViewGroup) rootView.findViewById(R.id.itemsContainer);
    // Clearing first lets rebuildItems run on every load without duplicating rows.
    v.removeAllViews();

    // match the items width to the screen width
    if (layoutId == R.layout.event_detail_no_image) {
      LinearLayout.LayoutParams itemParams = (LinearLayout.LayoutParams) v.getLayoutParams();
      itemParams.width = DeviceUtils.getScreenWidth();
      v.setLayoutParams(itemParams);
    }

    // The row order is fixed: map, date, address, item group 0, description, item group 1. Each
    // step returns without adding a row when its data is missing.
    addLocationMapItem();
    // now create another section for the date
    addDateItem();
    addLocationItem();
    addItemGroup(0);
    addDescriptionItem();
    addItemGroup(1);
  }

  private void showLocationMap() {
    // The map receives a single pin for the event location.
    List<Location> locationPins = Arrays.asList(detailHandler.location);
    mapView.setLocationPins(locationPins);

    // The camera cannot move until the map is ready, so the check is repeated before each draw
    // until it succeeds.
    mapView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        // The listener removes itself once the map is ready, so the camera is moved only once.
        // Before that, it stays registered and checks again on the next frame.
        if (mapView != null && mapView.isMapReady()) {
          if (mapView.getViewTreeObserver().isAlive()) {
            mapView.getViewTreeObserver().removeOnPreDrawListener(this);
          }

          if (detailHandler != null && detailHandler.location != null) {
            // The camera is placed at zoom 14, offset slightly from the pin by the fixed latitude
            // and longitude deltas.
            mapView.moveCamera(detailHandler.location.getLatitude() + 0.001, detailHandler.location.getLongitude() - 0.0075, 14f);
          }
        }
        // Returning true lets every frame draw, whether or not the map is ready yet.
        return true;
      }
    });
  }
}
