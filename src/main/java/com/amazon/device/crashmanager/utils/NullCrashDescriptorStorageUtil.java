package com.amazon.device.crashmanager.utils;

/**
 * Remembers nothing: no crash is a duplicate, so every crash is uploaded.
 */
public class NullCrashDescriptorStorageUtil implements CrashDescriptorStorageUtil {
    @Override
    public boolean isDuplicate(final String crashDescriptor) {
        return false;
    }

    @Override
    public void saveCrashDescriptor(final String crashDescriptor) {
    }
}
