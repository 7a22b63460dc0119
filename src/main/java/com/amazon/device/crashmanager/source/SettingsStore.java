package com.amazon.device.crashmanager.source;

/**
 * Interface for storing primitive data.
 */
public interface SettingsStore {
    /**
     * Fixed set of keys the store accepts, so a new stored value needs a new constant here. Each
     * getter returns the caller's default for a key that was never saved, so the caller decides
     * the starting value.
     */
    public static enum SettingsKey {
        // version number of this storage
        VERSION_NUMBER,
        
        // dropbox index
        DROPBOX_TIME_INDEX_KEY,

        // ramdump index
        RAMDUMP_TIME_INDEX_KEY,

        // map/build name index
        MAP_BUILD_INDEX_KEY
    }

    /**
     * Returns {@code String} that is previously stored by
     * {@link #saveString(SettingsKey, String)} method.
     * 
     * @param key
     *            key to find the stored string
     * @param defaultValue
     *            default value to be returned when stored value does not exists
     * @return stored string, or {@code defaultValue} if key cannot be found
     */
    public String getString(SettingsKey key, String defaultValue);

    /**
     * Save a {@code String} to the key-value store.
     * 
     * @param key
     *            key of the value to store
     * @param value
     *            {@code String} value to store
     */
    public void saveString(final SettingsKey key, String value);

    /**
     * Returns {@code long} that is previously stored by
     * {@link #saveLong(SettingsKey, long)} method.
     * 
     * @param key
     *            key to find the stored long
     * @param defaultValue
     *            default value to be returned when stored value does not exists
     * @return stored long, or {@code defaultValue} if key cannot be found
     */
    public long getLong(SettingsKey key, long defaultValue);

    /**
     * Save a {@code long} to the key-value store.
     * 
     * @param key
     *            key of the value to store
     * @param value
     *            {@code long} value to store
     */
    public void saveLong(final SettingsKey key, long value);
}
