/*
 * Stand-in for the metrics client library, which is not served by any registry: a factory that
 * records nothing.
 */
package com.amazon.client.metrics;

public class NullMetricsFactory implements MetricsFactory {
    @Override
    public MetricEvent createMetricEvent(final String program, final String source) {
        return new MetricEvent(program, source);
    }

    @Override
    public void record(final MetricEvent event) {
    }
}
