/*
 * Drives CrashUploadService through onHandleIntent with each intent action it handles, then checks
 * what reached the server, what was written to storage and what was kept in settings. Each test
 * adds crashes or ramdumps through the base class helpers, sends one or two intents, and asserts
 * on the uploaded bodies, files or settings. Some tests set system properties, which
 * SettingBoolean reads as setting values.
 */
package com.amazon.device.crashmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.amazon.device.crashmanager.source.SettingsStore.SettingsKey;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.Arrays;

public class CrashUploadServiceTest extends CrashManagerTestBase {

    /**
     * A fresh service is built for each call; onHandleIntent runs on the calling thread, so all
     * work is done before the assertions run.
     */
    private void handle(final Intent intent) {
        Robolectric.buildService(CrashUploadService.class).create().get().onHandleIntent(intent);
    }

    @Test
    public void timedAndRequestedUploadsSendNewCrashes() {
        addCrash("data_app_crash", now - 2000, javaCrash("com.example.app", "java.lang.Error: one"));
        // The first crash is uploaded here, so the requested upload below should send only the
        // crash added after it, giving two bodies in all.
        handle(new Intent("ACTION_UPLOAD_CRASHES_TIMED"));
        addCrash("system_app_anr", now - 1000, "Process: com.android.phone\n\nANR");
        handle(new Intent("com.amazon.device.crashmanager.UPLOAD_CRASHES"));

        assertEquals(2, bodies().size());
        assertTrue(bodies().get(0).contains("java.lang.Error: one"));
        assertTrue(bodies().get(1).contains("ContentType: system_app_anr"));
    }

    @Test
    public void bootUploadAfterABuildChangeSendsRamdumpsFromAfterTheBoot() throws Exception {
        // A new incremental build is what the bootup upload is expected to store under
        // VERSION_NUMBER.
        ShadowBuild.setVersionIncremental("build-2");
        // One ramdump is an hour old and one is a minute ahead of now; only the later one counts
        // as after the boot.
        writeRamdump("old.bin", now - 3_600_000, "old ramdump");
        writeRamdump("new.bin", now + 60_000, "new ramdump");

        handle(new Intent("ACTION_UPLOAD_CRASH_ARTIFACTS_BOOTUP"));

        assertEquals(1, bodies().size());
        // The body is headers, a blank line, then the ramdump text.
        assertTrue(bodies().get(0).endsWith("\n\nnew ramdump"));
        // Boot time is taken as wall clock minus elapsed realtime; the 10 s margin covers the time
        // between the service run and this line.
        final long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        assertTrue(Math.abs(settings().getLong(SettingsKey.DROPBOX_TIME_INDEX_KEY, 0) - bootTime) < 10_000);
        assertEquals("build-2", settings().getString(SettingsKey.VERSION_NUMBER, null));
    }

    @Test
    public void pullUploadUsesTheRealDsnAndTheRequestsTag() {
        // Even with UseRealDSN off, the pull upload is expected to carry the device serial number.
        System.setProperty("UseRealDSN", "false");
        addCrash("data_app_crash", now - 1000, javaCrash("com.example.app", "java.lang.Error"));

        // The cast picks the CharSequence overload of putExtra, so the extra is stored as a
        // CharSequence.
        handle(new Intent("ACTION_UPLOAD_CRASHES_PULL").putExtra("UPLOAD_REASON_KEY", (CharSequence) "pull7"));

        assertTrue(bodies().get(0).contains("DeviceSerialNumber: " + DSN + "\n"));
        assertTrue(bodies().get(0).contains("UploadTag: pull7\n"));
    }

    @Test
    public void offloadWritesTheArtifactsToStorage() {
        addCrash("data_app_crash", now - 1000, javaCrash("com.example.app", "java.lang.Error"));

        handle(new Intent("com.amazon.device.crashmanager.OFFLOAD_CRASHES"));

        final File folder = new File(android.os.Environment.getExternalStorageDirectory(), "crashes");
        // The name is serial number, crash type and crash time; with now at 5000 the tail is
        // _data_app_crash_4000.txt.
        assertEquals(Arrays.asList(DSN + "_data_app_crash_" + (now - 1000) + ".txt"), Arrays.asList(folder.list()));
        assertEquals(0, server.getUploads().size());
    }

    @Test
    public void withDedupeOffACrashAlreadyUploadedIsSentAgain() {
        System.setProperty("DeDupeCrashes", "false");
        addCrash("data_app_crash", now - 2000, javaCrash("com.example.app", "java.lang.Error: same"));
        // Both crashes have the same text, so only the DeDupeCrashes setting above lets the second
        // be sent.
        addCrash("data_app_crash", now - 1000, javaCrash("com.example.app", "java.lang.Error: same"));

        handle(new Intent("ACTION_UPLOAD_CRASHES_TIMED"));

        assertEquals(2, server.getUploads().size());
    }

    @Test
    public void theLocksAreReleasedAfterTheRunAlsoWhenTheUploadFails() throws Exception {
        final WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        addCrash("data_app_crash", now - 1000, javaCrash("com.example.app", "java.lang.Error"));
        handle(new Intent("ACTION_UPLOAD_CRASHES_TIMED"));
        assertEquals(1, server.getUploads().size());
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(wifiManager).getActiveLockCount());

        // With the server down the second upload fails, so the time index must stay at the first
        // crash's time and the locks must still be released.
        server.stop();
        addCrash("data_app_crash", now, javaCrash("com.example.app", "java.lang.Error: two"));
        handle(new Intent("ACTION_UPLOAD_CRASHES_TIMED"));
        assertEquals(now - 1000, settings().getLong(SettingsKey.DROPBOX_TIME_INDEX_KEY, 0));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(wifiManager).getActiveLockCount());
    }
}
