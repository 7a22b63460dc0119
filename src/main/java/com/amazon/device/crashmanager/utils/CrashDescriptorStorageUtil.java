package com.amazon.device.crashmanager.utils;

/**
 * Remembers the descriptors of uploaded crashes, so that a crash already uploaded is not sent
 * again.
 */
public interface CrashDescriptorStorageUtil {
    boolean isDuplicate(String crashDescriptor);

    void saveCrashDescriptor(String crashDescriptor);
}
