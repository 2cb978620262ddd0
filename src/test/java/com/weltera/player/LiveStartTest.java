/*
 * Checks a cold start of MainActivity under Robolectric. One test waits for live playback with a
 * real song title, then compares the toolbar, navigation menu and now-playing text with what the
 * harness server serves for station "WLTR". The other points the stored config URL at a path with
 * no config and expects the sorry_error alert.
 */
package com.weltera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveStartTest {

    @Test
    public void startReachesTheThemedFullPlayerPlayingTheSongOnAir() {
        AppHarness harness = new AppHarness();
        MainActivity activity = harness.launch("SONG HISTORY");
        // Up to 30 s of looper time is allowed because the start loads the config, starts the
        // stream and polls the song before the title leaves the live_stream placeholder.
        AppHarness.idleUntil(() -> harness.service.isPlaying()
                && !((TextView) activity.findViewById(R.id.title)).getText().toString().equals(activity.getString(R.string.live_stream)), 30_000);

        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        assertEquals("Weltera Radio 101.1", toolbar.getTitle().toString());
        // The toolbar title and colour come from the loaded station config rather than from
        // resources.
        assertEquals(0xFF283593, ((ColorDrawable) toolbar.getBackground()).getColor());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals("Listen Live", nav.getMenu().findItem(GlobalAppClass.MENU_ID_HOME).getTitle().toString());
        // Item 1000 is a menu entry added from the config next to the fixed home item.
        assertEquals("Song of the Summer", nav.getMenu().findItem(1000).getTitle().toString());

        // the song on air now, or the one before it if it changed since the last status poll
        String shown = ((TextView) activity.findViewById(R.id.title)).getText() + " - " + ((TextView) activity.findViewById(R.id.artist_album)).getText();
        String[] now = AppHarness.server().songAt("WLTR", System.currentTimeMillis());
        String[] before = AppHarness.server().songAt("WLTR", System.currentTimeMillis() - 6000);
        // songAt gives title, artist and album at indexes 0 to 2, and the screen shows the artist
        // line as "artist • album"; the song 6 s earlier is also accepted.
        assertTrue(shown, shown.equals(now[0] + " - " + now[1] + " • " + now[2]) || shown.equals(before[0] + " - " + before[1] + " • " + before[2]));
        assertEquals("live", AppHarness.app().currentStreamMode);
        assertTrue(harness.service.isPlaying());
    }

    @Test
    public void startWithoutItsConfigSaysSo() {
        AppHarness harness = new AppHarness();
        // config_url is written before the activity is built, so the start reads the unserved path
        // and fails to load its config.
        AppHarness.app().getSharedPreferences("prefs", 0).edit().putString("config_url", AppHarness.server().baseUrl() + "/no-config-here").commit();
        harness.controller = Robolectric.buildActivity(MainActivity.class).setup();
        harness.activity = harness.controller.get();
        // The test passes only once the sorry_error alert appears within 10 s.
        AppHarness.idleUntil(() -> harness.activity.getString(R.string.sorry_error).equals(AppHarness.lastAlert()), 10_000);
    }
}
