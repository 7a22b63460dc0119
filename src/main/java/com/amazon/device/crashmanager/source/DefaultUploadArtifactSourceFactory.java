/*
 * Gives a one-element list holding a new ramdump source; its progress lives in the settings store,
 * so a fresh source on each call resumes where the last one stopped.
 */
package com.amazon.device.crashmanager.source;

import java.util.Collections;
import java.util.List;

/**
 * The sources of the upload at boot: the ramdumps.
 */
public class DefaultUploadArtifactSourceFactory implements ArtifactSourceFactory {
    private final SettingsStore mSettingsStore;

    public DefaultUploadArtifactSourceFactory(final SettingsStore settingsStore) {
        mSettingsStore = settingsStore;
    }

    @Override
    public List<ArtifactSource> constructArtifactSources() {
        return Collections.<ArtifactSource>singletonList(new RamdumpArtifactSource(mSettingsStore));
    }
}
