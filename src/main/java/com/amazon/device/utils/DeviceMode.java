/*
 * Defines three device modes, each holding the lowercase name string that getName returns.
 */
package com.amazon.device.utils;

/**
 * Device modes.
 */
public enum DeviceMode {
    DEMO("demo"),
    NORMAL("normal"),
    KET("ket");

    private final String mName;

    private DeviceMode(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
