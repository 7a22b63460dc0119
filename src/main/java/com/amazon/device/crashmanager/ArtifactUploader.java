/*
 * Sends pending artifacts to the crash server. For each source in order it takes artifacts oldest
 * first, lets the first processor that claims the tag build a body, POSTs it, stores its crash
 * descriptor and then marks the artifact handled, so the source's stored index moves on. Artifacts
 * that no processor claims, and crashes whose descriptor is already stored, are counted as skipped
 * and are also marked handled. Status broadcasts report a missing endpoint, a barred network, a
 * failed run and a finished one.
 */
package com.amazon.device.crashmanager;

import amazon.communication.identity.EndpointIdentity;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.communication.authentication.RequestSigner;
import com.amazon.device.crashmanager.processor.ArtifactProcessor;
import com.amazon.device.crashmanager.processor.ProcessedArtifact;
import com.amazon.device.crashmanager.source.Artifact;
import com.amazon.device.crashmanager.source.ArtifactSource;
import com.amazon.device.crashmanager.utils.CrashDescriptorStorageUtil;
import com.amazon.device.utils.NetworkManager;
import com.amazon.device.utils.StatusNotifier;
import com.amazon.dp.logger.DPLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Uploads the artifacts of its sources to the crash server, one POST each. An artifact is handled,
 * and its source's index moves past it, once the server took it or its crash was already
 * uploaded. A failed POST ends the run and leaves the index, so that artifact goes next time.
 */
public class ArtifactUploader {
    private static final DPLogger log = new DPLogger("CrashManager.ArtifactUploader");
    /**
     * Used for both timeouts: a POST waits up to 30 s to connect and up to 30 s for each read of
     * the reply.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private final EndpointIdentity mEndpoint;
    private final String mDeviceType;
    private final String mDeviceSerialNumber;
    private final List<ArtifactSource> mSources;
    private final List<ArtifactProcessor> mProcessors;
    private final CrashDescriptorStorageUtil mCrashDescriptorStorageUtil;
    private final StatusNotifier mStatusNotifier;
    private final RequestSigner mRequestSigner;
    private final NetworkManager mNetworkManager;
    /**
     * Handed to mNetworkManager.isUploadAllowed on each run, which decides from it whether the run
     * may start.
     */
    private final boolean mAllowWANUpload;

    public ArtifactUploader(final EndpointIdentity endpoint, final String deviceType, final String deviceSerialNumber,
            final List<ArtifactSource> sources, final List<ArtifactProcessor> processors,
            final CrashDescriptorStorageUtil crashDescriptorStorageUtil, final StatusNotifier statusNotifier,
            final RequestSigner requestSigner, final NetworkManager networkManager, final boolean allowWANUpload) {
        mEndpoint = endpoint;
        mDeviceType = deviceType;
        mDeviceSerialNumber = deviceSerialNumber;
        mSources = sources;
        mProcessors = processors;
        mCrashDescriptorStorageUtil = crashDescriptorStorageUtil;
        mStatusNotifier = statusNotifier;
        mRequestSigner = requestSigner;
        mNetworkManager = networkManager;
        mAllowWANUpload = allowWANUpload;
    }

    /**
     * Returns how many artifacts reached the server.
     *
     * @throws IllegalStateException when there is no endpoint
     * @throws IOException when a POST fails
     */
    public int uploadArtifacts(final MetricEvent metricEvent, final String uploadTag) throws IOException {
        // The endpoint check comes before the network check, so a missing endpoint is reported
        // even when no network is usable.
        if (mEndpoint == null) {
            mStatusNotifier.broadcastUploadStatus("No crash server endpoint. Nothing was uploaded.");
            throw new IllegalStateException("No crash server endpoint.");
        }
        // A barred network is not an error: the run returns 0 without touching any source, so
        // every index stays put and the artifacts wait for a later run.
        if (!mNetworkManager.isUploadAllowed(mAllowWANUpload)) {
            mStatusNotifier.broadcastUploadStatus("No network that uploads may use. Nothing was uploaded.");
            return 0;
        }
        int uploaded = 0;
        try {
            for (final ArtifactSource source : mSources) {
                for (Artifact artifact = source.getNextArtifact(); artifact != null; artifact = source.getNextArtifact()) {
                    // process can throw IOException too, which ends the run just like a failed
                    // POST.
                    final ProcessedArtifact upload = process(artifact, uploadTag);
                    if (upload == null) {
                        log.info("uploadArtifacts", "Skipping an artifact already uploaded or of no known tag", artifact.getTag());
                        metricEvent.incrementCounter("ArtifactsSkipped", 1.0);
                    } else {
                        post(upload.getBody());
                        // The descriptor is stored only after the server answered 2xx, so a crash
                        // whose POST failed is not taken for a duplicate next time.
                        mCrashDescriptorStorageUtil.saveCrashDescriptor(upload.getCrashDescriptor());
                        uploaded++;
                    }
                    // Reached for skipped and uploaded artifacts alike. A throw above skips it,
                    // which keeps the failing artifact first in line for the next run, while
                    // artifacts handled earlier keep their moved index, so a rerun resumes rather
                    // than repeats.
                    source.artifactHandled(artifact);
                }
            }
        } catch (final IOException e) {
            // uploaded counts only artifacts the server accepted; two POSTs done and a third
            // failing gives "after 2 artifacts".
            mStatusNotifier.broadcastUploadStatus("Crash upload failed after " + uploaded + " artifacts: " + e.getMessage());
            throw e;
        }
        mStatusNotifier.broadcastUploadStatus("Uploaded " + uploaded + " crash artifacts.");
        return uploaded;
    }

    /**
     * Processors are tried in list order and the first that claims the tag decides, so if two
     * claimed one tag the earlier would win. Null means either that no processor claims the tag or
     * that the claimant found a duplicate; the caller treats both the same.
     */
    private ProcessedArtifact process(final Artifact artifact, final String uploadTag) throws IOException {
        for (final ArtifactProcessor processor : mProcessors) {
            if (processor.canProcess(artifact.getTag())) {
                return processor.process(artifact, uploadTag);
            }
        }
        return null;
    }

    private void post(final byte[] body) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(mEndpoint.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Fixed-length mode sends a Content-Length of the body's size and streams the body
            // rather than buffering it first; the bytes written must match body.length.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            connection.setRequestProperty("X-Device-Type", mDeviceType);
            connection.setRequestProperty("X-Device-Serial-Number", mDeviceSerialNumber);
            // Signing comes after every header is set and before getOutputStream, since
            // HttpURLConnection accepts no header changes once it has connected.
            mRequestSigner.signRequest(connection);
            final OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            final int status = connection.getResponseCode();
            // Any 2xx counts as accepted: 204 passes, while 301 or 500 throws and ends the run.
            if (status < 200 || status > 299) {
                throw new IOException("The crash server answered " + status);
            }
        } finally {
            // disconnect runs after a failure as well, so each POST releases its connection.
            connection.disconnect();
        }
    }
}
