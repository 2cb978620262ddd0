/*
 * Drives the alarm clock and sleep timer pages through the app harness under Robolectric. Each
 * test sets values on the page's widgets and clicks its buttons, then checks what reached the
 * shadowed AlarmManager, NotificationManager and service starts and stops. Every test first
 * launches MainActivity until the song history page shows, then opens a page from the side menu.
 * Alarms are fired by sending the scheduled PendingIntent by hand, and timers run by idling the
 * main looper, which moves the app's clock.
 */
package com.weltera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmSleepTest {
    private final GlobalAppClass app = AppHarness.app();

    /**
     * Sets the picker to one hour from now and clicks set, then returns the harness so the test
     * can go on using the same activity.
     */
    private AppHarness setAlarmInAnHour() {
        AppHarness harness = new AppHarness();
        harness.launch("SONG HISTORY");
        harness.menu(GlobalAppClass.MENU_ID_ALARM_CLOCK);
        View page = harness.shown("ALARM CLOCK").getView();
        Calendar inAnHour = Calendar.getInstance();
        // Adding an hour rolls over the day, so at 23:30 the picker gets hour 0 and minute 30.
        inAnHour.add(Calendar.HOUR_OF_DAY, 1);
        TimePicker picker = page.findViewById(R.id.alarm_time);
        picker.setHour(inAnHour.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(inAnHour.get(Calendar.MINUTE));
        page.findViewById(R.id.alarm_set).performClick();
        return harness;
    }

    /**
     * Returns null when nothing is scheduled, which the check after cancelling relies on.
     */
    private static ShadowAlarmManager.ScheduledAlarm scheduled() {
        return shadowOf((AlarmManager) AppHarness.app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    @Test
    public void alarmFiresItsNotificationAndIsShownAndCancelled() throws Exception {
        AppHarness harness = setAlarmInAnHour();
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled();
        // The picker takes only hour and minute and drops the seconds, so the trigger can fall
        // short of a full hour ahead; 58 minutes leaves room for that.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 58 * 60_000L);

        // shown when the page is opened again
        harness.menu(GlobalAppClass.MENU_ID_SONG_HISTORY);
        // Leaving the page and opening it again makes it show the stored alarm rather than what
        // the click just did.
        harness.menu(GlobalAppClass.MENU_ID_ALARM_CLOCK);
        String status = ((TextView) harness.shown("ALARM CLOCK").getView().findViewById(R.id.alarm_status)).getText().toString();
        assertTrue(status, status.startsWith("Alarm set for"));

        // Fires the alarm as AlarmManager would at its time; idling lets the app post the
        // notification.
        alarm.operation.send();
        AppHarness.idle(100);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("NOTIFICATION_ALARM", 111111);
        assertEquals(harness.activity.getString(R.string.alarm_title), notification.extras.getString(Notification.EXTRA_TITLE));

        harness.shown("ALARM CLOCK").getView().findViewById(R.id.alarm_cancel).performClick();
        assertNull(scheduled());
    }

    @Test
    public void alarmWithTheStationsSoundPlaysItUntilTheAppIsOpened() throws Exception {
        AppHarness harness = new AppHarness();
        harness.launch("SONG HISTORY");
        // Set after launch but before the alarm page is opened and the alarm set.
        app.enableCustomAlarmSound = true;
        harness.menu(GlobalAppClass.MENU_ID_ALARM_CLOCK);
        // The picker keeps its default time, which does not matter because the alarm is fired by
        // hand below.
        harness.shown("ALARM CLOCK").getView().findViewById(R.id.alarm_set).performClick();
        scheduled().operation.send();
        AppHarness.idle(100);
        Intent started = shadowOf(app).getNextStartedService();
        // Other services can be started first, so each started intent is taken off in turn until
        // the alarm audio one comes up.
        while (!started.getComponent().getClassName().equals(AlarmAudioService.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(app.urls.liveStream, started.getStringExtra("media"));

        // Robolectric does not run a started service by itself, so it is built here and given the
        // captured intent.
        AlarmAudioService alarmAudio = Robolectric.buildService(AlarmAudioService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(alarmAudio).getLastForegroundNotification());

        // Pausing and resuming the activity stands for the listener opening the app.
        harness.controller.pause().resume();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(AlarmAudioService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void sleepTimerStopsThePlayerWhenItsTimeIsUpUnlessCancelled() {
        AppHarness harness = new AppHarness();
        harness.launch("SONG HISTORY");
        // The player must already be playing, or the final not-playing check would prove nothing.
        AppHarness.idleUntil(() -> harness.service.isPlaying(), 10_000);
        harness.menu(GlobalAppClass.MENU_ID_SLEEP_TIMER);
        View page = harness.shown("SLEEP TIMER").getView();
        ((NumberPicker) page.findViewById(R.id.sleep_minutes)).setValue(1);
        page.findViewById(R.id.sleep_start).performClick();
        assertTrue(app.isSleepTimerRunning);
        // One minute is shown as minutes and two-digit seconds.
        assertEquals("The player stops in 1:00", ((TextView) page.findViewById(R.id.sleep_status)).getText().toString());

        page.findViewById(R.id.sleep_cancel).performClick();
        // Idles past the whole minute, so a timer that still fired would have stopped the player
        // by now.
        AppHarness.idle(61_000);
        assertFalse(app.isSleepTimerRunning);
        assertTrue(harness.service.isPlaying());

        page.findViewById(R.id.sleep_start).performClick();
        // Halfway through the minute, so the player is still on.
        AppHarness.idle(30_000);
        assertTrue(harness.service.isPlaying());
        // Thirty plus thirty-one seconds passes the sixty-second mark, so the timer has run out.
        AppHarness.idle(31_000);
        assertFalse(app.isSleepTimerRunning);
        assertFalse(harness.service.isPlaying());
    }
}
