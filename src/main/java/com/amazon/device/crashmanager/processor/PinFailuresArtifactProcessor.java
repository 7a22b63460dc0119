/*
 * Claims the single certificate pin failure tag; parsing, duplicate checking and the body come
 * from ArtifactProcessor.
 */
package com.amazon.device.crashmanager.processor;

import java.util.Set;

/**
 * Processes certificate pin failures.
 */
public class PinFailuresArtifactProcessor extends ArtifactProcessor {
    public static final Set<String> PIN_FAILURE_ARTIFACT_TAGS = tags("exp_det_cert_pin_failure");

    PinFailuresArtifactProcessor(final ProcessingContext context) {
        super(PIN_FAILURE_ARTIFACT_TAGS, context);
    }
}
