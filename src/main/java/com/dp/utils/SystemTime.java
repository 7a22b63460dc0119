package com.dp.utils;

/**
 * Sources of the current time.
 */
public final class SystemTime {
    /**
     * Gives the current time in milliseconds.
     */
    public interface TimeSource {
        long now();
    }

    private SystemTime() {
    }
}
