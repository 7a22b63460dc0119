/*
 * Reads device identity values from the user data of the first account of one account type,
 * waiting at most a set time for the account lookup. Each per-key fetch goes through
 * fetchUserData, which answers null when there is no account, the wait runs out or any exception
 * is thrown. The serial-number-or-anonymous fetch falls back to a random UUID kept in the default
 * shared preferences, and the language comes from the default locale instead of the account.
 */
package com.amazon.device.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.dp.logger.DPLogger;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Reads the device information from the device's registered account, blocking the caller for at
 * most the given time. The values are the account's user data; with no account they are null.
 */
public class BlockingAmazonDeviceUtil implements DeviceUtil {
    /**
     * Only accounts of this type are looked up; the test base registers its account under it.
     */
    public static final String ACCOUNT_TYPE = "com.amazon.account";
    public static final String DEVICE_TYPE_KEY = "device_type";
    public static final String DSN_KEY = "dsn";
    public static final String RSM_GROUP_KEY = "rsm_group";
    public static final String COUNTRY_OF_RESIDENCE_KEY = "country_of_residence";
    public static final String PREFERRED_MARKETPLACE_KEY = "preferred_marketplace";
    private static final String ANONYMOUS_DSN_KEY = "anonymousDeviceSerialNumber";
    private static final DPLogger log = new DPLogger("BlockingAmazonDeviceUtil");

    private final Context mContext;
    /**
     * Bounds how long each account lookup blocks the calling thread.
     */
    private final long mTimeoutMillis;

    public BlockingAmazonDeviceUtil(final Context context, final long timeoutMillis) {
        mContext = context;
        mTimeoutMillis = timeoutMillis;
    }

    @Override
    public String fetchDeviceType() {
        return fetchUserData(DEVICE_TYPE_KEY);
    }

    @Override
    public String fetchDeviceSerialNumber() {
        return fetchUserData(DSN_KEY);
    }

    @Override
    public synchronized String fetchDeviceSerialNumberOrAnonymous() {
        final String dsn = fetchDeviceSerialNumber();
        // An empty serial number counts as missing, the same as null.
        if (dsn != null && dsn.length() > 0) {
            return dsn;
        }
        // The anonymous id is made once and kept, so that every upload of this device carries it.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String anonymousDsn = preferences.getString(ANONYMOUS_DSN_KEY, null);
        if (anonymousDsn == null) {
            anonymousDsn = UUID.randomUUID().toString();
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // next call already finds the id.
            preferences.edit().putString(ANONYMOUS_DSN_KEY, anonymousDsn).apply();
        }
        return anonymousDsn;
    }

    @Override
    public String fetchRsmGroupName() {
        return fetchUserData(RSM_GROUP_KEY);
    }

    @Override
    public String fetchCountryOfResidence() {
        return fetchUserData(COUNTRY_OF_RESIDENCE_KEY);
    }

    @Override
    public String fetchPreferredMarketplace() {
        return fetchUserData(PREFERRED_MARKETPLACE_KEY);
    }

    @Override
    public String fetchDeviceLanguage() {
        return Locale.getDefault().toString();
    }

    private String fetchUserData(final String key) {
        final AccountManager accountManager = AccountManager.get(mContext);
        try {
            final Account[] accounts = accountManager.getAccountsByTypeAndFeatures(ACCOUNT_TYPE, null, null, null)
                    .getResult(mTimeoutMillis, TimeUnit.MILLISECONDS);
            // Only the first account found is read, and a key it lacks gives null.
            return accounts.length == 0 ? null : accountManager.getUserData(accounts[0], key);
        } catch (final Exception e) {
            log.warn("fetchUserData", "Could not read the registered account.", key, e);
            return null;
        }
    }
}
