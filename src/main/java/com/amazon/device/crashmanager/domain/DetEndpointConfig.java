package com.amazon.device.crashmanager.domain;

import amazon.communication.identity.EndpointIdentity;

import com.amazon.device.utils.GetProp;

import java.util.Locale;

/**
 * The crash server's upload URL for each domain, read from the system property
 * {@value #ENDPOINT_PROPERTY_PREFIX} followed by the domain's name in lower case.
 */
public final class DetEndpointConfig {
    public static final String ENDPOINT_PROPERTY_PREFIX = "persist.crashmanager.endpoint.";

    private DetEndpointConfig() {
    }

    public static EndpointIdentity getServiceEndpoint(final Domain domain) {
        final String property = ENDPOINT_PROPERTY_PREFIX + domain.name().toLowerCase(Locale.US);
        final String url = new GetProp().getPropertyByName(property);
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalStateException("No crash server endpoint is set in " + property);
        }
        return new EndpointIdentity(url.trim());
    }
}
