/*
 * Runs playback as a foreground service and shows a media-style notification for the current
 * PlaylistItem, with title, subtitle, album art, one play/pause action and a tap that opens the
 * loaded playlist. Starting the service puts it in the foreground; bound clients get the instance
 * through LocalBinder and then change the icon, refresh, leave the foreground or remove the
 * notification. notificationShown records whether the notification is up, so refreshes repost it
 * only then. Buttons and dismissal send media button intents to MediaIntentReceiver.
 */
package com.lanmetra.thechurchapp.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.resources.R;

/**
 * Keeps playback running in the background and shows the now-playing notification.
 */
public class MediaPlaybackService extends Service {

    private static final String NOTIFICATION_CHANNEL_ID = "mediaPlayback";
    private static final String NOTIFICATION_CHANNEL_NAME = "Media Playback";
    /**
     * A fixed id, so each notify and startForeground replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 0x3DD475;

    /**
     * In-process binder; clients call getService to use the instance directly.
     */
    public class LocalBinder extends Binder {
        public MediaPlaybackService getService() {
            return MediaPlaybackService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Starts as the play icon; the pause icon also switches the action label to pause.
     */
    private int playPauseIcon = R.drawable.button_notification_play;
    private boolean notificationShown = false;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        updateForeground(true);
        // Not sticky: if the system kills the service, it is not restarted until it is started
        // again.
        return START_NOT_STICKY;
    }

    public void setPlayPauseIcon(int drawableResId) {
        playPauseIcon = drawableResId;
        refreshNotification();
    }

    public void refreshNotification() {
        // After removeNotification this does nothing, so a late state change does not bring back a
        // removed notification.
        if (notificationShown) {
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, buildNotification());
        }
    }

    public void removeNotification() {
        stopForeground(true);
        notificationShown = false;
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
    }

    public void updateForeground(boolean foreground) {
        if (foreground) {
            startForeground(NOTIFICATION_ID, buildNotification());
            notificationShown = true;
        } else {
            // false keeps the notification visible while leaving the foreground; notificationShown
            // stays true, so refreshes still update it.
            stopForeground(false);
        }
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist from API 26; creating an existing channel is a no-op, so doing it on
            // every build is harmless, and low importance means no sound.
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW));
        }

        MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
        PlaylistItem item = manager.getCurrentItem();
        ComponentName mediaButtonReceiver = new ComponentName(this, MediaIntentReceiver.class);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // request code.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent playerIntent = PlaylistHandler.createHandlerForLoadedPlaylist().getIntent(this);
        // The label follows the icon: the pause icon gives the pause label, and any other icon
        // gives the play label.
        int playPauseTitle = playPauseIcon == R.drawable.button_notification_pause
                ? com.google.android.gms.cast.framework.R.string.cast_pause : com.google.android.gms.cast.framework.R.string.cast_play;

        // A null current item leaves title and text empty. Action 0 is the only one shown in
        // compact view, dismissing sends a stop media button, and setOnlyAlertOnce keeps updates
        // silent.
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(item != null ? item.title : null)
                .setContentText(item != null ? item.getSubtitle() : null)
                .setLargeIcon(manager.albumArt)
                .setContentIntent(PendingIntent.getActivity(this, 0, playerIntent, flags))
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, mediaButtonReceiver, PlaybackStateCompat.ACTION_STOP))
                .addAction(playPauseIcon, getString(playPauseTitle),
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this, mediaButtonReceiver, PlaybackStateCompat.ACTION_PLAY_PAUSE))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(manager.getSessionToken())
                        .setShowActionsInCompactView(0))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .build();
    }
}
