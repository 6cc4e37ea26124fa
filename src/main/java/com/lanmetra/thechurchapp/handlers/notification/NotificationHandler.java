/*
 * Turns a push payload into a system notification and reports its lifecycle as metrics. navigate
 * uses an inline body when one is present and otherwise loads the feed. onParseCompleted then
 * sends a "received" metric and builds the notification on an AsyncTask. generateNotification
 * blocks while it downloads the icon, makes sure the channel exists and builds a tap intent to
 * SplashActivity carrying the actions JSON, id, metrics URL and subtype. It posts the notification
 * under an id from getRequestHash and sends a "displayed" metric. Only metricsUrl and subtype are
 * added to the parcel beyond what the parent writes.
 */
package com.lanmetra.thechurchapp.handlers.notification;

import com.lanmetra.util.glide.RoundedCornersTransform;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lanmetra.util.http.HttpRequestOptions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.UriTypeAdapter;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtils;

import java.util.List;

import com.lanmetra.util.glide.GlideApp;
import com.lanmetra.util.glide.GlideRequest;
import com.lanmetra.util.glide.GlideUtil;

public class NotificationHandler extends com.lanmetra.thechurchapp.handlers.common.NavigationHandler {
  public static final String TAG = "NotificationHandler";
  public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandler.HandlerCreator();
  public static final String NOTIFICATION_CHANNEL_ID = "sapPushNotifications";
  private static final String NOTIFICATION_CHANNEL_NAME = "Push Notifications";
  /**
   * Width and height, in pixels, requested for the large-icon download.
   */
  public static final int IMAGE_SIZE = 256;
  @Expose
  @SerializedName("metrics_url")
  public String metricsUrl;
  @Expose
  public String subtype;
  @Expose
  public String title;
  @Expose
  public String subtitle;
  @Expose
  public String body;
  @Expose
  public List<com.lanmetra.thechurchapp.handlers.common.ActionHandler> actions;
  @Expose
  public ImageSet images;
  @Expose
  public String conversationSenderName;
  @Expose
  public String conversationId;
  @Expose
  public String conversationName;
  @Expose
  public String conversationMessage;

  /**
   * Loads the remote image, generates the notification, and publishes it. This should be run
   * in a worker thread because we need to download the image synchronously.
   * If the image fails to download, we publish the notification anyway.
   */
  private void generateNotification(Context context) {
    // A payload without a body produces no notification.
    if (!this.hasContent()) return;

    Bitmap iconBitmap = null;
    if (this.images != null) {
      String iconUrl = this.images.getOptimalUrlString(IMAGE_SIZE, IMAGE_SIZE, null);
      try {
        GlideRequest<Bitmap> request = GlideUtil.loadBitmap(iconUrl, GlideApp.with(context));
        // Conversation notifications get a rounded-corner icon. submit(...).get() blocks until the
        // bitmap arrives, which is why this runs off the main thread.
        iconBitmap = (this.conversationId != null ? request.transform(new RoundedCornersTransform(context, 128.0F, 0)) : request)
          .submit(IMAGE_SIZE, IMAGE_SIZE)
          .get();
      } catch (Exception e) {
        // On a failed download iconBitmap stays null, and the notification is still posted without
        // a large icon.
        Log.e(TAG, e.getLocalizedMessage());
      }
    }

    AppUtil.deleteObsoleteNotificationChannels();
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    int androidSdkVersion = android.os.Build.VERSION.SDK_INT;

    // Create channel if needed
    if (androidSdkVersion >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
      NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
      notificationManager.createNotificationChannel(channel);
    }

    // Notification tap action
    Intent intent = new Intent(context, SplashActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    String actionsJson = this.getActionsJsonData();
    if (actionsJson != null) {
      intent.putExtra("actions", actionsJson);
    }
    if (StringUtils.isNotEmpty(this.identifier)) {
      intent.putExtra("id", this.identifier);
    }
    if (StringUtils.isNotEmpty(this.metricsUrl)) {
      intent.putExtra("metrics_url", this.metricsUrl);
    }
    if (StringUtils.isNotEmpty(this.subtype)) {
      intent.putExtra("subtype", this.subtype);
    }

    // Build notification
    if (title == null && androidSdkVersion < Build.VERSION_CODES.N) {
      // Before Android N a null title falls back to the app name. This writes the field itself, so
      // the fallback persists on this handler.
      title = TheChurchApp.getAppContext().getResources().getString(R.string.app_name);
    }

    // One number serves as both the PendingIntent request code and the notification id, so a
    // repeat with the same identifier replaces the earlier notification. FLAG_UPDATE_CURRENT swaps
    // in the new extras.
    int requestCode = this.getRequestHash();
    PendingIntent pendingIntent = PendingIntent.getActivity(
      context, requestCode, intent,
      androidSdkVersion >= Build.VERSION_CODES.S ?
        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT :
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT
    );

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
      .setAutoCancel(true)
      .setContentIntent(pendingIntent)
      .setContentText(this.body)
      .setContentTitle(title)
      .setSubText(this.subtitle)
      .setSmallIcon(R.drawable.icon_notification)
      .setLargeIcon(iconBitmap)
      .setOnlyAlertOnce(true)
      .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
      .setStyle(new NotificationCompat.BigTextStyle().bigText(this.body).setBigContentTitle(title))
      .setTicker(this.body)
      .setWhen(System.currentTimeMillis());

    // On API 30 and later a conversation is shown as a messaging-style notification tied to a
    // sender shortcut, replacing the big-text style set above.
    if (this.conversationId != null && androidSdkVersion >= 30) {
      SenderShortcut sender = new SenderShortcut(this.conversationId, this.conversationName, this.conversationSenderName, iconBitmap);

      // The action is set after the PendingIntent is built, so it only affects the shortcut's
      // intent, which must carry an action.
      intent.setAction(Intent.ACTION_VIEW);

      String shortcutId = sender.pushShortcut(context, intent);
      NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(sender.getCompatSender())
        .addMessage(new NotificationCompat.MessagingStyle.Message(this.conversationMessage, System.currentTimeMillis(), sender.getCompatSender()));
      builder.setStyle(messagingStyle).setShortcutId(shortcutId);
    }

    if (androidSdkVersion < Build.VERSION_CODES.O) {
      // From O on, importance comes from the channel, so priority is set only for older versions.
      builder.setPriority(NotificationCompat.PRIORITY_HIGH);
    }

    notificationManager.notify(requestCode, builder.build());

    // The "displayed" metric is sent only when the payload carries an identifier.
    if (StringUtils.isNotEmpty(this.identifier)) {
      MetricData data = new MetricData();
      data.type = "notification_event";
      data.subtype = this.subtype;
      data.action = "displayed";
      data.id = this.identifier;
      AsyncDataUploader.getInstance().uploadMetric(data, this.metricsUrl);
    }
  }

  /**
   * Handles generating the notification - loads image, builds and publishes notification.
   */
  private void generateNotificationAsync(final Context context) {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {
        // Any failure is logged here so the background task does not crash.
        try {
          generateNotification(context);
        } catch (Exception e) {
          Log.e(TAG, "Failed to generate notification: " + e.getLocalizedMessage());
        }
        return null;
      }
    }.execute();
  }

