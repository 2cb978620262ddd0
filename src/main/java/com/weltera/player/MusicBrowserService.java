/*
 * Serves radio stations and their streams to media browsers such as Android Auto, and plays them
 * with ExoPlayer through a media session. Station data comes from an XML config, first from a
 * cached copy and then from the network, and is kept in stationData, whose list positions form
 * media ids of the form station_stream, such as 1_2. Session callbacks, voice search and audio
 * focus changes all lead into mediaPlayFromId, mediaPause, mediaStop and mediaSkip, which share
 * currentMediaId, isPlaying and curTitle. For a live stream with a status URL, a timer polls that
 * URL each second and pushes song metadata and elapsed time to the session; other streams publish
 * fixed metadata from the config.
 */
package com.weltera.player;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.prof.rssparser.Article;
import com.prof.rssparser.Channel;
import com.prof.rssparser.OnTaskCompleted;
import com.prof.rssparser.Parser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MusicBrowserService extends MediaBrowserServiceCompat {
    private MediaSessionCompat mSession;
    private ExoPlayer player;
    private Boolean isPlaying = false;
    private Util util;
    /**
     * Created during construction, which runs on the main thread, so focus changes are delivered
     * on the main looper, the same thread the session callbacks use.
     */
    private Handler afChangeHandler = new Handler();
    private AudioFocusRequest audioFocusRequest;
    private GlobalAppClass appConfig;
    private Timer metadataChecker;
    /**
     * Replaced as a whole by each parseAutoConfig result; an index into this list is the first
     * half of every media id, so reordering it changes which station an id plays.
     */
    private ArrayList<AutoStation> stationData;
    /**
     * The first stream of the first station. It is also the target of onPlay and of a regained
     * audio focus, so it must always hold a station_stream pair that parses into two ints.
     */
    private String currentMediaId = "0_0";
    /**
     * Title last published for the current stream. The metadata poller compares against it to
     * detect a song change, and the poller and the playback path both write it.
     */
    private String curTitle = "";
    private final String ROOT_ID = "rootId";

    // Listener for audio focus changes
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int audioFocusChange) {
            if (audioFocusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                Log.d(appConfig.DEBUG_TAG, "Android Auto: AUDIOFOCUS_LOSS_TRANSIENT - Pausing player");
                mediaPause();
            } else if (audioFocusChange == AudioManager.AUDIOFOCUS_GAIN) {
                Log.d(appConfig.DEBUG_TAG, "Android Auto: AUDIOFOCUS_GAIN - Starting player");
                // Resumes whatever currentMediaId holds. Because focus is requested with delayed
                // gain allowed, this can also be the first real start of a play request that was
                // delayed earlier.
                mediaPlayFromId(currentMediaId);
            } else if (audioFocusChange == AudioManager.AUDIOFOCUS_LOSS) {
                Log.d(appConfig.DEBUG_TAG, "Android Auto: AUDIOFOCUS_LOSS - Stopping player");
                mediaStop();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        appConfig = (GlobalAppClass) getApplicationContext();
        util = new Util(this);
        // Marks the app as running in the car for other code that reads appConfig.
        appConfig.isInCarMode = true;
        stationData = new ArrayList<>();

        // See if we have a local config file
        String localConfigFileName = "android_auto_config";
        // Same file name that GetAutoConfigfromNetwork writes, so the stations saved on the
        // previous run can be browsed at once while the network copy loads.
        File cacheConfigFile = new File(getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/" + localConfigFileName);
        if (cacheConfigFile.exists()) {
            Log.d(appConfig.DEBUG_TAG, "Android Auto: Got config data from local storage");
            stationData = parseAutoConfig(cacheConfigFile);
        }

        // Update config from network
        Handler mainHandler = new Handler();
        Thread thread = new Thread(() -> {
            if (util.createAppConfig(null, null)) {
                try {
                    Log.d(appConfig.DEBUG_TAG, "Android Auto: Getting config data from network");
                    // the download is waited for here, off the main thread
                    File stationConfigFile = new GetAutoConfigfromNetwork().execute(appConfig.urls.configAuto).get();
                    // Main Thread (UIThread)
                    mainHandler.post(() -> stationData = parseAutoConfig(stationConfigFile));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.d(appConfig.DEBUG_TAG, "createAppConfig error");
            }
        });
        thread.start();
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // Stops the app's other player service so that two players do not run at once.
        stopService(new Intent(this, AudioPlayerService.class));
        // With delayed gain accepted, requestAudioFocus may return a delayed result.
        // mediaPlayFromId treats anything other than granted as an error, and afChangeListener
        // starts playback later on AUDIOFOCUS_GAIN.
        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(afChangeListener, afChangeHandler)
                .build();

        player = new ExoPlayer.Builder(this).build();

        mSession = new MediaSessionCompat(this, "mediaSession");
        // Publishing the token lets browser clients connect to this session.
        setSessionToken(mSession.getSessionToken());

        mSession.setCallback(new MediaSessionCompat.Callback() {

            @Override
            public void onPlay() {
                super.onPlay();
                mediaPlayFromId(currentMediaId);
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                super.onPlayFromMediaId(mediaId, extras);
                mediaPlayFromId(mediaId);
            }

            @Override
            public void onPrepareFromSearch(String query, Bundle extras) {
                super.onPrepareFromSearch(query, extras);
            }

            // Search play request
            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                super.onPlayFromSearch(query, extras);
                // Only these exact lowercase phrases select the first station's first stream
                // directly.
                if (query.equals("live stream") || query.equals("live streaming")) {
                    mediaPlayFromId("0_0");
                    return;
                }

                // Query match check
                for (int i1 = 0; i1 < stationData.size(); i1++) {
                    for (int i2 = 0; i2 < stationData.get(i1).getStationStreams().size(); i2++) {
                        if (stationData.get(i1).getStationStreams().get(i2).streamTitle.contains(query)) {
                            Log.d(appConfig.DEBUG_TAG, "Query match found: -> " + stationData.get(i1).getStationStreams().get(i2).streamTitle);
                            String mediaId = i1 + "_" + i2;
                            mediaPlayFromId(mediaId);
                            return;
                        } else {
                            Log.d(appConfig.DEBUG_TAG, "No query match found for -> " + query);

                        }
                    }
                }
            }

            @Override
            public void onPause() {
                super.onPause();
                mediaPause();
            }

            @Override
            public void onStop() {
                super.onStop();
                mediaStop();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                mediaSkip(1);
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                mediaSkip(-1);
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
            }

        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The poller is cancelled first so its timer thread does not touch the session after it is
        // released below.
        toggleMetadataChecker(false, 0);

        if (player != null) {
            player.release();
            player = null;
        }
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocusRequest(audioFocusRequest);
        mSession.setActive(false);
        mSession.release();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // These extras tell the browser that content styles are supported and give the style hints
        // to use for browsable and playable items.
        Bundle bundle = new Bundle();
        bundle.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
        bundle.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1);
        bundle.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);
        return new BrowserRoot(ROOT_ID, bundle);
    }

    @Override
    public void onLoadChildren(String parentMediaId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // detach() lets getMediaItems deliver the list through sendResult; here that happens
        // before this method returns.
        result.detach();
        getMediaItems(parentMediaId, result);
    }

    /**
     * At the root, one browsable item is built for each station, with the media id being its
     * index. Any other parent id is read as a station index, and that station's streams become
     * playable items with ids such as 2_0. A parent id that is not a number, or that is beyond the
     * list, throws.
     */
    private void getMediaItems(String parentMediaId, Result result) {
        ArrayList<MediaBrowserCompat.MediaItem> mediaItemArrayList = new ArrayList<>();
        if (parentMediaId.equals(ROOT_ID)) {
            for (int i = 0; i < stationData.size(); i++) {
                MediaDescriptionCompat mediaDescription = new MediaDescriptionCompat.Builder()
                        .setMediaId(String.valueOf(i))
                        .setTitle(stationData.get(i).getStationTitle())
                        .setIconUri(Uri.parse(stationData.get(i).getStationImageUrl()))
                        .build();
                mediaItemArrayList.add(new MediaBrowserCompat.MediaItem(mediaDescription, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }
        } else {
            int parentMediaIdInt = Integer.parseInt(parentMediaId);
            for (int i1 = 0; i1 < stationData.get(parentMediaIdInt).getStationStreams().size(); i1++) {
                // Only the first stream is labelled as the live one. For example, if station 2's
                // first stream is titled Morning, it is shown as Live Stream: Morning, unless its
                // title is already exactly Live Stream.
                String prefixString = "";
                if (i1 == 0 && !stationData.get(parentMediaIdInt).getStationStreams().get(i1).streamTitle.equals("Live Stream")) {
                    prefixString = "Live Stream: ";
                }
                MediaDescriptionCompat mediaDescription = new MediaDescriptionCompat.Builder()
                        .setMediaId(parentMediaIdInt + "_" + i1)
                        .setTitle(prefixString + stationData.get(parentMediaIdInt).getStationStreams().get(i1).streamTitle)
                        .setIconUri(Uri.parse(stationData.get(parentMediaIdInt).getStationStreams().get(i1).streamImageUrl))
                        .build();
                mediaItemArrayList.add(new MediaBrowserCompat.MediaItem(mediaDescription, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        }
        result.sendResult(mediaItemArrayList);
    }

    /**
     * Moves within the current station only, wrapping at both ends. With three streams, 0_2 plus 1
     * gives 3, which is past the last index 2, so it wraps to 0_0; 0_0 minus 1 gives -1, which
     * wraps to 0_2.
     */
    private void mediaSkip(int step) {
        int stationIndex, streamIndex;
        stationIndex = Integer.parseInt(currentMediaId.split("_")[0]);
        streamIndex = Integer.parseInt(currentMediaId.split("_")[1]) + step;
        if (streamIndex < 0) {
            streamIndex = stationData.get(stationIndex).getStationStreams().size() - 1;
        } else if (streamIndex > stationData.get(stationIndex).getStationStreams().size() - 1) {
            streamIndex = 0;
        }
        mediaPlayFromId(stationIndex + "_" + streamIndex);
    }

    /**
     * Stores the id before anything else, so onPlay or a later focus gain retries this id even
     * when this attempt fails for lack of focus or stations.
     */
    private void mediaPlayFromId(String mediaId) {
        currentMediaId = mediaId;
        int stationIndex = Integer.parseInt(mediaId.split("_")[0]);
        int streamIndex = Integer.parseInt(mediaId.split("_")[1]);
        if (stationData.size() > 0) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int audioFocusResult = am.requestAudioFocus(audioFocusRequest);
            if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // setMediaItem replaces whatever was loaded, so switching streams needs no
                // separate stop.
                MediaItem mediaItem = MediaItem.fromUri(stationData.get(stationIndex).getStationStreams().get(streamIndex).streamUrl);
                player.setMediaItem(mediaItem);
                player.prepare();
                player.setPlayWhenReady(true);
                mSession.setActive(true);
                isPlaying = true;

                // Live stream
                if (streamIndex == 0 && stationData.get(stationIndex).getStationStatusUrl().length() > 0) {
                    toggleMetadataChecker(true, stationIndex);
                    mSession.setPlaybackState(updatePlaybackState(isPlaying, 0L));
                } else {
                    toggleMetadataChecker(false, 0);
                    // Setting curTitle here means that after a live stream is chosen again, the
                    // poller sees a different title and publishes on its first tick.
                    curTitle = stationData.get(stationIndex).getStationStreams().get(streamIndex).streamTitle;
                    int finalStreamIndex1 = streamIndex;
                    int finalStreamIndex2 = streamIndex;
                    // Publishing happens on a background thread. The duration comes from the
                    // config: -1 for a first stream and 0 for podcast episodes added from the
                    // feed.
                    Thread thread = new Thread(() -> {
                        try {
                            setNowPlayingInfo(stationIndex, stationData.get(stationIndex).getStationStreams().get(finalStreamIndex1).streamTitle, null, null, stationData.get(stationIndex).getStationStreams().get(finalStreamIndex2).streamImageUrl, stationData.get(stationIndex).getStationStreams().get(finalStreamIndex2).streamDuration, 0L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    thread.start();
                }
            } else {
                setErrorState(getString(R.string.sorry_error));
            }
        } else {
            setErrorState(getString(R.string.sorry_error));
        }
    }

    /**
     * The player keeps its media item, so a later play reloads the stream from currentMediaId
     * rather than resuming at the paused spot.
     */
    private void mediaPause() {
        toggleMetadataChecker(false, 0);
        isPlaying = false;
        player.setPlayWhenReady(false);
        mSession.setPlaybackState(updatePlaybackState(isPlaying, 0L));
    }

    private void mediaStop() {
        toggleMetadataChecker(false, 0);
        isPlaying = false;
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        mSession.setPlaybackState(updatePlaybackState(isPlaying, 0L));
    }

    /**
     * Publishes metadata, tells browsers that this station's children changed, and then publishes
     * the playback state with playbackTime as the position. It is called from the poller's timer
     * thread and from short-lived worker threads. artist and album may be null for fixed streams.
     */
    private void setNowPlayingInfo(int stationId, String title, String artist, String album, String artwork, long duration, long playbackTime) {
        Log.d(appConfig.DEBUG_TAG, String.format("Android Auto: setNowPlayingInfo: stationId:%d, title:%s, artist:%s, album:%s, albumArtUrl:%s, duration:%d, elapsed:%d", stationId, title, artist, album, artwork, duration, playbackTime));
        mSession.setMetadata(new MediaMetadataCompat.Builder()
                .putText(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putText(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putText(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artwork)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .build());
        notifyChildrenChanged(String.valueOf(stationId));
        mSession.setPlaybackState(updatePlaybackState(isPlaying, playbackTime));
    }

    /**
     * Keeps at most one poller: enabling cancels any existing timer before a new one is made, and
     * disabling cancels it. A second cancel on the same timer has no effect, so repeated disables
     * are harmless. stationIndex is read only when enable is true.
     */
    private void toggleMetadataChecker(Boolean enable, int stationIndex) {
        Log.d(appConfig.DEBUG_TAG, "Android Auto: toggleMetadataChecker: " + enable + " " + stationIndex);

        if (enable && stationData.get(stationIndex).getStationStatusUrl().length() > 0) {
            if (metadataChecker != null) {
                metadataChecker.cancel();
                metadataChecker.purge();
            }
            metadataChecker = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                        // The status document is fetched fresh on every tick and read from its
                        // first playlist element.
                        Document doc = builder.parse(new URL(stationData.get(stationIndex).getStationStatusUrl()).openStream());
                        NodeList nList = doc.getElementsByTagName("playlist");
                        Element eElement = (Element) nList.item(0);

                        // Metadata is pushed only for regular programme entries whose title
                        // differs from the last one published, so the once-per-second poll updates
                        // the session just once for each song change.
                        if (eElement.getElementsByTagName("programType").item(0).getTextContent().equals("PGM")
                                && !curTitle.equals(eElement.getElementsByTagName("title").item(0).getTextContent())) {
                            Log.d(appConfig.DEBUG_TAG, "Android Auto: Song change: " + curTitle + " => " + eElement.getElementsByTagName("title").item(0).getTextContent());
                            curTitle = eElement.getElementsByTagName("title").item(0).getTextContent();
                            // An empty cover falls back to the app's default album art.
                            String cover = eElement.getElementsByTagName("cover").item(0).getTextContent().length() > 0 ? eElement.getElementsByTagName("cover").item(0).getTextContent() : appConfig.urls.albumArtDefault;
                            String startTime = eElement.getElementsByTagName("programStartTS").item(0).getTextContent();
                            long playbackTime = getCurrentElapsed(startTime);

                            setNowPlayingInfo(
                                    stationIndex, eElement.getElementsByTagName("title").item(0).getTextContent(), eElement.getElementsByTagName("artist").item(0).getTextContent(), eElement.getElementsByTagName("album").item(0).getTextContent(), cover, Math.round(Float.parseFloat(eElement.getElementsByTagName("duration").item(0).getTextContent()) * 1000), playbackTime
                            );
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // Runs the first time immediately and then every 1000 ms on the timer's own thread.
            metadataChecker.scheduleAtFixedRate(task, 0, 1000);
        } else {
            if (metadataChecker != null) {
                metadataChecker.cancel();
                metadataChecker.purge();
            }
        }
    }

    /**
     * Only play, pause and skip actions are advertised, so clients show no stop or seek controls.
     * The position is given in milliseconds at normal speed.
     */
    PlaybackStateCompat updatePlaybackState(Boolean isPlaying, Long elapsed) {
        int stateInt = isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_PAUSE)
                .setState(stateInt, elapsed, 1.0F);

        return stateBuilder.build();
    }

    /**
     * Downloads the config URL line by line, joining the lines with newlines, and saves the text
     * to the same cache file that onCreate reads.
     */
    private class GetAutoConfigfromNetwork extends AsyncTask<URL, Void, File> {
        @Override
        protected File doInBackground(URL... apiurl) {
            String stationData = "";
            String localConfigFileName = "android_auto_config";
            File configFile = new File(getApplicationContext().getExternalCacheDir().getAbsolutePath(), localConfigFileName);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(apiurl[0].openStream()))) {
                StringBuilder sb = new StringBuilder();
                String pageLine;
                while ((pageLine = in.readLine()) != null) {
                    sb.append(pageLine).append('\n');
                }
                stationData = sb.toString();

                // The file is only opened for writing after the whole download has been read, so a
                // failed download leaves the previous cached copy untouched.
                try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(configFile.getAbsoluteFile()))) {
                    bufferedWriter.write(stationData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returned even after a failure, in which case it points at the older cached copy or
            // at a file that does not exist, and parsing it then yields an empty or partial list.
            return configFile;
        }
    }

    /**
     * Reads each station element into an AutoStation. A station whose pOnDemandRssSrc text is not
     * empty also fetches the podcast RSS feed asynchronously and is only added to the returned
     * list when that fetch completes or fails. Callers keep this same list object, so such
     * stations can appear in stationData after this method has returned.
     */
    private ArrayList<AutoStation> parseAutoConfig(File configFile) {
        ArrayList<AutoStation> stationDataParsed = new ArrayList<>();
        // A station missing any tag read below makes item(0) null. The resulting exception ends
        // the loop, and the stations gathered so far are returned.
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.parse(configFile);
            doc.getDocumentElement().normalize();
            NodeList nList = doc.getElementsByTagName("station");

            // Each station enters the group once and leaves it once: at once for plain stations,
            // and in the feed callback or error handler for stations with on-demand content.
            DispatchGroup dispatchGroup = new DispatchGroup();
            for (int i = 0; i < nList.getLength(); i++) {
                dispatchGroup.enter();
                Element stationDetails = (Element) nList.item(i);
                String stationCallSign = stationDetails.getElementsByTagName("stationcallsign").item(0).getTextContent();
                String stationTitle = stationDetails.getElementsByTagName("stationtitle").item(0).getTextContent();
                String stationImageSrc = stationDetails.getElementsByTagName("stationimage").item(0).getTextContent();
                String stationStatusUrl = stationDetails.getElementsByTagName("stationstatusurl").item(0).getTextContent();

                // On demand
                if (stationDetails.getElementsByTagName("pOnDemandRssSrc").item(0).getTextContent().length() > 0) {
                    ArrayList<AutoStream> stationStreamTemp = new ArrayList<>();
                    NodeList stationStreams = stationDetails.getElementsByTagName("stationstreams");
                    for (int x = 0; x < stationStreams.getLength(); x++) {
                        Element streamList0 = (Element) stationStreams.item(0);
                        NodeList streamList = streamList0.getElementsByTagName("stream");
                        for (int i1 = 0; i1 < streamList.getLength(); i1++) {
                            Element eElement = (Element) streamList.item(i1);
                            String streamTitle = eElement.getElementsByTagName("streamtitle").item(0).getTextContent();
                            String streamImage = eElement.getElementsByTagName("streamimage").item(0).getTextContent();
                            // Seconds are rounded first and then scaled, so 90.6 becomes 91 and
                            // then 91000 ms.
                            long streamDuration = Math.round(Float.parseFloat(eElement.getElementsByTagName("streamduration").item(0).getTextContent())) * 1000L;
                            String streamUrl = eElement.getElementsByTagName("streamurl").item(0).getTextContent();
                            // The first stream is treated as live and has no length, marked by -1.
                            if (i1 == 0) {
                                streamDuration = -1;
                            }
                            AutoStream stream = new AutoStream(i1, streamTitle, streamImage, streamDuration, streamUrl);
                            stationStreamTemp.add(stream);
                        }
                    }
                    Parser parser = new Parser.Builder().build();
                    // The station's position in the config is kept in AutoStation even though the
                    // callback may add it to the list after stations that come later.
                    int finalI = i;
                    parser.onFinish(new OnTaskCompleted() {
                        @Override
                        public void onTaskCompleted(Channel channel) {
                            List<Article> allArticles = new ArrayList<Article>((channel.getArticles()));
                            for (int i1 = 0; i1 < allArticles.size(); i1++) {
                                // At most podcastLimitAuto episodes are added. Each is numbered by
                                // the list's current size, so the numbers continue after the
                                // config streams; each gets the default art if it has no image,
                                // and a duration of 0.
                                if (i1 < appConfig.podcastLimitAuto) {
                                    stationStreamTemp.add(new AutoStream(stationStreamTemp.size(), allArticles.get(i1).getTitle(), allArticles.get(i1).getImage() != null ? allArticles.get(i1).getImage() : appConfig.urls.albumArtDefault, 0L, allArticles.get(i1).getAudio()));
                                }
                            }
                            stationDataParsed.add(new AutoStation(finalI, stationCallSign, stationTitle, stationImageSrc, stationStatusUrl, stationStreamTemp));
                            dispatchGroup.leave();
                        }

                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                            // If the feed fails, the station is still added, with only its config
                            // streams.
                            stationDataParsed.add(new AutoStation(finalI, stationCallSign, stationTitle, stationImageSrc, stationStatusUrl, stationStreamTemp));
                            dispatchGroup.leave();
                        }
                    });
                    parser.execute(appConfig.urls.podcastRss.toString());

                    // Live stream and normal streams data
                } else {
                    ArrayList<AutoStream> stationStreamTemp = new ArrayList<>();
                    NodeList stationStreams = stationDetails.getElementsByTagName("stationstreams");
                    for (int x = 0; x < stationStreams.getLength(); x++) {
                        Element streamList0 = (Element) stationStreams.item(0);
                        NodeList streamList = streamList0.getElementsByTagName("stream");
                        for (int i1 = 0; i1 < streamList.getLength(); i1++) {
                            Element eElement = (Element) streamList.item(i1);
                            String streamTitle = eElement.getElementsByTagName("streamtitle").item(0).getTextContent();
                            String streamImage = eElement.getElementsByTagName("streamimage").item(0).getTextContent();
                            long streamDuration = Math.round(Float.parseFloat(eElement.getElementsByTagName("streamduration").item(0).getTextContent())) * 1000L;
                            String streamUrl = eElement.getElementsByTagName("streamurl").item(0).getTextContent();
                            if (i1 == 0) {
                                streamDuration = -1;
                            }
                            AutoStream stream = new AutoStream(i1, streamTitle, streamImage, streamDuration, streamUrl);
                            stationStreamTemp.add(stream);
                        }
                    }
                    stationDataParsed.add(new AutoStation(i, stationCallSign, stationTitle, stationImageSrc, stationStatusUrl, stationStreamTemp));
                    dispatchGroup.leave();
                }

                dispatchGroup.notify(new Runnable() {
                    @Override
                    public void run() {
                        // Refreshes the root list so browsers reload stations once the group's
                        // pending work is done.
                        notifyChildrenChanged(ROOT_ID);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stationDataParsed;
    }

    /**
     * Puts the session into the error state with the app error code and a message for the client
     * to show. Speed 0 means the position does not advance.
     */
    void setErrorState(String msg) {
        PlaybackStateCompat errorState = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_ERROR, 0L, 0F)
                .setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, msg)
                .build();
        mSession.setPlaybackState(errorState);
    }

    /**
     * Reads the programme start as local time in the same text format that localToGMT produces, so
     * both values are compared as clock readings. If the UTC clock shows 12:05:00 and the start
     * reads 12:00:00 on the same day, the result is 300000 ms. A start in the future gives 0.
     */
    private long getCurrentElapsed(String startTime) {
        // Elapsed
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
        Date startDate = null;
        try {
            startDate = format.parse(startTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long elapsed = localToGMT().getTime() - startDate.getTime();
        return elapsed < 0 ? 0 : elapsed;
    }

    /**
     * Formats the current instant as UTC clock text and parses it back with the default time zone,
     * so the returned Date carries the UTC clock reading as if it were local time, matching how
     * startTime is parsed.
     */
    private static Date localToGMT() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
        // Zulu time zone
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new Date(sdf.format(date));
    }
}
