package com.amazon.device.crashmanager.processor;

import java.util.List;

/**
 * Makes the processors that turn artifacts into uploads.
 */
public interface ArtifactProcessorFactory {
    List<ArtifactProcessor> constructArtifactProcessors();
}
