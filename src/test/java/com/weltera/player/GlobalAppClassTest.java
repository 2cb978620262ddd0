/*
 * Checks under Robolectric that the application makes a device uuid at start and stores it under
 * "device_uuid" in the "prefs" preferences. It passes that uuid to OneSignal as the external user
 * id only after a delay on the main looper. A later onCreate reads the stored value back instead
 * of making a new one.
 */
package com.weltera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.onesignal.OneSignal;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalAppClassTest {

    @Test
    public void deviceUuidIsMadeOnceAndHandedToPushAfterTheDelay() {
        OneSignal.setExternalUserId(null); // the stand-in's state outlives an earlier test's app
        GlobalAppClass app = (GlobalAppClass) RuntimeEnvironment.getApplication();
        String uuid = app.deviceUuid;
        assertNotNull(uuid);
        assertEquals(uuid, app.getSharedPreferences("prefs", 0).getString("device_uuid", null));

        // Nine seconds of main-looper time must leave the id unset and two more must set it, so
        // the posted hand-off has to fall between 9 and 11 seconds after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(OneSignal.getExternalUserId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(uuid, OneSignal.getExternalUserId());

        // the next start reads the kept uuid
        app.deviceUuid = null;
        // deviceUuid was cleared just above, so getting the same value back shows onCreate read
        // the preference rather than making a fresh uuid.
        app.onCreate();
        assertEquals(uuid, app.deviceUuid);
    }
}
