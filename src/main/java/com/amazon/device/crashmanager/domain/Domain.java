package com.amazon.device.crashmanager.domain;

/**
 * The crash server domains: production, and beta, whose metrics are not recorded.
 */
public enum Domain {
    PROD,
    BETA
}
