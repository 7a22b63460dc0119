/*
 * Claims the three Java crash tags and leaves parsing, duplicate checking and the upload body to
 * ArtifactProcessor.
 */
package com.amazon.device.crashmanager.processor;

import java.util.Set;

/**
 * Processes Java crashes.
 */
public class JavaCrashArtifactProcessor extends ArtifactProcessor {
    public static final Set<String> JAVA_CRASH_ARTIFACT_TAGS = tags("data_app_crash", "system_app_crash", "system_server_crash");

    JavaCrashArtifactProcessor(final ProcessingContext context) {
        super(JAVA_CRASH_ARTIFACT_TAGS, context);
    }
}
