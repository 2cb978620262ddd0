package com.weltera.player;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Android Auto host's part, and no more, against MusicBrowserService and the station backend
 * stand-in: connects as a media browser client, browses, plays and prints what it gets. Not a
 * test (`mvn test` leaves it out); run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoExample {

    @Test
    public void browseAndPlay() {
        AutoHost host = new AutoHost("/config");
        String first = host.station("Weltera Radio 101.1");
        // "rootId" is the root media id, and its children are the stations.
        for (MediaBrowserCompat.MediaItem station : host.children("rootId")) {
            System.out.println("Station " + station.getMediaId() + ": " + station.getDescription().getTitle());
            for (MediaBrowserCompat.MediaItem stream : host.children(station.getMediaId())) {
                System.out.println("  " + stream.getMediaId() + ": " + stream.getDescription().getTitle());
            }
        }
        // Index 0 is the station's live stream.
        host.controls.onPlayFromMediaId(first + "_0", null);
        AppHarness.idleUntil(() -> host.nowPlaying() != null, 15_000);
        System.out.println("Playing " + first + "_0: " + host.nowPlaying() + " - "
                + host.metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST) + " (state " + host.state().getState() + ")");
        // From index 0, skipping moves to index 1.
        host.controls.onSkipToNext();
        // the next stream is an episode: its metadata comes from the stream, with no artist
        AppHarness.idleUntil(() -> host.metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST) == null, 15_000);
        System.out.println("Next: " + host.nowPlaying());
        host.controls.onPause();
        // Gives the session time to publish the paused state before it is read.
        AppHarness.idle(200);
        System.out.println("Paused (state " + host.state().getState() + ")");
    }
}