  @Override
  public HttpRequestOptions getHttpURLConnectionOptions() {
    HttpRequestOptions options = super.getHttpURLConnectionOptions();
    // Caching is switched off, so each feed load fetches fresh data.
    options.useCache = false;
    return options;
  }

  private String getActionsJsonData() {
    if (this.actions != null && !this.actions.isEmpty()) {
      // Only @Expose fields are written, with the URI adapter factory registered. A null or empty
      // action list yields null, and then no "actions" extra is added.
      Gson gson = new GsonBuilder()
        .excludeFieldsWithoutExposeAnnotation()
        .registerTypeAdapterFactory(UriTypeAdapter.FACTORY)
        .create();
      return gson.toJson(this.actions);
    } else {
      return null;
    }
  }

  /**
   * Generates an int for this notification based on the identifier. If the identifier is not given,
   * a hash is generated based on the properties of the notification.
   */
  private int getRequestHash() {
    int hash = 1;

    // If an identifier was provided, use that to generate the hash.
    boolean hasIdentifier = false;
    // An identifier whose hash is 0 counts as missing and falls through to the content hash.
    if (StringUtils.safeHashCode(this.identifier) != 0) {
      hasIdentifier = true;
      // With an identifier hashing to h the result is 31 + h. Without one it is 31 * (31 +
      // hash(body)) + hash(actionsJson), wrapping on int overflow.
      hash = 31 * hash + StringUtils.safeHashCode(this.identifier);
    }

    // If there's no identifier, build a hash from the contents of the notification
    if (!hasIdentifier) {
      hash = 31 * hash + StringUtils.safeHashCode(this.body);
      String actionsJson = this.getActionsJsonData();
      hash = 31 * hash + StringUtils.safeHashCode(actionsJson);
    }

    return hash;
  }

  private boolean hasContent() {
    return StringUtils.isNotEmpty(this.body);
  }

  @Override
  protected boolean shouldLogFeedLoadError() {
    return true;
  }

  @Override
  public void navigate(Context context, int flags, int followDepth) {
    // An inline body takes priority over the feed. With neither, nothing happens and the data
    // state is left untouched.
    if (StringUtils.hasValue(this.feedUri) || this.hasContent()) {
      this.dataState = ActionHandler.DataState.NOT_LOADED;
      if (this.hasContent()) {
        this.onParseCompleted();
      } else if (StringUtils.hasValue(this.feedUri)) {
        this.loadData();
      }
    }
  }

  @Override
  protected void onParseCompleted() {
    super.onParseCompleted();

    if (StringUtils.isNotEmpty(this.identifier)) {
      MetricData data = new MetricData();
      data.type = "notification_event";
      data.subtype = this.subtype;
      data.action = "received";
      // Unlike the "displayed" metric, the "received" one also carries the command as context.
      data.context = this.command;
      data.id = this.identifier;
      AsyncDataUploader.getInstance().uploadMetric(data, this.metricsUrl);
    }

    // The application context is used because the work continues on a background task after this
    // call returns.
    this.generateNotificationAsync(TheChurchApp.getAppContext());
  }

  @Override
  public void readFromParcel(Parcel in) {
    super.readFromParcel(in);
    // Fields are read in the order writeToParcel writes them, after the parent's fields.
    this.metricsUrl = in.readString();
    this.subtype = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(this.metricsUrl);
    dest.writeString(this.subtype);
  }

}
