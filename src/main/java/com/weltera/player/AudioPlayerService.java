/*
 * Owns the single ExoPlayer for the live stream, podcast files, prerolls and the blackout bed, and
 * keeps a foreground notification in step with it. Callers reach it through the binder's
 * getService(). mediaPlay records the media type, resets or looks up the now-playing text, starts
 * the player and restarts the update loops; mediaStop and mediaContinuePlay pause and resume it.
 * The player listener and the loops report out through broadcasts limited to this package.
 * mediaType and the now* fields are shared state, written on the main thread and read by the
 * listener, the loops and the notification.
 */
package com.weltera.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Plays the live stream, on-demand files, audio prerolls and the blackout bed with ExoPlayer, in
 * the foreground with a media notification. MainActivity binds to it and hears from it through
 * broadcasts: updateTransport, updateMetadata, updatePosition, filePlaybackEnded,
 * toggleStreamBackup, and prerollAudioEnded for FragmentPreroll.
 */
public class AudioPlayerService extends Service {
    private static final String CHANNEL_ID = "player";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Live status is polled every 5000 ms, after a first delay of appConfig.metadataUpdateOffset.
     */
    private static final long STATUS_INTERVAL_MS = 5000;

    private final IBinder binder = new AudioServiceBinder();
    /**
     * Results from the status Timer's background thread are posted here, so the now* fields and
     * the player are touched on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GlobalAppClass appConfig;
    private ExoPlayer player;
    /**
     * Starts empty, so the type checks in the listener and the loops match nothing until mediaPlay
     * sets a type.
     */
    private String mediaType = "";
    private Timer statusTimer;
    private Runnable positionUpdater;
    /**
     * nowStartTs stays null until a live status read succeeds; sendPosition relies on that to skip
     * live positions before then.
     */
    private String nowTitle = "", nowArtist = "", nowAlbum = "", nowCover = "", nowStartTs;
    /**
     * Start of the song on air in epoch milliseconds, parsed as UTC, and its length in
     * milliseconds, both from the status feed.
     */
    private long nowStartMs, nowDurationMs;

