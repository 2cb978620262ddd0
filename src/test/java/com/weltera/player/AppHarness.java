package com.weltera.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.StationServer;

/**
 * Runs the app as Android would against the station backend stand-in: the config setting points
 * at it, bindService hands out AudioPlayerService's real binder, and the main looper is run while
 * the background work goes on.
 */
final class AppHarness {
    private static StationServer server;
    AudioPlayerService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * Created once and shared by every test in the run; the IOException is rethrown unchecked so
     * callers need no throws clause.
     */
    static synchronized StationServer server() {
        if (server == null) {
            try {
                server = new StationServer(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    static GlobalAppClass app() {
        return (GlobalAppClass) RuntimeEnvironment.getApplication();
    }

    /** Points the app at the stand-in and hands bindService the service's real binder. */
    AppHarness() {
        Application app = app();
        // commit writes synchronously, so the config URL is stored before the service and activity
        // read it.
        app.getSharedPreferences("prefs", 0).edit().putString("config_url", server().baseUrl() + "/config").commit();
        // Robolectric does not create a service on bindService, so it is built here and its binder
        // handed out for that name.
        service = Robolectric.buildService(AudioPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class), service.onBind(null));
    }

    /** Makes a station the favourite, which MainActivity starts with. */
    AppHarness favourite(String callSign) {
        // Both keys are written: the favourite flag and the call sign it refers to.
        app().getSharedPreferences("prefs", 0).edit().putInt("favorite_station", 1)
                .putString("favorite_station_callsign", callSign).commit();
        return this;
    }

    /** Picks a side-menu entry as the listener would. */
    void menu(int id) {
        ((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Gives the fragment transaction the menu action starts time to run.
        idle(300);
    }

    /** Launches MainActivity and runs it until the start sequence has ended on a fragment. */
    MainActivity launch(String endFragmentTag) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The long timeout covers the start sequence fetching its config and data from the server.
        idleUntil(() -> shown(endFragmentTag) != null, 30_000);
        return activity;
    }

    Fragment shown(String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A hidden or detached fragment with the tag counts as not shown.
        return f != null && f.isAdded() && !f.isHidden() ? f : null;
    }

    /** The message of the alert shown last, or null. */
    static String lastAlert() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // android.R.id.message is the message view of a platform AlertDialog.
        android.widget.TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Runs the main looper (and so the app's clock) until the condition holds; fails after timeoutMs of real time. */
    static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        // The deadline is in real time, while each pass advances the looper clock by 50 ms. App
        // time can run far ahead of real time.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            idle(50);
        }
    }

    static void idle(long ms) {
        // idleFor advances the looper's clock and runs what falls due. The short real sleep lets
        // background threads deliver their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
