/*
 * Checks the now-playing features while the app plays station "WLTR" live: song history, voting,
 * song alerts and the "more" menu with songfacts and artist links. onAir() launches the app and
 * waits until the service plays and the title shows the song on air, since voting and alerts act
 * on that song. Expected values come from the harness server's songAt schedule, and the results
 * are read from list rows, the last alert text, dialogs and the started intent.
 */
package com.weltera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    private final GlobalAppClass app = AppHarness.app();

    /** The app playing live, with the song on air known. */
    private AppHarness onAir() {
        AppHarness harness = new AppHarness();
        MainActivity activity = harness.launch("SONG HISTORY");
        TextView title = activity.findViewById(R.id.title);
        AppHarness.idleUntil(() -> harness.service.isPlaying() && !title.getText().toString().equals(activity.getString(R.string.live_stream)), 20_000);
        AppHarness.idle(1500); // a position report with the song's start
        return harness;
    }

    private static String rowTitle(ViewGroup list, int index) {
        return ((TextView) list.getChildAt(index).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void songHistoryListsTheLastSongsNewestFirst() {
        AppHarness harness = new AppHarness();
        harness.launch("SONG HISTORY");
        ViewGroup list = harness.shown("SONG HISTORY").getView().findViewById(R.id.list);
        // Index 5 of songAt holds the current song's start time in ms, so 1 ms before it falls in
        // the previous song.
        String[] current = AppHarness.server().songAt("WLTR", AppHarness.server().now());
        String[] before = AppHarness.server().songAt("WLTR", Long.parseLong(current[5]) - 1);
        // The history shows ten rows.
        assertEquals(10, list.getChildCount());
        // the song may have changed since the list was read
        assertTrue(rowTitle(list, 0).equals(current[0]) && rowTitle(list, 1).equals(before[0]) || rowTitle(list, 0).equals(before[0]));
    }

    @Test
    public void votingUpAgainCancelsAndDownAfterUpCounts() {
        MainActivity activity = onAir().activity;
        // The first up vote succeeds and a second up vote on the same song cancels it.
        activity.findViewById(R.id.button_voteup).performClick();
        assertEquals(activity.getString(R.string.vote_success), AppHarness.lastAlert());
        activity.findViewById(R.id.button_voteup).performClick();
        assertEquals(activity.getString(R.string.vote_cancelled), AppHarness.lastAlert());
        // Up is set again from the landscape button, so the down vote that follows is a change of
        // vote and must also count.
        activity.findViewById(R.id.button_voteup_land).performClick();
        activity.findViewById(R.id.button_votedown).performClick();
        assertEquals(activity.getString(R.string.vote_success), AppHarness.lastAlert());
        assertTrue(app.didSendMediaRating);
    }

    @Test
    public void songAlertIsAddedOnceListedKeptAndRemoved() {
        AppHarness harness = onAir();
        MainActivity activity = harness.activity;
        String title = ((TextView) activity.findViewById(R.id.title)).getText().toString();
        activity.findViewById(R.id.button_alert_add).performClick();
        // Both placeholders of song_alert_added are filled with "song", so only the exact message
        // text is checked.
        assertEquals(activity.getString(R.string.song_alert_added, "song", "song"), AppHarness.lastAlert());
        activity.findViewById(R.id.button_alert_add).performClick();
        // Adding the same song again gives the already-added message rather than a second alert.
        assertEquals(activity.getString(R.string.song_alert_already, "song"), AppHarness.lastAlert());

        harness.menu(GlobalAppClass.MENU_ID_SONG_ALERTS);
        ViewGroup list = harness.shown("SONG ALERTS").getView().findViewById(R.id.list);
        assertEquals(1, list.getChildCount());
        assertEquals(title, rowTitle(list, 0));

        // the device's alerts come with the config
        app.currentSongAlerts.clear();
        assertTrue(new Util(app).createAppConfig(null, null));
        assertEquals(title, app.currentSongAlerts.get(0).title);

        // The row's action removes the alert from both the list on screen and the app's alert
        // list.
        list.getChildAt(0).findViewById(R.id.row_action).performClick();
        assertEquals(0, list.getChildCount());
        assertTrue(app.currentSongAlerts.isEmpty());
    }

    @Test
    public void moreShowsSongfactsAndOpensTheArtistsLinks() {
        AppHarness harness = onAir();
        MainActivity activity = harness.activity;
        String title = ((TextView) activity.findViewById(R.id.title)).getText().toString();
        activity.findViewById(R.id.button_more).performClick();
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 is the songfacts entry and item 3 is an artist link named "Official site".
        assertEquals(activity.getString(R.string.songfacts), choices.getListView().getAdapter().getItem(0));
        assertEquals("Official site", choices.getListView().getAdapter().getItem(3));
        choices.getListView().performItemClick(null, 0, 0);
        // The songfacts page is opened asynchronously, so 400 ms of idling come before the
        // HYPERMEDIA fragment is read.
        AppHarness.idle(400);
        ViewGroup list = harness.shown("HYPERMEDIA").getView().findViewById(R.id.list);
        assertEquals(title, rowTitle(list, 0));
        // A subtitle other than sorry_error shows the facts were loaded.
        assertFalse(((TextView) list.getChildAt(0).findViewById(R.id.row_subtitle)).getText().toString().equals(activity.getString(R.string.sorry_error)));

        activity.findViewById(R.id.button_more).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        // Choosing the link must start a view intent in the browser for the artist's URL.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://example.com/"));
    }
}
