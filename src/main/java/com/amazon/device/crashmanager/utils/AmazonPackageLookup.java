package com.amazon.device.crashmanager.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether a package is one of the maker's: one signed with the same key as this app.
 */
public class AmazonPackageLookup {
    private final Context mContext;

    public AmazonPackageLookup(final Context context) {
        mContext = context;
    }

    public boolean isAmazonPackage(final String packageName) {
        return packageName != null && mContext.getPackageManager().checkSignatures(
                mContext.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH;
    }
}
