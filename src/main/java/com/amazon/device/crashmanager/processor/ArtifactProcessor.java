/*
 * Turns one artifact into an upload body and a crash descriptor. It reads the content as UTF-8
 * text, takes the process name from the header and the first non-blank trace line, counts the
 * artifact in metrics, and hashes tag, process and trace line into a SHA-256 hex descriptor. A
 * descriptor already stored ends processing with null; otherwise the body is the header from
 * DetUtil followed by the raw content.
 */
package com.amazon.device.crashmanager.processor;

import com.amazon.device.crashmanager.source.Artifact;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Processes the artifacts of its tags into uploads: the header block, then the artifact's
 * content. An artifact whose crash was already uploaded gives no upload. A DropBox crash entry
 * starts with "Name: value" lines, one of them the crashed process, and a blank line before the
 * trace.
 */
public abstract class ArtifactProcessor {
    private static final String PROCESS_HEADER = "Process: ";

    private final Set<String> mTags;
    private final ProcessingContext mContext;

    ArtifactProcessor(final Set<String> tags, final ProcessingContext context) {
        mTags = tags;
        mContext = context;
    }

    /**
     * Builds the read-only set that each subclass passes in as its claimed tags; repeated
     * arguments collapse into one entry.
     */
    static Set<String> tags(final String... tags) {
        return Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(tags)));
    }

    public boolean canProcess(final String tag) {
        return mTags.contains(tag);
    }

    /** The upload of the artifact, or null when its crash was already uploaded. */
    public ProcessedArtifact process(final Artifact artifact, final String uploadTag) throws IOException {
        final String content = new String(artifact.getContent(), StandardCharsets.UTF_8);
        String processName = null;
        String firstTraceLine = null;
        boolean inHeader = true;
        for (final String line : content.split("\n")) {
            if (inHeader && line.startsWith(PROCESS_HEADER)) {
                // A later "Process: " line in the header replaces an earlier one.
                processName = line.substring(PROCESS_HEADER.length()).trim();
            } else if (inHeader && line.trim().isEmpty()) {
                inHeader = false;
                // Non-Process header lines also fill firstTraceLine, so it is cleared here;
                // "Process: a", "Build: x", "", "java.lang.Error" gives "java.lang.Error". With no
                // blank line at all, the first non-Process header line stays.
                firstTraceLine = null;
            } else if (firstTraceLine == null && !line.trim().isEmpty()) {
                firstTraceLine = line.trim();
            }
        }
        // Counting comes before the duplicate check, so artifacts later dropped as duplicates are
        // counted as well.
        mContext.metricsHeaderProcessorFactory.countArtifact(artifact.getTag(), processName);

        // A missing process name or trace line enters the hash as the text "null".
        final String crashDescriptor = digest(artifact.getTag() + '\n' + processName + '\n' + firstTraceLine);
        if (mContext.crashDescriptorStorageUtil.isDuplicate(crashDescriptor)) {
            return null;
        }
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(mContext.detUtil.createHeader(mContext.deviceType, mContext.deviceSerialNumber,
                mContext.extraDeviceInfo, artifact.getTag(), artifact.getCreationTimeMillis(), uploadTag)
                .getBytes(StandardCharsets.UTF_8));
        // The raw bytes are appended, not the decoded string, so content that is not valid UTF-8
        // is sent unchanged.
        body.write(artifact.getContent());
        return new ProcessedArtifact(body.toByteArray(), crashDescriptor);
    }

    private static String digest(final String text) {
        try {
            final StringBuilder hex = new StringBuilder();
            for (final byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Each byte gives two lower-case hex digits, so a descriptor is always 64
                // characters long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
