/*
 * Checks CrashDescriptorDedupeUtil with room for two descriptors and a 60 s lifetime, backed by a
 * SharedPreferences file whose entries map a descriptor to its save time.
 */
package com.amazon.device.crashmanager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashDescriptorDedupeUtilTest {
    private final SharedPreferences preferences =
            RuntimeEnvironment.getApplication().getSharedPreferences("dedupe", Context.MODE_PRIVATE);

    @Test
    public void keepsAtMostTheNewestEntriesAndForgetsExpiredOnes() throws InterruptedException {
        final CrashDescriptorDedupeUtil util = new CrashDescriptorDedupeUtil(preferences, 2, 60_000);
        // Saved 120 s ago, twice the 60 s lifetime, so it no longer counts as a duplicate.
        preferences.edit().putLong("expired", System.currentTimeMillis() - 120_000).commit();
        assertFalse(util.isDuplicate("expired"));

        for (final String descriptor : new String[] {"a", "b", "c"}) {
            util.saveCrashDescriptor(descriptor);
            // Distinct save times give a definite oldest entry to evict.
            Thread.sleep(5);
        }

        assertFalse(util.isDuplicate("a"));
        assertTrue(util.isDuplicate("b"));
        assertTrue(util.isDuplicate("c"));
        // Only b and c remain; both the expired entry and a are gone.
        assertEquals(2, preferences.getAll().size());
    }
}
