/*
 * Stand-in for the metrics client library, which is not served by any registry: creates metric
 * events and records them.
 */
package com.amazon.client.metrics;

public interface MetricsFactory {
    MetricEvent createMetricEvent(String program, String source);

    void record(MetricEvent event);
}
