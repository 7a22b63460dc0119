/*
 * Supplies a SystemTime time source: milliseconds since boot, counting deep sleep.
 */
package com.dp.utils;

import android.os.SystemClock;

public class DeviceUpTimeSource implements SystemTime.TimeSource
{
	@Override
	public long now() {
		return SystemClock.elapsedRealtime();
	}
}
