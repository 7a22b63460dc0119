package com.amazon.device.crashmanager.utils;

import android.content.SharedPreferences;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Keeps each uploaded crash descriptor in shared preferences with the time it was saved. A
 * descriptor is a duplicate while it is kept; one older than the maximum age is dropped, and past
 * the maximum number of entries the oldest are dropped.
 */
public class CrashDescriptorDedupeUtil implements CrashDescriptorStorageUtil {
    public static final int DEFAULT_MAX_ENTRIES = 100;
    public static final long DEFAULT_MAX_AGE_MILLIS = 7L * 24 * 3600 * 1000;

    private final SharedPreferences mSharedPreferences;
    private final int mMaxEntries;
    private final long mMaxAgeMillis;

    public CrashDescriptorDedupeUtil(final SharedPreferences sharedPreferences) {
        this(sharedPreferences, DEFAULT_MAX_ENTRIES, DEFAULT_MAX_AGE_MILLIS);
    }

    public CrashDescriptorDedupeUtil(final SharedPreferences sharedPreferences, final int maxEntries,
            final long maxAgeMillis) {
        mSharedPreferences = sharedPreferences;
        mMaxEntries = maxEntries;
        mMaxAgeMillis = maxAgeMillis;
    }

    @Override
    public synchronized boolean isDuplicate(final String crashDescriptor) {
        final long savedAt = mSharedPreferences.getLong(crashDescriptor, -1L);
        return savedAt >= 0 && System.currentTimeMillis() - savedAt < mMaxAgeMillis;
    }

    @Override
    public synchronized void saveCrashDescriptor(final String crashDescriptor) {
        final long now = System.currentTimeMillis();
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        final List<Map.Entry<String, Long>> kept = new ArrayList<Map.Entry<String, Long>>();
        for (final Map.Entry<String, ?> entry : mSharedPreferences.getAll().entrySet()) {
            final long savedAt = (Long) entry.getValue();
            if (entry.getKey().equals(crashDescriptor) || now - savedAt >= mMaxAgeMillis) {
                editor.remove(entry.getKey());
            } else {
                kept.add(new AbstractMap.SimpleEntry<String, Long>(entry.getKey(), savedAt));
            }
        }
        // With the new entry there may be one more than the maximum: drop the oldest of the rest.
        Collections.sort(kept, new Comparator<Map.Entry<String, Long>>() {
            @Override
            public int compare(final Map.Entry<String, Long> a, final Map.Entry<String, Long> b) {
                return Long.compare(a.getValue(), b.getValue());
            }
        });
        for (int i = 0; i < kept.size() + 1 - mMaxEntries; i++) {
            editor.remove(kept.get(i).getKey());
        }
        editor.putLong(crashDescriptor, now).commit();
    }
}
