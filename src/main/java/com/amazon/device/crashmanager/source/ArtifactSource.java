package com.amazon.device.crashmanager.source;

import java.io.IOException;

/**
 * Gives the artifacts newer than its stored index, oldest first. The index moves only when the
 * caller says that it has handled an artifact, so an artifact that was not handled comes again.
 */
public interface ArtifactSource {
    /** The oldest artifact newer than the stored index, or null when there is none. */
    Artifact getNextArtifact() throws IOException;

    /** Moves the stored index to the artifact's time. */
    void artifactHandled(Artifact artifact);
}
