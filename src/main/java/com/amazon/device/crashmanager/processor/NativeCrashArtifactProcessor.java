/*
 * Claims the tombstone tag and the two native crash tags; all processing is the shared logic of
 * ArtifactProcessor.
 */
package com.amazon.device.crashmanager.processor;

import java.util.Set;

/**
 * Processes native crashes and their tombstones.
 */
public class NativeCrashArtifactProcessor extends ArtifactProcessor {
    public static final Set<String> NATIVE_CRASH_ARTIFACT_TAGS = tags("SYSTEM_TOMBSTONE", "data_app_native_crash", "system_app_native_crash");

    NativeCrashArtifactProcessor(final ProcessingContext context) {
        super(NATIVE_CRASH_ARTIFACT_TAGS, context);
    }
}
