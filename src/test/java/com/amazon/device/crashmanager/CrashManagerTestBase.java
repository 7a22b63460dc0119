/*
 * Shared fixture for the crash manager tests. Before each test it resets the NetworkManager
 * singleton, runs AsyncTask work on the calling thread, starts CrashServer, writes system
 * properties to the file named by the GETPROP_FILE environment variable, registers an account and
 * connects Wi-Fi. After each test it stops the server, clears the setting system properties and
 * deletes that file. The helpers fill DropBox and the ramdump folder, and read back uploads,
 * metric log lines, settings and status broadcasts.
 */
package com.amazon.device.crashmanager;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.DropBoxManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.amazon.device.crashmanager.source.SettingsStore;
import com.amazon.device.crashmanager.source.SharedPreferencesSettingsStore;
import com.amazon.device.utils.BlockingAmazonDeviceUtil;
import com.amazon.device.utils.NetworkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.CrashServer;

/**
 * A device as the services find it: a registered account, a Wi-Fi network, the getprop stand-in
 * pointing the PROD endpoint at the stand-in crash server, and DropBox and ramdumps to fill.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CrashManagerTestBase {
    static final String DEVICE_TYPE = "A1TYPE";
    static final String DSN = "G000DSN";
    /**
     * System properties are shared by the whole JVM, so these are cleared after each test to keep
     * one test's overrides from reaching the next.
     */
    static final String[] SETTINGS = {"UseRealDSN", "DeDupeCrashes", "uploadCrash"};

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, String> properties = new TreeMap<String, String>();
    CrashServer server;
    /**
     * JUnit makes a new instance for each test method, so each test has its own now, and crash
     * times are offsets from it.
     */
    final long now = System.currentTimeMillis();

    @Before
    public void setUpDevice() throws IOException {
        // Each test is a new process: the process-wide NetworkManager starts anew.
        ReflectionHelpers.setStaticField(NetworkManager.class, "sInstance", null);
        // Runs AsyncTask work inline, so an upload has finished by the time onStartCommand or
        // onStartJob returns and the assertions can follow at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new CrashServer(0, null);
        setProperty("persist.crashmanager.endpoint.prod", server.getUrl());
        setProperty("ro.crypto.state", "encrypted");
        registerAccount(DSN);
        connect(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDownDevice() {
        server.stop();
        for (final String setting : SETTINGS) {
            System.clearProperty(setting);
        }
        // Deletes the property file so that the next test starts with only what it writes.
        new File(System.getenv("GETPROP_FILE")).delete();
    }

    /**
     * Rewrites the whole file from the sorted map on each call, one key=value line per property in
     * key order. A key removed from properties directly only leaves the file at the next call; the
     * beta-domain test removes one and then sets another.
     */
    void setProperty(final String key, final String value) throws IOException {
        properties.put(key, value);
        final StringBuilder text = new StringBuilder();
        for (final Map.Entry<String, String> property : properties.entrySet()) {
            text.append(property.getKey()).append('=').append(property.getValue()).append('\n');
        }
        Files.write(new File(System.getenv("GETPROP_FILE")).toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The account always has the same name and type, so a second call writes the new serial number
     * onto the account that setUpDevice registered. Device type and RSM group are fixed.
     */
    void registerAccount(final String dsn) {
        final AccountManager accountManager = AccountManager.get(app);
        final Account account = new Account("owner", BlockingAmazonDeviceUtil.ACCOUNT_TYPE);
        shadowOf(accountManager).addAccount(account);
        accountManager.setUserData(account, BlockingAmazonDeviceUtil.DEVICE_TYPE_KEY, DEVICE_TYPE);
        accountManager.setUserData(account, BlockingAmazonDeviceUtil.DSN_KEY, dsn);
        accountManager.setUserData(account, BlockingAmazonDeviceUtil.RSM_GROUP_KEY, "group7");
    }

    /** A connected network of the type; a negative type leaves the device with none. */
    void connect(final int type) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type leaves no active network; otherwise the network is connected and
        // available, with subtype 0.
        shadowOf(connectivityManager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    void addCrash(final String tag, final long time, final String text) {
        // Adds the entry under the given tag and time in the shadow DropBox, where the service
        // reads crashes from.
        shadowOf((DropBoxManager) app.getSystemService(Context.DROPBOX_SERVICE))
                .addData(tag, time, text.getBytes(StandardCharsets.UTF_8));
    }

    static String javaCrash(final String process, final String exception) {
        // Shapes the text like a Java crash entry: a Process line, a Flags line, a blank line, the
        // exception and one stack frame.
        return "Process: " + process + "\nFlags: 0x0\n\n" + exception + "\n\tat com.example.Main.run(Main.java:7)\n";
    }

    File writeRamdump(final String name, final long time, final String content) throws IOException {
        final File folder = new File(Environment.getExternalStorageDirectory(), "ramdump");
        folder.mkdirs();
        final File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        // The tests use the file's modification time as the ramdump's time when they compare it
        // with the saved indexes.
        file.setLastModified(time);
        return file;
    }

    SettingsStore settings() {
        // A new store over the default shared preferences on each call, so it reads whatever the
        // service has saved so far.
        return new SharedPreferencesSettingsStore(PreferenceManager.getDefaultSharedPreferences(app));
    }

    List<String> bodies() {
        final List<String> bodies = new ArrayList<String>();
        for (final CrashServer.Upload upload : server.getUploads()) {
            bodies.add(upload.body);
        }
        return bodies;
    }

    /** The metric events recorded, one line each. */
    String metrics() {
        final StringBuilder lines = new StringBuilder();
        // Metric events are read back from log lines under the Metrics tag, in the order they were
        // logged.
        for (final ShadowLog.LogItem item : ShadowLog.getLogsForTag("Metrics")) {
            lines.append(item.msg).append('\n');
        }
        return lines.toString();
    }

    List<String> statusBroadcasts() {
        final List<String> messages = new ArrayList<String>();
        for (final Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Keeps only upload-status broadcasts and reads their status extra.
            if (FirstPartyStatusNotifier.UPLOAD_STATUS_ACTION.equals(intent.getAction())) {
                messages.add(intent.getStringExtra("status"));
            }
        }
        return messages;
    }
}
