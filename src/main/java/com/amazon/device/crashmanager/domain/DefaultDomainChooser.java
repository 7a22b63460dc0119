package com.amazon.device.crashmanager.domain;

import com.amazon.device.utils.GetProp;

/**
 * Chooses the domain named by the system property {@value #DOMAIN_PROPERTY}; PROD when it is unset
 * or names no domain.
 */
public class DefaultDomainChooser implements DomainChooser {
    public static final String DOMAIN_PROPERTY = "persist.crashmanager.domain";

    @Override
    public Domain chooseDomain() {
        final String name = new GetProp().getPropertyByName(DOMAIN_PROPERTY);
        for (final Domain domain : Domain.values()) {
            if (domain.name().equalsIgnoreCase(name)) {
                return domain;
            }
        }
        return Domain.PROD;
    }
}
