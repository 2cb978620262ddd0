/*
 * Lets the listener pick a time of day and schedules one alarm for its next occurrence through
 * AlarmManager.setAlarmClock. setAlarm and cancelAlarm build the same broadcast PendingIntent, so
 * a cancel matches what was set. Both mirror the time into the preference that showStatus reads to
 * show either the set time or that no alarm is set.
 */
package com.weltera.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import java.util.Calendar;

/**
 * Wakes the listener at the time picked: the alarm is kept in AlarmManager and goes to
 * AlarmBroadcastReceiver, with the station's stream as its sound when the station allows a
 * custom alarm sound. The time set is kept in the "prefs" SharedPreferences ("alarm_time").
 */
public class FragmentAlarmClock extends Fragment {
    private GlobalAppClass appConfig;
    private SharedPreferences prefs;
    private TextView status;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = ((GlobalAppClass) getActivity().getApplicationContext());
        prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alarm_clock, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TimePicker picker = view.findViewById(R.id.alarm_time);
        status = view.findViewById(R.id.alarm_status);
        // colors.main is a hex string without '#', so one is prefixed before parsing.
        status.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        view.findViewById(R.id.alarm_set).setOnClickListener(v -> setAlarm(picker.getHour(), picker.getMinute()));
        view.findViewById(R.id.alarm_cancel).setOnClickListener(v -> cancelAlarm());
        showStatus();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // status is null before the view exists; once it does, re-showing the page rereads the
        // preference, so an alarm time that has passed shows as not set.
        if (!hidden && status != null) {
            showStatus();
        }
    }

    private PendingIntent alarmIntent() {
        Intent intent = new Intent(getContext(), AlarmBroadcastReceiver.class);
        if (appConfig.enableCustomAlarmSound) {
            intent.putExtra("alarmCustomSoundUrl", appConfig.urls.liveStream);
        }
        // Request code 0 and the same receiver make each call return a matching PendingIntent.
        // FLAG_UPDATE_CURRENT swaps in the current extras, and the cancel in cancelAlarm still
        // matches because extras are not part of that match.
        return PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Sets the alarm for the next time the clock shows hour:minute. */
    private void setAlarm(int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // A time at or before now moves to the next day: at 08:15:30, picking 08:15 gives 08:15:00
        // today, which has passed, so the alarm is set for tomorrow.
        if (at.getTimeInMillis() <= System.currentTimeMillis()) {
            // Calendar.add rolls over the ends of months and years.
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // An alarm with the same PendingIntent replaces the earlier one, so setting twice keeps
        // only the latest time.
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(at.getTimeInMillis(), null), alarmIntent());
        // The stored time only feeds the status text; AlarmManager is what fires the alarm.
        prefs.edit().putLong("alarm_time", at.getTimeInMillis()).apply();
        showStatus();
    }

    private void cancelAlarm() {
        ((AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent());
        prefs.edit().remove("alarm_time").apply();
        showStatus();
    }

    private void showStatus() {
        // A missing key reads as 0, and a stored time already past reads the same as no alarm.
        long alarmTime = prefs.getLong("alarm_time", 0);
        status.setText(alarmTime > System.currentTimeMillis()
                ? getString(R.string.alarm_set_for, DateFormat.getTimeFormat(getContext()).format(alarmTime)) : getString(R.string.alarm_not_set));
    }
}
