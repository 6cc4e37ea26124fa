/*
 * Builds a push message with an id, subtype, metrics URL, title, text and one list action, hands
 * it to PushIntentService as a receive intent, and reads the posted notification back from the
 * shadow NotificationManager. The metrics helper polls the server's /metrics requests until one
 * reports the wanted action. One test checks the notification's channel, text and displayed
 * metric. The other sends its content intent, relaunches the app from the resulting intent and
 * follows it to the events list.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.lanmetra.stubs.ContentServer;
import com.lanmetra.thechurchapp.api.PushIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Push (jobs E3, E4): a push handed to the app's messaging service as the host hands it (a RemoteMessage's intent)
 * posts a notification on channel sapPushNotifications; opening it sends the opened metric and shows the action's
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private static Notification push() throws Exception {
        String base = AppHost.start().getBaseUrl();
        // The app is launched through SplashActivity first, so the main screen is up before the
        // push arrives.
        AppHost.next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
        // actions is a JSON array held in a string; its single list handler names the screen that
        // opening the notification leads to.
        RemoteMessage message = new RemoteMessage.Builder("3DD475@fcm.googleapis.com")
                .addData("id", "msg-7").addData("subtype", "announcement").addData("metrics_url", base + "/metrics")
                .addData("title", "Service moved").addData("message", "Sunday service starts at 11 this week.")
                .addData("actions", "[{\"handler\":\"list\",\"url\":\"" + base + "/events.json\"}]").build();
        // handleIntent is called directly with an intent carrying the c2dm RECEIVE action, as an
        // incoming message would arrive.
        Robolectric.setupService(PushIntentService.class).handleIntent(message.toIntent().setAction("com.google.android.c2dm.intent.RECEIVE"));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The notification is posted asynchronously, so the helper waits until exactly one is
        // present.
        AppHost.waitFor(() -> shadowOf(manager).size() == 1);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static String metrics(String action) throws InterruptedException {
        StringBuilder sent = new StringBuilder();
        // The buffer is cleared on each poll so bodies are not appended twice; all /metrics bodies
        // are joined, so the check passes as soon as any one of them names the action.
        AppHost.waitFor(() -> {
            sent.setLength(0);
            AppHost.server.getRequests().stream().filter(r -> r.path.equals("/metrics")).forEach(r -> sent.append(r.body));
            return sent.toString().contains("\"action\":\"" + action + "\"");
        });
        return sent.toString();
    }

    @Test
    public void pushPostsANotification() throws Exception {
        Notification notification = push();
        assertEquals("sapPushNotifications", notification.getChannelId());
        assertEquals("Service moved", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Sunday service starts at 11 this week.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(metrics("displayed").contains("\"type\":\"notification_event\",\"subtype\":\"announcement\",\"action\":\"displayed\",\"id\":\"msg-7\""));
    }

    @Test
    public void openingTheNotificationSendsTheOpenedMetricAndShowsTheAction() throws Exception {
        push().contentIntent.send();
        // Sending the PendingIntent records an activity start on the application, and that intent
        // is replayed into a fresh SplashActivity to reach MainActivity.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity main = AppHost.next(Robolectric.buildActivity(SplashActivity.class, open).setup().get(), MainActivity.class);
        // MainActivity then starts the action's screen itself; peeking leaves that intent in place
        // for AppHost.next to take.
        AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        FragmentHostActivity events = AppHost.next(main, FragmentHostActivity.class);
        AppHost.waitFor(() -> AppHost.rows(events).size() == 2);
        assertEquals(List.of("Sunday Service", "Youth Night"), AppHost.rows(events));
        assertTrue(metrics("opened").contains("\"type\":\"notification_event\",\"subtype\":\"announcement\",\"action\":\"opened\",\"id\":\"msg-7\""));
    }
}
