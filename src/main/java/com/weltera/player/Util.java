/*
 * Loads a station's JSON config into the shared GlobalAppClass object, then builds the side menu
 * and the bottom buttons from the flags, addresses, stations, polls and custom items it stored.
 * Every backend call goes through request, which runs the HTTP exchange on a new thread and blocks
 * the caller until it ends. Other methods read what createAppConfig set, such as urls.api, colors
 * and callSign, so a config must be loaded before them. The rest are shared helpers: alerts, list
 * rows, unit and time formatting, location checks, login and the share sheet.
 */
package com.weltera.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.prof.rssparser.Article;
import com.prof.rssparser.Channel;
import com.prof.rssparser.OnTaskCompleted;
import com.prof.rssparser.Parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Talks to the station's backend and holds the small helpers the screens share. The config
 * address is the string resource config_url, which an entry of the same name in the "prefs"
 * SharedPreferences overrides.
 */
public class Util {
    private final Context context;
    /**
     * The application object every method reads and writes; createAppConfig fills it.
     */
    private final GlobalAppClass appConfig;
    /**
     * The private "prefs" store, read here for config_url and didCompleteDemographics.
     */
    private final SharedPreferences prefs;

    public Util(Context context) {
        this.context = context;
        this.appConfig = (GlobalAppClass) context.getApplicationContext();
        this.prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /**
     * Loads the config of a station (null: the app's own) into appConfig. Makes network calls, so
     * it must run off the main thread. Returns false when the config can't be had.
     */
    public boolean createAppConfig(String callSign, String authToken) {
        // Set once from the string resource and kept across later loads, so loading another
        // station does not change it.
        if (appConfig.initialCallSign == null) {
            appConfig.initialCallSign = context.getString(R.string.call_sign);
        }
        Map<String, String> params = new HashMap<>();
        params.put("callSign", callSign != null ? callSign : appConfig.initialCallSign);
        // A null token is sent as "", because request drops parameters whose value is null.
        params.put("authToken", authToken != null ? authToken : "");
        String body = request("GET", prefs.getString("config_url", context.getString(R.string.config_url)), params);
        // No answer leaves appConfig untouched and reports failure.
        if (body == null) {
            return false;
        }
        // Each getString, getJSONObject or getJSONArray on a missing key throws, and the catch at
        // the end turns it into false. Fields assigned before that key keep their new values.
        try {
            JSONObject config = new JSONObject(body);
            JSONObject flags = config.getJSONObject("flags");
            JSONObject colors = config.getJSONObject("colors");
            JSONObject urls = config.getJSONObject("urls");
            JSONObject ads = config.getJSONObject("ads");

            appConfig.callSign = config.getString("callSign");
            // Stores the token as passed, null when loading the app's own station.
            appConfig.authToken = authToken;
            // A new session id on every successful parse, station switches included.
            appConfig.playSessionId = UUID.randomUUID().toString();
            // "t" when the smallest screen width is at least 600 dp, else "p".
            appConfig.deviceType = context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "t" : "p";
            appConfig.stationSlogan = config.optString("stationSlogan");
            appConfig.splashDisplayTime = config.optDouble("splashDisplayTime", 0.0);
            appConfig.streamStartMode = config.optString("streamStartMode", "live");
            appConfig.liveStreamMenuTitle = config.optString("liveStreamMenuTitle", context.getString(R.string.live_stream));
            appConfig.otherStationsTitle = config.optString("otherStationsTitle");
            appConfig.podcastViewTitle = config.optString("podcastViewTitle");
            appConfig.stationInfo = config.optString("stationInfo");
            appConfig.brandText = config.optString("brandText");
            appConfig.songAlertsPrefix_en = config.optString("songAlertsPrefix_en", "song");
            appConfig.songAlertsPrefix_es = config.optString("songAlertsPrefix_es", "canción");
            appConfig.shoutoutMaxDuration = config.optInt("shoutoutMaxDuration", 30000);
            appConfig.metadataUpdateOffset = config.optLong("metadataUpdateOffset", 0);
            appConfig.podcastLimitAuto = config.optInt("podcastLimitAuto", 50);
            // Also the placeholder and error image that addListRow gives Glide.
            appConfig.albumArtDefaultDrawable = ContextCompat.getDrawable(context, R.mipmap.ic_launcher);

            appConfig.enableStream = flags.optBoolean("enableStream", true);
            appConfig.enableAlbumArt = flags.optBoolean("enableAlbumArt", true);
            appConfig.enableAlbumArtUnderAd = flags.optBoolean("enableAlbumArtUnderAd", true);
            appConfig.persistSongInfo = flags.optBoolean("persistSongInfo");
            // Stays off once the prefs store records the demographics as completed, whatever the
            // flag says.
            appConfig.enableDemographics = flags.optBoolean("enableDemographics") && !prefs.getBoolean("didCompleteDemographics", false);
            appConfig.showStationMenuFirst = flags.optBoolean("showStationMenuFirst");
            appConfig.enableMediaRating = flags.optBoolean("enableMediaRating");
            appConfig.enableAlarmClock = flags.optBoolean("enableAlarmClock");
            appConfig.enableSleepTimer = flags.optBoolean("enableSleepTimer");
            appConfig.enableAppStoreLinkShare = flags.optBoolean("enableAppStoreLinkShare");
            appConfig.enableSongRequest = flags.optBoolean("enableSongRequest");
            appConfig.enableSongAlerts = flags.optBoolean("enableSongAlerts");
            appConfig.enableShoutout = flags.optBoolean("enableShoutout");
            appConfig.enableAccessControl = flags.optBoolean("enableAccessControl");
            appConfig.enableCustomAlarmSound = flags.optBoolean("enableCustomAlarmSound");
            appConfig.hasHostedPodcasts = flags.optBoolean("hasHostedPodcasts");
            appConfig.podcastAutoStart = flags.optBoolean("podcastAutoStart");

            // Callers prepend "#" before Color.parseColor, so each of these is hex digits without
            // it; the seven strings are required, menuAlpha defaults to 255.
            appConfig.colors = new Colors();
            appConfig.colors.main = colors.getString("main");
            appConfig.colors.transport = colors.getString("transport");
            appConfig.colors.uiText = colors.getString("uiText");
            appConfig.colors.text = colors.getString("text");
            appConfig.colors.background = colors.getString("background");
            appConfig.colors.titleBar = colors.getString("titleBar");
            appConfig.colors.menu = colors.getString("menu");
            appConfig.colors.menuAlpha = colors.optInt("menuAlpha", 255);

            appConfig.urls = new Urls();
            // A null fallback leaves a missing address null; other methods test api for null
            // before calling the backend.
            appConfig.urls.api = urls.optString("api", null);
            appConfig.urls.adRequest = urls.optString("adRequest", null);
            appConfig.urls.adRenderUrl = urls.optString("adRenderUrl", null);
            appConfig.urls.albumArtDefault = urls.optString("albumArtDefault", null);
            // Unlike the other addresses, a missing background image becomes "".
            appConfig.urls.backgroundImage = urls.optString("backgroundImage", "");
            appConfig.urls.blackoutBed = urls.optString("blackoutBed", null);
            // A malformed configAuto address throws MalformedURLException, which fails the whole
            // load.
            appConfig.urls.configAuto = urls.has("configAuto") ? new URL(urls.getString("configAuto")) : null;
            appConfig.urls.newsRss = urls.optString("newsRss", null);
            appConfig.urls.sportsRss = urls.optString("sportsRss", null);
            appConfig.urls.entertainmentRss = urls.optString("entertainmentRss", null);
            appConfig.urls.facebook = urls.optString("facebook", null);
            appConfig.urls.twitter = urls.optString("twitter", null);
            appConfig.urls.youtube = urls.optString("youtube", null);
            appConfig.urls.liveStream = urls.optString("liveStream", null);
            appConfig.urls.logo = urls.optString("logo", null);
            appConfig.urls.podcastRss = urls.optString("podcastRss", null);
            appConfig.urls.shoutout = urls.optString("shoutout", null);
            appConfig.urls.status = urls.optString("status", null);

            appConfig.ads = new Advertising();
            appConfig.ads.adMode = ads.optString("adMode", "");
            // -1 when the config gives no value.
            appConfig.ads.allowPrerollSkip = ads.optInt("allowPrerollSkip", -1);
            appConfig.ads.prbDisplayFor = ads.optInt("prbDisplayFor", 10);
            appConfig.ads.bnrDisplayFor = ads.optInt("bnrDisplayFor", 30);
            appConfig.ads.genre = ads.optString("genre");
            appConfig.ads.geoDMACode = ads.optString("geoDMACode");
            appConfig.ads.geoCTCode = ads.optString("geoCTCode");
            appConfig.ads.prebidRequestJsString = ads.optString("prebidRequestJsString");

            // The array order lat, lon, radiusKm is what isGeoLocAllowed reads by index; no
            // geoArea means no area limit.
            JSONObject geoArea = config.optJSONObject("geoArea");
            appConfig.geoArea = geoArea == null ? null
                    : new double[]{geoArea.getDouble("lat"), geoArea.getDouble("lon"), geoArea.getDouble("radiusKm")};

            appConfig.stations = new ArrayList<>();
            JSONArray stations = config.optJSONArray("stations");
            // The null check in the condition turns a missing array into an empty list; each
            // station needs a callSign.
            for (int i = 0; stations != null && i < stations.length(); i++) {
                JSONObject s = stations.getJSONObject(i);
                appConfig.stations.add(new Station(s.getString("callSign"), s.optString("authToken", null), s.optString("title"), s.optString("logo", null)));
            }

            // Polls and demographic questions share one parser and one item shape.
            appConfig.listenerPolls = questions(config.optJSONArray("polls"));
            appConfig.demographicQuestions = questions(config.optJSONArray("demographics"));

            appConfig.customMenuItems = new ArrayList<>();
            JSONArray custom = config.optJSONArray("customMenuItems");
            for (int i = 0; custom != null && i < custom.length(); i++) {
                JSONObject c = custom.getJSONObject(i);
                Map<String, String> item = new HashMap<>();
                item.put("label", c.getString("label"));
                item.put("externalUrl", c.getString("externalUrl"));
                // Kept as a string, "0" when absent.
                item.put("shouldPause", c.optString("shouldPause", "0"));
                appConfig.customMenuItems.add(item);
            }

            appConfig.podcasts = new ArrayList<>();
            JSONArray channels = config.optJSONArray("podcasts");
            // Channels, shows and files keep config order, which the "channel_show_file" index
            // address depends on. Every channel needs title and shows, every show title and files,
            // every file title and url.
            for (int c = 0; channels != null && c < channels.length(); c++) {
                JSONObject channelJson = channels.getJSONObject(c);
                PodcastChannel channel = new PodcastChannel(channelJson.getString("title"), channelJson.optString("image", null));
                JSONArray shows = channelJson.getJSONArray("shows");
                for (int s = 0; s < shows.length(); s++) {
                    JSONObject showJson = shows.getJSONObject(s);
                    PodcastChannel.PodcastShow show = new PodcastChannel.PodcastShow(showJson.getString("title"), showJson.optString("image", null));
                    JSONArray files = showJson.getJSONArray("files");
                    for (int f = 0; f < files.length(); f++) {
                        show.showFiles.add(new PodcastChannel.PodcastFile(files.getJSONObject(f).getString("title"), files.getJSONObject(f).getString("url")));
                    }
                    channel.channelShows.add(show);
                }
                appConfig.podcasts.add(channel);
            }
            // The RSS channel arrives later, on the parser's callback, and is appended after the
            // hosted channels.
            if (appConfig.urls.podcastRss != null) {
                addRssPodcast(appConfig.podcasts, appConfig.urls.podcastRss);
            }
            // Alerts are replaced on each load. A missing api address or failed request gives an
            // empty list, but an answer that is not a JSON array fails the whole load.
            appConfig.currentSongAlerts = new ArrayList<>();
            Map<String, String> alertParams = new HashMap<>();
            alertParams.put("callSign", appConfig.callSign);
            alertParams.put("deviceId", appConfig.deviceUuid);
            String alerts = appConfig.urls.api == null ? null : request("GET", appConfig.urls.api + "/alerts", alertParams);
            JSONArray alertList = alerts == null ? new JSONArray() : new JSONArray(alerts);
            for (int i = 0; i < alertList.length(); i++) {
                appConfig.currentSongAlerts.add(new SongAlertItem(alertList.getJSONObject(i).getString("title"), alertList.getJSONObject(i).getString("artist")));
            }

            // Built last because it reads the flags, addresses, stations, polls and custom items
            // set above.
            appConfig.menuList = createMenuList();
            return true;
        } catch (Exception e) {
            // Any failure is logged and reported as false; the caller decides what to do.
            Log.d(appConfig.DEBUG_TAG, "createAppConfig: " + e);
            return false;
        }
    }

    /**
     * Turns a JSON array of {id, title, question, answers} into ListenerPoll objects. A null array
     * gives an empty list, and a missing key throws to createAppConfig.
     */
    private static ArrayList<ListenerPoll> questions(JSONArray list) throws org.json.JSONException {
        ArrayList<ListenerPoll> questions = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            ArrayList<String> answers = new ArrayList<>();
            for (int a = 0; a < p.getJSONArray("answers").length(); a++) {
                answers.add(p.getJSONArray("answers").getString(a));
            }
            questions.add(new ListenerPoll(p.getString("id"), p.getString("title"), p.getString("question"), answers));
        }
        return questions;
    }

