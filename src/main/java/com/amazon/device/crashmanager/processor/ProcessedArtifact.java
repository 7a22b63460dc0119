package com.amazon.device.crashmanager.processor;

/**
 * An artifact made ready for upload: the body to send and the descriptor of its crash.
 */
public class ProcessedArtifact {
    private final byte[] mBody;
    private final String mCrashDescriptor;

    ProcessedArtifact(final byte[] body, final String crashDescriptor) {
        mBody = body;
        mCrashDescriptor = crashDescriptor;
    }

    public byte[] getBody() {
        return mBody;
    }

    public String getCrashDescriptor() {
        return mCrashDescriptor;
    }
}
