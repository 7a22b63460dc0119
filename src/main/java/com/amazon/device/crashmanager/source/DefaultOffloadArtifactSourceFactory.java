package com.amazon.device.crashmanager.source;

import android.os.DropBoxManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The sources of an offload: those of the boot upload (the ramdumps), then those of the other
 * uploads (the DropBox entries of the given tags).
 */
public class DefaultOffloadArtifactSourceFactory implements ArtifactSourceFactory {
    private final ArtifactSourceFactory mBootupSources;
    private final ArtifactSourceFactory mNotBootupSources;

    public DefaultOffloadArtifactSourceFactory(final SettingsStore settingsStore,
            final DropBoxManager dropBoxManager, final Set<String> dropBoxTags) {
        mBootupSources = new DefaultUploadArtifactSourceFactory(settingsStore);
        mNotBootupSources = new DefaultNotBootupUploadArtifactSourceFactory(settingsStore, dropBoxManager, dropBoxTags);
    }

    @Override
    public List<ArtifactSource> constructArtifactSources() {
        final List<ArtifactSource> sources = new ArrayList<ArtifactSource>(mBootupSources.constructArtifactSources());
        sources.addAll(mNotBootupSources.constructArtifactSources());
        return sources;
    }
}