    /**
     * Reads the podcast feed with the RSS parser and, when it arrives (on the main thread), adds
     * it to the podcasts as one channel with one show of its episodes.
     */
    private void addRssPodcast(ArrayList<PodcastChannel> podcasts, String feedUrl) {
        Parser parser = new Parser.Builder().build();
        parser.onFinish(new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(Channel feed) {
                // Both the channel and its one show take the feed's title, with no image.
                PodcastChannel channel = new PodcastChannel(feed.getTitle(), null);
                PodcastChannel.PodcastShow show = new PodcastChannel.PodcastShow(feed.getTitle(), null);
                for (Article article : feed.getArticles()) {
                    // Items without an audio link are skipped, so the show can end up with no
                    // files.
                    if (article.getAudio() != null) {
                        show.showFiles.add(new PodcastChannel.PodcastFile(article.getTitle(), article.getAudio()));
                    }
                }
                channel.channelShows.add(show);
                // Adds to the list passed in, which is the podcasts list of the load that started
                // the read.
                podcasts.add(channel);
            }

            @Override
            public void onError(Exception e) {
                // A failed feed is only logged; the podcast menu item still appears when
                // podcastRss is set.
                Log.d(appConfig.DEBUG_TAG, "Podcast feed failed: " + e);
            }
        });
        parser.execute(feedUrl);
    }

    /**
     * Builds the side menu in a fixed order. The first argument is 0 for the main entries, 1 for
     * polls, 2 for custom items and 3 for share, privacy and exit.
     */
    private List<GlobalAppClass.MenuItem> createMenuList() {
        List<GlobalAppClass.MenuItem> menu = new ArrayList<>();
        // The English prefix is capitalized for the label, e.g. "song" becomes "Song".
        String alertsPrefix = capitalizeString(appConfig.songAlertsPrefix_en);
        menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_HOME, appConfig.liveStreamMenuTitle, R.drawable.play_circle_filled));
        // Song history shows only when a status address is configured.
        if (appConfig.urls.status != null) {
            menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_SONG_HISTORY, context.getString(R.string.song_history), R.drawable.repeat));
        }
        if (appConfig.enableSongAlerts) {
            menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_SONG_ALERTS, context.getString(R.string.song_alerts, alertsPrefix), R.drawable.ic_alert));
        }
        if (appConfig.enableShoutout) {
            menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_SHOUTOUT, context.getString(R.string.shoutout), R.drawable.mic));
        }
        if (appConfig.enableSongRequest) {
            menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_SONG_REQUEST, context.getString(R.string.song_request), R.drawable.ic_request));
        }
        // Shown for hosted podcasts or an RSS address, even before the RSS channel has arrived.
        if (appConfig.hasHostedPodcasts || appConfig.urls.podcastRss != null) {
            menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_PODCAST, appConfig.podcastViewTitle, R.drawable.podcasts));
        }
        menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_INFO_CONTACT, context.getString(R.string.info_contact), R.drawable.ic_info));
        // Other stations appear only with more than one station in the config.
        if (appConfig.stations.size() > 1) {
            menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_OTHER_STATIONS, appConfig.otherStationsTitle, R.drawable.ic_stations));
        }
        // The next six entries appear only for non-null addresses and all use the share icon.
        addLinkItem(menu, GlobalAppClass.MENU_ID_FACEBOOK, appConfig.urls.facebook, R.string.facebook);
        addLinkItem(menu, GlobalAppClass.MENU_ID_TWITTER, appConfig.urls.twitter, R.string.twitter);
        addLinkItem(menu, GlobalAppClass.MENU_ID_YOUTUBE, appConfig.urls.youtube, R.string.youtube);
        addLinkItem(menu, GlobalAppClass.MENU_ID_NEWS, appConfig.urls.newsRss, R.string.news);
        addLinkItem(menu, GlobalAppClass.MENU_ID_SPORTS, appConfig.urls.sportsRss, R.string.sports);
        addLinkItem(menu, GlobalAppClass.MENU_ID_ENTERTAINMENT, appConfig.urls.entertainmentRss, R.string.entertainment);
        if (appConfig.enableAlarmClock) {
            menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_ALARM_CLOCK, context.getString(R.string.alarm_clock), R.drawable.ic_alert));
        }
        if (appConfig.enableSleepTimer) {
            menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_SLEEP_TIMER, context.getString(R.string.sleep_timer), R.drawable.pause_circle));
        }
        // Each poll takes one id from the poll block, so at most END − START + 1 polls get an
        // entry, in config order; the rest get none. With a block of 10 ids and 12 polls, polls 11
        // and 12 are left out.
        for (int i = 0; i < appConfig.listenerPolls.size() && i <= GlobalAppClass.MENU_ID_POLLING_BLOCK_END - GlobalAppClass.MENU_ID_POLLING_BLOCK_START; i++) {
            menu.add(new GlobalAppClass.MenuItem(1, GlobalAppClass.MENU_ID_POLLING_BLOCK_START + i, appConfig.listenerPolls.get(i).title, R.drawable.vote_up));
        }
        // Custom items are capped by their id block the same way.
        for (int i = 0; i < appConfig.customMenuItems.size() && i <= GlobalAppClass.MENU_ID_CUSTOM_BLOCK_END - GlobalAppClass.MENU_ID_CUSTOM_BLOCK_START; i++) {
            menu.add(new GlobalAppClass.MenuItem(2, GlobalAppClass.MENU_ID_CUSTOM_BLOCK_START + i, appConfig.customMenuItems.get(i).get("label"), R.drawable.ic_share));
        }
        // Share, privacy and exit are always added, last.
        menu.add(new GlobalAppClass.MenuItem(3, GlobalAppClass.MENU_ID_SHARE, context.getString(R.string.share), R.drawable.ic_share));
        menu.add(new GlobalAppClass.MenuItem(3, GlobalAppClass.MENU_ID_PRIVACY, context.getString(R.string.privacy), R.drawable.ic_info));
        menu.add(new GlobalAppClass.MenuItem(3, GlobalAppClass.MENU_ID_EXIT, context.getString(R.string.exit), R.drawable.ic_delete));
        return menu;
    }

    /**
     * Adds a menu entry with the given label only when its address is set.
     */
    private void addLinkItem(List<GlobalAppClass.MenuItem> menu, int id, String url, int labelRes) {
        if (url != null) {
            menu.add(new GlobalAppClass.MenuItem(0, id, context.getString(labelRes), R.drawable.ic_share));
        }
    }

    /**
     * The buttons under the player, as the station's flags enable them. The first one switches
     * between the live stream and the podcasts (MainActivity.playLive / playFile).
     */
    public ArrayList<BottomButton> createBottomButtons() {
        // The live_stream, station_info and share buttons are always present; the rest depend on
        // flags and the station count. The string keys name each button for whoever handles the
        // taps.
        ArrayList<BottomButton> buttons = new ArrayList<>();
        buttons.add(new BottomButton(R.drawable.play_circle_filled, "live_stream", context.getString(R.string.live_stream)));
        if (appConfig.enableSongAlerts) {
            buttons.add(new BottomButton(R.drawable.ic_alert, "song_alerts", context.getString(R.string.song_alerts, capitalizeString(appConfig.songAlertsPrefix_en))));
        }
        if (appConfig.enableShoutout) {
            buttons.add(new BottomButton(R.drawable.mic, "shoutout", context.getString(R.string.shoutout)));
        }
        if (appConfig.stations.size() > 1) {
            buttons.add(new BottomButton(R.drawable.ic_stations, "other_stations", appConfig.otherStationsTitle));
        }
        buttons.add(new BottomButton(R.drawable.ic_info, "station_info", context.getString(R.string.info_contact)));
        if (appConfig.enableSongRequest) {
            buttons.add(new BottomButton(R.drawable.ic_request, "song_request", context.getString(R.string.song_request)));
        }
        buttons.add(new BottomButton(R.drawable.ic_share, "share", context.getString(R.string.share)));
        return buttons;
    }

    /**
     * Takes its own context rather than the Util's, so callers pass an Activity, which a dialog
     * window needs. The OK button has no listener and only closes the dialog.
     */
    public void showAlert(Context alertContext, String title, String message) {
        new AlertDialog.Builder(alertContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public String capitalizeString(String text) {
        // null and "" come back unchanged.
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public int dpToPx(Context pxContext, int dp) {
        // Scales by screen density and rounds, e.g. 24 dp at density 2.0 gives 48 px.
        return Math.round(dp * pxContext.getResources().getDisplayMetrics().density);
    }

    public String secondsToHmsString(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        // The hour part appears only from an hour up: 3725 gives "1:02:05", 125 gives "2:05".
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, secs) : String.format("%d:%02d", minutes, secs);
    }

    /**
     * A random whole number from min to max, both included.
     */
    public int getRandomNumber(int min, int max) {
        // nextInt gives 0 to max − min, so min 1 and max 6 yield 1 to 6. max must be at least min,
        // or nextInt gets a bound of 0 or less and throws.
        return min + new Random().nextInt(max - min + 1);
    }

    /**
     * Whether the listener may hear the live stream where the device is: inside the station's
     * allowed area, or anywhere when the station sets none or no location is known yet.
     */
    public boolean isGeoLocAllowed() {
        // With no area configured or no position yet, playback is allowed.
        if (appConfig.geoArea == null || appConfig.curLat == null || appConfig.curLon == null) {
            return true;
        }
        // distanceBetween writes the distance in meters into the first slot.
        float[] distance = new float[1];
        Location.distanceBetween(appConfig.curLat, appConfig.curLon, appConfig.geoArea[0], appConfig.geoArea[1], distance);
        // The radius is in kilometers, so 50 km allows up to 50,000 m.
        return distance[0] <= appConfig.geoArea[2] * 1000;
    }

    /**
     * Whether a new location fix is better than the one kept: a much newer fix wins, a much older
     * one loses; otherwise the more accurate, or an as accurate one from the same provider.
     */
    public boolean isBetterLocation(Location location, Location currentBestLocation) {
        // Two minutes in milliseconds, the window within which fix times count as close.
        final int twoMinutes = 1000 * 60 * 2;
        if (currentBestLocation == null) {
            return true;
        }
        // Positive when the new fix is newer.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        if (timeDelta > twoMinutes) {
            return true;
        } else if (timeDelta < -twoMinutes) {
            return false;
        }
        // Accuracy is a radius in meters, so a smaller value is better and a negative delta means
        // the new fix is more accurate; the cast drops fractions.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        // Compares providers without a null pointer; two null providers count as the same.
        boolean sameProvider = location.getProvider() == null ? currentBestLocation.getProvider() == null
                : location.getProvider().equals(currentBestLocation.getProvider());
        if (accuracyDelta < 0) {
            return true;
        } else if (timeDelta > 0 && accuracyDelta <= 0) {
            return true;
        }
        // Example: a fix 30 s newer and 150 m less accurate wins only if it comes from the same
        // provider; 250 m less accurate loses.
        return timeDelta > 0 && accuracyDelta <= 200 && sameProvider;
    }

    /**
     * Asks the backend whether a blackout is on: {"true"/"false", seconds to the next check,
     * its type ("BKA", "REC", ...), its message or ""}.
     */
    public String[] checkForBlackout() {
        // Fetches the blackout state for the current call sign from the backend's blackout
        // address.
        Map<String, String> params = new HashMap<>();
        params.put("callSign", appConfig.callSign);
        String body = appConfig.urls.api == null ? null : request("GET", appConfig.urls.api + "/blackout", params);
        try {
            // Parsing runs inside the try, so a missing answer or missing active or nextCheck key
            // falls to the fallback.
            JSONObject blackout = new JSONObject(body);
            // The boolean and the number are turned into strings, e.g. {"true", "120", "REC", ""};
            // a missing type or message becomes "".
            return new String[]{String.valueOf(blackout.getBoolean("active")), String.valueOf(blackout.getLong("nextCheck")),
                    blackout.optString("type"), blackout.optString("message")};
        } catch (Exception e) {
            // Fallback: not active, check again in 60 seconds.
            return new String[]{"false", "60", "", ""};
        }
    }

    /**
     * Sends an up or down vote for the song with its timing, and returns one map with the answer's
     * vote and newVote.
     */
    public List<Map<String, String>> sendMediaRating(boolean isVoteUp, String title, String artist, String album, long duration, String startTs) {
        Map<String, String> params = new HashMap<>();
        params.put("callSign", appConfig.callSign);
        params.put("deviceId", appConfig.deviceUuid);
        params.put("vote", isVoteUp ? "up" : "down");
        params.put("title", title);
        params.put("artist", artist);
        params.put("album", album);
        params.put("duration", String.valueOf(duration));
        params.put("startTs", startTs);
        // isError starts as "true" and flips only after both answer keys are read.
        Map<String, String> result = new HashMap<>();
        result.put("isError", "true");
        try {
            JSONObject answer = new JSONObject(request("POST", appConfig.urls.api + "/rating", params));
            result.put("vote", answer.getString("vote"));
            result.put("newVote", answer.getString("newVote"));
            result.put("isError", "false");
        } catch (Exception e) {
            Log.d(appConfig.DEBUG_TAG, "sendMediaRating: " + e);
        }
        // The single result map is wrapped in a list of one element.
        List<Map<String, String>> results = new ArrayList<>();
        results.add(result);
        return results;
    }

    /**
     * Adds the song to the device's alerts; false when it is already there or the backend refused.
     */
    public boolean addSongAlert(String deviceId, String title, String artist) {
        // The local list changes only after the backend confirms.
        if (changeSongAlert("add", "added", deviceId, title, artist)) {
            appConfig.currentSongAlerts.add(new SongAlertItem(title, artist));
            return true;
        }
        return false;
    }

    /**
     * Takes the song out of the device's alerts.
     */
    public boolean removeSongAlert(String deviceId, String title, String artist) {
        if (changeSongAlert("remove", "removed", deviceId, title, artist)) {
            // Removes every matching entry, duplicates included.
            appConfig.currentSongAlerts.removeIf(a -> a.title.equals(title) && a.artist.equals(artist));
            return true;
        }
        return false;
    }

    /** Asks the backend to add or remove a song alert; true when the answer's doneKey says it did. */
    private boolean changeSongAlert(String action, String doneKey, String deviceId, String title, String artist) {
        // Posts to api + "/alerts/add" or "/alerts/remove"; the answer must hold "added" or
        // "removed" as a boolean.
        Map<String, String> params = new HashMap<>();
        params.put("callSign", appConfig.callSign);
        params.put("deviceId", deviceId);
        params.put("title", title);
        params.put("artist", artist);
        try {
            return new JSONObject(request("POST", appConfig.urls.api + "/alerts/" + action, params)).getBoolean(doneKey);
        } catch (Exception e) {
            Log.d(appConfig.DEBUG_TAG, action + " song alert: " + e);
            // A failed request, bad JSON or missing key is logged and counts as not done.
            return false;
        }
    }

    /**
     * Adds a row (image, title, subtitle) to a list page; the image shows only with an address.
     */
    public View addListRow(LinearLayout list, String title, String subtitle, String imageUrl) {
        // Inflated without attaching, then added at the end, so the row is laid out with the
        // list's params. The row is returned so callers can set click listeners or reach
        // row_action.
        View row = LayoutInflater.from(list.getContext()).inflate(R.layout.list_row, list, false);
        TextView titleView = row.findViewById(R.id.row_title);
        TextView subtitleView = row.findViewById(R.id.row_subtitle);
        titleView.setText(title);
        titleView.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        subtitleView.setText(subtitle);
        subtitleView.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        // An empty or null subtitle hides its line, so rows without one are shorter.
        subtitleView.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        ImageView image = row.findViewById(R.id.row_image);
        if (imageUrl == null) {
            image.setVisibility(View.GONE);
        } else {
            // Glide shows the default art while loading and if loading fails.
            Glide.with(list).load(imageUrl).placeholder(appConfig.albumArtDefaultDrawable).error(appConfig.albumArtDefaultDrawable).into(image);
        }
        list.addView(row);
        return row;
    }

    /**
     * The artist's extra links, label to address, in the backend's order.
     */
    public HashMap<String, String> getArtistUrls(String artist) {
        // Asks the backend's artist address for a JSON object whose keys are labels and whose
        // values are addresses.
        Map<String, String> params = new HashMap<>();
        params.put("artist", artist);
        LinkedHashMap<String, String> links = new LinkedHashMap<>();
        try {
            JSONObject answer = new JSONObject(request("GET", appConfig.urls.api + "/artist", params));
            for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
                String label = keys.next();
                links.put(label, answer.getString(label));
            }
        } catch (Exception e) {
            // On failure the links read so far are returned, or an empty map.
            Log.d(appConfig.DEBUG_TAG, "getArtistUrls: " + e);
        }
        return links;
    }

    /**
     * Checks the user's name and password with the backend; on success keeps the auth token.
     */
    public boolean checkLogin(String username, String password) {
        // Empty or null credentials return false without any request.
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            return false;
        }
        Map<String, String> params = new HashMap<>();
        params.put("callSign", appConfig.callSign);
        params.put("username", username);
        params.put("password", password);
        try {
            // The stored token is replaced only when the answer carries one; any failure leaves it
            // as it was.
            appConfig.authToken = new JSONObject(request("POST", appConfig.urls.api + "/login", params)).getString("authToken");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void openShareSheet(Activity activity) {
        // The slogan fills the share_text string.
        String text = activity.getString(R.string.share_text, appConfig.stationSlogan);
        if (appConfig.enableAppStoreLinkShare) {
            // Adds the app's store page, built from its package name.
            text += " https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        // A chooser lets the user pick the app to share with.
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share)));
    }

    /** Reads a stream to its end, as text in the charset given, and closes it. */
    static String readAll(InputStream stream, String charset) throws IOException {
        // try-with-resources closes the stream on success and on failure.
        try (InputStream in = stream) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies 4 KB at a time until read reports the end.
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            // Decodes once at the end, so multibyte characters split across buffers come out
            // whole.
            return body.toString(charset);
        }
    }

    /**
     * Sends one request on a new thread and waits for it, as the app's other requests do. Returns
     * the answer's body, or null when it fails or the answer is not 200.
     */
    public String request(String method, String address, Map<String, String> params) {
        // A one-slot array carries the body out of the lambda, which cannot assign a local
        // variable.
        final String[] result = new String[1];
        Thread requestThread = new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                StringBuilder query = new StringBuilder();
                // Skips null values and URL-encodes keys and values as UTF-8. HashMap order
                // decides the parameter order, so {callSign=ABC, count=10} may give
                // "count=10&callSign=ABC".
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (param.getValue() != null) {
                        query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                                .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    }
                }
                boolean isPost = method.equals("POST");
                // GET puts the query on the address unless it is empty; POST keeps the address and
                // sends the query as the body.
                connection = (HttpURLConnection) new URL(isPost || query.length() == 0 ? address : address + "?" + query).openConnection();
                connection.setRequestMethod(method);
                if (isPost) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // The body is written and the stream closed before the response code is asked
                    // for.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(query.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Any status other than 200 leaves the result null.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    result[0] = readAll(connection.getInputStream(), "UTF-8");
                }
            } catch (Exception e) {
                // Exceptions are only logged, so callers see null.
                Log.d(appConfig.DEBUG_TAG, "request " + address + ": " + e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
        // start then join makes the call blocking: the caller waits for the whole exchange.
        requestThread.start();
        try {
            requestThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns whatever has been stored, possibly null
            // while the thread still runs.
            Thread.currentThread().interrupt();
        }
        return result[0];
    }
}
