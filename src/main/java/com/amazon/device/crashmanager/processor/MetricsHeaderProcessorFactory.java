package com.amazon.device.crashmanager.processor;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.device.crashmanager.utils.AmazonPackageLookup;

/**
 * Counts each processed artifact in the metric event by its tag, split by whether the process
 * named in its header belongs to one of the maker's packages.
 */
public class MetricsHeaderProcessorFactory {
    private final AmazonPackageLookup mAmazonPackageLookup;
    private final MetricEvent mMetricEvent;

    public MetricsHeaderProcessorFactory(final AmazonPackageLookup amazonPackageLookup, final MetricEvent metricEvent) {
        mAmazonPackageLookup = amazonPackageLookup;
        mMetricEvent = metricEvent;
    }

    void countArtifact(final String tag, final String processName) {
        // A process name such as "com.example:remote" runs in the package before the colon.
        final String packageName = processName == null ? null : processName.split(":")[0];
        final String origin = mAmazonPackageLookup.isAmazonPackage(packageName) ? ".FirstParty" : ".ThirdParty";
        mMetricEvent.incrementCounter("Artifact." + tag + origin, 1.0);
    }
}
