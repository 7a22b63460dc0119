package com.amazon.device.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Has written files scanned by the media scanner, so that they show when the device is connected
 * over USB.
 */
public class MediaScannerHelper {
    private final Context mContext;

    public MediaScannerHelper(final Context context) {
        mContext = context;
    }

    public void scanFile(final File file) {
        MediaScannerConnection.scanFile(mContext, new String[] {file.getAbsolutePath()}, null, null);
    }
}
