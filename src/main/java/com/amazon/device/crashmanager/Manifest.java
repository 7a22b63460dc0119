/*
 * Exposes the crash manager's use permission name as a compile-time string constant.
 */
package com.amazon.device.crashmanager;

public final class Manifest {

    public static final class permission {
        public static final String USE_CRASH_MANAGER = "com.amazon.device.crashmanager.permission.USE_CRASH_MANAGER";
    }
}
