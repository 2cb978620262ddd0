/*
 * Plays an alarm sound from the address in the starting Intent's "media" extra, as a foreground
 * media-playback service whose high-importance notification opens MainActivity in a fresh task
 * when tapped. Each start command posts the notification, reuses or builds the single ExoPlayer
 * and replaces its media item. onDestroy releases the player, so stopping the service is what
 * silences the alarm.
 */
package com.weltera.player;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;

/**
 * Wakes the listener with the station: plays the "media" address that AlarmBroadcastReceiver
 * hands it, in the foreground with a notification, until the app is opened (MainActivity.onResume
 * stops it).
 */
public class AlarmAudioService extends Service {
    private static final String CHANNEL_ID = "alarm";
    private ExoPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Creating a channel that already exists does no harm, so doing it on every start keeps
        // the channel in place before startForeground needs it.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, getString(R.string.alarm_clock), NotificationManager.IMPORTANCE_HIGH));
        Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Id 2 keeps this notification apart from the player service's notification, which uses id
        // 1.
        startForeground(2, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.alarm_title))
                .setContentText(getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        // A second start while already ringing reuses the existing player and only swaps its media
        // item.
        if (player == null) {
            player = new ExoPlayer.Builder(this).build();
        }
        player.setMediaItem(MediaItem.fromUri(intent.getStringExtra("media")));
        player.prepare();
        player.play();
        // START_NOT_STICKY: if the process is killed, the alarm is not restarted without a new
        // Intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }
}
