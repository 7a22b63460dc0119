/*
 * Builds the plain-text header: device type and serial, each extra entry in the map's iteration
 * order, content type, crash time in epoch milliseconds, and an upload tag if given.
 */
package com.amazon.device.utils;

import java.util.Map;

/**
 * Writes the header block that starts every upload to the crash server: one "Name: value" line
 * each, then a blank line.
 */
public class DetUtil {
    public String createHeader(final String deviceType, final String deviceSerialNumber,
            final Map<String, String> extraDeviceInfo, final String artifactTag, final long artifactTimeMillis,
            final String uploadTag) {
        final StringBuilder header = new StringBuilder();
        header.append("DeviceType: ").append(deviceType).append('\n');
        header.append("DeviceSerialNumber: ").append(deviceSerialNumber).append('\n');
        for (final Map.Entry<String, String> entry : extraDeviceInfo.entrySet()) {
            header.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
        }
        header.append("ContentType: ").append(artifactTag).append('\n');
        header.append("CrashTimeUTC: ").append(artifactTimeMillis).append('\n');
        // A null tag drops the whole line; other null values are written as the text "null" by
        // StringBuilder.
        if (uploadTag != null) {
            header.append("UploadTag: ").append(uploadTag).append('\n');
        }
        // The blank line parts the header from the artifact text that follows it.
        return header.append('\n').toString();
    }
}
