/*
 * Gives a single DropBox source over the entries whose tag is in the given set. A new source is
 * built on each call, but it reads and writes its index through the settings store, so progress
 * carries over from one build to the next.
 */
package com.amazon.device.crashmanager.source;

import android.os.DropBoxManager;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The sources of every upload but the one at boot: the DropBox entries of the given tags.
 */
public class DefaultNotBootupUploadArtifactSourceFactory implements ArtifactSourceFactory {
    private final SettingsStore mSettingsStore;
    private final DropBoxManager mDropBoxManager;
    private final Set<String> mDropBoxTags;

    public DefaultNotBootupUploadArtifactSourceFactory(final SettingsStore settingsStore,
            final DropBoxManager dropBoxManager, final Set<String> dropBoxTags) {
        mSettingsStore = settingsStore;
        mDropBoxManager = dropBoxManager;
        mDropBoxTags = dropBoxTags;
    }

    @Override
    public List<ArtifactSource> constructArtifactSources() {
        return Collections.<ArtifactSource>singletonList(
                new DropBoxArtifactSource(mSettingsStore, mDropBoxManager, mDropBoxTags));
    }
}
