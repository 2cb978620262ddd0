/*
 * Drives the podcast player through the running app under Robolectric: each test launches
 * MainActivity through AppHarness, idles the main looper until the feeds have loaded or the
 * service plays, then clicks views or calls MainActivity's play methods and checks the
 * GlobalAppClass fields. Files are named by index strings "channel_show_file", such as "1_0_1",
 * which the shuffle test splits to look each file up in app.podcasts. Tests that use
 * launchWithFeed need app.podcasts to reach two channels before any file is tapped or played.
 */
package com.weltera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    private final GlobalAppClass app = AppHarness.app();

    private AppHarness launchWithFeed() {
        AppHarness harness = new AppHarness();
        harness.launch("SONG HISTORY");
        // Polls the looper until the list holds two channels, giving up after 10 seconds.
        AppHarness.idleUntil(() -> app.podcasts.size() == 2, 10_000); // the hosted channel and the RSS one
        return harness;
    }

    /**
     * Stands in for the end of a file by sending the broadcast the player listens for; setPackage
     * keeps the broadcast inside this app, and the 100 ms idle lets the receiver pick the next
     * file before the test reads currentFilePlaying.
     */
    private void fileEnded(MainActivity activity) {
        activity.sendBroadcast(new Intent("filePlaybackEnded").setPackage(activity.getPackageName()));
        AppHarness.idle(100);
    }

    @Test
    public void onDemandStationOpensPodcastsAndAutoStartsTheFirstFile() {
        AppHarness harness = new AppHarness().favourite("WKND");
        harness.launch("PODCASTS");
        AppHarness.idleUntil(() -> harness.service.isPlaying(), 10_000);
        assertEquals("0_0_0", app.currentFilePlaying);
        assertEquals("ondemand", app.currentStreamMode);
    }

    @Test
    public void tappedFilePlaysReportsPositionSeeksAndStopsAtItsEnd() {
        AppHarness harness = launchWithFeed();
        MainActivity activity = harness.activity;
        harness.menu(GlobalAppClass.MENU_ID_PODCAST);
        View row = harness.shown("PODCASTS").getView().findViewWithTag("1_0_1");
        assertEquals("Nora Vale live session", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        row.performClick();
        // Waits for both playback and a total time of "0:10", so the file's 10-second length is
        // known before the seek below.
        AppHarness.idleUntil(() -> harness.service.isPlaying() && ((TextView) activity.findViewById(R.id.total_time)).getText().toString().equals("0:10"), 10_000);
        assertEquals("Nora Vale live session", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        // a seek on the landscape bar goes to where that bar was moved
        SeekBar portrait = activity.findViewById(R.id.seekbar_progress);
        SeekBar land = activity.findViewById(R.id.seekbar_progress_land);
        // The portrait bar is set to 0 so that only the landscape bar's value can explain a
        // position near the middle of the file.
        portrait.setProgress(0);
        land.setProgress(50);
        // setProgress alone fires no end-of-drag event, so the test calls the listener's
        // onStopTrackingTouch itself, as a finished drag would.
        shadowOf(land).getOnSeekBarChangeListener().onStopTrackingTouch(land);
        AppHarness.idle(1100);
        // The seek lands at about 0:05, and the 1.1 s of playback after it can reach 0:06, so the
        // regex accepts either.
        assertTrue(((TextView) activity.findViewById(R.id.current_time)).getText().toString().matches("0:0[56]"));

        // No repeat mode is on here, so playback stops by itself at the file's end, and
        // currentFilePlaying still names the file that ended.
        AppHarness.idleUntil(() -> !harness.service.isPlaying(), 20_000);
        assertEquals("1_0_1", app.currentFilePlaying);
        activity.findViewById(R.id.button_next).performClick();
        AppHarness.idle(100);
        assertEquals("Monday: the new park", ((TextView) activity.findViewById(R.id.title_mini)).getText().toString());
        assertEquals("Morning Talk • Weltera Originals", ((TextView) activity.findViewById(R.id.artist_album)).getText().toString());
    }

    @Test
    public void nextAndPreviousCrossShowAndChannelEnds() {
        MainActivity activity = launchWithFeed().activity;
        activity.playFile("0_0_1");
        // Worked order from "0_0_1": next moves to the following show in channel 0 ("0_1_0"), then
        // to channel 1 ("1_0_0", "1_0_1"), then wraps from the last file of the last channel back
        // to "0_0_0".
        String[] forward = {"0_1_0", "1_0_0", "1_0_1", "0_0_0"};
        for (String expected : forward) {
            activity.playNext();
            assertEquals(expected, app.currentFilePlaying);
        }
        // Previous runs that order backwards; from "0_0_0" it wraps to the last file, "1_0_1".
        String[] back = {"1_0_1", "1_0_0", "0_1_0", "0_0_1"};
        for (String expected : back) {
            activity.playPrev();
            assertEquals(expected, app.currentFilePlaying);
        }
    }

    @Test
    public void repeatOneRepeatAllAndShuffleDecideTheNextFile() {
        AppHarness harness = launchWithFeed();
        MainActivity activity = harness.activity;
        activity.playFile("0_0_1");
        AppHarness.idle(100);
        activity.findViewById(R.id.button_repeat).performClick(); // repeat one
        fileEnded(activity);
        assertEquals("0_0_1", app.currentFilePlaying);
        activity.findViewById(R.id.button_repeat).performClick(); // repeat all
        fileEnded(activity);
        assertEquals("0_1_0", app.currentFilePlaying);

        activity.findViewById(R.id.button_shuffle).performClick();
        // Each of the 30 shuffled picks must name a file that exists: the file index has to be
        // below the size of its show's file list.
        for (int i = 0; i < 30; i++) {
            fileEnded(activity);
            String[] at = app.currentFilePlaying.split("_");
            PodcastChannel channel = app.podcasts.get(Integer.parseInt(at[0]));
            assertTrue(app.currentFilePlaying, Integer.parseInt(at[2]) < channel.channelShows.get(Integer.parseInt(at[1])).showFiles.size());
        }

        activity.findViewById(R.id.button_shuffle).performClick(); // all off: the player stops
        fileEnded(activity);
        // Once the modes are off, the end of a file leaves the service stopped.
        assertFalse(harness.service.isPlaying());
    }
}
