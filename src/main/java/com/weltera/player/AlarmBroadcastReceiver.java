/*
 * Handles a fired alarm broadcast. When the intent carries alarmCustomSoundUrl, playback goes to
 * AlarmAudioService, started as a foreground service with that URL as its "media" extra. Otherwise
 * a high-priority alarm notification is posted that opens MainActivity when tapped.
 */
package com.weltera.player;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.util.Objects;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onReceive(Context context, Intent intent) {
        // The custom sound URL decides the path, and a missing extra falls through to the
        // notification.
        if(intent.getStringExtra("alarmCustomSoundUrl") != null) {
            Intent alarmIntent = new Intent(context, AlarmAudioService.class);
            alarmIntent.putExtra("media", intent.getStringExtra("alarmCustomSoundUrl"));
            context.startForegroundService(alarmIntent);
        } else {
            String CHANNEL_ID = "channel_id_alarm";
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent i = new Intent(context, MainActivity.class);
            // NEW_TASK is required when starting an activity from a non-activity context, and
            // CLEAR_TASK makes MainActivity the only activity in that task.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.setPackage(context.getPackageName());
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every alarm,
            // and FLAG_IMMUTABLE is required on newer Android versions.
            PendingIntent alarmNotificationActivityIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(R.string.alarm_title))
                    .setContentText(context.getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setContentIntent(alarmNotificationActivityIntent)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Activity Opening Notification", NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setDescription("Activity opening notification");
                notificationBuilder.setChannelId(CHANNEL_ID);
                // Creating a channel whose ID already exists does not add a second channel, so
                // this can run on every alarm.
                Objects.requireNonNull(notificationManager).createNotificationChannel(channel);
            }
            // The fixed tag and id mean a later alarm replaces the earlier notification instead of
            // adding another.
            Objects.requireNonNull(notificationManager).notify("NOTIFICATION_ALARM", 111111, notificationBuilder.build());
        }
    }
}
