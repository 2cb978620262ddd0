/*
 * Checks the station's content pages in MainActivity, which are the other-stations list,
 * info/contact, the news and sports RSS pages, the poll, outbound links and share, against the
 * backend that AppHarness.server() serves. Each page is found by the fragment tag passed to
 * harness.shown, and its rows are read by position from the page's R.id.list view group. Links are
 * checked through the next activity that Robolectric records as started, so no browser runs. The
 * favourite-station test also relaunches MainActivity to show that the pick is read back from
 * shared preferences.
 */
package com.weltera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationPagesTest {
    private final GlobalAppClass app = AppHarness.app();

    /**
     * Expects the fragment with that tag to be shown and to have an R.id.list; the row numbers the
     * tests pass are child positions in this group.
     */
    private static ViewGroup list(AppHarness harness, String tag) {
        return harness.shown(tag).getView().findViewById(R.id.list);
    }

    /**
     * Reads one text view of the row at that position; a row that is absent makes getChildAt
     * return null and the call fail.
     */
    private static String text(ViewGroup list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Robolectric's shadow hands out each started activity once, so consecutive calls see
     * consecutive starts; if nothing was started, the intent is null and the getAction call fails.
     */
    private static Intent browserOpened(AppHarness harness) {
        Intent intent = shadowOf(harness.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    @Test
    public void pickedStationPlaysAndIsTheFavouriteAtTheNextLaunch() {
        AppHarness harness = new AppHarness();
        harness.launch("SONG HISTORY");
        harness.menu(GlobalAppClass.MENU_ID_OTHER_STATIONS);
        ViewGroup stations = list(harness, "OTHER STATIONS");
        assertEquals("Weekend FM 98.3", text(stations, 1, R.id.row_title));
        // Row 1, the second station in the list, is Weekend FM.
        stations.getChildAt(1).performClick();
        AppHarness.idleUntil(() -> "WKND".equals(app.callSign) && harness.service.isPlaying(), 20_000);
        assertEquals("Weekend FM 98.3", ((Toolbar) harness.activity.findViewById(R.id.toolBar)).getTitle().toString());
        // The pick is written to the "prefs" file under favorite_station_callsign, which the
        // relaunch below depends on.
        assertEquals("WKND", app.getSharedPreferences("prefs", 0).getString("favorite_station_callsign", null));

        // callSign is cleared so that only the saved favourite can set it again; the new activity
        // replaces harness.activity, so later harness calls act on it.
        app.callSign = null;
        harness.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The favourite opens on its PODCASTS page, and the test waits for that page before it
        // reads callSign.
        AppHarness.idleUntil(() -> harness.shown("PODCASTS") != null, 20_000);
        assertEquals("WKND", app.callSign);
    }

    @Test
    public void infoPageShowsTheStationTextAndOpensItsLinks() {
        AppHarness harness = new AppHarness();
        harness.launch("SONG HISTORY");
        harness.activity.findViewById(R.id.bottom_buttons_layout).findViewWithTag("station_info").performClick();
        AppHarness.idle(100);
        ViewGroup info = list(harness, "INFO / CONTACT");
        assertEquals("Weltera Radio 101.1 plays the best new music, all day.", text(info, 0, R.id.row_subtitle));
        assertEquals("Weltera Radio - your city, your music.", text(info, 1, R.id.row_title));
        // Row 2 is a link row; clicking it starts a VIEW intent for its address instead of
        // changing the page.
        info.getChildAt(2).performClick();
        assertEquals("https://facebook.com/", browserOpened(harness).getDataString());
    }

    @Test
    public void newsPageListsTheFeedAndOpensAnArticle() {
        AppHarness harness = new AppHarness();
        harness.launch("SONG HISTORY");
        harness.menu(GlobalAppClass.MENU_ID_NEWS);
        AppHarness.idleUntil(() -> list(harness, "RSS READER - NEWS").getChildCount() == 2, 10_000);
        ViewGroup news = list(harness, "RSS READER - NEWS");
        assertEquals("City opens new riverside park", text(news, 0, R.id.row_title));
        news.getChildAt(1).performClick();
        assertTrue(browserOpened(harness).getDataString().endsWith("/articles/bridge"));
    }

    @Test
    public void feedThatFailsShowsTheSorryMessage() {
        AppHarness harness = new AppHarness();
        harness.launch("SONG HISTORY");
        app.urls.sportsRss = AppHarness.server().baseUrl() + "/rss/missing.xml";
        harness.menu(GlobalAppClass.MENU_ID_SPORTS);
        AppHarness.idleUntil(() -> harness.activity.getString(R.string.sorry_error).equals(AppHarness.lastAlert()), 10_000);
        // A failed fetch shows the alert and leaves the list empty.
        assertEquals(0, list(harness, "RSS READER - SPORTS").getChildCount());
    }

    @Test
    public void pollShowsItsQuestionAndTheTotalsAfterAVote() {
        AppHarness harness = new AppHarness();
        harness.launch("SONG HISTORY");
        harness.menu(GlobalAppClass.MENU_ID_POLLING_BLOCK_START);
        ViewGroup poll = list(harness, "LISTENER POLLING");
        // Row 0 holds the question, and the answer rows follow it.
        assertEquals("Which song is the song of the summer?", text(poll, 0, R.id.row_title));
        assertEquals("Song of the Summer", ((Toolbar) harness.activity.findViewById(R.id.toolBar)).getTitle().toString());
        poll.getChildAt(2).performClick(); // Neon Avenue
        // The count's wording follows the number: "1 vote" for one and "0 votes" for none.
        assertEquals("1 vote", text(poll, 2, R.id.row_subtitle));
        assertEquals("0 votes", text(poll, 1, R.id.row_subtitle));
    }

    @Test
    public void linksCustomItemsAndShareLeaveTheApp() {
        AppHarness harness = new AppHarness();
        harness.launch("SONG HISTORY");
        // Playback must be running first, so that the later check shows the custom item paused it.
        AppHarness.idleUntil(() -> harness.service.isPlaying(), 10_000);
        harness.menu(GlobalAppClass.MENU_ID_YOUTUBE);
        assertEquals("https://youtube.com/", browserOpened(harness).getDataString());
        harness.menu(GlobalAppClass.MENU_ID_CUSTOM_BLOCK_START);
        assertEquals("https://example.com/tickets", browserOpened(harness).getDataString());
        assertFalse(harness.service.isPlaying()); // the item asks to pause

        harness.menu(GlobalAppClass.MENU_ID_SHARE);
        // Share goes through a chooser, and the share intent itself is carried in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(harness.activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Weltera Radio 101.1") && text.contains("id=com.weltera.player"));
    }
}
