package com.weltera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoTest {

    /**
     * The state is null until the session first publishes one, so it is checked before being read.
     */
    private static void waitFor(AutoHost host, String title, int state) {
        AppHarness.idleUntil(() -> title.equals(host.nowPlaying()) && host.state() != null && host.state().getState() == state, 15_000);
    }

    /**
     * Index 0 of the server's song is the title and index 1 the artist, as the check on the artist
     * key relies on.
     */
    private static String onAir() {
        return AppHarness.server().songAt("WLTR", AppHarness.server().now())[0];
    }

    @Test
    public void hostBrowsesTheStationsAndTheirStreamsLiveFirst() {
        AutoHost host = new AutoHost("/config");
        String wltr = host.station("Weltera Radio 101.1");
        List<MediaBrowserCompat.MediaItem> streams = host.children(wltr);
        assertEquals("Live Stream", streams.get(0).getDescription().getTitle().toString());
        assertEquals("The Harbor Lights in the studio", streams.get(1).getDescription().getTitle().toString()); // the podcast feed, newest first
        assertEquals("Nora Vale live session", streams.get(2).getDescription().getTitle().toString());
        assertTrue(streams.get(0).isPlayable());
        // This station has only its live stream.
        assertEquals(1, host.children(host.station("Weekend FM 98.3")).size());
    }

    @Test
    public void playingAStreamShowsWhatPlaysFromTheStatusOrTheStream() {
        AutoHost host = new AutoHost("/config");
        String wltr = host.station("Weltera Radio 101.1");
        host.controls.onPlayFromMediaId(wltr + "_0", null);
        // The song on air can change while waiting, so it is read anew on each poll and both title
        // and artist must match.
        AppHarness.idleUntil(() -> {
            String[] song = AppHarness.server().songAt("WLTR", AppHarness.server().now());
            return song[0].equals(host.nowPlaying()) && song[1].equals(host.metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        }, 15_000);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, host.state().getState());
        // Stream 2 is not live, so its title is a fixed string rather than the server's schedule.
        host.controls.onPlayFromMediaId(wltr + "_2", null);
        waitFor(host, "Nora Vale live session", PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void skippingWrapsAroundTheStationsStreams() {
        AutoHost host = new AutoHost("/config");
        String wltr = host.station("Weltera Radio 101.1");
        // Starting at the last index lets the two skips test both wraps.
        host.controls.onPlayFromMediaId(wltr + "_2", null);
        waitFor(host, "Nora Vale live session", PlaybackStateCompat.STATE_PLAYING);
        host.controls.onSkipToNext(); // past the last: the live stream
        // The live stream's title follows the schedule, so it is compared with what is on air now.
        AppHarness.idleUntil(() -> onAir().equals(host.nowPlaying()), 15_000);
        host.controls.onSkipToPrevious(); // before the first: the last
        waitFor(host, "Nora Vale live session", PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void searchPlaysTheStreamWhoseTitleMatches() {
        AutoHost host = new AutoHost("/config");
        host.station("Weltera Radio 101.1");
        // Of the three titles only "Nora Vale live session" contains "live session"; "Live Stream"
        // does not.
        host.controls.onPlayFromSearch("live session", null);
        waitFor(host, "Nora Vale live session", PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void pauseAndStopHaltThePlayer() {
        AutoHost host = new AutoHost("/config");
        String wltr = host.station("Weltera Radio 101.1");
        host.controls.onPlayFromMediaId(wltr + "_2", null);
        waitFor(host, "Nora Vale live session", PlaybackStateCompat.STATE_PLAYING);
        host.controls.onPause();
        waitFor(host, "Nora Vale live session", PlaybackStateCompat.STATE_PAUSED);
        host.controls.onPlay();
        waitFor(host, "Nora Vale live session", PlaybackStateCompat.STATE_PLAYING);
        host.controls.onStop();
        // Stopping leaves the state paused, not stopped.
        waitFor(host, "Nora Vale live session", PlaybackStateCompat.STATE_PAUSED);
    }

    @Test
    public void withoutStationsPlayingAnswersTheErrorState() {
        AutoHost host = new AutoHost("/no-config-here");
        AppHarness.idle(1000);
        // An id of the usual form, though no station is loaded.
        host.controls.onPlayFromMediaId("0_0", null);
        AppHarness.idleUntil(() -> host.state() != null
                && host.state().getState() == PlaybackStateCompat.STATE_ERROR, 10_000);
        assertEquals(AppHarness.app().getString(R.string.sorry_error), host.state().getErrorMessage().toString());
    }
}
