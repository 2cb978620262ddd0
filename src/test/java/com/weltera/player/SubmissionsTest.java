package com.weltera.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SubmissionsTest {
    private final GlobalAppClass app = AppHarness.app();

    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    @Test
    public void songRequestIsSentAndOneWithoutItsTitleRefused() {
        AppHarness harness = new AppHarness();
        harness.launch("SONG HISTORY");
        harness.activity.findViewById(R.id.bottom_buttons_layout).findViewWithTag("song_request").performClick();
        AppHarness.idle(100);
        View page = harness.shown("SONG REQUEST").getView();
        // The count taken before sending is the index the new request will take in the server's
        // list, so later reads look only at this request.
        int sent = AppHarness.server().songRequests.size();
        type(page, R.id.input_name_request, "Sam");
        type(page, R.id.input_artist_request, "Nora Vale");
        page.findViewById(R.id.btn_send_request).performClick();
        // A request with a name and artist but no title is refused with the required message, and
        // nothing reaches the server.
        assertEquals(harness.activity.getString(R.string.song_request_required), AppHarness.lastAlert());
        assertEquals(sent, AppHarness.server().songRequests.size());

        type(page, R.id.input_title_request, "Paper Planes Over Town");
        type(page, R.id.input_message_request, "For my sister");
        page.findViewById(R.id.btn_send_request).performClick();
        assertEquals(harness.activity.getString(R.string.song_request_sent), AppHarness.lastAlert());
        // The server records the request's fields in this order: station call sign, name, title,
        // artist, message.
        assertArrayEquals(new String[]{"WLTR", "Sam", "Paper Planes Over Town", "Nora Vale", "For my sister"}, AppHarness.server().songRequests.get(sent));
    }

    /** Opens the shout-out page with the microphone allowed; the recorder's file is where the recorder writes. */
    private File openShoutout(AppHarness harness) throws Exception {
        harness.launch("SONG HISTORY");
        harness.menu(GlobalAppClass.MENU_ID_SHOUTOUT);
        Fragment page = harness.shown("SHOUT-OUT");
        // The granted result is passed to the page's callback directly, as Android would deliver
        // it after the user allowed the microphone.
        page.onRequestPermissionsResult(200, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // the microphone records nothing here: the run puts a recording where the recorder writes, as the device would
        File recording = new File(harness.activity.getExternalCacheDir(), "shoutout.m4a");
        Files.write(recording.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '});
        // Robolectric's MediaInfo takes the duration and the preparation delay in milliseconds, so
        // playing this file lasts 2.5 s and starts without delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2500, 0));
        return recording;
    }

    private static int icon(ImageButton button) {
        // Robolectric's drawable shadow records the resource id a drawable was created from, which
        // lets the tests compare the button's icon by id.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shoutoutIsRecordedPlayedUploadedWithItsNameAndDeleted() throws Exception {
        AppHarness harness = new AppHarness();
        File recording = openShoutout(harness);
        View page = harness.shown("SHOUT-OUT").getView();
        ImageButton record = page.findViewById(R.id.btn_record_shoutout);
        // Opening the shout-out page leaves the station player stopped.
        assertFalse(harness.service.isPlaying());

        // The button cycles through four states: record (pause_circle), stop (play_circle), play
        // (pause_circle), stop playing (play_circle).
        record.performClick();
        assertEquals(R.drawable.pause_circle, icon(record));
        record.performClick(); // stop: the button plays now
        assertEquals(R.drawable.play_circle, icon(record));
        record.performClick();
        assertEquals(R.drawable.pause_circle, icon(record));
        record.performClick();
        assertEquals(R.drawable.play_circle, icon(record));

        page.findViewById(R.id.btn_upload_shoutout).performClick();
        // Uploading without a name and location is refused with the required message.
        assertEquals(harness.activity.getString(R.string.shoutout_namelocation_required), AppHarness.lastAlert());
        int uploaded = AppHarness.server().shoutouts.size();
        type(page, R.id.input_namelocation_shoutout, "Sam from Harbor Town");
        page.findViewById(R.id.btn_upload_shoutout).performClick();
        // the upload runs off the UI thread: the click returns before its answer is shown
        assertEquals(harness.activity.getString(R.string.shoutout_namelocation_required), AppHarness.lastAlert());
        AppHarness.idleUntil(() -> harness.activity.getString(R.string.shoutout_success).equals(AppHarness.lastAlert()), 10_000);
        // The upload carries the typed name as senderName and the recording's bytes unchanged as
        // file.
        assertEquals("Sam from Harbor Town", AppHarness.server().shoutouts.get(uploaded).get("senderName"));
        assertArrayEquals(Files.readAllBytes(recording.toPath()), (byte[]) AppHarness.server().shoutouts.get(uploaded).get("file"));
        // After a successful upload the button returns to the mic icon, ready for a new recording.
        assertEquals(R.drawable.mic, icon(record));

        page.findViewById(R.id.btn_delete_shoutout).performClick();
        // Delete removes the recording file from the cache directory.
        assertFalse(recording.exists());
    }

    /** The recorder as a device runs it: prepare fails while the microphone is busy, start needs a prepared recorder, stop fails before any audio was captured. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * Set by the test to make the next prepare fail; the test sets it back to false itself
         * once the busy case is checked.
         */
        static boolean micBusy;
        /**
         * The recorder most recently prepared, kept so the test can read its state after the page
         * has handled a failure.
         */
        static DeviceRecorder last;
        /**
         * Uptime in milliseconds at start; stop compares against it.
         */
        private long startedAt;

        @SuppressWarnings("unchecked")
        private static <E extends Throwable> void raise(Throwable e) throws E {
            throw (E) e;
        }

        @Implementation
        protected void prepare() {
            // Recorded before the busy check, so a recorder whose prepare failed can still be
            // inspected.
            last = this;
            if (micBusy) {
                DeviceRecorder.<RuntimeException>raise(new IOException("microphone busy"));
            }
            super.prepare();
        }

        @Implementation
        protected void start() {
            if (getState() != STATE_PREPARED) {
                throw new IllegalStateException("start before prepare");
            }
            startedAt = SystemClock.uptimeMillis();
            super.start();
        }

        @Implementation
        protected void stop() {
            // Robolectric's uptime moves only as the looper is idled, so two clicks with no idle
            // between them see less than 500 ms and the stop fails.
            if (SystemClock.uptimeMillis() - startedAt < 500) {
                throw new RuntimeException("stop failed: no audio captured");
            }
            super.stop();
        }
    }

    @Test
    @Config(shadows = DeviceRecorder.class)
    public void recorderFailuresLeaveThePageWorkingAndLeavingReleasesIt() throws Exception {
        AppHarness harness = new AppHarness();
        openShoutout(harness);
        View page = harness.shown("SHOUT-OUT").getView();
        ImageButton record = page.findViewById(R.id.btn_record_shoutout);

        DeviceRecorder.micBusy = true;
        record.performClick(); // the microphone is busy: nothing records
        // With prepare failing, the page keeps the mic icon and releases the recorder it created.
        assertEquals(R.drawable.mic, icon(record));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, DeviceRecorder.last.getState());
        DeviceRecorder.micBusy = false;
        // Delete clears the page before the next attempt.
        page.findViewById(R.id.btn_delete_shoutout).performClick();

        record.performClick();
        record.performClick(); // stopped at once: no clip
        // The failed stop still leaves the button showing play_circle.
        assertEquals(R.drawable.play_circle, icon(record));
        page.findViewById(R.id.btn_delete_shoutout).performClick();

        record.performClick();
        // Taking the activity through pause, stop and destroy while it records must leave the
        // recorder released.
        harness.controller.pause().stop().destroy(); // leaving while recording frees the microphone
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, DeviceRecorder.last.getState());
    }

    @Test
    public void recordingAndPlayingStartAgainAfterTheTimerStoppedThem() throws Exception {
        AppHarness harness = new AppHarness();
        openShoutout(harness);
        // The 2000 ms cap is set after the page opens and is shorter than the file's registered
        // 2500 ms.
        app.shoutoutMaxDuration = 2000;
        ImageButton record = harness.shown("SHOUT-OUT").getView().findViewById(R.id.btn_record_shoutout);

        record.performClick();
        AppHarness.idleUntil(() -> icon(record) == R.drawable.play_circle, 10_000); // stopped at the cap
        record.performClick();
        assertEquals(R.drawable.pause_circle, icon(record)); // plays
        long playing = System.currentTimeMillis();
        AppHarness.idleUntil(() -> icon(record) == R.drawable.play_circle, 10_000); // stopped at its end, not before
        // The check relies on the file's 2500 ms length, which is above the 2000 ms cap, so
        // playback stopped by the recording timer would fail it.
        assertTrue(System.currentTimeMillis() - playing >= 2500);
        record.performClick();
        assertEquals(R.drawable.pause_circle, icon(record)); // plays again

        // Stop playing, delete the clip, and record again, to check the button starts a recording
        // once more after the timer's stops.
        record.performClick();
        harness.shown("SHOUT-OUT").getView().findViewById(R.id.btn_delete_shoutout).performClick();
        record.performClick();
        assertEquals(R.drawable.pause_circle, icon(record)); // records again
    }
}
