/*
 * Runs the radio player's single screen. It binds to AudioPlayerService for playback and listens
 * for that service's broadcasts to keep three mirrored player layouts (portrait full size,
 * landscape and mini) in step. Content screens are fragments swapped inside main_content. Startup
 * runs processConfig on a background thread, styles the views from appConfig colors, builds the
 * drawer menu and bottom buttons, then chains splash, login, demographics and preroll through
 * getNextMethod until "finish" unlocks the menu and starts the configured stream mode. Live
 * playback is gated by geolocation and timed blackout checks, while on-demand playback walks
 * podcasts by "channel_show_file" index strings kept in the shared GlobalAppClass object.
 */
package com.weltera.player;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    /**
     * Both location fields stay null until startLocationUpdates runs, which happens only once the
     * fine-location permission is granted; onDestroy checks locationManager for null before
     * removing updates.
     */
    public MyLocationListener locationListener;
    public LocationManager locationManager;
    public Location previousBestLocation = null;
    /**
     * menuButtonEnabled gates the toolbar menu click, and prerollsDone blocks play, sheet dragging
     * and auto-play until returnFromPrerolls sets it. didAlreadySelectStation makes a repeated
     * processConfig skip the station picker, and shouldShowLandPlayer decides whether the bottom
     * sheet or the landscape player is shown.
     */
    private Boolean isInUITest = false, menuButtonEnabled = true, didAlreadySelectStation = false, isMuted = false, prerollsDone = false, shouldShowLandPlayer = false;
    private GlobalAppClass appConfig;
    private LinearLayout parentOfAllLayouts;
    /**
     * Assigned only in onServiceConnected. onDestroy and the Exit menu item treat a non-null value
     * as "bound" when deciding whether to unbind.
     */
    private AudioPlayerService audioPlayerServiceBinder;
    private Intent audioIntent;
    private ServiceConnection audioPlayerServiceConnection;
    private WebView adView, adViewLand;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle toggle;
    private RelativeLayout splashLayout, miniPlayer, volumeLayout;
    private ImageView splashImage, logo, dragHandle, albumArt, albumArtLand, albumArtMini;
    private LinearLayout mainContentWrapper, bottomSheet, bottomButtonsLayout;
    private TextView title, titleLand, titleMini, artistAlbum, artistAlbumLand, artistAlbumMini, currentTime, currentTimeLand, totalTime, totalTimeLand;
    private ConstraintLayout fullsizePlayer, fullsizePlayerLand;
    private Button buttonVolume, buttonPlay, buttonPlayLand, buttonPlayMini, buttonPrev, buttonPrevLand, buttonPrevMini, buttonNext, buttonNextLand, buttonNextMini, buttonRepeat, buttonRepeatLand, buttonShuffle, buttonShuffleLand,
            buttonVoteUp, buttonVoteUpLand, buttonVoteDown, buttonVoteDownLand, buttonAlertAdd, buttonAlertAddLand, buttonMore, buttonMoreLand;
    private SeekBar seekbarProgress, seekbarProgressLand, seekBarVolume;
    private SeekBar.OnSeekBarChangeListener seekbarListener;
    /**
     * Height of the mini player as laid out, read once in onCreate before onSlide starts replacing
     * its layout params; onSlide scales from this value.
     */
    private int miniPlayerOrigHeight;
    /**
     * Volume as a fraction from 0 to 1. It is saved when muting and restored when unmuting, and it
     * is also set when the volume seekbar is released.
     */
    private float origVolume;
    private FrameLayout mainContent;
    private BottomSheetBehavior bottomSheetBehavior;
    private Toolbar toolbar;
    /**
     * Each timer is cancelled and replaced whenever its feature restarts, because a cancelled
     * java.util.Timer cannot schedule new tasks; onDestroy cancels all three.
     */
    private Timer oneMinutePlayTimer, bannerAdTimer, blackoutCheckTimer;
    private Drawable menuIcon;
    private Util util;
    private SharedPreferences sharedPreferences;
    private FirebaseAnalytics firebaseAnalytics;
    private WebView analyticsWebview;
    /**
     * repeatMode cycles 0 (off), 1 (repeat one) and 2 (repeat all), and shuffleMode is 0 or 1.
     * setRepeatMode and setShuffleMode keep the two exclusive, and playLive resets both.
     */
    private int repeatMode = 0, shuffleMode = 0;
    /**
     * Metadata of the current song, taken from the last "updateMetadata" broadcast; the vote,
     * song-alert and hypermedia actions send these values.
     */
    private String currentTitle, currentArtist, currentAlbum;
    /**
     * Track duration and start timestamp from the last "updatePosition" broadcast, passed along
     * with a live-stream vote.
     */
    private long durationForMediaRate;
    private String startTsForMediaRate;

    @SuppressLint({"NotifyDataSetChanged", "AppCompatCustomView", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Detects whether the app is running under the instrumented UI test
        try {
            // Probes the classpath for the instrumented test class; its presence switches many
            // paths to skip ads, geolocation checks, demographics and the login/preroll chain.
            Class.forName("com.weltera.player.ExampleInstrumentedTest");
            isInUITest = true;
        } catch (ClassNotFoundException exception) {
            isInUITest = false;
        }

        // The application object must be a GlobalAppClass; it holds the configuration and the
        // state shared with the fragments.
        appConfig = (GlobalAppClass) getApplicationContext();
        util = new Util(this);
        sharedPreferences = getSharedPreferences("prefs", MODE_PRIVATE);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);

        int orientation = getResources().getConfiguration().orientation;
        // Only ORIENTATION_LANDSCAPE maps to "l"; square and undefined orientations are treated
        // like portrait ("p").
        switch(orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                appConfig.deviceOrientation = "l";
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                appConfig.deviceOrientation = "p";
                break;

            case Configuration.ORIENTATION_SQUARE:
                appConfig.deviceOrientation = "p";
                break;

            case Configuration.ORIENTATION_UNDEFINED:
                appConfig.deviceOrientation = "p";
                break;
        }

        // Without the permission, a request is made and onRequestPermissionsResult starts the
        // updates later if it is granted; otherwise updates start at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GlobalAppClass.LOCATION_REQUEST_CODE);
        } else {
            startLocationUpdates();
        }

        parentOfAllLayouts = findViewById(R.id.parent_of_all_layouts);

        toolbar = findViewById(R.id.toolBar);
        navigationView = findViewById(R.id.nav_view);
        drawerLayout = findViewById(R.id.drawer);

        splashLayout = findViewById(R.id.splash_layout);
        splashImage = findViewById(R.id.splash_image);
        mainContentWrapper = findViewById(R.id.main_content_wrapper);
        mainContent = findViewById(R.id.main_content);

        volumeLayout = findViewById(R.id.volume_layout);
        buttonVolume = findViewById(R.id.button_volume);
        seekBarVolume = findViewById(R.id.seekbar_volume);

        bottomSheet = findViewById(R.id.bottom_sheet);
        miniPlayer = findViewById(R.id.mini_player);

        title = findViewById(R.id.title);
        titleLand = findViewById(R.id.title_land);
        titleMini = findViewById(R.id.title_mini);

        artistAlbum = findViewById(R.id.artist_album);
        artistAlbumLand = findViewById(R.id.artist_album_land);
        artistAlbumMini = findViewById(R.id.artist_album_mini);

        fullsizePlayer = findViewById(R.id.fullsize_player);
        fullsizePlayerLand = findViewById(R.id.fullsize_player_land);
        bottomButtonsLayout = findViewById(R.id.bottom_buttons_layout);

        albumArt = findViewById(R.id.album_art);
        albumArtLand = findViewById(R.id.album_art_land);
        albumArtMini = findViewById(R.id.album_art_mini);

        seekbarProgress = findViewById(R.id.seekbar_progress);
        seekbarProgressLand = findViewById(R.id.seekbar_progress_land);
        // Both progress seekbars get their own thumb drawable, which playLive and playFile later
        // fade in and out with mutate() so one change does not affect the other.
        seekbarProgress.setThumb(getDrawable(R.drawable.slider_thumb));
        seekbarProgressLand.setThumb(getDrawable(R.drawable.slider_thumb));

        currentTime = findViewById(R.id.current_time);
        currentTimeLand = findViewById(R.id.current_time_land);
        totalTime = findViewById(R.id.total_time);
        totalTimeLand = findViewById(R.id.total_time_land);
        buttonPlay = findViewById(R.id.button_play);
        buttonPlayLand = findViewById(R.id.button_play_land);
        buttonPlayMini = findViewById(R.id.button_play_mini);
        buttonPrev = findViewById(R.id.button_prev);
        buttonPrevLand = findViewById(R.id.button_prev_land);
        buttonPrevMini = findViewById(R.id.button_prev_mini);
        buttonNext = findViewById(R.id.button_next);
        buttonNextLand = findViewById(R.id.button_next_land);
        buttonNextMini = findViewById(R.id.button_next_mini);
        buttonVoteUp = findViewById(R.id.button_voteup);
        buttonVoteUpLand = findViewById(R.id.button_voteup_land);
        buttonVoteDown = findViewById(R.id.button_votedown);
        buttonVoteDownLand = findViewById(R.id.button_votedown_land);
        buttonRepeat = findViewById(R.id.button_repeat);
        buttonRepeatLand = findViewById(R.id.button_repeat_land);
        buttonShuffle = findViewById(R.id.button_shuffle);
        buttonShuffleLand = findViewById(R.id.button_shuffle_land);
        buttonAlertAdd = findViewById(R.id.button_alert_add);
        buttonAlertAddLand = findViewById(R.id.button_alert_add_land);
        buttonMore = findViewById(R.id.button_more);
        buttonMoreLand = findViewById(R.id.button_more_land);
        dragHandle = findViewById(R.id.drag_handle);

        adView = findViewById(R.id.ad_view);
        adViewLand = findViewById(R.id.ad_view_land);

        //*************************
        //SET GOOGLE ANALYTICS TAGS
        //*************************

        WebView.setWebContentsDebuggingEnabled(true);

        // A separate WebView with JavaScript and DOM storage enabled loads an analytics page; its
        // client only logs errors and page start and finish events.
        analyticsWebview = findViewById(R.id.analytics_webview);
        WebSettings analyticsWebviewSettings =  analyticsWebview.getSettings();
            analyticsWebviewSettings.setJavaScriptEnabled(true);
            analyticsWebviewSettings.setDomStorageEnabled(true);
            analyticsWebview.setWebChromeClient(new WebChromeClient());
            analyticsWebview.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.d("test", "foo error =" + description);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.d("test", "foo page started");
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.d("test", "foo page finished");
                }
            });
            analyticsWebview.loadUrl("https://radio.player-vendor.example/dx/v11/ga4_android.html");

        //************************************
        //SET AUDIO PLAYER SERVICE CONNECTIONS
        //************************************

        audioPlayerServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.d(appConfig.DEBUG_TAG, "onServiceConnected");
                // Binding completes asynchronously, so audioPlayerServiceBinder is only usable
                // after this callback; onServiceDisconnected leaves the old reference in place.
                audioPlayerServiceBinder = ((AudioPlayerService.AudioServiceBinder)iBinder).getService();
            }
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.d(appConfig.DEBUG_TAG, "onServiceDisconnected");
            }
        };

        audioIntent = new Intent(this, AudioPlayerService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; playback calls later also
        // start it as a foreground service so it outlives the binding.
        bindService(audioIntent, audioPlayerServiceConnection, Context.BIND_AUTO_CREATE);

        //****************************************
        //SET AUDIO PLAYER SERVICE BROADCAST RECVR
        //****************************************

        IntentFilter playerFilter = new IntentFilter();
        // These five actions are the service-to-activity protocol handled by playerReceiver; any
        // other action reaching the switch there is ignored.
        playerFilter.addAction("updateTransport");
        playerFilter.addAction("updateMetadata");
        playerFilter.addAction("updatePosition");
        playerFilter.addAction("filePlaybackEnded");
        playerFilter.addAction("toggleStreamBackup");
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching playerReceiver; the
        // app's own sendBroadcast calls still arrive.
        ContextCompat.registerReceiver(this, playerReceiver, playerFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //************************************
        //SET SCREEN ON/OFF BROADCAST RECEIVER
        //************************************

        IntentFilter screenOnOffFilter = new IntentFilter();
        screenOnOffFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenOnOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on and off broadcasts can only be received by a receiver registered at runtime,
        // which is why this one is registered here and unregistered in onDestroy.
        registerReceiver(screenOnReceiver, screenOnOffFilter);

        //**************
        //SET MENU ICONS
        //**************

        setSupportActionBar(toolbar);

        // The drawer indicator is disabled and replaced by menuIcon; with the indicator off, the
        // toggle no longer opens the drawer itself, so the toolbar navigation click listener set
        // below does that.
        toggle = new ActionBarDrawerToggle(MainActivity.this, drawerLayout, toolbar, R.string.open, R.string.close);
        menuIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu, null);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setHomeAsUpIndicator(menuIcon);

        // Must be read before any bottom sheet slide happens, since onSlide overwrites the mini
        // player's layout params with scaled heights.
        miniPlayerOrigHeight = miniPlayer.getLayoutParams().height;

        //********************************
        //ENABLE SCROLLING FOR ALL WIDGETS
        //********************************

        title.setSelected(true);
        titleLand.setSelected(true);
        titleMini.setSelected(true);

        artistAlbum.setSelected(true);
        artistAlbumLand.setSelected(true);
        artistAlbumMini.setSelected(true);

        //************************************
        //SET INITIAL VOLUME + SEEKBAR PADDING
        //************************************

        seekBarVolume.setProgress(100);
        seekbarProgress.setPadding(0, 0,0,0);
        seekbarProgressLand.setPadding(0, 0,0,0);

        //*****************************
        //SET UP BELOW-THE-FOLD PLAYER
        //*****************************

        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

        //*****************************
        //SET HAMBURGER MENU TOGGLE
        //*****************************

        toggle.setToolbarNavigationClickListener(v -> {
            // While setMenuButton(false) is in effect (during the station picker, login,
            // demographics and preroll), taps on the menu icon are ignored.
            if(menuButtonEnabled) {
                if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });

        //*************************
        //MONITOR SIDE MENU CLICKS
        //*************************

        //Menu ids: 900+ fixed entries, 1000-1020 listener polls, 2000-2999 custom items
        navigationView.setNavigationItemSelectedListener(item -> {

            // Home switches an on-demand session back to live, then expands the full player on
            // phones or in portrait; a landscape tablet gets the side player next to song history.
            if (item.getItemId() == GlobalAppClass.MENU_ID_HOME) {

                setScreenTitle(appConfig.stationSlogan);

                if (appConfig.currentStreamMode.equals("ondemand")) {
                    playLive();
                }
                if (appConfig.deviceType.equals("p") || appConfig.deviceOrientation.equals("p")) {
                    showFullPlayer();
                } else {
                    showLandPlayer(true);
                    attachFragment(new FragmentSongHistory(), "SONG HISTORY", true);
                }
            } else if (item.getItemId() == GlobalAppClass.MENU_ID_SONG_HISTORY) {

                setScreenTitle(appConfig.stationSlogan);
                attachFragment(new FragmentSongHistory(), "SONG HISTORY", true);

            } else if (item.getItemId() == GlobalAppClass.MENU_ID_INFO_CONTACT) {

                setScreenTitle(getString(R.string.info_contact));
                attachFragment(new FragmentInfoContact(), "INFO / CONTACT", true);

            } else if (item.getItemId() == GlobalAppClass.MENU_ID_SONG_REQUEST) {

                setScreenTitle(getString(R.string.song_request));
                attachFragment(new FragmentSongRequest(), "SONG REQUEST", true);

            } else if (item.getItemId() == GlobalAppClass.MENU_ID_SONG_ALERTS) {

                // getDisplayLanguage() returns the name in the default locale itself, so a Spanish
                // device reports "español" and gets the Spanish alert prefix; every other language
                // uses the English one.
                setScreenTitle(getString(R.string.song_alerts, Locale.getDefault().getDisplayLanguage().equals("espa\u00f1ol") ? util.capitalizeString(appConfig.songAlertsPrefix_es) : util.capitalizeString(appConfig.songAlertsPrefix_en)));
                attachFragment(new FragmentSongAlerts(), "SONG ALERTS", true);

            } else if (item.getItemId() == GlobalAppClass.MENU_ID_SHOUTOUT) {

                setScreenTitle(getString(R.string.shoutout));
                attachFragment(new FragmentShoutout(), "SHOUT-OUT", true);

            } else if (item.getItemId() == GlobalAppClass.MENU_ID_OTHER_STATIONS) {

                setScreenTitle(appConfig.otherStationsTitle);
                attachFragment(new FragmentOtherStations(), "OTHER STATIONS", true);

            } else if (item.getItemId() >= GlobalAppClass.MENU_ID_POLLING_BLOCK_START && item.getItemId() <= GlobalAppClass.MENU_ID_POLLING_BLOCK_END) {

                // The poll index is the item id minus the block start, so the third poll (start +
                // 2) reads listenerPolls index 2 and stores 2 in currentPoll for the fragment.
                setScreenTitle(appConfig.listenerPolls.get(item.getItemId() - GlobalAppClass.MENU_ID_POLLING_BLOCK_START).title);
                appConfig.currentPoll = item.getItemId() - GlobalAppClass.MENU_ID_POLLING_BLOCK_START;

                attachFragment(new FragmentListenerPolling(), "LISTENER POLLING", true);

                // Fragment transactions are committed asynchronously, so the change notice is sent
                // 200 ms later instead of during the same click.
                new Handler().postDelayed(() -> {
                    Intent pollLoadedIntent = new Intent().setAction("listenerPollChanged");
                    sendBroadcast(pollLoadedIntent);
                }, 200);

            } else if (item.getItemId() == GlobalAppClass.MENU_ID_FACEBOOK) {

                openBrowserIntent(appConfig.urls.facebook.toString());
                drawerLayout.closeDrawer(GravityCompat.START);

            } else if (item.getItemId() == GlobalAppClass.MENU_ID_TWITTER) {

                openBrowserIntent(appConfig.urls.twitter.toString());
                drawerLayout.closeDrawer(GravityCompat.START);

            } else if (item.getItemId() == GlobalAppClass.MENU_ID_YOUTUBE) {

                openBrowserIntent(appConfig.urls.youtube.toString());
                drawerLayout.closeDrawer(GravityCompat.START);

            } else if (item.getItemId() == GlobalAppClass.MENU_ID_NEWS) {

                setScreenTitle(getString(R.string.news));
                // All three RSS entries reuse FragmentRssReader; the shared currentRss is set
                // before attaching, and the distinct tags keep a separate fragment instance per
                // feed because attachFragment reuses fragments by tag.
                appConfig.urls.currentRss = appConfig.urls.newsRss;
                attachFragment(new FragmentRssReader(), "RSS READER - NEWS", true);

            } else if (item.getItemId() == GlobalAppClass.MENU_ID_SPORTS) {

                setScreenTitle(getString(R.string.sports));
                appConfig.urls.currentRss = appConfig.urls.sportsRss;
                attachFragment(new FragmentRssReader(), "RSS READER - SPORTS", true);

            } else if (item.getItemId() == GlobalAppClass.MENU_ID_ENTERTAINMENT) {

                setScreenTitle(getString(R.string.entertainment));
                appConfig.urls.currentRss = appConfig.urls.entertainmentRss;
                attachFragment(new FragmentRssReader(), "RSS READER - ENTERTAINMENT", true);

            } else if (item.getItemId() == GlobalAppClass.MENU_ID_PODCAST) {

                setScreenTitle(appConfig.podcastViewTitle);
                attachFragment(new FragmentPodcast(), "PODCASTS", true);

            } else if (item.getItemId() >= GlobalAppClass.MENU_ID_CUSTOM_BLOCK_START && item.getItemId() <= GlobalAppClass.MENU_ID_CUSTOM_BLOCK_END) {

                // Custom items are maps with the keys "label", "externalUrl" and "shouldPause",
                // indexed by item id minus the custom block start.
                setScreenTitle(appConfig.customMenuItems.get(item.getItemId() - GlobalAppClass.MENU_ID_CUSTOM_BLOCK_START).get("label"));

                String customMenuUrlString = appConfig.customMenuItems.get(item.getItemId() - GlobalAppClass.MENU_ID_CUSTOM_BLOCK_START).get("externalUrl");
                Boolean customMenuShouldPause = appConfig.customMenuItems.get(item.getItemId() - GlobalAppClass.MENU_ID_CUSTOM_BLOCK_START).get("shouldPause").equals("1");

                openBrowserIntent(customMenuUrlString);
                drawerLayout.closeDrawer(GravityCompat.START);

                // A shouldPause value of exactly "1" stops playback after the external page is
                // opened; any other value leaves audio running.
                if (customMenuShouldPause) {
                    audioPlayerServiceBinder.mediaStop();
                }

            } else if (item.getItemId() == GlobalAppClass.MENU_ID_ALARM_CLOCK) {

                setScreenTitle(getString(R.string.alarm_clock));
                attachFragment(new FragmentAlarmClock(), "ALARM CLOCK", true);

            } else if (item.getItemId() == GlobalAppClass.MENU_ID_SLEEP_TIMER) {

                setScreenTitle(getString(R.string.sleep_timer));
                attachFragment(new FragmentSleepTimer(), "SLEEP TIMER", true);

            } else if (item.getItemId() == GlobalAppClass.MENU_ID_SHARE) {

                util.openShareSheet(MainActivity.this);
                drawerLayout.closeDrawer(GravityCompat.START);

            } else if (item.getItemId() == GlobalAppClass.MENU_ID_PRIVACY) {

                openBrowserIntent("http://www.player-vendor.example/mobile-app-privacy/");
                drawerLayout.closeDrawer(GravityCompat.START);

            } else if (item.getItemId() == GlobalAppClass.MENU_ID_EXIT) {

                // Before the process exits, the notification is removed and the service unbound,
                // but only when the binding had connected.
                if (audioPlayerServiceBinder != null) {
                    audioPlayerServiceBinder.removeNotification();
                    unbindService(audioPlayerServiceConnection);
                }
                System.exit(0);
            }

            // Returning true marks the tapped item as selected in the navigation view.
            return true;
        });

        //*****************************************
        //MAIN SHEET CALLBACK FOR SCREEN VIEW EVENT
        //*****************************************

        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // A screen-view event is logged on every state change; only expanded and collapsed
                // add a screen name, so other states log the class alone.
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getClass().getSimpleName());

                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    miniPlayer.setVisibility(View.GONE);
                    fullsizePlayer.setVisibility(View.VISIBLE);
                    miniPlayer.setAlpha(0);
                    fullsizePlayer.setAlpha(1);
                    mainContent.setAlpha(0);
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "FULL SIZE PLAYER");
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED){
                    miniPlayer.setVisibility(View.VISIBLE);
                    fullsizePlayer.setVisibility(View.GONE);
                    miniPlayer.setAlpha(1);
                    fullsizePlayer.setAlpha(0);
                    mainContent.setAlpha(1);
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "MINI PLAYER");
                } else if (newState == BottomSheetBehavior.STATE_DRAGGING){
                    // Before prerolls are done, a drag is snapped back to collapsed; afterwards
                    // both players are made visible so onSlide can cross-fade them.
                    if (!prerollsDone)
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    else {
                        miniPlayer.setVisibility(View.VISIBLE);
                        fullsizePlayer.setVisibility(View.VISIBLE);
                    }
                }
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // slideOffset runs from 0 (collapsed) to 1 (expanded). At 0.25 the full player has
                // alpha 0.25, and the mini player and content have 0.75.
                fullsizePlayer.setAlpha(slideOffset);
                miniPlayer.setAlpha(1 - slideOffset);
                mainContent.setAlpha(1 - slideOffset);

                //Smoothly hide mini player by changing height
                int miniPlayerAnimatedHeight = Math.round(miniPlayerOrigHeight * (1 - slideOffset));
                LinearLayout.LayoutParams miniPlayerAnimatedLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, miniPlayerAnimatedHeight);
                miniPlayer.setLayoutParams(miniPlayerAnimatedLayoutParams);
            }
        });

        // A tap on the sheet expands the full player only after prerolls; before that it keeps the
        // sheet collapsed.
        bottomSheet.setOnClickListener(v -> {
            if (!prerollsDone)
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            else {
                showFullPlayer();
            }
        });

        //*******************************
        //SEEKBAR LISTENERS FOR ON-DEMAND
        //*******************************

        seekbarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only the volume seekbar reacts while moving; it switches the speaker icon at 0
                // and keeps isMuted in step, without changing the service volume.
                if (seekBar.getId() == R.id.seekbar_volume) {
                    if (progress == 0) {
                        isMuted = true;
                        buttonVolume.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_speaker_slash));
                    } else {
                        isMuted = false;
                        buttonVolume.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_speaker_wave_2));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Position seeks are sent only on release and only in on-demand mode. The 0–100
                // progress value is the percentage that updatePosition writes into these bars.
                if (seekBar.getId() == R.id.seekbar_progress || seekBar.getId() == R.id.seekbar_progress_land) {
                    if (appConfig.currentStreamMode.equals("ondemand")) {
                        seekTo(seekBar.getProgress());
                    }
                } else if (seekBar.getId() == R.id.seekbar_volume) {
                    // Example: a release at 40 stores 0.4 in origVolume and sends it to the
                    // service, so a later unmute returns to that level.
                    origVolume = (float) seekBarVolume.getProgress() / 100;
                    audioPlayerServiceBinder.setVolume(origVolume);
                }
            }
        };

        // Only the volume slider gets the listener here; playFile attaches it to the two progress
        // bars and playLive removes it again.
        seekBarVolume.setOnSeekBarChangeListener(seekbarListener);

        //*******************************
        //SET UP BOTTOM BUTTON LISTENERS
        //*******************************

        View.OnClickListener openFragment = v -> {

            if (v.getId() == R.id.button_play || v.getId() == R.id.button_play_mini || v.getId() == R.id.button_play_land) {

                if (prerollsDone) {
                    togglePlayback();
                }

            } else if (v.getId() == R.id.button_prev || v.getId() == R.id.button_prev_mini || v.getId() == R.id.button_prev_land) {

                if (appConfig.currentStreamMode.equals("ondemand")) {
                    playPrev();
                }

            } else if (v.getId() == R.id.button_next || v.getId() == R.id.button_next_mini || v.getId() == R.id.button_next_land) {

                if (appConfig.currentStreamMode.equals("ondemand")) {
                    playNext();
                }

            } else if (v.getId() == R.id.button_repeat || v.getId() == R.id.button_repeat_land) {

                if (appConfig.currentStreamMode.equals("ondemand")) {
                    setRepeatMode();
                }

            } else if (v.getId() == R.id.button_shuffle || v.getId() == R.id.button_shuffle_land) {

                if (appConfig.currentStreamMode.equals("ondemand")) {
                    setShuffleMode();
                }

            } else if (v.getId() == R.id.button_volume) {

                // Unmuting restores the saved origVolume on the service and slider. Muting first
                // saves the service's current volume, then sets it to 0.
                if (isMuted) {
                    isMuted = false;
                    audioPlayerServiceBinder.setVolume(origVolume);
                    seekBarVolume.setProgress(Math.round(origVolume * 100));
                    buttonVolume.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_speaker_wave_2));
                } else {
                    isMuted = true;
                    origVolume = audioPlayerServiceBinder.getVolume();
                    audioPlayerServiceBinder.setVolume(0);
                    seekBarVolume.setProgress(0);
                    buttonVolume.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_speaker_slash));
                }

            } else if (v.getId() == R.id.button_voteup || v.getId() == R.id.button_votedown
                    || v.getId() == R.id.button_voteup_land || v.getId() == R.id.button_votedown_land) {

                // Votes apply only to live songs and use the metadata and timing from the latest
                // broadcasts. The result list's first map must hold "isError", "vote" and
                // "newVote".
                if (appConfig.currentStreamMode.equals("live")) {
                    boolean isVoteUp = v.getId() == R.id.button_voteup || v.getId() == R.id.button_voteup_land;
                    List<Map<String, String>> sendVoteResult = util.sendMediaRating(isVoteUp, currentTitle, currentArtist, currentAlbum, durationForMediaRate, startTsForMediaRate);

                    if (sendVoteResult.get(0).get("isError").equals("false")) {
                        appConfig.didSendMediaRating = true;

                        // When the stored vote equals the new one, only the pressed direction is
                        // tinted with the text color. Otherwise the vote counts as withdrawn, and
                        // all four vote buttons go back to the transport color.
                        if (sendVoteResult.get(0).get("vote").equals(sendVoteResult.get(0).get("newVote"))) {

                            if (isVoteUp) {
                                buttonVoteUp.getBackground().setTint(Color.parseColor("#" + appConfig.colors.text));
                                buttonVoteUpLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.text));
                            } else {
                                buttonVoteDown.getBackground().setTint(Color.parseColor("#" + appConfig.colors.text));
                                buttonVoteDownLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.text));
                            }
                            util.showAlert(MainActivity.this, getString(R.string.vote_result), getString(R.string.vote_success));
                        } else {

                            appConfig.didSendMediaRating = false;
                            buttonVoteUp.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                            buttonVoteUpLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                            buttonVoteDown.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                            buttonVoteDownLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));

                            util.showAlert(MainActivity.this, getString(R.string.vote_result), getString(R.string.vote_cancelled));
                        }
                    } else {

                        appConfig.didSendMediaRating = false;
                        buttonVoteUp.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                        buttonVoteUpLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                        buttonVoteDown.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                        buttonVoteDownLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));

                        util.showAlert(MainActivity.this, getString(R.string.sorry), getString(R.string.sorry_error));
                    }
                }

            } else if (v.getId() == R.id.button_alert_add || v.getId() == R.id.button_alert_add_land) {

                if (appConfig.currentStreamMode.equals("live")) {
                    // Song alerts need a device id stored under "device_uuid"; without one, the
                    // tap does nothing.
                    String songAlertDeviceId = sharedPreferences.getString("device_uuid", null);

                    if (songAlertDeviceId != null) {

                        String prefixTitleSingular, prefixTitlePlural;

                        if (Locale.getDefault().getDisplayLanguage().equals("espa\u00f1ol")) {
                            prefixTitleSingular = util.capitalizeString(appConfig.songAlertsPrefix_es);
                            prefixTitlePlural = appConfig.songAlertsPrefix_es.toLowerCase();
                        } else {
                            prefixTitleSingular = util.capitalizeString(appConfig.songAlertsPrefix_en);
                            prefixTitlePlural = appConfig.songAlertsPrefix_en.toLowerCase();
                        }

                        // A true result means the alert was added. The button is tinted and a
                        // "songAlertAdded" broadcast is sent; a false result shows the "already
                        // added" message.
                        if (util.addSongAlert(songAlertDeviceId, currentTitle, currentArtist)) {

                            buttonAlertAdd.getBackground().setTint(Color.parseColor("#" + appConfig.colors.text));
                            buttonAlertAddLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.text));

                            util.showAlert(MainActivity.this, getString(R.string.song_alert, prefixTitleSingular), getString(R.string.song_alert_added, prefixTitlePlural, prefixTitlePlural));

                            Intent alertAddedIntent = new Intent().setAction("songAlertAdded");
                            sendBroadcast(alertAddedIntent);
                        } else {
                            util.showAlert(MainActivity.this, getString(R.string.song_alert, prefixTitleSingular), getString(R.string.song_alert_already, prefixTitlePlural));
                        }
                    }
                }

            } else if (v.getId() == R.id.button_more || v.getId() == R.id.button_more_land) {

                // The menu starts with three fixed entries, followed by the keys of the artist URL
                // map. Since HashMap iteration order is unspecified, the link entries can appear
                // in any order.
                if (appConfig.currentStreamMode.equals("live")) {

                HashMap<String, String> artistUrlsMap = util.getArtistUrls(currentArtist);

                ArrayList<String> visibleArtistUrlsList = new ArrayList<>();
                visibleArtistUrlsList.add(getString(R.string.songfacts));
                visibleArtistUrlsList.add(getString(R.string.artist_info));
                visibleArtistUrlsList.add(getString(R.string.more_albums));

                for (Map.Entry<String, String> urlString: artistUrlsMap.entrySet()) {
                    visibleArtistUrlsList.add(urlString.getKey());
                }

                AlertDialog.Builder hypermediaDialogBuilder = new AlertDialog.Builder(this);

                hypermediaDialogBuilder.setItems(visibleArtistUrlsList.toArray(new String[0]), (dialog, menuChoice) -> {
                    // Choices 0, 1 and 2 open the hypermedia fragment and, 200 ms later, broadcast
                    // "songfacts", "artist_info" or "discography" together with the current artist
                    // and title.
                    if (menuChoice < 3) {
                        attachFragment(new FragmentHyperMedia(), "HYPERMEDIA", true);

                        String actionString = null;

                        switch (menuChoice) {
                            case 0:
                                actionString = "songfacts";
                                break;

                            case 1:
                                actionString = "artist_info";
                                break;

                            case 2:
                                actionString = "discography";
                                break;
                        }

                        final String postActionString = actionString;

                        new Handler().postDelayed(() -> {
                            Intent hypermediaDataIntent = new Intent().setAction("hypermediaData");
                            hypermediaDataIntent.putExtra("action", postActionString);
                            hypermediaDataIntent.putExtra("artist", currentArtist);
                            hypermediaDataIntent.putExtra("title", currentTitle);
                            sendBroadcast(hypermediaDataIntent);
                        }, 200);
                    } else if (menuChoice >= 3) {
                        // A link entry's label is looked up in the same map to get its URL, so
                        // each label must be a key of artistUrlsMap.
                        openBrowserIntent(artistUrlsMap.get(visibleArtistUrlsList.get(menuChoice)));
                    }
                });

                AlertDialog hypermediaDialog = hypermediaDialogBuilder.create();
                hypermediaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                hypermediaDialog.show();

                // The decor view exists only after show(), so the gray background filter is
                // applied after the dialog is displayed.
                hypermediaDialog.getWindow().getDecorView().getBackground().setColorFilter(0xFFCCCCCC, PorterDuff.Mode.SRC_ATOP);

                }
            }
        };

        buttonPlay.setOnClickListener(openFragment);
        buttonPlayLand.setOnClickListener(openFragment);
        buttonPlayMini.setOnClickListener(openFragment);
        buttonPrev.setOnClickListener(openFragment);
        buttonPrevLand.setOnClickListener(openFragment);
        buttonPrevMini.setOnClickListener(openFragment);
        buttonNext.setOnClickListener(openFragment);
        buttonNextLand.setOnClickListener(openFragment);
        buttonNextMini.setOnClickListener(openFragment);
        buttonRepeat.setOnClickListener(openFragment);
        buttonRepeatLand.setOnClickListener(openFragment);
        buttonShuffle.setOnClickListener(openFragment);
        buttonShuffleLand.setOnClickListener(openFragment);
        buttonVolume.setOnClickListener(openFragment);
        buttonVoteUp.setOnClickListener(openFragment);
        buttonVoteUpLand.setOnClickListener(openFragment);
        buttonVoteDown.setOnClickListener(openFragment);
        buttonVoteDownLand.setOnClickListener(openFragment);
        buttonAlertAdd.setOnClickListener(openFragment);
        buttonAlertAddLand.setOnClickListener(openFragment);
        buttonMore.setOnClickListener(openFragment);
        buttonMoreLand.setOnClickListener(openFragment);

        //*****************************
        //SET UP BANNER OVERLAY WEBVIEW
        //*****************************

        WebSettings bnrWebSettings = adView.getSettings();
        WebSettings bnrWebSettingsLand = adViewLand.getSettings();

        // Both banner WebViews need JavaScript, because onPageFinished injects the banner script
        // with evaluateJavascript.
        bnrWebSettings.setJavaScriptEnabled(true);
        bnrWebSettingsLand.setJavaScriptEnabled(true);

        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every navigation from a banner is passed to an external app, and returning true
                // keeps the WebView itself from loading it; a failure only shows a toast.
                Intent i = new Intent(Intent.ACTION_VIEW, request.getUrl());
            try {
                view.getContext().startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(MainActivity.this, "No application found to handle this action.", Toast.LENGTH_SHORT).show();
            }
            return true;
        }

            @Override
            public void onPageFinished(WebView view, String url) {

                // getBannerAd starts loadUrl and then sets jsStringToRender, so the script for the
                // current ad is already in place when this page-finished callback runs it.
                if (isInUITest) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                    view.evaluateJavascript(appConfig.ads.jsStringToRender, null);
                }
            }
        };

        // Each banner page can call JSInterface.sendData, which makes the album art views visible
        // again.
        adView.addJavascriptInterface(new JavaScriptInterface(this), "JSInterface");
        adViewLand.addJavascriptInterface(new JavaScriptInterface(this), "JSInterface");

        adView.setWebViewClient(client);
        adViewLand.setWebViewClient(client);

        // A transparent background lets the album art show through around the banner.
        adView.setBackgroundColor(Color.TRANSPARENT);
        adViewLand.setBackgroundColor(Color.TRANSPARENT);

        // A stored favorite index of 0 or more loads that station's call sign and token; otherwise
        // processConfig gets nulls for both.
        if (sharedPreferences.getInt("favorite_station", -1) >= 0) {
            processConfig(sharedPreferences.getString("favorite_station_callsign", null), sharedPreferences.getString("favorite_station_authtoken", null));
        } else {
            processConfig(null, null);
        }

    } //END ONCREATE

    @Override
    public void onResume() {
        super.onResume();
        // The alarm audio service is stopped every time this activity returns to the foreground.
        stopService(new Intent(this, AlarmAudioService.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only bannerAdTimer is set back to null here; the other timers are just cancelled and
        // purged.
        if (bannerAdTimer != null) {
            bannerAdTimer.cancel();
            bannerAdTimer.purge();
            bannerAdTimer = null;
        }

        if (oneMinutePlayTimer != null) {
            oneMinutePlayTimer.cancel();
            oneMinutePlayTimer.purge();
        }

        if (blackoutCheckTimer != null) {
            blackoutCheckTimer.cancel();
            blackoutCheckTimer.purge();
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so both calls share one try block.
        try {
            unregisterReceiver(playerReceiver);
            unregisterReceiver(screenOnReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        // A non-null binder means onServiceConnected ran, which is used as the sign that unbinding
        // is needed.
        if (audioPlayerServiceBinder != null) {
            unbindService(audioPlayerServiceConnection);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // start the location updates that onCreate could not start before the permission was granted
        if (requestCode == GlobalAppClass.LOCATION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        }
    }

    /**
     * Updates come from both the network and GPS providers, at most every 60 000 ms and only after
     * 100 m of movement; MyLocationListener decides which fixes to keep.
     */
    private void startLocationUpdates() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyLocationListener();
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 100, locationListener);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {

        Log.d(appConfig.DEBUG_TAG, "onConfigurationChanged");
        // Anything other than landscape is stored as "p", so every later portrait check also
        // covers square and undefined orientations.
        appConfig.deviceOrientation = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "l" : "p";

        // Only devices of type "t" may rotate and switch between the landscape side player and the
        // bottom sheet; other devices are locked to portrait.
        if (appConfig.deviceType.equals("t")) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            if (appConfig.deviceOrientation.equals("l")) {
                showLandPlayer(true);
            } else if (appConfig.deviceOrientation.equals("p")) {
                showLandPlayer(false);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The banner is reloaded because getBannerAd picks the landscape or portrait ad WebView
        // from shouldShowLandPlayer.
        getBannerAd();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Expanding the sheet starts the live stream if it is not already playing; this dereferences
     * the binder, so the service must already be connected.
     */
    public void showFullPlayer() {
        drawerLayout.closeDrawer(GravityCompat.START);
        miniPlayer.setVisibility(View.GONE);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        if ((appConfig.currentStreamMode.equals("live")) && !(audioPlayerServiceBinder.isPlaying())) {
            playLive();
        }
    }

    private void showLandPlayer(Boolean hasLandOrientation) {

        Log.d(appConfig.DEBUG_TAG, "showLandPlayer(" + hasLandOrientation + ")");
        drawerLayout.closeDrawer(GravityCompat.START);
        // The flag is set before the current fragment is attached again, because attachFragment
        // reads it to decide whether the bottom sheet stays visible.
        shouldShowLandPlayer = hasLandOrientation;

        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);

        if (hasLandOrientation) {
            fullsizePlayerLand.setVisibility(View.VISIBLE);
            bottomSheet.setVisibility(View.GONE);
            // Attaching the visible fragment again reapplies the bottom UI visibility for the new
            // mode without changing which screen is shown.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
            if (fragment != null) {
                attachFragment(fragment, fragment.getTag(), true);
            }
            params.setMargins(0, 0, 0, 0);
        } else {
            fullsizePlayerLand.setVisibility(View.GONE);
            bottomSheet.setVisibility(View.VISIBLE);
            // In portrait, main content keeps a 100 dp bottom margin, converted to pixels, so it
            // sits above the collapsed bottom sheet; landscape uses the full height.
            params.setMargins(0, 0, 0, util.dpToPx(this, 100));
        }
        mainContentWrapper.setLayoutParams(params);

        // Unlike showFullPlayer, this auto-play also waits for prerollsDone, so a rotation during
        // prerolls does not start the live stream.
        if ((appConfig.currentStreamMode.equals("live")) && !(audioPlayerServiceBinder.isPlaying()) && prerollsDone) {
            playLive();
        }
    }

    public void setMenuButton(Boolean setEnabled) {
        menuButtonEnabled = setEnabled;
        // Disabling also locks the drawer closed, so it cannot be swiped open either.
        drawerLayout.setDrawerLockMode(menuButtonEnabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    private void processConfig(String callSign, String authToken) {

        // createAppConfig runs off the UI thread, and every view change after it is posted back
        // with runOnUiThread.
        new Thread(() -> {

            if (util.createAppConfig(callSign, authToken)) {

                //What to do if createAppConfig is successful
                runOnUiThread(() -> {

                    if (appConfig.deviceType.equals("t")) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }

                    // Colors are hex strings stored without "#". The player background adds alpha
                    // "33" in front, so "FF0000" becomes "#33FF0000", which is 51/255, about 20 %
                    // opacity; that only parses when the stored value has six digits.
                    parentOfAllLayouts.setBackgroundColor(Color.parseColor("#" + appConfig.colors.background));
                    fullsizePlayer.setBackgroundColor(Color.parseColor("#33" + appConfig.colors.background));
                    miniPlayer.setBackgroundColor(Color.parseColor("#33000000"));

                    // An empty background image URL keeps the plain background color.
                    if (!appConfig.urls.backgroundImage.equals("")) {
                        Glide.with(MainActivity.this).load(appConfig.urls.backgroundImage).placeholder(appConfig.albumArtDefaultDrawable).into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                parentOfAllLayouts.setBackground(resource);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                            }
                        });
                    }

                    // MULTIPLY tints the white menu icon with the configured text color.
                    menuIcon.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + appConfig.colors.text), PorterDuff.Mode.MULTIPLY));
                    toolbar.setBackgroundColor(Color.parseColor("#" + appConfig.colors.titleBar));
                    toolbar.setTitleTextColor(Color.parseColor("#" + appConfig.colors.text));
                    toolbar.setTitle(appConfig.stationSlogan);

                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.parseColor("#" + appConfig.colors.titleBar));

                    navigationView.setItemTextColor(ColorStateList.valueOf((Color.parseColor("#" + appConfig.colors.text))));
                    navigationView.setBackgroundColor(Color.parseColor("#" + appConfig.colors.menu));
                    // menuAlpha is applied to the drawer background as an alpha from 0 to 255.
                    navigationView.getBackground().setAlpha(appConfig.colors.menuAlpha);
                    navigationView.setItemIconTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.text)));

                    logo = navigationView.getHeaderView(0).findViewById(R.id.logo);
                    Glide.with(MainActivity.this).load(appConfig.urls.logo).placeholder(appConfig.albumArtDefaultDrawable).into(logo);

                    dragHandle.getBackground().setTint(Color.parseColor("#" + appConfig.colors.main));

                    buttonVolume.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    seekBarVolume.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.transport)));
                    seekBarVolume.setThumbTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.transport)));

                    seekbarProgress.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.transport)));
                    seekbarProgress.setThumbTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.transport)));

                    seekbarProgressLand.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.transport)));
                    seekbarProgressLand.setThumbTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.transport)));

                    currentTime.setTextColor(Color.parseColor("#" + appConfig.colors.main));
                    currentTimeLand.setTextColor(Color.parseColor("#" + appConfig.colors.main));
                    totalTime.setTextColor(Color.parseColor("#" + appConfig.colors.main));
                    totalTimeLand.setTextColor(Color.parseColor("#" + appConfig.colors.main));

                    buttonPlay.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonPlayLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonPlayMini.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));

                    buttonPrev.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonPrevLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonPrevMini.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));

                    buttonNext.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonNextLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonNextMini.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));

                    buttonVoteUp.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonVoteUpLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));

                    buttonVoteDown.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonVoteDownLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));

                    buttonAlertAdd.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonAlertAddLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));

                    buttonMore.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonMoreLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));

                    title.setTextColor(Color.parseColor("#" + appConfig.colors.main));
                    titleLand.setTextColor(Color.parseColor("#" + appConfig.colors.main));
                    titleMini.setTextColor(Color.parseColor("#" + appConfig.colors.main));

                    artistAlbum.setTextColor(Color.parseColor("#" + appConfig.colors.main));
                    artistAlbumLand.setTextColor(Color.parseColor("#" + appConfig.colors.main));
                    artistAlbumMini.setTextColor(Color.parseColor("#" + appConfig.colors.main));

                    //******************
                    //POPULATE MENU ITEMS
                    //******************

                    navigationView.getMenu().clear();

                    // Each entry keeps its configured id, and the selection listener in onCreate
                    // dispatches on those ids, including the poll and custom ranges.
                    for (int i = 0; i < appConfig.menuList.size(); i++) {
                        GlobalAppClass.MenuItem currentItem = appConfig.menuList.get(i);
                        navigationView.getMenu().add(currentItem.groupId, currentItem.id, 0, currentItem.label).setIcon(currentItem.iconRes);
                    }

                    //***************************
                    //DETERMINE WHICH PATH TO TAKE
                    //***************************

                    if ((appConfig.showStationMenuFirst) && !(didAlreadySelectStation)) {
                        setMenuButton(false);
                        attachFragment(new FragmentOtherStations(), "OTHER STATIONS", false);
                    } else {
                        setupBottomButtons(util.createBottomButtons());

                        // The bottom UI stays hidden behind the splash and is revealed when the
                        // fade ends.
                        bottomSheet.setVisibility(View.GONE);
                        bottomButtonsLayout.setVisibility(View.GONE);
                        volumeLayout.setVisibility(View.GONE);

                        splashLayout.setVisibility(View.VISIBLE);
                        splashLayout.setBackgroundColor(Color.parseColor("#" + appConfig.colors.background));

                        Glide.with(MainActivity.this).load(appConfig.urls.logo).into(splashImage);

                        // splashDisplayTime is a delay in milliseconds, truncated by longValue.
                        // With 2500.0, the splash stays for 2500 ms and then fades over 3000 ms;
                        // with 0, it disappears at once.
                        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                        animation.setDuration((appConfig.splashDisplayTime > 0.0) ? 3000 : 0);
                        animation.setStartOffset(appConfig.splashDisplayTime.longValue());
                        animation.setFillAfter(true);
                        splashLayout.startAnimation(animation);

                        // Adding the listener right after startAnimation still works, because the
                        // animation only begins on the next draw pass.
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // In landscape side-player mode, the bottom sheet stays hidden. A
                                // UI test jumps straight to "finish", skipping login, demographics
                                // and prerolls.
                                if (!shouldShowLandPlayer)
                                    bottomSheet.setVisibility(View.VISIBLE);
                                bottomButtonsLayout.setVisibility(View.VISIBLE);
                                volumeLayout.setVisibility(View.VISIBLE);
                                splashLayout.setVisibility(View.GONE);
                                if (isInUITest) {
                                    getNextMethod("finish");
                                } else {
                                    getNextMethod("start");
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {}
                        });
                    }
                });
            } else {
                //What to do if createAppConfig fails
                Log.d(appConfig.DEBUG_TAG, "createAppConfig error");
                // When config creation fails, only an alert is shown and the screen keeps its
                // current state.
                runOnUiThread(() -> util.showAlert(MainActivity.this, getString(R.string.sorry), getString(R.string.sorry_error)));
            }
        }).start();
    }

    /**
     * Startup sequence: "start", then "logindone", then "demographicsdone", which shows the
     * preroll fragment; returnFromPrerolls calls "finish". checkLogin and returnFromDemographics
     * re-enter the chain at their steps.
     */
    private void getNextMethod(String caller) {

        switch (caller) {

            case "start":

                setMenuButton(false);

                // Login is shown only when access control is on and nobody is logged in; otherwise
                // the chain continues at once.
                if (appConfig.enableAccessControl && !appConfig.userIsLoggedIn) {
                    attachFragment(new FragmentLogin(), "LOGIN", false);
                } else {
                    getNextMethod("logindone");
                }
                break;

            case "logindone":

                if (appConfig.enableDemographics && !isInUITest) {
                    attachFragment(new FragmentDemographics(), "DEMOGRAPHICS", false);
                } else {
                    getNextMethod("demographicsdone");
                }
                break;

            case "demographicsdone":

                // Prerolls show the bottom UI only on phones or in portrait, matching where the
                // bottom sheet is used.
                attachFragment(new FragmentPreroll(), "PREROLL", appConfig.deviceType.equals("p") || appConfig.deviceOrientation.equals("p"));
                break;

            case "finish":

                setMenuButton(true);

                // The start mode picks the first screen: live opens song history with the player,
                // and on-demand opens podcasts, autoplaying the first file ("0_0_0") if
                // configured.
                if (appConfig.streamStartMode.equals("live")) {
                    attachFragment(new FragmentSongHistory(), "SONG HISTORY", true);
                    if (appConfig.deviceType.equals("p") || appConfig.deviceOrientation.equals("p")) {
                        showFullPlayer();
                    } else {
                        showLandPlayer(true);
                    }
                } else if (appConfig.streamStartMode.equals("ondemand")) {
                    attachFragment(new FragmentPodcast(), "PODCASTS", true);
                    if (appConfig.podcastAutoStart) {
                        playFile("0_0_0");
                    }
                }

                if (!isInUITest) {
                    // A positive bnrDisplayFor starts the repeating rotator. Otherwise a single
                    // banner is loaded here and refreshed on each metadata update.
                    if (appConfig.ads.bnrDisplayFor > 0) {
                        getBannerAd();
                        bannerAdRotator("start");
                    } else {
                        getBannerAd();
                    }
                }
                break;
        }
    }

    public void setRepeatMode() {

        // Each tap steps 0 → 1 → 2 → 0. For example, from repeat all (2) the next tap wraps to off
        // (0) and shows the "repeat off" toast.
        repeatMode = repeatMode + 1;

        if (repeatMode > 2) {
            repeatMode = 0;
        }

        // Any repeat mode turns shuffle off and grays out the shuffle buttons.
        if (repeatMode > 0) {
            shuffleMode = 0;
            buttonShuffle.getBackground().setTint(Color.DKGRAY);
            buttonShuffleLand.getBackground().setTint(Color.DKGRAY);
        }

        switch (repeatMode) {

            case 0:
                buttonRepeat.setBackground(ContextCompat.getDrawable(this, R.drawable.repeat));
                buttonRepeatLand.setBackground(ContextCompat.getDrawable(this, R.drawable.repeat));
                buttonRepeat.getBackground().setTint(Color.DKGRAY);
                buttonRepeatLand.getBackground().setTint(Color.DKGRAY);
                Toast.makeText(this, getString(R.string.repeat_off), Toast.LENGTH_SHORT).show();
                break;

            case 1:
                buttonRepeat.setBackground(ContextCompat.getDrawable(this, R.drawable.repeat_one));
                buttonRepeatLand.setBackground(ContextCompat.getDrawable(this, R.drawable.repeat_one));
                buttonRepeat.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                buttonRepeatLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                Toast.makeText(this, getString(R.string.repeat_one), Toast.LENGTH_SHORT).show();
                break;

            case 2:
                buttonRepeat.setBackground(ContextCompat.getDrawable(this, R.drawable.repeat));
                buttonRepeatLand.setBackground(ContextCompat.getDrawable(this, R.drawable.repeat));
                buttonRepeat.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                buttonRepeatLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                Toast.makeText(this, getString(R.string.repeat_all), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void setShuffleMode() {

        // shuffleMode toggles between 0 and 1; turning it on resets repeat to off and restores the
        // plain repeat icon.
        shuffleMode = shuffleMode + 1;

        if (shuffleMode > 1) {
            shuffleMode = 0;
        }

        if (shuffleMode > 0) {
            repeatMode = 0;
            buttonRepeat.setBackground(ContextCompat.getDrawable(this, R.drawable.repeat));
            buttonRepeatLand.setBackground(ContextCompat.getDrawable(this, R.drawable.repeat));
            buttonRepeat.getBackground().setTint(Color.DKGRAY);
            buttonRepeatLand.getBackground().setTint(Color.DKGRAY);
        }

        switch (shuffleMode) {

            case 0:
                buttonShuffle.getBackground().setTint(Color.DKGRAY);
                buttonShuffleLand.getBackground().setTint(Color.DKGRAY);
                Toast.makeText(this, getString(R.string.shuffle_off), Toast.LENGTH_SHORT).show();
                break;

            case 1:
                buttonShuffle.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                buttonShuffleLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                Toast.makeText(this, getString(R.string.shuffle_on), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void setupBottomButtons(ArrayList<BottomButton> buttonItems) {

        // Bottom buttons are told apart by their string tag. playLive and playFile swap the tag of
        // the live/podcast button between "live_stream" and "podcasts", so the same view changes
        // its action.
        View.OnClickListener bottomButtons = view -> {
            if (view.getTag().equals("live_stream")) {
                playLive();
                if (appConfig.deviceType.equals("p") || appConfig.deviceOrientation.equals("p")) {
                    showFullPlayer();
                } else {
                    showLandPlayer(true);
                }
            } else if (view.getTag().equals("podcasts")) {
                attachFragment(new FragmentPodcast(), "PODCASTS", true);
            } else if (view.getTag().equals("song_alerts")) {
                attachFragment(new FragmentSongAlerts(), "SONG ALERTS", true);
            } else if (view.getTag().equals("shoutout")) {
                attachFragment(new FragmentShoutout(), "SHOUT-OUT", true);
            } else if (view.getTag().equals("other_stations")) {
                attachFragment(new FragmentOtherStations(), "OTHER STATIONS", true);
            } else if (view.getTag().equals("station_info")) {
                attachFragment(new FragmentInfoContact(), "INFO / CONTACT", true);
            } else if (view.getTag().equals("song_request")) {
                attachFragment(new FragmentSongRequest(), "SONG REQUEST", true);
            } else if (view.getTag().equals("share")) {
                util.openShareSheet(this);
            }
        };

        // Old buttons are removed first, so a second config load replaces the row instead of
        // adding to it.
        bottomButtonsLayout.removeAllViews();

        for (BottomButton buttonItem : buttonItems) {
            ImageButton bottomButton = new ImageButton(MainActivity.this);
            // Width 0 with weight 1 gives each button an equal share of the row; the 16-unit
            // margins are raw pixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            params.setMargins(16, 16, 16, 16);
            bottomButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            bottomButton.setBackgroundColor(Color.TRANSPARENT);
            bottomButton.setImageDrawable(ContextCompat.getDrawable(this, buttonItem.drawableRes));
            bottomButton.setColorFilter(Color.parseColor("#" + appConfig.colors.transport), PorterDuff.Mode.SRC_ATOP);
            bottomButton.setTag(buttonItem.tag);
            bottomButton.setOnClickListener(bottomButtons);
            bottomButton.setLayoutParams(params);
            bottomButton.setContentDescription(buttonItem.contentDescription);
            bottomButtonsLayout.addView(bottomButton);
        }
    }

    public void togglePlayback() {
        // Starting live playback needs geolocation approval and enableStream, except under UI
        // tests. On-demand resumes the current file, and any playing state is stopped.
        if (!(audioPlayerServiceBinder.isPlaying())) {
            if (appConfig.currentStreamMode.equals("live")) {
                if (isInUITest) {
                    playLive();
                } else {
                    if (util.isGeoLocAllowed() && appConfig.enableStream) {
                        playLive();
                    } else {
                        util.showAlert(MainActivity.this, getString(R.string.geo_restriction_title), getString(R.string.geo_restriction_message));
                    }
                }
            } else {
                audioPlayerServiceBinder.mediaContinuePlay();
            }
        } else {
            audioPlayerServiceBinder.mediaStop();
        }
    }

    public void stopPlayback() {
        audioPlayerServiceBinder.mediaStop();
    }

    public void playLive() {

        // Live streams cannot seek, so the progress listeners are removed and the thumbs made
        // fully transparent; mutate() keeps that alpha change off other users of the same
        // drawable.
        seekbarProgress.setOnSeekBarChangeListener(null);
        seekbarProgressLand.setOnSeekBarChangeListener(null);

        seekbarProgress.getThumb().mutate().setAlpha(0);
        seekbarProgressLand.getThumb().mutate().setAlpha(0);

        buttonPrev.setVisibility(View.GONE);
        buttonPrevLand.setVisibility(View.GONE);
        buttonPrevMini.setVisibility(View.INVISIBLE);

        buttonNext.setVisibility(View.GONE);
        buttonNextLand.setVisibility(View.GONE);
        buttonNextMini.setVisibility(View.INVISIBLE);

        buttonRepeat.setVisibility(View.GONE);
        buttonRepeatLand.setVisibility(View.GONE);
        buttonShuffle.setVisibility(View.GONE);
        buttonShuffleLand.setVisibility(View.GONE);

        // Vote, alert and "more" buttons reappear only for the features that are enabled; "more"
        // requires a status URL.
        if (appConfig.enableMediaRating) {
            buttonVoteUp.setVisibility(View.VISIBLE);
            buttonVoteUpLand.setVisibility(View.VISIBLE);

            buttonVoteDown.setVisibility(View.VISIBLE);
            buttonVoteDownLand.setVisibility(View.VISIBLE);
        }

        if (appConfig.enableSongAlerts) {
            buttonAlertAdd.setVisibility(View.VISIBLE);
            buttonAlertAddLand.setVisibility(View.VISIBLE);
        }

        if (appConfig.urls.status != null) {
            buttonMore.setVisibility(View.VISIBLE);
            buttonMoreLand.setVisibility(View.VISIBLE);
        }

        // Repeat and shuffle apply only to on-demand files, so entering live resets them.
        repeatMode = 0;
        shuffleMode = 0;

        // UI tests play the live URL directly, skipping the blackout and geolocation checks.
        if (isInUITest) {
            if (audioIntent != null) {
                startForegroundService(audioIntent);
                audioPlayerServiceBinder.mediaPlay(appConfig.urls.liveStream, "live", 0);
            }
        } else {
            // The result array is read as: index 0 "true" when a blackout is active, index 1
            // seconds until the next check, index 2 a mode code, and index 3 an optional message.
            String[] blackoutInfoArr = util.checkForBlackout();
            Log.d(appConfig.DEBUG_TAG, "Blackout is " + (blackoutInfoArr[0].equals("true") ? "" : "not ") + "active, checking again in " + blackoutInfoArr[1] + "s");

            if (blackoutInfoArr[0].equals("true")) {
                audioPlayerServiceBinder.mediaStop();

                // An empty message at index 3 falls back to the default blackout text.
                String blackoutMessage = blackoutInfoArr[3].length() > 0 ? blackoutInfoArr[3] : getString(R.string.blackout_message);
                util.showAlert(MainActivity.this, getString(R.string.sorry), blackoutMessage);

                // Mode "BKA" plays the first podcast file, and "REC" plays the blackoutBed URL
                // with media type "blackout_rec"; any other code leaves playback stopped.
                switch (blackoutInfoArr[2]) {

                    case "BKA":
                        playFile("0_0_0");
                        break;

                    case "REC":
                        if (audioIntent != null) {
                            startForegroundService(audioIntent);
                            audioPlayerServiceBinder.mediaPlay(appConfig.urls.blackoutBed.toString(), "blackout_rec", 0);
                        }
                        break;
                }

            } else {
                if (util.isGeoLocAllowed()) {
                    if (audioIntent != null) {
                        startForegroundService(audioIntent);
                        audioPlayerServiceBinder.mediaPlay(appConfig.urls.liveStream, "live", 0);

                        // Once live audio starts, and if podcasts exist, the "live_stream" bottom
                        // button becomes a podcasts button.
                        if ((appConfig.urls.podcastRss != null) || appConfig.hasHostedPodcasts) {
                            ImageButton bb = bottomButtonsLayout.findViewWithTag("live_stream");
                            if (bb != null) {
                                bb.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.podcasts));
                                bb.setTag("podcasts");
                            }
                        }
                    }
                } else {
                    util.showAlert(MainActivity.this, getString(R.string.geo_restriction_title), getString(R.string.geo_restriction_message));
                }
            }

            // The next blackout check is scheduled whether or not a blackout is active, using the
            // delay from index 1.
            checkNextBlackout(Long.parseLong(blackoutInfoArr[1]));
        }
    }

    private void decideNextFile() {

        // Called when a file ends. Repeat one replays currentFilePlaying, repeat all advances with
        // playNext, shuffle picks random channel, show and file indexes, and with neither mode
        // playback stops.
        if (repeatMode == 1) {
            playFile(appConfig.currentFilePlaying);
        } else if (repeatMode == 2) {
            playNext();
        } else {
            if (shuffleMode == 1) {
                int chnl = util.getRandomNumber(0, appConfig.podcasts.size() - 1);
                int show = util.getRandomNumber(0, appConfig.podcasts.get(chnl).channelShows.size() - 1);
                int epsd = util.getRandomNumber(0, appConfig.podcasts.get(chnl).channelShows.get(show).showFiles.size() - 1);

                String nexttuple = chnl + "_" + show + "_" + epsd;
                playFile(nexttuple);
            } else {
                if ((repeatMode == 0) && (shuffleMode == 0)) {
                    stopPlayback();
                }
            }
        }
    }

    public void playNext() {

        // currentFilePlaying must have the form "channel_show_file" with integer parts, for
        // example "0_1_2".
        int mainPointerChnl = Integer.parseInt(appConfig.currentFilePlaying.split("_")[0]);
        int mainPointerShow = Integer.parseInt(appConfig.currentFilePlaying.split("_")[1]);
        int mainPointerEpsd = Integer.parseInt(appConfig.currentFilePlaying.split("_")[2]);

        mainPointerEpsd = mainPointerEpsd + 1;

        // Example: a current value of "0_1_2" where show 1 has 3 files and channel 0 has 2 shows.
        // File 3 overflows to 0, show 2 overflows to 0, channel becomes 1, and with only one
        // channel it wraps to "0_0_0".
        if (mainPointerEpsd > appConfig.podcasts.get(mainPointerChnl).channelShows.get(mainPointerShow).showFiles.size() - 1) {
            mainPointerEpsd = 0;
            mainPointerShow = mainPointerShow + 1;
            if (mainPointerShow > appConfig.podcasts.get(mainPointerChnl).channelShows.size() - 1) {
                mainPointerShow = 0;
                mainPointerChnl = mainPointerChnl + 1;
                if (mainPointerChnl > appConfig.podcasts.size() - 1) {
                    mainPointerChnl = 0;
                }
            }
        }
        String nexttuple = mainPointerChnl + "_" + mainPointerShow + "_" + mainPointerEpsd;
        playFile(nexttuple);
    }

    public void playPrev() {

        int mainPointerChnl = Integer.parseInt(appConfig.currentFilePlaying.split("_")[0]);
        int mainPointerShow = Integer.parseInt(appConfig.currentFilePlaying.split("_")[1]);
        int mainPointerEpsd = Integer.parseInt(appConfig.currentFilePlaying.split("_")[2]);

        // Example: from "1_0_0" the file goes to -1 and the show to -1, so the channel becomes 0
        // and the last show and last file of channel 0 are chosen; below channel 0 it wraps to the
        // last channel.
        mainPointerEpsd = mainPointerEpsd - 1;

            if (mainPointerEpsd < 0) {
            mainPointerShow = mainPointerShow - 1;
            if (mainPointerShow < 0) {
                mainPointerChnl = mainPointerChnl - 1;
                if (mainPointerChnl < 0) {
                    mainPointerChnl = appConfig.podcasts.size() - 1;
                }
                mainPointerShow = appConfig.podcasts.get(mainPointerChnl).channelShows.size() - 1;
            }
            mainPointerEpsd = appConfig.podcasts.get(mainPointerChnl).channelShows.get(mainPointerShow).showFiles.size() - 1;
        }
        String nexttuple = mainPointerChnl + "_" + mainPointerShow + "_" + mainPointerEpsd;
        playFile(nexttuple);
    }

    public void playFile(String fileTupleString) {
        Log.d(appConfig.DEBUG_TAG, "playFile = " + fileTupleString);

        // On-demand enables seeking, so the listener and thumb return to the progress bars, and
        // the transport controls replace the live-only buttons.
        seekbarProgress.setOnSeekBarChangeListener(seekbarListener);
        seekbarProgressLand.setOnSeekBarChangeListener(seekbarListener);

        seekbarProgress.getThumb().mutate().setAlpha(255);
        seekbarProgressLand.getThumb().mutate().setAlpha(255);

        buttonPrev.setVisibility(View.VISIBLE);
        buttonPrevLand.setVisibility(View.VISIBLE);
        buttonPrevMini.setVisibility(View.VISIBLE);

        buttonNext.setVisibility(View.VISIBLE);
        buttonNextLand.setVisibility(View.VISIBLE);
        buttonNextMini.setVisibility(View.VISIBLE);

        buttonRepeat.setVisibility(View.VISIBLE);
        buttonRepeatLand.setVisibility(View.VISIBLE);
        buttonShuffle.setVisibility(View.VISIBLE);
        buttonShuffleLand.setVisibility(View.VISIBLE);

        buttonVoteUp.setVisibility(View.GONE);
        buttonVoteUpLand.setVisibility(View.GONE);

        buttonVoteDown.setVisibility(View.GONE);
        buttonVoteDownLand.setVisibility(View.GONE);

        buttonAlertAdd.setVisibility(View.GONE);
        buttonAlertAddLand.setVisibility(View.GONE);

        buttonMore.setVisibility(View.GONE);
        buttonMoreLand.setVisibility(View.GONE);

        // When a live stream exists, the "podcasts" bottom button changes back to a live-stream
        // button.
        if (appConfig.urls.liveStream != null) {
            ImageButton bb = bottomButtonsLayout.findViewWithTag("podcasts");
            if (bb != null) {
                bb.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.play_circle_filled));
                bb.setTag("live_stream");
            }
        }

        // The tuple is stored before it is parsed and played; playNext, playPrev and repeat one
        // all read it from here.
        appConfig.currentFilePlaying = fileTupleString;

        int mainPointerChnl = Integer.parseInt(fileTupleString.split("_")[0]);
        int mainPointerShow = Integer.parseInt(fileTupleString.split("_")[1]);
        int mainPointerEpsd = Integer.parseInt(fileTupleString.split("_")[2]);
        String fileUrl;

        // Indexes that are out of range for the podcast lists raise IndexOutOfBoundsException,
        // which is caught here and shown as a generic error alert.
        try {
            if (audioIntent != null) {
                startForegroundService(audioIntent);
                fileUrl = appConfig.podcasts.get(mainPointerChnl).channelShows.get(mainPointerShow).showFiles.get(mainPointerEpsd).streamUrl;
                audioPlayerServiceBinder.mediaPlay(fileUrl, "ondemand", 0);
            }

            if (appConfig.deviceType.equals("p") || appConfig.deviceOrientation.equals("p")) {
                showFullPlayer();
            } else {
                showLandPlayer(true);
            }

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            util.showAlert(MainActivity.this, getString(R.string.sorry), getString(R.string.sorry_error));
        }
    }

    public void playAudioAd(String audioUrl, String mediaType) {
        if (audioIntent != null) {
            // Ads play through the same service with a media type chosen by the caller, starting
            // at position 0.
            startForegroundService(audioIntent);
            audioPlayerServiceBinder.mediaPlay(audioUrl, mediaType, 0);
        }
    }

    public void seekTo(int progress) {
        audioPlayerServiceBinder.seekTo(progress);
    }

    public void updatePlaybackState(String playbackState) {

        Bundle bundle = new Bundle();

        // "playing" and "buffering" both show the pause icon; "paused" shows play. Other states
        // keep the icon and only get the tint applied again.
        switch (playbackState) {

            case "playing":
            case "buffering":
                buttonPlay.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.pause_circle_filled, null));
                buttonPlayLand.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.pause_circle_filled, null));
                buttonPlayMini.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.pause_circle_filled, null));

                // A cancelled Timer cannot be reused, so a new one is made each time. It logs
                // "one_minute_play" every 60 s, the first after 60 s of playing.
                if (oneMinutePlayTimer != null) {
                    oneMinutePlayTimer.cancel();
                    oneMinutePlayTimer.purge();
                }

                oneMinutePlayTimer = new Timer();
                TimerTask playTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Bundle playbackParams = new Bundle();
                        firebaseAnalytics.logEvent("one_minute_play", playbackParams);
                    }
                };
                oneMinutePlayTimer.scheduleAtFixedRate(playTimerTask, 60000L, 60000L);
                break;

            case "paused":
                buttonPlay.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.play_circle_filled, null));
                buttonPlayLand.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.play_circle_filled, null));
                buttonPlayMini.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.play_circle_filled, null));
                if(oneMinutePlayTimer!=null) {
                    oneMinutePlayTimer.cancel();
                    oneMinutePlayTimer.purge();
                }
                break;
        }

        // Icons loaded from resources carry no tint, so the transport color filter is applied
        // again after each swap.
        if (appConfig.colors.transport != null) {
            buttonPlay.getBackground().setColorFilter(Color.parseColor("#" + appConfig.colors.transport), PorterDuff.Mode.SRC_ATOP);
            buttonPlayLand.getBackground().setColorFilter(Color.parseColor("#" + appConfig.colors.transport), PorterDuff.Mode.SRC_ATOP);
            buttonPlayMini.getBackground().setColorFilter(Color.parseColor("#" + appConfig.colors.transport), PorterDuff.Mode.SRC_ATOP);
        }
    }

    BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Banner rotation pauses while the screen is off. When the screen turns on, it
            // restarts only if rotation is configured and prerolls have finished.
            if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                bannerAdRotator("stop");
            } else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                if ((appConfig.ads.bnrDisplayFor > 0) && prerollsDone) bannerAdRotator("start");
            }
        }
    };

    BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {

                case "updateTransport":
                    updatePlaybackState(intent.getStringExtra("playerState"));
                    break;

                case "updateMetadata":

                    currentTitle = intent.getStringExtra("title");
                    currentArtist = intent.getStringExtra("artist");
                    currentAlbum = intent.getStringExtra("album");

                    // With album art disabled, the default drawable is shown instead of the cover
                    // URL; covers that fail to load also fall back to it.
                    if (appConfig.enableAlbumArt) {
                        Glide.with(MainActivity.this).load(intent.getStringExtra("cover")).placeholder(appConfig.albumArtDefaultDrawable).error(appConfig.albumArtDefaultDrawable).into(albumArt);
                        Glide.with(MainActivity.this).load(intent.getStringExtra("cover")).placeholder(appConfig.albumArtDefaultDrawable).error(appConfig.albumArtDefaultDrawable).into(albumArtLand);
                        Glide.with(MainActivity.this).load(intent.getStringExtra("cover")).placeholder(appConfig.albumArtDefaultDrawable).error(appConfig.albumArtDefaultDrawable).into(albumArtMini);
                    } else {
                        Glide.with(MainActivity.this).load(appConfig.albumArtDefaultDrawable).into(albumArt);
                        Glide.with(MainActivity.this).load(appConfig.albumArtDefaultDrawable).into(albumArtLand);
                        Glide.with(MainActivity.this).load(appConfig.albumArtDefaultDrawable).into(albumArtMini);
                    }

                    // New metadata clears the previous vote: the vote buttons are shown in the
                    // transport color and didSendMediaRating is reset, for live streams only.
                    if (appConfig.enableMediaRating) {
                        if (appConfig.currentStreamMode.equals("live")) {
                            buttonVoteUp.setVisibility(View.VISIBLE);
                            buttonVoteUpLand.setVisibility(View.VISIBLE);

                            buttonVoteDown.setVisibility(View.VISIBLE);
                            buttonVoteDownLand.setVisibility(View.VISIBLE);

                            buttonVoteUp.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                            buttonVoteUpLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));

                            buttonVoteDown.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                            buttonVoteDownLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                            appConfig.didSendMediaRating = false;
                        }
                    }

                    buttonMore.setVisibility(View.VISIBLE);
                    buttonMoreLand.setVisibility(View.VISIBLE);

                    if (appConfig.enableSongAlerts) {
                        // The alert button is shown only when some alerts already exist. It is
                        // highlighted when title and artist both match an alert exactly
                        // (case-sensitive).
                        if (appConfig.currentSongAlerts.size() > 0) {
                        buttonAlertAdd.setVisibility(View.VISIBLE);
                        buttonAlertAddLand.setVisibility(View.VISIBLE);

                        boolean isInAlertArray = false;
                        SongAlertItem currentAlertItem;
                        for (int i = 0; i < appConfig.currentSongAlerts.size(); i++) {
                            currentAlertItem = appConfig.currentSongAlerts.get(i);
                            if (currentAlertItem.title.equals(intent.getStringExtra("title")) && currentAlertItem.artist.equals(intent.getStringExtra("artist"))) {
                                Log.d(appConfig.DEBUG_TAG, "Song Alert MATCH => " + intent.getStringExtra("title"));
                                buttonAlertAdd.getBackground().setTint(Color.parseColor("#" + appConfig.colors.text));
                                buttonAlertAddLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.text));
                                isInAlertArray = true;
                            }
                        }

                        if (isInAlertArray) {
                            buttonAlertAdd.getBackground().setTint(Color.parseColor("#" + appConfig.colors.text));
                            buttonAlertAddLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.text));
                        } else {
                            buttonAlertAdd.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                            buttonAlertAddLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                        }
                    }
                    }

                    String artistAlbumString = getString(R.string.artist_album_string, currentArtist, currentAlbum);
                    // When the formatted string ends with the separator, replace removes every
                    // occurrence of it, not only the trailing one.
                    if (artistAlbumString.endsWith(" • ")) {
                        artistAlbumString = artistAlbumString.replace(" • ", "");
                    }

                    title.setText(currentTitle);
                    titleLand.setText(currentTitle);
                    titleMini.setText(currentTitle);

                    artistAlbum.setText(artistAlbumString);
                    artistAlbumLand.setText(artistAlbumString);
                    artistAlbumMini.setText(artistAlbumString);

                    // Without a rotation timer, each new song loads a fresh banner.
                    if (appConfig.ads.bnrDisplayFor == 0) {
                        getBannerAd();
                    }
                    break;

                case "updatePosition":

                    long elapsedTime = intent.getLongExtra("elapsed", 0);
                    long totalDuration = intent.getLongExtra("duration", 0);
                    durationForMediaRate = totalDuration;
                    startTsForMediaRate = intent.getStringExtra("startTs");
                    // Example: 30 000 ms elapsed of 120 000 ms gives 25. A duration of 0 gives
                    // Infinity (or NaN when nothing has elapsed either), and only Infinity passes
                    // the "> 100" test.
                    double totalProgress = ((double) elapsedTime / (double) totalDuration) * 100;

                    // && binds tighter than ||: the placeholders show when progress passes 100
                    // without persistSongInfo, or when a live stream has no status URL to supply
                    // song info.
                    if ((totalProgress > 100 && !appConfig.persistSongInfo) || (appConfig.urls.status == null) && appConfig.currentStreamMode.equals("live")) {
                        title.setText(getString(R.string.live_stream));
                        titleLand.setText(getString(R.string.live_stream));
                        titleMini.setText(getString(R.string.live_stream));
                        artistAlbum.setText(getString(R.string.blank));
                        artistAlbumLand.setText(getString(R.string.blank));
                        artistAlbumMini.setText(getString(R.string.blank));
                        currentTime.setText(getString(R.string.time_placeholder));
                        currentTimeLand.setText(getString(R.string.time_placeholder));
                        totalTime.setText(getString(R.string.time_placeholder));
                        totalTimeLand.setText(getString(R.string.time_placeholder));
                        seekbarProgress.setProgress(100);
                        seekbarProgressLand.setProgress(100);

                        Glide.with(MainActivity.this).load(appConfig.urls.albumArtDefault).placeholder(appConfig.albumArtDefaultDrawable).error(appConfig.albumArtDefaultDrawable).into(albumArt);
                        Glide.with(MainActivity.this).load(appConfig.urls.albumArtDefault).placeholder(appConfig.albumArtDefaultDrawable).error(appConfig.albumArtDefaultDrawable).into(albumArtLand);
                        Glide.with(MainActivity.this).load(appConfig.urls.albumArtDefault).placeholder(appConfig.albumArtDefaultDrawable).error(appConfig.albumArtDefaultDrawable).into(albumArtMini);

                        buttonVoteUp.setVisibility(View.GONE);
                        buttonVoteUpLand.setVisibility(View.GONE);

                        buttonVoteDown.setVisibility(View.GONE);
                        buttonVoteDownLand.setVisibility(View.GONE);

                        buttonAlertAdd.setVisibility(View.GONE);
                        buttonAlertAddLand.setVisibility(View.GONE);

                        buttonMore.setVisibility(View.GONE);
                        buttonMoreLand.setVisibility(View.GONE);

                    } else {
                        // Elapsed time and duration arrive in milliseconds and are shown as whole
                        // seconds, so 65 400 ms is formatted from 65 s.
                        currentTime.setText(util.secondsToHmsString((int) (elapsedTime / 1000)));
                        currentTimeLand.setText(util.secondsToHmsString((int) (elapsedTime / 1000)));

                        totalTime.setText(util.secondsToHmsString((int) (totalDuration / 1000)));
                        totalTimeLand.setText(util.secondsToHmsString((int) (totalDuration / 1000)));

                        seekbarProgress.setProgress((int) Math.round(totalProgress));
                        seekbarProgressLand.setProgress((int) Math.round(totalProgress));
                    }
                    seekbarProgress.invalidate();
                    seekbarProgressLand.invalidate();
                    break;

                case "filePlaybackEnded":
                    Log.d(appConfig.DEBUG_TAG, "File playback ended...");
                    // Playback of the next file follows the repeat and shuffle modes in
                    // decideNextFile.
                    decideNextFile();
                    break;

                case "toggleStreamBackup":
                    Log.d(appConfig.DEBUG_TAG, "Entered stream backup mode");
                    // When the live stream falls back, the first podcast file plays if there is
                    // one, and the alert says so; otherwise the stream simply stops.
                    audioPlayerServiceBinder.mediaStop();
                    String backupMessage = getString(R.string.backup_message);

                    if (appConfig.podcasts.size() > 0) {
                        backupMessage = backupMessage + " " + getString(R.string.enjoy_podcast);
                        playFile("0_0_0");
                    }
                    util.showAlert(MainActivity.this, getString(R.string.sorry), backupMessage);
                    break;
            }
        }
    };

    private void bannerAdRotator(String action) {
        Log.d(appConfig.DEBUG_TAG, "bannerAdRotator: " + action);

        // "start" replaces any running timer, loads an ad at once (delay 0) and then every
        // bnrDisplayFor seconds, so 30 gives 30 000 ms; Timer rejects a period of 0, and callers
        // only start it with a positive value.
        if (action.equals("start")) {
            if (bannerAdTimer != null) {
                bannerAdTimer.cancel();
                bannerAdTimer.purge();
            }
            bannerAdTimer = new Timer();
            TimerTask myTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer thread, which is why getBannerAd posts all its view
                    // work through runOnUiThread.
                    getBannerAd();
                }
            };
            bannerAdTimer.scheduleAtFixedRate(myTimerTask, 0, (appConfig.ads.bnrDisplayFor) * 1000L);
        } else if (action.equals("stop")) {
            if (bannerAdTimer != null) {
                bannerAdTimer.cancel();
                bannerAdTimer.purge();
            }
        }
    }

    private void getBannerAd() {

        // Album art stays hidden under the ad unless enableAlbumArtUnderAd is set; sendData or a
        // missing ad makes it visible again.
        if (!appConfig.enableAlbumArtUnderAd) {
            runOnUiThread(() -> {
                albumArt.setVisibility(View.INVISIBLE);
                albumArtLand.setVisibility(View.INVISIBLE);
            });
        }

        // The landscape side player has its own ad view, so the target follows
        // shouldShowLandPlayer.
        WebView wv = shouldShowLandPlayer ? adViewLand : adView;

        if (isInUITest) {
            runOnUiThread(() -> wv.setVisibility(View.GONE));
        } else {
            runOnUiThread(() -> {
                wv.loadUrl(appConfig.urls.adRenderUrl);
            });

            // In "ADN" mode the prebid script is always used. Otherwise getBanner yields HTML,
            // null for no ad, or "resetToADN" to switch back to the prebid script.
            if (appConfig.ads.adMode.equals("ADN")) {
                appConfig.ads.jsStringToRender = appConfig.ads.prebidRequestJsString;
            } else {

                String bnrHtmlString = appConfig.ads.getBanner(appConfig);
                Log.d("test", "foo bnrHtmlString = " + bnrHtmlString);

                if (bnrHtmlString != null) {
                    if (bnrHtmlString.equals("resetToADN")) {
                        appConfig.ads.jsStringToRender = appConfig.ads.prebidRequestJsString;
                    } else {
                        // The banner script ends with a statement that shows the "#adClose"
                        // element, and onPageFinished runs the combined script.
                        appConfig.ads.jsStringToRender = bnrHtmlString + ";";
                        appConfig.ads.jsStringToRender += "$('#adClose').show();";
                    }
                } else {
                    //No ad to load, so make album art visible
                    runOnUiThread(() -> {
                        albumArt.setVisibility(appConfig.enableAlbumArt ? View.VISIBLE : View.INVISIBLE);
                        albumArtLand.setVisibility(appConfig.enableAlbumArt ? View.VISIBLE : View.INVISIBLE);
                    });
                }
            }
        }
    }

    public void selectNewStation(int newStationIndex) {
        // The flag is set before the config is reloaded, so processConfig skips the station picker
        // and goes to the splash and startup chain.
        didAlreadySelectStation = true;
        audioPlayerServiceBinder.mediaStop();
        processConfig(appConfig.stations.get(newStationIndex).callSign, appConfig.stations.get(newStationIndex).authToken);
    }

    public void setScreenTitle(String title) {
        toolbar.setTitle(title);
    }

    public class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void sendData(String data) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    albumArt.setVisibility(View.VISIBLE);
                    albumArtLand.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {

            // Only fixes that isBetterLocation accepts against previousBestLocation update the
            // shared coordinates used by the geolocation checks.
            if (util.isBetterLocation(location, previousBestLocation)) {
                appConfig.curLat = location.getLatitude();
                appConfig.curLon = location.getLongitude();

                Log.d(appConfig.DEBUG_TAG, "Location changed - new Lat = " + location.getLatitude());
                Log.d(appConfig.DEBUG_TAG, "Location changed - new Lon = " + location.getLongitude());

                // If the device moves outside the allowed area during live playback, the stream
                // stops and the restriction alert appears.
                if (appConfig.currentStreamMode.equals("live") && !util.isGeoLocAllowed() && !isInUITest) {
                    util.showAlert(MainActivity.this, getString(R.string.geo_restriction_title), getString(R.string.geo_restriction_message));
                    audioPlayerServiceBinder.mediaStop();
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    public void returnFromDemographics() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The demographics fragment is removed with commitAllowingStateLoss, so the removal also
        // goes through if state was already saved.
        Fragment fragment = fragmentManager.findFragmentByTag("DEMOGRAPHICS");

        if (fragment != null) {
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commitAllowingStateLoss();
        }

        //Set shared preferences so we don't ask again next time
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("didCompleteDemographics", true);
        // commit() writes synchronously. Together with enableDemographics = false, this stops the
        // form from appearing again in this session and, through the stored flag, in later ones.
        editor.commit();

        appConfig.enableDemographics = false;
        getNextMethod("demographicsdone");
    }

    public void returnFromPrerolls() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag("PREROLL");

        if (fragment != null) {
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commitAllowingStateLoss();
        }

        // Prerolls finishing unlocks play and sheet expansion, stops the preroll audio and
        // restores the configured start mode before "finish" runs.
        prerollsDone = true;
        audioPlayerServiceBinder.mediaStop();
        appConfig.currentStreamMode = appConfig.streamStartMode;

        getNextMethod("finish");
    }

    private void checkNextBlackout(long nextCheckTime) {

        // Only one blackout check can be pending; a new schedule cancels the previous timer.
        if (blackoutCheckTimer != null) {
            blackoutCheckTimer.cancel();
            blackoutCheckTimer.purge();
        }

        blackoutCheckTimer = new Timer();
        TimerTask blackoutTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The check runs on the UI thread because its result drives alerts and playback.
                runOnUiThread(() -> {
                    String[] blackoutInfoArr = util.checkForBlackout();
                    Log.d(appConfig.DEBUG_TAG, "Blackout is " + (blackoutInfoArr[0].equals("true") ? "" : "not ") + "active, checking again in " + blackoutInfoArr[1] + "s");

                    // While the blackout lasts, the task schedules itself again. Once it ends,
                    // currentStreamMode returns to streamStartMode and no further check is
                    // scheduled until the next playLive.
                    if (blackoutInfoArr[0].equals("true")) {
                        audioPlayerServiceBinder.mediaStop();
                        util.showAlert(MainActivity.this, getString(R.string.sorry), getString(R.string.blackout_message));

                        switch (blackoutInfoArr[2]) {

                            case "BKA":
                                playFile("0_0_0");
                                break;

                            case "REC":
                                if (audioIntent != null) {
                                    startForegroundService(audioIntent);
                                    audioPlayerServiceBinder.mediaPlay(appConfig.urls.blackoutBed.toString(), "blackout_rec", 0);
                                }
                                break;
                        }
                        checkNextBlackout(Long.parseLong(blackoutInfoArr[1]));
                    } else {
                        appConfig.currentStreamMode = appConfig.streamStartMode;
                    }
                });
            }
        };
        // nextCheckTime is in seconds: 300 schedules the single run after 300 000 ms.
        blackoutCheckTimer.schedule(blackoutTimerTask, (nextCheckTime * 1000));
    }

    public void checkLogin(String username, String password) {

        // Credentials are checked off the UI thread. Success marks the user logged in and
        // continues to "logindone", while failure keeps the menu locked, shows the login fragment
        // again and alerts.
        new Thread(() -> {
            if (util.checkLogin(username, password)) {

                runOnUiThread(() -> {
                    appConfig.userIsLoggedIn = true;
                    getNextMethod("logindone");
                });
            } else {
                runOnUiThread(() -> {
                    appConfig.userIsLoggedIn = false;
                    setMenuButton(false);
                    attachFragment(new FragmentLogin(), "FRAGMENT_LOGIN", false);

                    util.showAlert(MainActivity.this, getString(R.string.sorry), getString(R.string.user_pass_incorrect));
                });
            }
        }).start();
    }

    public void openBrowserIntent(String url) {
        // If no app can open the URL, the ActivityNotFoundException is only logged and nothing
        // appears to the user.
        try {
            Uri usableUrl = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, usableUrl);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void attachFragment(Fragment fragment, String tag, Boolean shouldShowBottomUi) {

        Log.d(appConfig.DEBUG_TAG, "attachFragment " + fragment.getClass().getSimpleName() + " shouldShowBottomUi = " + shouldShowBottomUi);

        // The bottom sheet shows only when bottom UI is requested and the landscape side player is
        // off; the buttons and volume row follow the request alone.
        bottomSheet.setVisibility((shouldShowBottomUi && !shouldShowLandPlayer) ? View.VISIBLE : View.GONE);
        bottomButtonsLayout.setVisibility(shouldShowBottomUi ? View.VISIBLE : View.GONE);
        volumeLayout.setVisibility(shouldShowBottomUi ? View.VISIBLE : View.GONE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment existingFragment = fragmentManager.findFragmentByTag(tag);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Every fragment is hidden, then the target is shown, so at most one fragment is visible
        // in main_content after each call.
        for (Fragment fragment1 : fragmentManager.getFragments()) {
            fragmentTransaction.hide(fragment1);
        }

        // When a fragment with this tag already exists, it is shown again and the passed instance
        // is discarded, so repeated menu taps keep the screen's existing state.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            fragmentTransaction.add(R.id.main_content, fragment, tag);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.show(Objects.requireNonNull(fragmentManager.findFragmentByTag(tag))).commitAllowingStateLoss();
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        // Switching screens collapses the player sheet and closes the drawer so the new content is
        // visible.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, tag);
        // The analytics class name comes from the passed instance; the tag is the screen name.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, fragment.getClass().getSimpleName());
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * Back presses are ignored, so the back key cannot leave the player or pop content screens.
     */
    @Override
    public void onBackPressed() {
        //Do nothing
    }
}
