/*
 * Scans the ramdump folder on each call and returns the file with the smallest modification time
 * above the stored index, read fully into memory and tagged RAMDUMP. Handling it stores that time,
 * so the next call picks the next newer file.
 */
package com.amazon.device.crashmanager.source;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The files of the {@value #RAMDUMP_FOLDER} folder on external storage, by their modification
 * time, indexed by {@link SettingsStore.SettingsKey#RAMDUMP_TIME_INDEX_KEY}.
 */
public class RamdumpArtifactSource implements ArtifactSource {
    public static final String RAMDUMP_TAG = "RAMDUMP";
    public static final String RAMDUMP_FOLDER = "ramdump";

    private final SettingsStore mSettingsStore;

    public RamdumpArtifactSource(final SettingsStore settingsStore) {
        mSettingsStore = settingsStore;
    }

    @Override
    public Artifact getNextArtifact() throws IOException {
        final long index = mSettingsStore.getLong(SettingsStore.SettingsKey.RAMDUMP_TIME_INDEX_KEY, 0L);
        // listFiles gives null when the folder is missing or can't be read, and the source then
        // has nothing to give.
        final File[] files = new File(Environment.getExternalStorageDirectory(), RAMDUMP_FOLDER).listFiles();
        File oldest = null;
        if (files != null) {
            for (final File file : files) {
                // Subfolders are ignored, and between files of equal time the first listed wins.
                // With index 100 and files at 90, 150 and 120, the file at 120 is returned.
                if (file.isFile() && file.lastModified() > index
                        && (oldest == null || file.lastModified() < oldest.lastModified())) {
                    oldest = file;
                }
            }
        }
        return oldest == null ? null
                : new Artifact(RAMDUMP_TAG, oldest.lastModified(), Artifact.readFully(new FileInputStream(oldest)));
    }

    @Override
    public void artifactHandled(final Artifact artifact) {
        mSettingsStore.saveLong(SettingsStore.SettingsKey.RAMDUMP_TIME_INDEX_KEY, artifact.getCreationTimeMillis());
    }
}
