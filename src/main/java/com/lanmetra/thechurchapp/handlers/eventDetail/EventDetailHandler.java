/*
 * Holds the data for an event detail screen: the parsed events, an optional image set and a
 * location, plus the title, subtitle and description text it inherits. The map controller reads it
 * through getDateDescription, getImageUrl and getCalendarEventDescription. clearData resets the
 * fields declared here and, like the constructor, leaves location as a fresh empty Location rather
 * than null.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.dataObjects.EventItem;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.detail.DetailHandler;
import com.lanmetra.thechurchapp.handlers.location.Location;
import com.lanmetra.util.ImageResourceSet;
import com.lanmetra.util.LocationHelper;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.List;

public class EventDetailHandler extends DetailHandler {

  //==== Public properties ===============================================================

  @Expose
  public List<EventItem> events;
  public ImageResourceSet imageResourceSet = null;
  @Expose
  public Location location;

  /**
   * Cached result of getCalendarEventDescription; clearData nulls it so it is rebuilt from the
   * next data set.
   */
  private String calendarEventDescription;

  //==== Public Methods ==================================================================

  public EventDetailHandler() {
    super();
    type = HandlerType.EventDetail;
    this.location = new Location();
  }

  @Override
  public void clearData() {
    super.clearData();
    this.imageResourceSet = null;
    this.events = null;
    this.location = new Location();
    this.calendarEventDescription = null;
  }

  /**
   * Joins subtitle and description with the platform line separator, so subtitle "Choir" and
   * description "Bring music" give "Choir", a newline, then "Bring music". When only one has text,
   * that one is used alone. When neither does, the cache stays null and the check runs again on
   * every call.
   */
  public String getCalendarEventDescription() {
    if (calendarEventDescription == null) {
      Boolean hasSubtitle = StringUtils.hasText(subtitle);
      Boolean hasDescription = StringUtils.hasText(description);

      if (hasSubtitle && hasDescription) {
        calendarEventDescription = String.format("%s%n%s", subtitle, description);
      } else if (hasSubtitle) calendarEventDescription = subtitle;
      else if (hasDescription) calendarEventDescription = description;
    }

    return calendarEventDescription;
  }

  /**
   * Only the first event's date is used; the result is null when the list is null or empty.
   */
  public String getDateDescription() {
    return (events != null && events.size() > 0) ? events.get(0).getDateDescription() : null;
  }

  @Override
  public HandlerFragment getFragment() {
    if (this.fragment == null) this.fragment = new EventDetailFragment(this);
    return this.fragment;
  }

  /**
   * An image set takes precedence over the inherited images, and then width is ignored. Otherwise
   * the images object picks a URL for width. The result is null when neither exists, and the
   * controller then picks the layout without an image.
   */
  public URL getImageUrl(int width) {
    URL imageUrl = null;
    if (imageResourceSet != null)
      imageUrl = imageResourceSet.getUrl(ImageResourceSet.ImageCategory.IMAGE);
    else if (images != null)
      imageUrl = images.getOptimalUrl(width, 0, null);
    return imageUrl;
  }

  @Override
  public Parser getParser() {
    return new EventDetailParser();
  }

  /**
   * Only the AMAZON map provider gets its own map activity; every other provider falls back to the
   * inherited target.
   */
  @Override
  public Class<?> getTargetActivityClass() {
    Class<?> result = null;
    switch (LocationHelper.getMapProvider()) {
      case AMAZON:
        result = AmazonEventMapActivity.class;
        break;
      default:
        result = super.getTargetActivityClass();
    }

    return result;
  }

  @Override
  public void resetFragment() {
    this.fragment = null;
  }

  public String printDuration() {
    return "finish";
  }
}
