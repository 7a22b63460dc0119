/*
 * Stand-in for the device's metrics service, which no registry serves and which runs only on the
 * maker's devices: recording an event writes it and its counters to the log.
 */
package com.amazon.client.metrics;

import android.content.Context;
import android.util.Log;

public class AndroidMetricsFactoryImpl implements MetricsFactory {
    private static AndroidMetricsFactoryImpl sInstance;

    public static synchronized AndroidMetricsFactoryImpl getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new AndroidMetricsFactoryImpl();
        }
        return sInstance;
    }

    @Override
    public MetricEvent createMetricEvent(final String program, final String source) {
        return new MetricEvent(program, source);
    }

    @Override
    public void record(final MetricEvent event) {
        Log.i("Metrics", event.toString());
    }
}
