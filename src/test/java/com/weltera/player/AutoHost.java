package com.weltera.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.IMediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Does the Android Auto host's part against MusicBrowserService: binds a MediaBrowserCompat client
 * to the service's real binder and browses; playback is driven through the service's session,
 * whose callback takes the host's commands (Robolectric has no media session service to carry
 * a controller's commands), and what the session publishes is read back from it.
 */
final class AutoHost {
    final MusicBrowserService service;
    final MediaBrowserCompat browser;
    final MediaSessionCompat.Callback controls;
    private final IMediaSession session;
    private final Object sessionImpl;
    private boolean connected;

    /** Connects to the service, with the app's config read from the stand-in at configPath. */
    AutoHost(String configPath) {
        GlobalAppClass app = AppHarness.app();
        app.getSharedPreferences("prefs", 0).edit().putString("config_url", AppHarness.server().baseUrl() + configPath).commit();
        // Maps this process's uid to the app's package, so the service accepts the connecting
        // client.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        service = Robolectric.buildService(MusicBrowserService.class).create().get();
        ComponentName name = new ComponentName(app, MusicBrowserService.class);
        // The SERVICE_INTERFACE intent makes onBind return the media browser binder that
        // MediaBrowserCompat expects.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                connected = true;
            }
        }, null);
        browser.connect();
        // connected is set only in onConnected, once the browser has bound and received its
        // session token.
        AppHarness.idleUntil(() -> connected, 10_000);
        try {
            // These field and method names must match MusicBrowserService and the support library.
            // A rename shows up here as an IllegalStateException.
            Field sessionField = MusicBrowserService.class.getDeclaredField("mSession");
            sessionField.setAccessible(true);
            MediaSessionCompat mediaSession = (MediaSessionCompat) sessionField.get(service);
            Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
            impl.setAccessible(true);
            sessionImpl = impl.get(mediaSession);
            java.lang.reflect.Method getCallback = sessionImpl.getClass().getMethod("getCallback");
            getCallback.setAccessible(true);
            // This is the callback the service registered, so calling it drives the service as the
            // host's commands would.
            controls = (MediaSessionCompat.Callback) getCallback.invoke(sessionImpl);
            // The extra binder gives the session's IMediaSession, from which the published
            // playback state is read.
            session = browser.getSessionToken().getExtraBinder();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The metadata the service last set on its session. */
    MediaMetadataCompat metadata() {
        try {
            Class<?> type = sessionImpl.getClass();
            // mMetadata is declared on MediaSessionImplApi21, so the loop walks up from the
            // runtime class until it reaches it.
            while (!type.getSimpleName().equals("MediaSessionImplApi21")) {
                type = type.getSuperclass();
            }
            Field metadata = type.getDeclaredField("mMetadata");
            metadata.setAccessible(true);
            return (MediaMetadataCompat) metadata.get(sessionImpl);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    PlaybackStateCompat state() {
        try {
            return session.getPlaybackState();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The items under a media id, as the host shows them. */
    List<MediaBrowserCompat.MediaItem> children(String parentId) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // A one-element array, so the anonymous callback can set the flag.
        boolean[] done = new boolean[1];
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parent, List<MediaBrowserCompat.MediaItem> children) {
                // onChildrenLoaded can be called more than once for a subscription, so the list
                // keeps only the last answer.
                items.clear();
                items.addAll(children);
                done[0] = true;
            }
        });
        AppHarness.idleUntil(() -> done[0], 10_000);
        // Unsubscribing ensures the next call for this id subscribes again and receives a fresh
        // load.
        browser.unsubscribe(parentId);
        return items;
    }

    /** The media id of the station with this title, once the stations are loaded. */
    String station(String title) {
        // Waits until exactly two stations are listed, the number the config used by these tests
        // yields.
        AppHarness.idleUntil(() -> children("rootId").size() == 2, 10_000);
        for (MediaBrowserCompat.MediaItem item : children("rootId")) {
            if (item.getDescription().getTitle().toString().equals(title)) {
                return item.getMediaId();
            }
        }
        throw new AssertionError("no station " + title);
    }

    String nowPlaying() {
        // Null until the service has set metadata on its session.
        return metadata() == null ? null : metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }
}
