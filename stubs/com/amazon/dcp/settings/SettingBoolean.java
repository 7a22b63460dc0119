/*
 * Stand-in for the remote settings service, which no registry serves: the value is the Java
 * system property named by the key when it is set, else the default.
 */
package com.amazon.dcp.settings;

public class SettingBoolean {
    private final String mKey;
    private final boolean mDefault;

    public SettingBoolean(final String key, final boolean defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public boolean getValue() {
        final String value = System.getProperty(mKey);
        return value == null ? mDefault : Boolean.parseBoolean(value);
    }
}
