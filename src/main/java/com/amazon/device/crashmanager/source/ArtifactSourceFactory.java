package com.amazon.device.crashmanager.source;

import java.util.List;

/**
 * Makes the sources whose artifacts an upload or offload handles, in the order they are handled.
 */
public interface ArtifactSourceFactory {
    List<ArtifactSource> constructArtifactSources();
}
