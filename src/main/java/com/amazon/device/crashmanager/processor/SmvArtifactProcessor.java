/*
 * Claims the two StrictMode violation tags and adds nothing to the processing in
 * ArtifactProcessor.
 */
package com.amazon.device.crashmanager.processor;

import java.util.Set;

/**
 * Processes StrictMode violations.
 */
public class SmvArtifactProcessor extends ArtifactProcessor {
    public static final Set<String> SMV_ARTIFACT_TAGS = tags("data_app_strictmode", "system_app_strictmode");

    SmvArtifactProcessor(final ProcessingContext context) {
        super(SMV_ARTIFACT_TAGS, context);
    }
}
