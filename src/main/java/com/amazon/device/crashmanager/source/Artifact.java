/*
 * Holds an artifact's tag, time and content as given, and gives sources a helper that reads a
 * whole stream into a byte array.
 */
package com.amazon.device.crashmanager.source;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One crash artifact: its tag, the time it was made and its content.
 */
public class Artifact {
    private final String mTag;
    private final long mCreationTimeMillis;
    private final byte[] mContent;

    public Artifact(final String tag, final long creationTimeMillis, final byte[] content) {
        mTag = tag;
        mCreationTimeMillis = creationTimeMillis;
        mContent = content;
    }

    public String getTag() {
        return mTag;
    }

    public long getCreationTimeMillis() {
        return mCreationTimeMillis;
    }

    /**
     * The array itself is returned, not a copy, so a caller that changes it changes the artifact.
     */
    public byte[] getContent() {
        return mContent;
    }

    /** Reads the stream to its end and closes it. */
    static byte[] readFully(final InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream content = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            // read may return fewer bytes than the buffer holds, so only n are copied; 10000 bytes
            // may arrive as 8192 and then 1808. An empty stream gives an empty array.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                content.write(buffer, 0, n);
            }
            return content.toByteArray();
        } finally {
            // The stream is closed even when a read fails, so callers need not close it.
            in.close();
        }
    }
}
