/*
 * Stand-in for the communication library's request signing, a sign-in service that no registry
 * serves.
 */
package com.amazon.communication.authentication;

import java.net.HttpURLConnection;

public interface RequestSigner {
    void signRequest(HttpURLConnection request);
}
