/*
 * Receives Firebase push messages and turns each into a chat notification, a silent action or a
 * visible notification; notifications are passed to NavigationHandler.navigate. Messages with a
 * "sendbird" data entry are handled first and return early. Other messages log a "received" metric
 * through AsyncDataUploader and are checked against the last collapse key saved in the default
 * SharedPreferences. A silent message then runs its navigation action on the main thread, while
 * any other becomes a NotificationHandler built from the intent extras. A new token triggers a
 * token request only when push registration already exists.
 */
package com.lanmetra.thechurchapp.api;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.thechurchapp.handlers.chat.ChatHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler;
import com.lanmetra.thechurchapp.handlers.notification.NotificationHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.PushRegistration;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class PushIntentService extends FirebaseMessagingService
{

	public PushIntentService()
	{
		Log.d("PushIntentService", "Starting push intent service");
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Intent message = remoteMessage.toIntent();
		Bundle bundle = message.getExtras();
		// Messages without extras are dropped before any processing.
		if (bundle.isEmpty())
			return;

		String sendbirdPush = remoteMessage.getData().get("sendbird");
		if (sendbirdPush != null) {
			// Chat push notification
			ReactNativeHandler chatHandler = new ChatHandler();
			// The command tells the chat module to handle this notification payload and requires
			// login first.
			chatHandler.setModuleCommand(new HashMap<String, String>() {{
				put("name", "handle_notification");
				put("sendbird", sendbirdPush);
				put("require_login", String.valueOf(true));
			}});
			NotificationHandler notificationHandler = new NotificationHandler();
			notificationHandler.body = remoteMessage.getData().get("message");
			notificationHandler.actions = Arrays.asList(chatHandler);
			// Any missing JSON key throws and skips the remaining fields, including the badge
			// update, but the notification is still shown with whatever was set before the
			// failure.
			try {
				JSONObject json = new JSONObject(sendbirdPush);
				String pushTitle = json.getString("push_title");
				if (StringUtils.isNotEmpty(pushTitle))
					notificationHandler.title = pushTitle;

				JSONObject channel = json.getJSONObject("channel");
				JSONObject sender = json.getJSONObject("sender");

				boolean isDirectMessage = "direct".equals(channel.getString("custom_type"));
				notificationHandler.conversationId = channel.getString("channel_url");
				notificationHandler.conversationSenderName = sender.getString("name");
				notificationHandler.conversationMessage = json.getString("message");
				notificationHandler.conversationName = channel.getString("name");
				if (notificationHandler.conversationName == null) {
					notificationHandler.conversationName = "Message";
				}
				// Direct messages use the sender as the title and conversation name, and the raw
				// message as the body.
				if (isDirectMessage) {
					notificationHandler.title = notificationHandler.conversationSenderName;
					notificationHandler.conversationName = notificationHandler.conversationSenderName;
					notificationHandler.body = notificationHandler.conversationMessage;
				}

				String senderParam = sender.getString("profile_url");
				if (StringUtils.isNotEmpty(senderParam)) {
					// Fills the URL template for a 256x256 png, e.g.
					// ".../{width}x{height}/{name}.{ext}" becomes ".../256x256/image.png".
					int imageSize = 256;
					senderParam = senderParam
							.replace("{width}", String.valueOf(imageSize))
							.replace("{height}", String.valueOf(imageSize))
							.replace("{name}", "image")
							.replace("{ext}", "png");
					ImageSet image = new ImageSet();
					URL senderUrl = NetworkUtils.parseUrl(senderParam);
					// An unparseable URL still leaves an empty ImageSet attached.
					if (senderUrl != null) {
						image.addItem(senderUrl, imageSize, null);
					}
					notificationHandler.images = image;
				}
				AppUtil.updateChatBadge(json.getInt("unread_message_count"));
			} catch (Exception e) {
				Log.d("PushIntentService", "Unable to update badge number");
			}

			NavigationHandler.navigate(notificationHandler, TheChurchApp.getAppContext());
			return;
		}

		// A missing "silent" extra parses as false.
		boolean isSilent = Boolean.parseBoolean(message.getStringExtra("silent"));
		String messageId = message.getStringExtra("id");
		String metricsUrl = message.getStringExtra("metrics_url");
		String subtype = message.getStringExtra("subtype");
		String actionsString = null;
		if (message.hasExtra("actions")) {
			actionsString = message.getStringExtra("actions");
		}
		ActionHandler action = null;
		// A missing or malformed actions string leaves action null.
		try {
			action = ActionHandler.CreateHandler(actionsString);
		} catch (Exception e) {}

		//log received notification metric
		String metricContext = null;
		// Only silent messages use the action's command as the metric context, and this context
		// also scopes the collapse key below.
		if (action != null && isSilent) {
			metricContext = action.command;
		}
		if (StringUtils.isNotEmpty(messageId)) {
			MetricData metric = new MetricData();
			metric.type = "notification_event";
			metric.subtype = subtype;
			metric.action = "received";
			metric.context = metricContext;
			metric.id = messageId;
			AsyncDataUploader uploader = AsyncDataUploader.getInstance();
			boolean didQueue = uploader.queueMetric(metric, metricsUrl);
			// Queued metrics are sent at once only for silent messages, while others stay queued.
			boolean shouldTransmit = didQueue && isSilent;
			if (shouldTransmit) {
				AsyncDataUploader.transmitQueuedItems();
			}
		}

		// avoid sending duplicate notifications
		SharedPreferences prefs = TheChurchApp.getDefaultPreferences();
		String prevKey = prefs.getString("prevPushCollapseKey", null);
		String collapseKey = message.getStringExtra("collapse_key");
		// Scopes the collapse key by the silent action's command, e.g. "news" with "refresh" gives
		// "news_refresh", so different silent actions sharing a key are not treated as repeats.
		if (collapseKey != null && metricContext != null && !collapseKey.equals("do_not_collapse"))
			collapseKey = String.format("%s_%s", collapseKey, metricContext);
		// A repeat of the last stored key is dropped, while "do_not_collapse" and missing keys
		// always pass. The stored key is then overwritten, even with null.
		if (collapseKey != null && collapseKey.equals(prevKey) && !collapseKey.equals("do_not_collapse"))
			return;
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("prevPushCollapseKey", collapseKey);
		edit.commit();

		// perform silent action
		if (isSilent) {
			// Only navigation actions run silently. They are posted to the main looper because
			// onMessageReceived runs on a background thread.
			if (action instanceof NavigationHandler) {
				final ActionHandler navigationAction = action;
				new Handler(TheChurchApp.getAppContext().getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						NavigationHandler.navigate((NavigationHandler) navigationAction, TheChurchApp.getAppContext());
					}
				});
			}
			return;
		}


		// send notification
		String msg = message.getStringExtra("msg");
		// The body falls back from "msg" to "message" to "default".
		if (msg == null)
			msg = message.getStringExtra("message");
		if (msg == null)
			msg = message.getStringExtra("default");
		String title = message.getStringExtra("title");
		NotificationHandler notificationHandler = new NotificationHandler();
		notificationHandler.identifier = messageId;
		notificationHandler.metricsUrl = metricsUrl;
		notificationHandler.subtype = subtype;
		notificationHandler.title = title;
		notificationHandler.subtitle = message.getStringExtra("subtitle");
		notificationHandler.body = msg;
		notificationHandler.actions = action != null ? Arrays.asList(action) : null;
		String attachmentUri = message.getStringExtra("attachment_image_url");
		if (attachmentUri != null) {
			ImageSet image = new ImageSet();
			URL imageUrl = NetworkUtils.parseUrl(attachmentUri);
			if (imageUrl != null) {
				image.addItem(imageUrl, 256, null);
			}
			notificationHandler.images = image;
		}
		NavigationHandler.navigate(notificationHandler, TheChurchApp.getAppContext());
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);

		Log.d("PushIntentService", String.format("%s started", "PushIntentService"));
		// Requests a new token only for an instance that is already registered.
		if (PushRegistration.isRegistered(ApplicationInstance.getCurrentInstance())) {
			PushRegistration.requestToken(ApplicationInstance.getCurrentInstance());
		}
	}
}
