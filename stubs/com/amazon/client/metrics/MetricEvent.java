/*
 * Stand-in for the metrics client library, which is not served by any registry: an event of
 * named counters that a MetricsFactory records.
 */
package com.amazon.client.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetricEvent {
    private final String mProgram;
    private final String mSource;
    private final Map<String, Double> mCounters = new LinkedHashMap<String, Double>();

    MetricEvent(final String program, final String source) {
        mProgram = program;
        mSource = source;
    }

    public synchronized void addCounter(final String name, final double value) {
        mCounters.put(name, value);
    }

    public synchronized void incrementCounter(final String name, final double value) {
        final Double current = mCounters.get(name);
        mCounters.put(name, current == null ? value : current + value);
    }

    @Override
    public synchronized String toString() {
        return mProgram + "/" + mSource + " " + mCounters;
    }
}
