/*
 * Builds one ProcessingContext from the device details and shared helpers and, on every call,
 * gives a fresh processor of each of the six kinds that context. The uploader tries them in this
 * order, but the six tag sets shown here have no tag in common, so the order does not change which
 * processor claims an artifact.
 */
package com.amazon.device.crashmanager.processor;

import com.amazon.device.crashmanager.utils.CrashDescriptorStorageUtil;
import com.amazon.device.utils.DetUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Makes a processor of each kind of artifact, all for the same device.
 */
public class DefaultArtifactProcessorFactory implements ArtifactProcessorFactory {
    private final ProcessingContext mContext;

    public DefaultArtifactProcessorFactory(final DetUtil detUtil, final String deviceType,
            final String deviceSerialNumber, final Map<String, String> extraDeviceInfo,
            final MetricsHeaderProcessorFactory metricsHeaderProcessorFactory,
            final CrashDescriptorStorageUtil crashDescriptorStorageUtil) {
        mContext = new ProcessingContext(detUtil, deviceType, deviceSerialNumber, extraDeviceInfo,
                metricsHeaderProcessorFactory, crashDescriptorStorageUtil);
    }

    @Override
    public List<ArtifactProcessor> constructArtifactProcessors() {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove processors.
        return Arrays.asList(new DiagnosticArtifactProcessor(mContext), new JavaCrashArtifactProcessor(mContext),
                new NativeCrashArtifactProcessor(mContext), new AnrArtifactProcessor(mContext),
                new SmvArtifactProcessor(mContext), new PinFailuresArtifactProcessor(mContext));
    }
}
