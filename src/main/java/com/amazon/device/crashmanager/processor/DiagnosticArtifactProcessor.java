package com.amazon.device.crashmanager.processor;

import com.amazon.device.crashmanager.source.RamdumpArtifactSource;

import java.util.Set;

/**
 * Processes diagnostic artifacts: kernel logs and panics, system restarts, recovery logs and
 * ramdumps.
 */
public class DiagnosticArtifactProcessor extends ArtifactProcessor {
    public static final Set<String> DIAGNOSTIC_ARTIFACT_TAGS = tags("SYSTEM_LAST_KMSG", "SYSTEM_RESTART",
            "SYSTEM_RECOVERY_LOG", "APANIC_CONSOLE", "APANIC_THREADS", RamdumpArtifactSource.RAMDUMP_TAG);

    DiagnosticArtifactProcessor(final ProcessingContext context) {
        super(DIAGNOSTIC_ARTIFACT_TAGS, context);
    }
}
