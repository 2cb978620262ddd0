/*
 * Tests the members flow for station WMEM: login, the two demographics questions, the banner then
 * audio preroll, and the rotating banner ad. It also covers station WKND, whose preroll video
 * never plays. Each test launches through AppHarness and follows the fragments shown by tag as the
 * flow moves from LOGIN to DEMOGRAPHICS, PREROLL and then SONG HISTORY or PODCASTS. It checks the
 * app's fields, the "prefs" preferences and what the harness server recorded. Setting
 * didCompleteDemographics beforehand skips the questions so a test goes straight to the prerolls.
 */
package com.weltera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MembersAndAdsTest {
    private final GlobalAppClass app = AppHarness.app();

    /**
     * Fills the login form of the fragment shown under tag and submits it; the tag differs because
     * a failed login comes back as FRAGMENT_LOGIN.
     */
    private static void logIn(AppHarness harness, String tag, String username, String password) {
        View login = harness.shown(tag).getView();
        ((EditText) login.findViewById(R.id.input_username)).setText(username);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    private static void answerDemographics(AppHarness harness) {
        // Each pass waits for the questions fragment to show again before answering the next
        // question.
        for (int question = 0; question < 2; question++) {
            AppHarness.idleUntil(() -> harness.shown("DEMOGRAPHICS") != null, 10_000);
            ViewGroup list = harness.shown("DEMOGRAPHICS").getView().findViewById(R.id.list);
            // Index 3 is the fourth row, which the test treats as the last answer of each
            // question.
            list.getChildAt(3).performClick(); // the last answer
        }
    }

    @Test
    public void membersLogInOnlyWithTheRightPassword() {
        AppHarness harness = new AppHarness().favourite("WMEM");
        harness.launch("LOGIN");
        // An empty password must be refused at once with login_required.
        logIn(harness, "LOGIN", "alex", "");
        assertEquals(harness.activity.getString(R.string.login_required), AppHarness.lastAlert());
        // A wrong password comes back from the server and reopens the form under the
        // FRAGMENT_LOGIN tag with user_pass_incorrect.
        logIn(harness, "LOGIN", "alex", "wrong");
        AppHarness.idleUntil(() -> harness.shown("FRAGMENT_LOGIN") != null, 10_000);
        assertEquals(harness.activity.getString(R.string.user_pass_incorrect), AppHarness.lastAlert());
        assertFalse(app.userIsLoggedIn);
        logIn(harness, "FRAGMENT_LOGIN", "alex", "secret123");
        AppHarness.idleUntil(() -> harness.shown("DEMOGRAPHICS") != null, 10_000);
        assertTrue(app.userIsLoggedIn);
        assertNotNull(app.authToken);
    }

    @Test
    public void demographicsAreSentOnceAndNotAskedAgain() {
        AppHarness harness = new AppHarness().favourite("WMEM");
        harness.launch("LOGIN");
        logIn(harness, "LOGIN", "alex", "secret123");
        // Only the count before answering is kept, so the check reads the one submission added by
        // this test whatever earlier tests sent.
        int sent = AppHarness.server().demographics.size();
        answerDemographics(harness);
        AppHarness.idleUntil(() -> harness.shown("PREROLL") != null, 10_000);
        assertEquals(sent + 1, AppHarness.server().demographics.size());
        // The last answer to the age question is stored as "45 or older".
        assertEquals("45 or older", AppHarness.server().demographics.get(sent).get("age"));
        assertTrue(app.getSharedPreferences("prefs", 0).getBoolean("didCompleteDemographics", false));

        // the next start (the listener is still logged in) goes from the config straight to the prerolls
        harness.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.idleUntil(() -> harness.shown("PREROLL") != null, 10_000);
        assertFalse(app.enableDemographics);
        assertNull(harness.activity.getSupportFragmentManager().findFragmentByTag("DEMOGRAPHICS"));
    }

    @Test
    public void prerollBannerWithSkipCountdownThenPrerollAudioReachThePlayer() {
        AppHarness harness = new AppHarness().favourite("WMEM");
        // Marking the demographics done skips the questions, so the login goes straight to the
        // prerolls.
        app.getSharedPreferences("prefs", 0).edit().putBoolean("didCompleteDemographics", true).commit();
        harness.launch("LOGIN");
        logIn(harness, "LOGIN", "alex", "secret123");
        AppHarness.idleUntil(() -> harness.shown("PREROLL") != null, 10_000);
        View preroll = harness.shown("PREROLL").getView();
        assertEquals(View.VISIBLE, preroll.findViewById(R.id.preroll_view).getVisibility());
        Button skip = preroll.findViewById(R.id.preroll_close);
        // The skip button shows a countdown and stays disabled while it runs.
        AppHarness.idleUntil(() -> skip.getText().toString().startsWith("Skip in"), 5_000);
        assertFalse(skip.isEnabled());

        // the banner closes after prbDisplayFor, then the audio ad plays to its end, which ends the
        // step before the video that won't play is given up: that comes to nothing later
        AppHarness.idleUntil(() -> "preroll".equals(app.currentStreamMode), 10_000);
        AppHarness.idleUntil(() -> harness.shown("SONG HISTORY") != null, 20_000);
        AppHarness.idleUntil(() -> harness.service.isPlaying() && "live".equals(app.currentStreamMode), 10_000);
        // Ten more seconds of looper time let any leftover preroll callback run; the test passes
        // only if none of them throws or changes the player.
        AppHarness.idle(10_000);
    }

    /** Launches MainActivity and runs it until its preroll video is shown, buffering. */
    private static void launchUntilThePrerollVideo(AppHarness harness) {
        // Builds the activity directly, so the favourite station chosen on the harness decides
        // which preroll appears.
        harness.controller = Robolectric.buildActivity(MainActivity.class).setup();
        harness.activity = harness.controller.get();
        AppHarness.idleUntil(() -> harness.shown("PREROLL") != null
                && harness.shown("PREROLL").getView().findViewById(R.id.prerollvideo_view).getVisibility() == View.VISIBLE, 20_000);
    }

    @Test
    public void prerollVideoThatWontPlayIsGivenUp() {
        AppHarness harness = new AppHarness().favourite("WKND");
        launchUntilThePrerollVideo(harness);
        // the station allows no skip: no close button while the video buffers
        assertEquals(View.INVISIBLE, harness.shown("PREROLL").getView().findViewById(R.id.prerollvideo_close).getVisibility());
        // When the video is given up the flow moves on to the podcasts screen and drops the
        // preroll fragment.
        AppHarness.idleUntil(() -> harness.shown("PODCASTS") != null, 20_000);
        assertNull(harness.activity.getSupportFragmentManager().findFragmentByTag("PREROLL"));

        // a screen closed while the video buffers leaves nothing to fire later
        launchUntilThePrerollVideo(harness);
        // The screen is paused, stopped and destroyed while the second video buffers, and 11 s of
        // idling must pass without anything firing on it.
        harness.controller.pause().stop().destroy();
        AppHarness.idle(11_000);
    }

    @Test
    public void bannerAdRendersAndRotatesUntilTheScreenGoesOff() throws InterruptedException {
        AppHarness harness = new AppHarness().favourite("WMEM");
        app.getSharedPreferences("prefs", 0).edit().putBoolean("didCompleteDemographics", true).commit();
        harness.launch("LOGIN");
        logIn(harness, "LOGIN", "alex", "secret123");
        AppHarness.idleUntil(() -> harness.shown("SONG HISTORY") != null, 30_000);
        AppHarness.idle(100);
        // The banner WebView loads the ad render URL, and the ad content is then injected as a
        // JavaScript string.
        assertEquals(app.urls.adRenderUrl, shadowOf((android.webkit.WebView) harness.activity.findViewById(R.id.ad_view)).getLastLoadedUrl());
        // In that string \x3C is the JavaScript escape for "<", and the apostrophe is escaped for
        // the single-quoted html() argument.
        assertEquals("$('#adDiv').html('\\x3Cb>Members\\' Day: save 10%\\x3C/b>');$('#adClose').show();", app.ads.jsStringToRender);

        // The server counts ad requests per play session and ad kind, here the banner.
        String key = app.playSessionId + "|bnr";
        int before = AppHarness.server().adRequests.get(key);
        // The test sleeps in real time rather than idling the looper and expects the count to rise
        // within 2.5 s, so rotation keeps running between test steps.
        Thread.sleep(2500);
        assertTrue(AppHarness.server().adRequests.get(key) > before);

        // After the screen-off broadcast the count must stay the same across another 2.5 s.
        harness.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppHarness.idle(100);
        int off = AppHarness.server().adRequests.get(key);
        Thread.sleep(2500);
        assertEquals(off, (int) AppHarness.server().adRequests.get(key));
    }
}
