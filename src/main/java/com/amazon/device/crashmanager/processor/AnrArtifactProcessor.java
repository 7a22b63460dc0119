/*
 * Claims the three application-not-responding tags; parsing, the duplicate check and the body all
 * come from ArtifactProcessor.
 */
package com.amazon.device.crashmanager.processor;

import java.util.Set;

/**
 * Processes application-not-responding reports.
 */
public class AnrArtifactProcessor extends ArtifactProcessor {
    public static final Set<String> ANR_ARTIFACT_TAGS = tags("data_app_anr", "system_app_anr", "system_server_anr");

    AnrArtifactProcessor(final ProcessingContext context) {
        super(ANR_ARTIFACT_TAGS, context);
    }
}
