/*
 * Drives the live player end to end under Robolectric through AppHarness. It covers the play and
 * volume controls, location permission and the geo-area rule, choosing the better location fix,
 * blackouts, the switch to a backup podcast, the foreground notification, exit, and the tablet
 * landscape layout. Most tests start from playing(), which launches on "SONG HISTORY" and waits
 * for the service to report playback. They then act on views or service calls and assert on the
 * shared GlobalAppClass fields, the last alert text or Robolectric shadows. The blackout tests
 * move the harness server's clock with clockOffsetMs and always reset it to 0.
 */
package com.weltera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.security.Permission;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {
    /**
     * The same application object is read by every test, so fields such as currentStreamMode
     * reflect whatever the launched activity last set.
     */
    private final GlobalAppClass app = AppHarness.app();

    /**
     * Launches MainActivity on the song history screen and idles up to 10 s of looper time until
     * the service reports playing, so callers start from live playback.
     */
    private AppHarness playing() {
        AppHarness harness = new AppHarness();
        harness.launch("SONG HISTORY");
        AppHarness.idleUntil(() -> harness.service.isPlaying(), 10_000);
        return harness;
    }

    /**
     * Builds a fix with an explicit provider, accuracy in metres and a time in epoch ms, which is
     * what isBetterLocation compares.
     */
    private static Location at(String provider, double lat, double lon, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    /**
     * Reads the drawable resource id the button's background was created from, so icon changes can
     * be asserted by resource rather than by pixels.
     */
    private static int drawableOf(Button button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void playButtonTogglesTheLiveStreamAndItsIcon() {
        AppHarness harness = playing();
        Button play = harness.activity.findViewById(R.id.button_play);
        // The icon update is posted asynchronously, so the test waits for the pause icon before
        // clicking and again for the play icon after.
        AppHarness.idleUntil(() -> drawableOf(play) == R.drawable.pause_circle_filled, 5_000);
        play.performClick();
        assertFalse(harness.service.isPlaying());
        AppHarness.idleUntil(() -> drawableOf(play) == R.drawable.play_circle_filled, 5_000);
        // The mini player's button must restart the same live stream, not a podcast, which the
        // final mode check confirms.
        harness.activity.findViewById(R.id.button_play_mini).performClick();
        AppHarness.idleUntil(() -> harness.service.isPlaying(), 10_000);
        assertEquals("live", app.currentStreamMode);
    }

    @Test
    public void volumeBarSetsTheVolumeAndTheSpeakerMutesAndRestoresIt() {
        AppHarness harness = playing();
        SeekBar volume = harness.activity.findViewById(R.id.seekbar_volume);
        volume.setProgress(40);
        // setProgress alone does not fire onStopTrackingTouch, and the volume is applied there, so
        // the listener is invoked by hand; progress 40 of 100 gives 0.4.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals(0.4f, harness.service.getVolume(), 0.001);
        View speaker = harness.activity.findViewById(R.id.button_volume);
        // The first speaker click mutes to 0 and zeroes the bar; the second restores both the 0.4
        // volume and the bar's 40.
        speaker.performClick();
        assertEquals(0f, harness.service.getVolume(), 0.001);
        assertEquals(0, volume.getProgress());
        speaker.performClick();
        assertEquals(0.4f, harness.service.getVolume(), 0.001);
        assertEquals(40, volume.getProgress());
    }

    @Test
    public void leavingTheStationsAreaStopsTheStreamAndShowsTheGeoAlert() {
        // Permission is granted before launch so the activity requests location updates as it
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHarness harness = playing();
        LocationManager locationManager = (LocationManager) harness.activity.getSystemService(Context.LOCATION_SERVICE);
        // A Paris fix, far outside the station's area, is fed to the registered listeners.
        shadowOf(locationManager).simulateLocation(at(LocationManager.GPS_PROVIDER, 48.8566, 2.3522, 10, System.currentTimeMillis()));
        AppHarness.idle(200);
        assertEquals(harness.activity.getString(R.string.geo_restriction_message), AppHarness.lastAlert());
        assertFalse(harness.service.isPlaying());
        // With the geo rule failing, pressing play must leave the stream stopped even after 500
        // ms.
        harness.activity.findViewById(R.id.button_play).performClick();
        AppHarness.idle(500);
        assertFalse(harness.service.isPlaying());
    }

    @Test
    public void locationIsFollowedOnceThePromptIsGranted() {
        AppHarness harness = playing();
        LocationManager locationManager = (LocationManager) harness.activity.getSystemService(Context.LOCATION_SERVICE);
        // Without the permission no location listener is registered at launch.
        assertTrue(shadowOf(locationManager).getRequestLocationUpdateListeners().isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Calling the result callback directly with request code 456 and a grant acts as if the
        // listener accepted the prompt; the Paris fix then reaching the geo alert shows a listener
        // was registered.
        harness.activity.onRequestPermissionsResult(456, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(locationManager).simulateLocation(at(LocationManager.GPS_PROVIDER, 48.8566, 2.3522, 10, System.currentTimeMillis()));
        AppHarness.idle(200);
        assertEquals(harness.activity.getString(R.string.geo_restriction_message), AppHarness.lastAlert());
    }

    @Test
    public void geoRuleAllowsInsideTheAreaOrWithoutAreaOrLocation() {
        playing();
        Util util = new Util(app);
        // Null coordinates mean no fix yet, which the rule allows.
        app.curLat = null;
        app.curLon = null;
        assertTrue(util.isGeoLocAllowed());
        app.curLat = 40.75; // Manhattan, inside the 100 km around the station
        app.curLon = -73.99;
        assertTrue(util.isGeoLocAllowed());
        app.curLat = 42.36; // Boston, outside
        app.curLon = -71.06;
        assertFalse(util.isGeoLocAllowed());
        // With no geoArea set, even the Boston position outside the area is allowed.
        app.geoArea = null;
        assertTrue(util.isGeoLocAllowed());
    }

    @Test
    public void betterLocationIsTheNewerOrTheMoreAccurateOne() {
        Util util = new Util(app);
        long now = System.currentTimeMillis();
        Location kept = at("gps", 40, -74, 50, now);
        assertTrue(util.isBetterLocation(kept, null));
        assertTrue(util.isBetterLocation(at("network", 40, -74, 500, now + 180_000), kept)); // much newer
        assertFalse(util.isBetterLocation(at("gps", 40, -74, 5, now - 180_000), kept)); // much older
        assertTrue(util.isBetterLocation(at("network", 40, -74, 20, now - 10_000), kept)); // more accurate
        assertTrue(util.isBetterLocation(at("gps", 40, -74, 100, now + 10_000), kept)); // newer, a bit less accurate, same provider
        assertFalse(util.isBetterLocation(at("network", 40, -74, 100, now + 10_000), kept)); // the same from another provider
        assertFalse(util.isBetterLocation(at("gps", 40, -74, 400, now + 10_000), kept)); // far less accurate
    }

    private AppHarness launchAtUtc(String time) {
        ZonedDateTime utcNow = ZonedDateTime.now(ZoneOffset.UTC);
        // The offset is the target UTC time of day today minus the current instant, so the server
        // reports that time; for example 03:10 while it is 12:00 gives about minus 8 h 50 min in
        // ms.
        AppHarness.server().clockOffsetMs = utcNow.with(LocalTime.parse(time)).toInstant().toEpochMilli() - utcNow.toInstant().toEpochMilli();
        try {
            AppHarness harness = new AppHarness();
            harness.launch("SONG HISTORY");
            return harness;
        } finally {
            AppHarness.server().clockOffsetMs = 0;
        }
    }

    @Test
    public void blackoutOfTypeBkaPlaysTheFirstPodcastInstead() {
        // At 03:10 UTC the station is in a blackout that sends the listener to podcasts, so the
        // first podcast, "0_0_0", plays on demand.
        AppHarness harness = launchAtUtc("03:10");
        assertEquals("The game is not available here: enjoy our podcasts.", AppHarness.lastAlert());
        assertEquals("0_0_0", app.currentFilePlaying);
        assertEquals("ondemand", app.currentStreamMode);
        AppHarness.idleUntil(() -> harness.service.isPlaying(), 10_000);
    }

    @Test
    public void blackoutOfTypeRecPlaysTheBlackoutBed() {
        // At 04:10 UTC the blackout plays its own audio bed under the blackout_rec mode and shows
        // the standard blackout message.
        AppHarness harness = launchAtUtc("04:10");
        assertEquals(harness.activity.getString(R.string.blackout_message), AppHarness.lastAlert());
        assertEquals("blackout_rec", app.currentStreamMode);
        AppHarness.idleUntil(() -> harness.service.isPlaying(), 10_000);
    }

    @Test
    public void failingLiveStreamSwitchesToTheBackupPodcast() {
        // WOFF is the favourite station whose live stream is expected to fail, so the player
        // should fall back to the first podcast.
        AppHarness harness = new AppHarness().favourite("WOFF");
        harness.launch("SONG HISTORY");
        AppHarness.idleUntil(() -> "0_0_0".equals(app.currentFilePlaying), 10_000);
        // The backup alert is raised after the podcast starts, so a short extra idle lets it land
        // before the check.
        AppHarness.idle(200);
        assertEquals(harness.activity.getString(R.string.backup_message) + " " + harness.activity.getString(R.string.enjoy_podcast), AppHarness.lastAlert());
        assertEquals("ondemand", app.currentStreamMode);
    }

    @Test
    public void notificationShowsTheSongWithPlayPauseAndGoesAway() {
        AppHarness harness = playing();
        TextView title = harness.activity.findViewById(R.id.title);
        // Waits until the title has replaced the live_stream placeholder with the song on air, so
        // the notification holds a real song.
        AppHarness.idleUntil(() -> !title.getText().toString().equals(harness.activity.getString(R.string.live_stream)), 10_000);
        Notification notification = shadowOf(harness.service).getLastForegroundNotification();
        assertEquals(title.getText().toString(), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(harness.activity.getString(R.string.pause), notification.actions[0].title.toString());

        // its action pauses the player
        harness.service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 2);
        AppHarness.idle(200);
        assertFalse(harness.service.isPlaying());

        // removeNotification must take the service out of the foreground.
        harness.service.removeNotification();
        assertTrue(shadowOf(harness.service).isForegroundStopped());
    }

    @Test
    public void exitRemovesTheNotificationUnbindsAndEndsTheApp() {
        AppHarness harness = playing();
        // The replaced security manager turns System.exit into a SecurityException carrying the
        // status and allows every other permission check, so the JVM keeps running; the previous
        // manager is restored in finally.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            harness.menu(GlobalAppClass.MENU_ID_EXIT);
            // Reaching this line means the exit menu returned without calling System.exit.
            throw new AssertionError("the app did not end");
        } catch (SecurityException exited) {
            assertEquals("exit 0", exited.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // Both checks run after the exception unwound the menu handler, so they prove the
        // notification was removed and the service unbound before exit was called.
        assertTrue(shadowOf(harness.service).isForegroundStopped());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletShowsTheLandscapePlayerBesideTheContentUntilTurnedToPortrait() {
        AppHarness harness = playing();
        MainActivity activity = harness.activity;
        // "t" is the deviceType the app set for this screen.
        assertEquals("t", app.deviceType);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fullsize_player_land).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_sheet).getVisibility());
        TextView titleLand = activity.findViewById(R.id.title_land);
        AppHarness.idleUntil(() -> !titleLand.getText().toString().equals(activity.getString(R.string.live_stream)), 10_000);
        // The landscape player's title must mirror the main title once the song on air is known.
        assertEquals(((TextView) activity.findViewById(R.id.title)).getText(), titleLand.getText());

        // Switching the qualifiers to portrait and delivering the change through the controller
        // makes the layout swap from the landscape player to the bottom sheet; the checks read
        // views of the activity captured before the change.
        RuntimeEnvironment.setQualifiers("+port");
        harness.controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        AppHarness.idle(200);
        assertNotNull(harness.activity);
        assertEquals(View.GONE, activity.findViewById(R.id.fullsize_player_land).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_sheet).getVisibility());
    }
}
