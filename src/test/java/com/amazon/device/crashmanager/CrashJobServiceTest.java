/*
 * Drives CrashJobService under Robolectric as the system would: intents to onStartCommand for
 * manual upload and offload, and onStartJob for scheduled jobs. Each test changes one thing on the
 * device prepared by CrashManagerTestBase (account, Wi-Fi, endpoint property). It then checks what
 * reached the local crash server, the indexes saved in settings, metric log lines, status
 * broadcasts, toasts and written files. Each call to the helpers builds a fresh service, so state
 * carried between runs lives only in preferences, DropBox and files.
 */
package com.amazon.device.crashmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.job.JobParameters;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.Settings;

import com.amazon.device.crashmanager.source.SettingsStore.SettingsKey;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class CrashJobServiceTest extends CrashManagerTestBase {

    private CrashJobService service() {
        // create() runs onCreate, so the service is set up before a command or job reaches it.
        return Robolectric.buildService(CrashJobService.class).create().get();
    }

    private void uploadManually(final String uploadTag) {
        // The upload tag travels in the intent extra; a null tag means no UploadTag header line is
        // expected.
        service().onStartCommand(new Intent("com.amazon.device.crashmanager.UPLOAD_CRASHES")
                .putExtra("UPLOAD_REASON_KEY", uploadTag), 0, 1);
    }

    /** Starts the job and returns whether the service said that it finished it. */
    private boolean runJob(final int jobId, final String uploadTag) {
        final PersistableBundle extras = new PersistableBundle();
        extras.putString("UPLOAD_REASON_KEY", uploadTag);
        final CrashJobService service = service();
        // Only the job id and extras carry values; every other constructor argument is left empty
        // or false.
        service.onStartJob(new JobParameters(null, null, jobId, extras, null, null, 0, false, false, false, null, null, null));
        // True only if the service called jobFinished for this job.
        return shadowOf(service).getIsJobFinished();
    }

    @Test
    public void manualUploadSendsEachNewCrashOnceWithItsHeader() {
        addCrash("data_app_crash", now - 3000, javaCrash("com.example.app", "java.lang.IllegalStateException: boom"));
        // netstats is not a crash tag, so only the other two entries are expected to be uploaded,
        // oldest first.
        addCrash("netstats", now - 2000, "not a crash");
        addCrash("SYSTEM_TOMBSTONE", now - 1000, "signal 11 (SIGSEGV)");

        uploadManually("debugButton");

        final List<String> bodies = bodies();
        assertEquals(2, bodies.size());
        assertTrue(bodies.get(0).startsWith("DeviceType: " + DEVICE_TYPE + "\nDeviceSerialNumber: " + DSN + "\n"));
        // The RSM group from the account is expected under two header names, and the encryption
        // state comes from the ro.crypto.state property.
        for (final String line : Arrays.asList("rsmGroupName: group7", "remoteSettingsGroup: group7",
                "encryptionState: encrypted", "ContentType: data_app_crash", "CrashTimeUTC: " + (now - 3000),
                "UploadTag: debugButton\n\nProcess: com.example.app", "java.lang.IllegalStateException: boom")) {
            assertTrue(line, bodies.get(0).contains(line));
        }
        assertTrue(bodies.get(1).contains("ContentType: SYSTEM_TOMBSTONE"));
        assertTrue(bodies.get(1).endsWith("\n\nsignal 11 (SIGSEGV)"));
        assertEquals(DEVICE_TYPE, server.getUploads().get(0).headers.getFirst("X-Device-Type"));
        // The index moves to the newest entry's time, now - 1000, so the skipped netstats entry is
        // passed as well.
        assertEquals(now - 1000, settings().getLong(SettingsKey.DROPBOX_TIME_INDEX_KEY, 0));
        assertTrue(metrics().contains("CrashUploadRequest.Manual.Success=1.0"));
        assertTrue(metrics().contains("numArtifactsUploaded=2.0"));
        assertTrue(metrics().contains("Artifact.data_app_crash.ThirdParty=1.0"));

        // All entries are now at or before the index, so a second run must add no upload.
        uploadManually("debugButton");
        assertEquals(2, server.getUploads().size());
    }

    @Test
    public void periodicJobUploadsAndFinishes() {
        addCrash("data_app_anr", now - 1000, "Process: com.example.app\n\nANR in com.example.app");

        assertTrue(runJob(CrashJobService.PERIODIC_UPLOAD_CRASH_JOB, null));

        assertEquals(1, server.getUploads().size());
        assertTrue(bodies().get(0).contains("ANR in com.example.app"));
        assertTrue(metrics().contains("CrashUploadRequest.Periodic.Success=1.0"));
    }

    @Test
    public void periodicJobSendsNothingWhenUsageMetricsOrTheUploadSettingAreOff() {
        addCrash("data_app_crash", now - 1000, javaCrash("com.example.app", "java.lang.Error"));

        // With usage metrics off, both periodic and boot jobs must upload nothing, yet still
        // report the job finished.
        Settings.Secure.putInt(app.getContentResolver(), "USAGE_METRICS_UPLOAD_ENABLED", 0);
        assertTrue(runJob(CrashJobService.PERIODIC_UPLOAD_CRASH_JOB, null));
        assertTrue(runJob(CrashJobService.BOOTUP_UPLOAD_CRASH_JOB, null));

        Settings.Secure.putInt(app.getContentResolver(), "USAGE_METRICS_UPLOAD_ENABLED", 1);
        // The uploadCrash system property is read as a setting; the test base clears it after each
        // test.
        System.setProperty("uploadCrash", "false");
        assertTrue(runJob(CrashJobService.PERIODIC_UPLOAD_CRASH_JOB, null));

        assertEquals(0, server.getUploads().size());
    }

    @Test
    public void spectatorJobUploadsWithTheRealDsnAndTheJobsTag() {
        // UseRealDSN is false, yet the spectator job is expected to send the account's real serial
        // number.
        System.setProperty("UseRealDSN", "false");
        addCrash("system_server_crash", now - 1000, javaCrash("system_server", "java.lang.NullPointerException"));

        assertTrue(runJob(CrashJobService.SPECTATOR_UPLOAD_CRASH_JOB, "spectator42"));

        assertTrue(bodies().get(0).contains("DeviceSerialNumber: " + DSN + "\n"));
        assertTrue(bodies().get(0).contains("UploadTag: spectator42\n"));
    }

    @Test
    public void anonymousIdStandsForAMissingDsnOnlyWhereARealOneIsNotRequired() {
        System.setProperty("UseRealDSN", "false");
        // Registers the account again with an empty serial number, so the device has none.
        registerAccount("");
        addCrash("data_app_crash", now - 2000, javaCrash("com.example.app", "java.lang.Error: one"));

        // Each later crash is added between runs with a newer time, so every run uploads exactly
        // one entry and upload i belongs to run i.
        runJob(CrashJobService.SPECTATOR_UPLOAD_CRASH_JOB, null);
        addCrash("data_app_crash", now - 1000, javaCrash("com.example.app", "java.lang.Error: two"));
        runJob(CrashJobService.PERIODIC_UPLOAD_CRASH_JOB, null);
        addCrash("data_app_crash", now, javaCrash("com.example.app", "java.lang.Error: three"));
        runJob(CrashJobService.PERIODIC_UPLOAD_CRASH_JOB, null);

        final List<String> dsns = Arrays.asList(server.getUploads().get(0).headers.getFirst("X-Device-Serial-Number"),
                server.getUploads().get(1).headers.getFirst("X-Device-Serial-Number"),
                server.getUploads().get(2).headers.getFirst("X-Device-Serial-Number"));
        // The spectator run is expected to send the UNKNOWN_DSN placeholder, and the two periodic
        // runs the same non-empty id that differs from it.
        assertEquals("UNKNOWN_DSN", dsns.get(0));
        assertFalse(dsns.get(1).equals("UNKNOWN_DSN") || dsns.get(1).isEmpty());
        assertEquals(dsns.get(1), dsns.get(2));
    }

    @Test
    public void bootJobAfterABuildChangeSkipsOlderArtifactsAndUploadsNewRamdumps() throws Exception {
        // A stored build of build-1 against the current build-2 marks a build change at boot.
        ShadowBuild.setVersionIncremental("build-2");
        settings().saveString(SettingsKey.VERSION_NUMBER, "build-1");
        // One ramdump an hour older than now and one a minute newer; only the newer is expected to
        // be uploaded.
        writeRamdump("old.bin", now - 3_600_000, "old ramdump");
        writeRamdump("new.bin", now + 60_000, "new ramdump");

        assertTrue(runJob(CrashJobService.BOOTUP_UPLOAD_CRASH_JOB, null));

        // Boot time is wall time minus elapsed realtime; the DropBox index is expected to land
        // within ten seconds of it, and the build map index to equal it.
        final long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        assertEquals(1, bodies().size());
        assertTrue(bodies().get(0).endsWith("\n\nnew ramdump"));
        assertTrue(bodies().get(0).contains("ContentType: RAMDUMP"));
        assertEquals("build-2", settings().getString(SettingsKey.VERSION_NUMBER, null));
        final long dropBoxIndex = settings().getLong(SettingsKey.DROPBOX_TIME_INDEX_KEY, 0);
        assertTrue(Math.abs(dropBoxIndex - bootTime) < 10_000);
        assertEquals(dropBoxIndex, settings().getLong(SettingsKey.MAP_BUILD_INDEX_KEY, 0));
        // The one-second tolerance allows for the file system keeping modification times coarsely.
        assertEquals(now + 60_000, settings().getLong(SettingsKey.RAMDUMP_TIME_INDEX_KEY, 0), 1000);
    }

    @Test
    public void betaDomainUploadsToItsOwnEndpointAndRecordsNoMetrics() throws Exception {
        // Drops the production endpoint so that only the beta one names the server.
        properties.remove("persist.crashmanager.endpoint.prod");
        setProperty("persist.crashmanager.endpoint.beta", server.getUrl());
        setProperty("persist.crashmanager.domain", "beta");
        addCrash("data_app_crash", now - 1000, javaCrash("com.example.app", "java.lang.Error"));

        uploadManually(null);

        assertEquals(1, server.getUploads().size());
        // An upload in the beta domain must log no metric line at all.
        assertEquals("", metrics());
    }

    @Test
    public void otherJobIdsAreFinishedAtOnce() {
        addCrash("data_app_crash", now - 1000, javaCrash("com.example.app", "java.lang.Error"));

        // A job id that is not an upload job is expected to finish at once, even with a crash
        // waiting.
        assertTrue(runJob(CrashJobService.OFFLOAD_CRASH_JOB, null));

        assertEquals(0, server.getUploads().size());
    }

    @Test
    public void noAccountUploadsUnderPlaceholdersAndSaysSo() {
        // With no account, the header expects UNKNOWN_DEVICE_TYPE and UNKNOWN_DSN, and a status
        // broadcast says so.
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        addCrash("data_app_crash", now - 1000, javaCrash("com.example.app", "java.lang.Error"));

        uploadManually(null);

        assertTrue(statusBroadcasts().contains("Device has no registered account."));
        assertTrue(bodies().get(0).startsWith("DeviceType: UNKNOWN_DEVICE_TYPE\nDeviceSerialNumber: UNKNOWN_DSN\n"));
    }

    @Test
    public void crashesOfTheMakersPackagesAreCountedApart() {
        // Gives the app's own package a signature; a crash in a process named after that package
        // with a ":remote" suffix must then be counted as FirstParty.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0a1b2c3d")};
        addCrash("data_app_crash", now - 1000, javaCrash(app.getPackageName() + ":remote", "java.lang.Error"));

        uploadManually(null);

        assertTrue(metrics().contains("Artifact.data_app_crash.FirstParty=1.0"));
    }

    @Test
    public void aCrashAlreadyUploadedIsSkippedAndPassed() {
        // Two entries with the same text: only one upload is expected, yet the index still moves
        // to the later one so the skipped copy is not tried again.
        addCrash("data_app_crash", now - 2000, javaCrash("com.example.app", "java.lang.Error: same"));
        addCrash("data_app_crash", now - 1000, javaCrash("com.example.app", "java.lang.Error: same"));

        uploadManually(null);

        assertEquals(1, server.getUploads().size());
        assertEquals(now - 1000, settings().getLong(SettingsKey.DROPBOX_TIME_INDEX_KEY, 0));
    }

    @Test
    public void aServerErrorLeavesTheIndexSoTheCrashGoesNextRun() throws Exception {
        // A loopback server on a free port that answers every request with 500 and no body.
        final HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        setProperty("persist.crashmanager.endpoint.prod", "http://127.0.0.1:" + failing.getAddress().getPort() + "/");
        addCrash("data_app_crash", now - 1000, javaCrash("com.example.app", "java.lang.Error"));
        try {
            uploadManually(null);
        } finally {
            failing.stop(0);
        }
        // After the failure the index stays at 0, so the same crash is due again on the next run.
        assertEquals(0, settings().getLong(SettingsKey.DROPBOX_TIME_INDEX_KEY, 0));
        assertTrue(metrics().contains("CrashUploadRequest.Manual.Failure.IOException=1.0"));

        // Pointing back at the working server, the crash left over from the failed run goes up.
        setProperty("persist.crashmanager.endpoint.prod", server.getUrl());
        uploadManually(null);
        assertEquals(1, server.getUploads().size());
    }

    @Test
    public void noEndpointFailsEachUpload() throws Exception {
        // Clearing every property removes the endpoint; only the encryption state is set again,
        // and the upload is expected to fail with IllegalStateException.
        properties.clear();
        setProperty("ro.crypto.state", "encrypted");
        addCrash("data_app_crash", now - 1000, javaCrash("com.example.app", "java.lang.Error"));

        uploadManually(null);

        assertTrue(metrics().contains("CrashUploadRequest.Manual.Failure.IllegalStateException=1.0"));
        assertEquals(0, settings().getLong(SettingsKey.DROPBOX_TIME_INDEX_KEY, 0));
    }

    @Test
    public void nothingGoesWithoutANetworkOrOverAMobileOne() {
        addCrash("data_app_crash", now - 1000, javaCrash("com.example.app", "java.lang.Error"));

        // First no network at all, then only a mobile one: a manual upload must send nothing
        // either way and leave the index at 0.
        connect(-1);
        uploadManually(null);
        connect(ConnectivityManager.TYPE_MOBILE);
        uploadManually(null);

        assertEquals(0, server.getUploads().size());
        assertEquals(0, settings().getLong(SettingsKey.DROPBOX_TIME_INDEX_KEY, 0));
        assertTrue(statusBroadcasts().contains("No network that uploads may use. Nothing was uploaded."));
    }

    @Test
    public void activeUploadCountersRiseOnceOnARunThatUploaded() {
        // A run with no crashes records no active-upload counter.
        uploadManually(null);
        assertFalse(metrics().contains("DAILY_ACTIVE_UPLOADS"));

        addCrash("data_app_crash", now - 2000, javaCrash("com.example.app", "java.lang.Error: one"));
        uploadManually(null);
        final String firstRun = metrics();
        for (final String counter : Arrays.asList("DAILY", "WEEKLY", "MONTHLY")) {
            assertTrue(counter, firstRun.contains(counter + "_ACTIVE_UPLOADS=1.0"));
        }

        addCrash("data_app_crash", now - 1000, javaCrash("com.example.app", "java.lang.Error: two"));
        uploadManually(null);
        // Looks only at the lines added after the second run: each counter may rise once, and the
        // third run must not log it again.
        assertFalse(metrics().substring(firstRun.length()).contains("ACTIVE_UPLOADS"));
    }

    @Test
    public void offloadWritesEachArtifactToStorageOnce() throws Exception {
        addCrash("data_app_crash", now - 3000, javaCrash("com.example.app", "java.lang.Error"));
        addCrash("data_app_anr", now - 2000, "ANR in com.example.app");
        writeRamdump("dump.bin", now - 1000, "ramdump bytes");
        // The same service instance takes both offload commands.
        final CrashJobService service = service();

        service.onStartCommand(new Intent("com.amazon.device.crashmanager.OFFLOAD_CRASHES"), 0, 1);
        // Runs what the service posted to the main looper, such as the toasts, before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        final File folder = new File(android.os.Environment.getExternalStorageDirectory(), "crashes");
        // Offloaded files are named serial number, content type and crash time joined by
        // underscores, with a .txt suffix.
        final File ramdump = new File(folder, DSN + "_RAMDUMP_" + (now - 1000) + ".txt");
        final File anr = new File(folder, DSN + "_data_app_anr_" + (now - 2000) + ".txt");
        assertEquals(3, folder.list().length);
        assertEquals("ramdump bytes", new String(Files.readAllBytes(ramdump.toPath()), StandardCharsets.UTF_8));
        assertEquals("ANR in com.example.app", new String(Files.readAllBytes(anr.toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(folder, DSN + "_data_app_crash_" + (now - 3000) + ".txt").isFile());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(anr.getAbsolutePath()));
        assertTrue(ShadowToast.showedToast("Crash offload started."));
        assertTrue(ShadowToast.showedToast("Crash offload finished: 3 artifacts written."));
        assertTrue(metrics().contains("numArtifactsOffloaded=3.0"));
        assertTrue(metrics().contains("CrashOffloadRequest.Success=1.0"));

        // A second offload finds nothing new: the folder still holds three files and the count
        // logged is 0.
        service.onStartCommand(new Intent("com.amazon.device.crashmanager.OFFLOAD_CRASHES"), 0, 2);
        assertEquals(3, folder.list().length);
        assertTrue(metrics().contains("numArtifactsOffloaded=0.0"));
    }
}
