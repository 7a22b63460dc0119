package com.amazon.device.crashmanager.domain;

/**
 * Chooses the domain to which uploads go.
 */
public interface DomainChooser {
    Domain chooseDomain();
}
