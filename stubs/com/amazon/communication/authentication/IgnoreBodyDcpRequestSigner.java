/*
 * Stand-in for the device-credential request signer, a sign-in service that no registry serves.
 * No device credential exists here, so it adds no signature.
 */
package com.amazon.communication.authentication;

import android.content.Context;

import java.net.HttpURLConnection;

public class IgnoreBodyDcpRequestSigner implements RequestSigner {
    public IgnoreBodyDcpRequestSigner(final Context context) {
    }

    @Override
    public void signRequest(final HttpURLConnection request) {
    }
}
