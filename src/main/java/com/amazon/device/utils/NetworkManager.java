package com.amazon.device.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/**
 * Keeps the device and its network up during an upload, and tells whether an upload may go over
 * the network that is connected now. One instance serves the whole process.
 */
public class NetworkManager {
    private static NetworkManager sInstance;

    private final Context mContext;

    private NetworkManager(final Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized NetworkManager instance(final Context context) {
        if (sInstance == null) {
            sInstance = new NetworkManager(context);
        }
        return sInstance;
    }

    public PowerManager.WakeLock createWakeLock(final String tag) {
        final PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
    }

    public void acquireWakeLock(final PowerManager.WakeLock wakeLock) {
        wakeLock.acquire();
    }

    /** A null or unheld lock is left alone. */
    public void releaseWakeLock(final PowerManager.WakeLock wakeLock) {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public WifiManager.WifiLock createWifiLock(final String tag) {
        final WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, tag);
    }

    public void acquireWifiLock(final WifiManager.WifiLock wifiLock) {
        wifiLock.acquire();
    }

    /** A null or unheld lock is left alone. */
    public void releaseWifiLock(final WifiManager.WifiLock wifiLock) {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * True when a network is connected and it is not a mobile (WAN) one, unless WAN is allowed.
     */
    public boolean isUploadAllowed(final boolean allowWANUpload) {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return false;
        }
        return allowWANUpload || network.getType() != ConnectivityManager.TYPE_MOBILE;
    }
}
