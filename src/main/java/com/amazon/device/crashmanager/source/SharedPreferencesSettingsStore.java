/*
 * Maps each SettingsStore call onto shared preferences under the key constant's name, so renaming
 * a constant loses the value stored under it.
 */
package com.amazon.device.crashmanager.source;

import android.content.SharedPreferences;

/**
 * Keeps the settings in shared preferences, each under its key's name.
 */
public class SharedPreferencesSettingsStore implements SettingsStore {
    private final SharedPreferences mSharedPreferences;

    public SharedPreferencesSettingsStore(final SharedPreferences sharedPreferences) {
        mSharedPreferences = sharedPreferences;
    }

    @Override
    public String getString(final SettingsKey key, final String defaultValue) {
        return mSharedPreferences.getString(key.name(), defaultValue);
    }

    @Override
    public void saveString(final SettingsKey key, final String value) {
        // commit writes to disk before returning, unlike apply, so a saved value is already stored
        // when the caller moves on.
        mSharedPreferences.edit().putString(key.name(), value).commit();
    }

    @Override
    public long getLong(final SettingsKey key, final long defaultValue) {
        return mSharedPreferences.getLong(key.name(), defaultValue);
    }

    @Override
    public void saveLong(final SettingsKey key, final long value) {
        mSharedPreferences.edit().putLong(key.name(), value).commit();
    }
}
