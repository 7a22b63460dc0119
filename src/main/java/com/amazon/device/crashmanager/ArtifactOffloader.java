/*
 * Copies each pending artifact of every source, in list order, into its own text file in a folder
 * on external storage, so crashes can be taken off the device without a network. For each artifact
 * it writes the raw content, has the media scanner helper scan the file, and only then tells the
 * source that the artifact is handled, which moves that source's stored index past it. Toasts mark
 * the start and the end, and the final count goes into the metric event.
 */
package com.amazon.device.crashmanager;

import android.os.Environment;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.device.crashmanager.source.Artifact;
import com.amazon.device.crashmanager.source.ArtifactSource;
import com.amazon.device.utils.MediaScannerHelper;
import com.amazon.device.utils.StatusNotifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Writes the artifacts of its sources to files in the {@value #OFFLOAD_FOLDER} folder on external
 * storage, named with the device serial number, the tag and the time, and has each scanned so
 * that it shows over USB.
 */
public class ArtifactOffloader {
    public static final String OFFLOAD_FOLDER = "crashes";

    private final List<ArtifactSource> mSources;
    private final StatusNotifier mStatusNotifier;
    private final MediaScannerHelper mMediaScannerHelper;
    private final String mDeviceSerialNumber;

    public ArtifactOffloader(final List<ArtifactSource> sources, final StatusNotifier statusNotifier,
            final MediaScannerHelper mediaScannerHelper, final String deviceSerialNumber) {
        mSources = sources;
        mStatusNotifier = statusNotifier;
        mMediaScannerHelper = mediaScannerHelper;
        mDeviceSerialNumber = deviceSerialNumber;
    }

    /** Returns how many artifacts were written. */
    public int offloadArtifacts(final MetricEvent metricEvent) throws IOException {
        mStatusNotifier.fireToast("Crash offload started.");
        final File folder = new File(Environment.getExternalStorageDirectory(), OFFLOAD_FOLDER);
        // isDirectory is tested first because mkdirs returns false for a folder that already
        // exists, so only a folder that is missing and can't be made stops the run.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot make " + folder);
        }
        int offloaded = 0;
        for (final ArtifactSource source : mSources) {
            for (Artifact artifact = source.getNextArtifact(); artifact != null; artifact = source.getNextArtifact()) {
                // For serial "S1", tag "SYSTEM_TOMBSTONE" and time 1234 the name is
                // "S1_SYSTEM_TOMBSTONE_1234.txt"; an existing file of that name is overwritten.
                final File file = new File(folder, mDeviceSerialNumber + "_" + artifact.getTag() + "_"
                        + artifact.getCreationTimeMillis() + ".txt");
                final OutputStream out = new FileOutputStream(file);
                try {
                    out.write(artifact.getContent());
                } finally {
                    out.close();
                }
                // If the write throws, the IOException leaves the method before this line: the
                // artifact is not marked handled, so its source gives it again, and neither the
                // metric nor the finish toast is sent.
                mMediaScannerHelper.scanFile(file);
                source.artifactHandled(artifact);
                offloaded++;
            }
        }
        metricEvent.addCounter("numArtifactsOffloaded", offloaded);
        mStatusNotifier.fireToast("Crash offload finished: " + offloaded + " artifacts written.");
        return offloaded;
    }
}