    /**
     * Returned by onBind, so a bound client can call this service's public methods directly.
     */
    public class AudioServiceBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appConfig = (GlobalAppClass) getApplicationContext();
        player = new ExoPlayer.Builder(this).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                sendTransport();
                // Only the end of a file or a preroll is reported; a live stream reaching its end
                // sends nothing beyond the transport update above.
                if (playbackState == Player.STATE_ENDED) {
                    if (mediaType.equals("ondemand")) {
                        broadcast(new Intent("filePlaybackEnded"));
                    } else if (mediaType.equals("preroll")) {
                        broadcast(new Intent("prerollAudioEnded"));
                    }
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                sendTransport();
                updateNotification();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Log.d(appConfig.DEBUG_TAG, "Player error (" + mediaType + "): " + error.getMessage());
                // A live stream error asks for a switch through toggleStreamBackup, and a failed
                // preroll is reported the same way as a finished one.
                if (mediaType.equals("live")) {
                    broadcast(new Intent("toggleStreamBackup"));
                } else if (mediaType.equals("preroll")) {
                    broadcast(new Intent("prerollAudioEnded"));
                }
            }
        });
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's play/pause action arrives here as a start command; any other start
        // only refreshes the notification.
        if (intent != null && "togglePlayback".equals(intent.getAction())) {
            if (isPlaying()) {
                mediaStop();
            } else {
                mediaContinuePlay();
            }
        }
        // updateNotification calls startForeground, so every start command puts the service back
        // in the foreground.
        updateNotification();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The loops stop before the player is released, so a pending position update cannot read a
        // released player.
        stopUpdates();
        player.release();
        super.onDestroy();
    }

    /**
     * Plays an address as "live", "ondemand", "preroll" or "blackout_rec", from startPositionMs.
     */
    public void mediaPlay(String url, String mediaType, int startPositionMs) {
        Log.d(appConfig.DEBUG_TAG, "mediaPlay " + mediaType + ": " + url);
        // Stopping the old loops first keeps the status Timer of a previous live stream from
        // running alongside the new media.
        stopUpdates();
        this.mediaType = mediaType;
        // The mode is also published in appConfig.currentStreamMode for the rest of the app.
        appConfig.currentStreamMode = mediaType;
        // Live begins with the localized live-stream title until a status read replaces it; every
        // other type begins blank.
        nowTitle = mediaType.equals("live") ? getString(R.string.live_stream) : "";
        nowArtist = nowAlbum = "";
        if (mediaType.equals("ondemand")) {
            // currentFilePlaying must hold "channel_show_file" indexes: "0_2_1" picks channel 0,
            // its third show and that show's second file. A malformed value makes parseInt or get
            // throw.
            String[] at = appConfig.currentFilePlaying.split("_");
            PodcastChannel channel = appConfig.podcasts.get(Integer.parseInt(at[0]));
            PodcastChannel.PodcastShow show = channel.channelShows.get(Integer.parseInt(at[1]));
            nowTitle = show.showFiles.get(Integer.parseInt(at[2])).title;
            nowArtist = show.title;
            nowAlbum = channel.title;
            // A show without its own image falls back to the channel's image.
            nowCover = show.image != null ? show.image : channel.image;
            sendMetadata();
        }
        // startPositionMs resumes a file partway; 0 plays from the start.
        player.setMediaItem(MediaItem.fromUri(url), startPositionMs);
        player.prepare();
        player.play();
        updateNotification();
        startUpdates();
    }

    public void mediaStop() {
        stopUpdates();
        player.pause();
        // Live is stopped as well as paused, which leaves the player idle, so the next
        // mediaContinuePlay prepares the stream afresh.
        if (mediaType.equals("live")) {
            player.stop();
        }
        sendTransport();
    }

    public void mediaContinuePlay() {
        // The player is idle after a live mediaStop or an error, and it must be prepared again
        // before play has any effect.
        if (player.getPlaybackState() == Player.STATE_IDLE) {
            player.prepare();
        }
        player.play();
        startUpdates();
    }

    public boolean isPlaying() {
        int state = player.getPlaybackState();
        // Buffering counts as playing while play is requested, so a toggle during buffering stops
        // playback rather than starting it.
        return player.getPlayWhenReady() && (state == Player.STATE_READY || state == Player.STATE_BUFFERING);
    }

    public void setVolume(float volume) {
        player.setVolume(volume);
    }

    public float getVolume() {
        return player.getVolume();
    }

    /**
     * Seeks the on-demand file to a percentage of its length.
     */
    public void seekTo(int percent) {
        long duration = player.getDuration();
        // A duration that is not known yet, or unknown as for a live stream, is not positive, and
        // then the seek is skipped.
        if (duration > 0) {
            // For a 180000 ms file, percent 25 gives 180000 * 25 / 100 = 45000 ms; multiplying in
            // long before dividing keeps the percentage from being rounded away.
            player.seekTo(duration * percent / 100);
        }
    }

    public void removeNotification() {
        // Leaving the foreground with STOP_FOREGROUND_REMOVE and cancelling the id removes the
        // notification, and the next updateNotification brings it back.
        stopForeground(STOP_FOREGROUND_REMOVE);
        getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
    }

    private void broadcast(Intent intent) {
        // setPackage keeps these broadcasts inside this app.
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    private void sendTransport() {
        // Buffering is reported only while play is requested; a paused player that is buffering
        // reads as paused.
        String state = player.getPlaybackState() == Player.STATE_BUFFERING && player.getPlayWhenReady() ? "buffering"
                : player.isPlaying() ? "playing" : "paused";
        broadcast(new Intent("updateTransport").putExtra("playerState", state));
    }

    private void sendMetadata() {
        broadcast(new Intent("updateMetadata").putExtra("title", nowTitle).putExtra("artist", nowArtist)
                .putExtra("album", nowAlbum).putExtra("cover", nowCover));
    }

    private void updateNotification() {
        // SINGLE_TOP reuses MainActivity when it is already at the top, instead of stacking
        // another instance.
        Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // While play is requested, the notification is ongoing and shows a pause action; otherwise
        // it can be dismissed and shows play. The action sends togglePlayback to onStartCommand.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(nowTitle.isEmpty() ? getString(R.string.app_name) : nowTitle)
                .setContentText(nowArtist)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(player.getPlayWhenReady())
                .addAction(player.getPlayWhenReady() ? R.drawable.pause_circle : R.drawable.play_circle,
                        getString(player.getPlayWhenReady() ? R.string.pause : R.string.play),
                        PendingIntent.getService(this, 0, new Intent(this, AudioPlayerService.class).setAction("togglePlayback"), PendingIntent.FLAG_IMMUTABLE))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0))
                .build();
        // Each call replaces the notification under the same id and keeps the media-playback
        // foreground type.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }

    /**
     * While live: polls the station's status for the song on air. While on demand: reports the
     * position every second.
     */
    private void startUpdates() {
        // Status is polled only for live media with a status address; the position loop below runs
        // for every media type.
        if (mediaType.equals("live") && appConfig.urls.status != null) {
            statusTimer = new Timer();
            // Timer runs readStatus on its own background thread, so the network and XML work stay
            // off the main thread.
            statusTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    readStatus();
                }
            }, appConfig.metadataUpdateOffset, STATUS_INTERVAL_MS);
        }
        positionUpdater = new Runnable() {
            @Override
            public void run() {
                sendPosition();
                // The runnable reposts itself every second, and stopUpdates ends the loop by
                // removing this same reference.
                mainHandler.postDelayed(this, 1000);
            }
        };
        mainHandler.post(positionUpdater);
    }

    private void stopUpdates() {
        // A cancelled Timer cannot be reused, so the field is cleared and startUpdates makes a new
        // one.
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
        if (positionUpdater != null) {
            mainHandler.removeCallbacks(positionUpdater);
            positionUpdater = null;
        }
    }

    private void readStatus() {
        try {
            // Reads the first playlist element of the status XML; a network or parse failure here
            // falls to the catch below and leaves the now-playing data unchanged.
            Element playlist = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new URL(appConfig.urls.status).openStream()).getElementsByTagName("playlist").item(0);
            String title = text(playlist, "title");
            String startTs = text(playlist, "programStartTS");
            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // programStartTS is day, English month abbreviation, year and 24-hour time, read as
            // UTC.
            long startMs = format.parse(startTs).getTime();
            // duration is in seconds and may be fractional: "215.5" becomes 215500 ms.
            long durationMs = Math.round(Float.parseFloat(text(playlist, "duration")) * 1000);
            String cover = text(playlist, "cover");
            // The new values are applied on the main thread, where mediaType may have changed
            // since the read began.
            mainHandler.post(() -> {
                // a status read while switching away from live comes to nothing
                if (!mediaType.equals("live") || title.equals(nowTitle) && startTs.equals(nowStartTs)) {
                    return;
                }
                nowTitle = title;
                nowArtist = text(playlist, "artist");
                nowAlbum = text(playlist, "album");
                // An empty cover element falls back to the station's default album art.
                nowCover = cover.isEmpty() ? appConfig.urls.albumArtDefault : cover;
                nowStartTs = startTs;
                nowStartMs = startMs;
                nowDurationMs = durationMs;
                sendMetadata();
                updateNotification();
            });
        } catch (Exception e) {
            Log.d(appConfig.DEBUG_TAG, "Status read failed: " + e);
        }
    }

    private void sendPosition() {
        Intent position = new Intent("updatePosition");
        if (mediaType.equals("live")) {
            // Until a status read gives the live song's start, no position is sent.
            if (nowStartTs == null) {
                return;
            }
            // Live elapsed time comes from the wall clock. A song that started 60000 ms ago
            // reports elapsed 60000 against the feed's duration, and elapsed can pass the duration
            // if the next status is late.
            position.putExtra("elapsed", System.currentTimeMillis() - nowStartMs).putExtra("duration", nowDurationMs).putExtra("startTs", nowStartTs);
        } else {
            // For on-demand media, nothing is sent until the player knows the file's length.
            if (player.getDuration() <= 0) {
                return;
            }
            position.putExtra("elapsed", player.getCurrentPosition()).putExtra("duration", player.getDuration());
        }
        broadcast(position);
    }

    private static String text(Element parent, String tag) {
        // Takes the first element with this tag anywhere under parent; a missing tag gives a null
        // item and so a NullPointerException.
        return parent.getElementsByTagName(tag).item(0).getTextContent();
    }
}
