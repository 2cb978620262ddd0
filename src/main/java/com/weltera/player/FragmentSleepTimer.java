/*
 * Counts down a sleep timer on the main thread's Handler and stops playback through MainActivity
 * when it reaches zero. The start button fixes an end time on the elapsed-realtime clock and runs
 * tick, which reposts itself until that time and redraws the status text. Cancel and onDestroy
 * drop the pending tick. The shared appConfig.isSleepTimerRunning flag decides whether showStatus
 * prints the time left or the off text.
 */
package com.weltera.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Stops the player after the minutes picked (MainActivity.stopPlayback), showing the time left
 * while it runs; appConfig.isSleepTimerRunning says whether one runs.
 */
public class FragmentSleepTimer extends Fragment {
    private GlobalAppClass appConfig;
    private Util util;
    private TextView status;
    /**
     * Bound to the main looper, so tick runs on the UI thread and can touch views and the
     * activity.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * An end time on SystemClock.elapsedRealtime, which keeps counting while the device sleeps and
     * ignores wall-clock changes.
     */
    private long endsAt;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = endsAt - SystemClock.elapsedRealtime();
            if (left <= 0) {
                appConfig.isSleepTimerRunning = false;
                ((MainActivity) getActivity()).stopPlayback();
            } else {
                // Waits a second, or less on the last step, so the final tick lands on endsAt:
                // with 400 ms left it reposts after 400 ms.
                handler.postDelayed(this, Math.min(1000, left));
            }
            // Runs after the flag is cleared, so the last tick shows the off text.
            showStatus();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = ((GlobalAppClass) getActivity().getApplicationContext());
        util = new Util(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sleep_timer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NumberPicker minutes = view.findViewById(R.id.sleep_minutes);
        minutes.setMinValue(1);
        minutes.setMaxValue(120);
        minutes.setValue(30);
        status = view.findViewById(R.id.sleep_status);
        status.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        view.findViewById(R.id.sleep_start).setOnClickListener(v -> {
            // Dropping any pending tick first keeps a second tap from running two chains at once.
            handler.removeCallbacks(tick);
            // Example: 30 minutes gives endsAt = now + 1,800,000 ms.
            endsAt = SystemClock.elapsedRealtime() + minutes.getValue() * 60_000L;
            appConfig.isSleepTimerRunning = true;
            tick.run();
        });
        view.findViewById(R.id.sleep_cancel).setOnClickListener(v -> {
            handler.removeCallbacks(tick);
            appConfig.isSleepTimerRunning = false;
            showStatus();
        });
        showStatus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(tick);
    }

    /**
     * Rounds the remaining milliseconds up to whole seconds, so 1,500 ms shows 2 seconds and 1 ms
     * shows 1. status is null until the view exists.
     */
    private void showStatus() {
        if (status != null) {
            status.setText(appConfig.isSleepTimerRunning
                    ? getString(R.string.sleep_left, util.secondsToHmsString((int) ((endsAt - SystemClock.elapsedRealtime() + 999) / 1000)))
                    : getString(R.string.sleep_off));
        }
    }
}
