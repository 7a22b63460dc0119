/*
 * Gathers the inputs that every processor needs, so DefaultArtifactProcessorFactory builds it once
 * and each processor reads its package-private fields directly.
 */
package com.amazon.device.crashmanager.processor;

import com.amazon.device.crashmanager.utils.CrashDescriptorStorageUtil;
import com.amazon.device.utils.DetUtil;

import java.util.Map;

/**
 * What every processor of one upload shares: the device it describes and where it counts and
 * checks what it processes.
 */
class ProcessingContext {
    final DetUtil detUtil;
    final String deviceType;
    final String deviceSerialNumber;
    final Map<String, String> extraDeviceInfo;
    /**
     * Called for each processed artifact, before the duplicate check, to count it by tag and
     * origin.
     */
    final MetricsHeaderProcessorFactory metricsHeaderProcessorFactory;
    /**
     * Processors only ask it isDuplicate; they do not save descriptors to it.
     */
    final CrashDescriptorStorageUtil crashDescriptorStorageUtil;

    ProcessingContext(final DetUtil detUtil, final String deviceType, final String deviceSerialNumber,
            final Map<String, String> extraDeviceInfo, final MetricsHeaderProcessorFactory metricsHeaderProcessorFactory,
            final CrashDescriptorStorageUtil crashDescriptorStorageUtil) {
        this.detUtil = detUtil;
        this.deviceType = deviceType;
        this.deviceSerialNumber = deviceSerialNumber;
        this.extraDeviceInfo = extraDeviceInfo;
        this.metricsHeaderProcessorFactory = metricsHeaderProcessorFactory;
        this.crashDescriptorStorageUtil = crashDescriptorStorageUtil;
    }
}
