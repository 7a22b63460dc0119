/*
 * Walks DropBox forward from the stored time index, passing over entries of other tags, and
 * returns the next matching entry as an Artifact read fully into memory. The stored index moves
 * only in artifactHandled.
 */
package com.amazon.device.crashmanager.source;

import android.os.DropBoxManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * The DropBox entries of the given tags, indexed by {@link SettingsStore.SettingsKey#DROPBOX_TIME_INDEX_KEY}.
 */
public class DropBoxArtifactSource implements ArtifactSource {
    private final SettingsStore mSettingsStore;
    private final DropBoxManager mDropBoxManager;
    private final Set<String> mTags;

    public DropBoxArtifactSource(final SettingsStore settingsStore, final DropBoxManager dropBoxManager,
            final Set<String> tags) {
        mSettingsStore = settingsStore;
        mDropBoxManager = dropBoxManager;
        mTags = tags;
    }

    @Override
    public Artifact getNextArtifact() throws IOException {
        long time = mSettingsStore.getLong(SettingsStore.SettingsKey.DROPBOX_TIME_INDEX_KEY, 0L);
        // A null tag asks DropBoxManager for the next entry of any tag after the given time, so
        // the tag filter is applied here.
        DropBoxManager.Entry entry = mDropBoxManager.getNextEntry(null, time);
        while (entry != null && !mTags.contains(entry.getTag())) {
            // Skipped entries advance only this local time, not the stored index, so each call
            // walks past them again until a matching entry is handled. Each skipped entry is
            // closed to release its file.
            time = entry.getTimeMillis();
            entry.close();
            entry = mDropBoxManager.getNextEntry(null, time);
        }
        if (entry == null) {
            return null;
        }
        try {
            final InputStream content = entry.getInputStream();
            return new Artifact(entry.getTag(), entry.getTimeMillis(),
                    content == null ? new byte[0] : Artifact.readFully(content));
        } finally {
            entry.close();
        }
    }

    @Override
    public void artifactHandled(final Artifact artifact) {
        mSettingsStore.saveLong(SettingsStore.SettingsKey.DROPBOX_TIME_INDEX_KEY, artifact.getCreationTimeMillis());
    }
}
