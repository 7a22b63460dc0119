/*
 * Runs crash-artifact upload and offload work, started either by JobScheduler jobs or by two
 * explicit start intents. onCreate builds the shared collaborators (domain, endpoint, device util,
 * metrics factory, settings store and others) that the later paths use. onStartJob picks flags per
 * job id and checks the opt-out and remote settings before handing off to uploadCrashesAsync.
 * onStartCommand routes intents to a manual upload or to offloadCrashesAsync. Each kind of work
 * runs on its own AsyncTask, builds an ArtifactUploader or ArtifactOffloader, records one metric
 * event and, for jobs, calls jobFinished. Boot-up jobs first move the stored time indexes forward
 * when the build version has changed.
 */
package com.amazon.device.crashmanager;

import amazon.communication.identity.EndpointIdentity;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.DropBoxManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.NullMetricsFactory;
import com.amazon.communication.authentication.IgnoreBodyDcpRequestSigner;
import com.amazon.communication.authentication.RequestSigner;
import com.amazon.dcp.settings.SettingBoolean;
import com.amazon.device.crashmanager.domain.DefaultDomainChooser;
import com.amazon.device.crashmanager.domain.DetEndpointConfig;
import com.amazon.device.crashmanager.domain.Domain;
import com.amazon.device.crashmanager.domain.DomainChooser;
import com.amazon.device.crashmanager.processor.AnrArtifactProcessor;
import com.amazon.device.crashmanager.processor.ArtifactProcessorFactory;
import com.amazon.device.crashmanager.processor.DefaultArtifactProcessorFactory;
import com.amazon.device.crashmanager.processor.DiagnosticArtifactProcessor;
import com.amazon.device.crashmanager.processor.JavaCrashArtifactProcessor;
import com.amazon.device.crashmanager.processor.MetricsHeaderProcessorFactory;
import com.amazon.device.crashmanager.processor.NativeCrashArtifactProcessor;
import com.amazon.device.crashmanager.processor.PinFailuresArtifactProcessor;
import com.amazon.device.crashmanager.processor.SmvArtifactProcessor;
import com.amazon.device.crashmanager.source.ArtifactSourceFactory;
import com.amazon.device.crashmanager.source.DefaultNotBootupUploadArtifactSourceFactory;
import com.amazon.device.crashmanager.source.DefaultOffloadArtifactSourceFactory;
import com.amazon.device.crashmanager.source.DefaultUploadArtifactSourceFactory;
import com.amazon.device.crashmanager.source.SettingsStore;
import com.amazon.device.crashmanager.source.SharedPreferencesSettingsStore;
import com.amazon.device.crashmanager.utils.AmazonPackageLookup;
import com.amazon.device.crashmanager.utils.CrashDescriptorDedupeUtil;
import com.amazon.device.utils.BlockingAmazonDeviceUtil;
import com.amazon.device.utils.DetUtil;
import com.amazon.device.utils.DeviceUtil;
import com.amazon.device.utils.EncryptionStatusProvider;
import com.amazon.device.utils.MediaScannerHelper;
import com.amazon.device.utils.NetworkManager;
import com.amazon.device.utils.StatusNotifier;
import com.amazon.dp.logger.DPLogger;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CrashJobService extends JobService {
    /**
     * Job ids compared with JobParameters.getJobId in onStartJob. Only 2, 3 and 5 have a case
     * there; any other id goes to the default branch, which finishes the job without doing any
     * work.
     */
    public static final int OFFLOAD_CRASH_JOB = 1;
    public static final int BOOTUP_UPLOAD_CRASH_JOB = 2;
    public static final int SPECTATOR_UPLOAD_CRASH_JOB = 3;
    public static final int MANUAL_UPLOAD_CRASH_JOB = 4;
    public static final int PERIODIC_UPLOAD_CRASH_JOB = 5;
    private static final DPLogger log = new DPLogger("CrashManager.CrashJobService");

    /**
     * Keys in the ActiveUploadStats preferences file. Each holds the last day-of-year,
     * week-of-year or month value in which an upload counted toward the matching active-upload
     * counter.
     */
    private static final String MONTHLY_UPLOAD_KEY = "lastUploadMonth";
    private static final String WEEKLY_UPLOAD_KEY = "lastUploadWeek";
    private static final String DAILY_UPLOAD_KEY = "lastUploadDay";
    private static final String DEDUPE_CRASHES_KEY = "DeDupeCrashes";
    private static final String UPLOAD_CRASH_RSM_KEY = "uploadCrash";
    private Context mContext;

    private static final String USE_REAL_DSN_KEY = "UseRealDSN";
    private static final Boolean USE_REAL_DSN_KEY_DEFAULT = true;
    private static final Boolean DEDUPE_CRASHES_KEY_DEFAULT = true;
    /**
     * Read on every upload through isRealDSNSettingSet. Its default is true, so unless the setting
     * says otherwise the full serial number fetch is used even when a job does not require it.
     */
    private static final SettingBoolean SHOULD_USE_REAL_DSN = new SettingBoolean(USE_REAL_DSN_KEY, USE_REAL_DSN_KEY_DEFAULT);
    private static final SettingBoolean DEDUPE_CRASHES = new SettingBoolean(DEDUPE_CRASHES_KEY, DEDUPE_CRASHES_KEY_DEFAULT);

    /**
     * The last task started for each kind. A task whose status is not FINISHED blocks a new one of
     * the same kind, so this service instance runs at most one upload and one offload at a time.
     */
    private AsyncTask<Void, Void, Void> mCrashUploadAsyncTask;
    private AsyncTask<Void, Void, Void> mCrashOffloadAsyncTask;
    private DeviceUtil mDeviceUtil;
    private AmazonPackageLookup mAmazonPackageLookup;
    private MetricsFactory mMetricsFactory;
    private NetworkManager mNetworkManager;
    private EndpointIdentity mDetEndpoint;
    /**
     * Rebuilt on each periodic job just before it is read. Because it is static, the field is
     * shared across instances of the service.
     */
    private static SettingBoolean sShouldUploadCrashes;
    private RequestSigner mRequestSigner;
    private SettingsStore mSettingsStore;
    private DomainChooser mDefaultDomainChooser;
    private StatusNotifier mStatusNotifier;
    private Domain mDomain;

    /**
     * Union of the DropBox tags of all six artifact processors. It is handed to the non-boot
     * upload sources and to the offload sources.
     */
    private static final Set<String> DROPBOX_TAGS;

    static {
        // The capacity is only a sizing hint. A tag listed by more than one processor is kept once
        // by the set.
        final Set<String> tags = new HashSet<String>(6);
        tags.addAll(DiagnosticArtifactProcessor.DIAGNOSTIC_ARTIFACT_TAGS);
        tags.addAll(JavaCrashArtifactProcessor.JAVA_CRASH_ARTIFACT_TAGS);
        tags.addAll(NativeCrashArtifactProcessor.NATIVE_CRASH_ARTIFACT_TAGS);
        tags.addAll(AnrArtifactProcessor.ANR_ARTIFACT_TAGS);
        tags.addAll(SmvArtifactProcessor.SMV_ARTIFACT_TAGS);
        tags.addAll(PinFailuresArtifactProcessor.PIN_FAILURE_ARTIFACT_TAGS);
        // Made unmodifiable so that the source factories receiving this shared set cannot change
        // it.
        DROPBOX_TAGS = Collections.unmodifiableSet(tags);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is kept in mContext and used by every helper built below, and by
        // later preference and system-service lookups.
        mContext = getApplicationContext();
        mDefaultDomainChooser = new DefaultDomainChooser();
        // The domain must be chosen first, because both the endpoint lookup and the metrics
        // factory choice below depend on it.
        mDomain = mDefaultDomainChooser.chooseDomain();
        try {
            mDetEndpoint = DetEndpointConfig.getServiceEndpoint(mDomain);
        } catch (final Exception e) {
            log.error("onCreate", "Failed to get endpoint.", e);
        }
        mDeviceUtil = new BlockingAmazonDeviceUtil(mContext, 1000L);
        // BETA gets a NullMetricsFactory instead of the shared Android instance. Every later
        // createMetricEvent and record call goes through whichever factory was chosen here.
        if (mDomain == Domain.BETA) {
            mMetricsFactory = new NullMetricsFactory();
        } else {
            mMetricsFactory = AndroidMetricsFactoryImpl.getInstance(mContext);
        }
        mNetworkManager = NetworkManager.instance(mContext);
        mStatusNotifier = new FirstPartyStatusNotifier(mContext);
        mRequestSigner = new IgnoreBodyDcpRequestSigner(mContext);
        mAmazonPackageLookup = new AmazonPackageLookup(mContext);
        // Default shared preferences back the settings store. It holds the time indexes and the
        // stored build version used by the source factories and by skipPreBootCrashOnOtaUpdate.
        mSettingsStore = new SharedPreferencesSettingsStore(PreferenceManager.getDefaultSharedPreferences(mContext));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            if ("com.amazon.device.crashmanager.UPLOAD_CRASHES".equals(intent.getAction())) {
                log.info("onStartCommand", "Intent recieved to Upload Crashes from the CrashManager Debug Activity");
                final String uploadTag = intent.getStringExtra("UPLOAD_REASON_KEY");
                // Manual uploads use the non-boot sources and do not require the real serial
                // number. A missing extra gives a null upload tag, which is passed through as is.
                uploadCrashesAsync(false, false, uploadTag, null, "CrashUploadRequest.Manual");
            } else if ("com.amazon.device.crashmanager.OFFLOAD_CRASHES".equals(intent.getAction())) {
                log.info("onStartCommand", "Intent recieved to Offload Crashes");
                offloadCrashesAsync();
            }
        } else {
            log.debug("onStartCommand", "Intent received is null or no action obtained");
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        final int jobId = params.getJobId();
        final String uploadTag = params.getExtras().getString("UPLOAD_REASON_KEY", null);
        log.info("onStart", "Scheduled Crash Upload/Offload job Starting. OnStart Called: " + jobId);
        switch (jobId) {
            // Spectator pulls skip the opt-out check and always require the real serial number.
            case SPECTATOR_UPLOAD_CRASH_JOB: {
                final boolean bootUp = false;
                final boolean requireRealDsn = true;
                uploadCrashesAsync(bootUp, requireRealDsn, uploadTag, params, "CrashUploadRequest.SpectatorPull");
                break;
            }
            case BOOTUP_UPLOAD_CRASH_JOB: {
                final boolean bootUp = true;
                final boolean requireRealDsn = false;
                // An opt-out skips the whole boot-up path, including the version check below.
                if(!isReportUsageEnabled(mContext)) {
                    log.debug("onReceive", "User has opted out of the setting to upload crashes.");
                    jobFinished(params, false);
                    return false;
                }
                // Runs synchronously before the upload task is created. On a version change, the
                // time indexes in mSettingsStore are therefore moved forward before the boot-up
                // sources are built from that same store. The boolean result is not used.
                skipPreBootCrashOnOtaUpdate();
                uploadCrashesAsync(bootUp, requireRealDsn, uploadTag, params, "CrashUploadRequest.BootUp");
                break;
            }
            case PERIODIC_UPLOAD_CRASH_JOB: {
                final boolean bootUp = false;
                final boolean requireRealDsn = false;
                if(!isReportUsageEnabled(mContext)) {
                    log.debug("onReceive", "User has opted out of the setting to upload crashes.");
                    jobFinished(params, false);
                    return false;
                }
                // The remote setting defaults to true, so the periodic upload goes ahead unless
                // the setting is explicitly false.
                sShouldUploadCrashes = new SettingBoolean(UPLOAD_CRASH_RSM_KEY, true);
                if(sShouldUploadCrashes.getValue() == true) {
                    log.info("onReceive", "Call upload Crashes Timed");
                    uploadCrashesAsync(bootUp, requireRealDsn, uploadTag, params, "CrashUploadRequest.Periodic");
                } else {
                    log.info("onReceive", "Skipping upload since the remoteSetting uploadCrash is not set to true");
                    jobFinished(params, false);
                    return false;
                }
                break;
            }
            default: {
                log.error("onStartJob", "Unknonwn JobID. CrashManager does not know what needs to be done. Cleaning up the Job and exiting!");
                jobFinished(params, false);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // Returning false asks JobScheduler not to reschedule the stopped job. Nothing here
        // cancels an AsyncTask that is already running.
        log.info("onStopJob", "OnStop Called for the JobID: " + params.getJobId());
        return false;
    }

    private void offloadCrashesAsync() {
        // A non-null task that has not reached FINISHED (that is, PENDING or RUNNING) means an
        // offload is already in progress. This request is then dropped, not queued.
        if (mCrashOffloadAsyncTask != null && mCrashOffloadAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            log.info("offloadCrashesAsync", "Crash offload already in progress. Current request ignored");
        } else {
            mCrashOffloadAsyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(final Void... params) {
                    // One metric event covers the whole offload. It is recorded once at the end,
                    // whether the offload succeeded or failed.
                    final MetricEvent metricEvent = mMetricsFactory.createMetricEvent(
                            "CrashManager", "offloadCrashEntries");
                    int numOfArtifactsOffloaded = 0;
                    try {
                        // The offloader is built inside the try, so exceptions thrown while
                        // setting it up are caught and counted in the same way as offload
                        // failures.
                        final ArtifactOffloader artifactOffloader = createArtifactOffloader();
                        numOfArtifactsOffloaded = artifactOffloader.offloadArtifacts(metricEvent);
                        metricEvent.addCounter("CrashOffloadRequest.Success", 1.0);
                    } catch (final Exception e) {
                        log.error("offloadCrashesAsync",
                                "Failed to setup crash manager for artifact offload.", e);
                        metricEvent.addCounter("CrashOffloadRequest.Success", 0.0);
                        // The counter name carries the exception's simple class name; for example,
                        // an IOException gives CrashOffloadRequest.Failure.IOException.
                        // PartialSuccess is used instead when the offload count is above zero.
                        if (numOfArtifactsOffloaded > 0) {
                            metricEvent.addCounter("CrashOffloadRequest.PartialSuccess." + e.getClass().getSimpleName(), 1.0);
                        } else {
                            metricEvent.addCounter("CrashOffloadRequest.Failure." + e.getClass().getSimpleName(), 1.0);
                        }
                    }
                    mMetricsFactory.record(metricEvent);
                    return null;
                }
            };
            log.info("offloadCrashesAsync", "Offloading Crashes Asynchronously");
            mCrashOffloadAsyncTask.execute();
        }
    }

    private void uploadCrashesAsync(final boolean bootUp, final boolean requireRealDsn, final String uploadTag, final JobParameters jobParams, final String uploadReason) {
        // If an upload is already running, the new request is dropped. A job's request is finished
        // at once with no reschedule, even though onStartJob still returns true for it.
        if (mCrashUploadAsyncTask != null && mCrashUploadAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            log.info("uploadCrashesAsync", "Crash Upload already in progress. Current request ignored");
            if(jobParams != null) {
                jobFinished(jobParams, false);
            }
        } else {
            mCrashUploadAsyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(final Void... params) {
                    // One event collects the counters added here and, through
                    // createArtifactUploader, those of the header processors and the uploader. It
                    // is recorded once, after the active-upload stats.
                    final MetricEvent metricEvent = mMetricsFactory.createMetricEvent(
                            "CrashManager", "uploadCrashEntries");

                    int numArtifactsUploaded = 0;
                    try {
                        String deviceType = mDeviceUtil.fetchDeviceType();
                        // A missing device type is reported through the status notifier and
                        // replaced by a placeholder, so the upload still goes ahead.
                        if (TextUtils.isEmpty(deviceType)) {
                            log.info("uploadCrashesAsync", "No device type found.");
                            mStatusNotifier.broadcastUploadStatus("Device has no registered account.");
                            deviceType = "UNKNOWN_DEVICE_TYPE";
                        }

                        String deviceSerialNumber;
                        // The anonymous-capable fetch is used only when the real-DSN setting is
                        // false and the caller does not require the real serial number. For
                        // example, a periodic job with the setting false uses
                        // fetchDeviceSerialNumberOrAnonymous, while a spectator job with the same
                        // setting uses fetchDeviceSerialNumber.
                        if (!isRealDSNSettingSet() && requireRealDsn == false) {
                            deviceSerialNumber = mDeviceUtil.fetchDeviceSerialNumberOrAnonymous();
                        } else {
                            deviceSerialNumber = mDeviceUtil.fetchDeviceSerialNumber();
                        }
                        if (TextUtils.isEmpty(deviceSerialNumber)) {
                            log.info("uploadCrashesAsync", "No device serial number found.");
                            deviceSerialNumber = "UNKNOWN_DSN";
                        }

                        final ArtifactUploader artifactUploader = createArtifactUploader(bootUp, deviceType, deviceSerialNumber, metricEvent);
                        numArtifactsUploaded = artifactUploader.uploadArtifacts(metricEvent, uploadTag);
                        // Counter names are prefixed with the caller's reason; for example,
                        // CrashUploadRequest.Periodic.Success is set to 1.0 here and to 0.0 in the
                        // catch.
                        metricEvent.addCounter(uploadReason + ".Success", 1.0);
                        metricEvent.addCounter("numArtifactsUploaded", numArtifactsUploaded);
                    } catch (final Exception e) {
                        log.error("uploadCrashesAsync",
                                "Failed to setup crash manager for artifact upload.", e);
                        metricEvent.addCounter(uploadReason + ".Success", 0.0);
                        if (numArtifactsUploaded > 0) {
                            // As with offload, the suffix carries the exception's simple class
                            // name, and PartialSuccess replaces Failure when the upload count is
                            // above zero.
                            metricEvent.addCounter(uploadReason + ".PartialSuccess." + e.getClass().getSimpleName(), 1.0);
                        } else {
                            metricEvent.addCounter(uploadReason + ".Failure." + e.getClass().getSimpleName(), 1.0);
                        }
                    }

                    // Active-upload stats change only when at least one artifact was uploaded, so
                    // runs with nothing to send never count toward the daily, weekly or monthly
                    // totals.
                    if (numArtifactsUploaded > 0) {
                        log.info("uploadCrashesAsync", "Number of artifacts uploaded is greater than 0. Updating Active Upload Stats");
                        updateActiveUploadStats(metricEvent);
                    }
                    mMetricsFactory.record(metricEvent);
                    // For job-started uploads, jobFinished is called from the background thread
                    // after the metrics are recorded, with no reschedule.
                    if(jobParams != null) {
                        log.info("uploadCrashesAsync", "Calling jobFinished: " + jobParams.getJobId());
                        jobFinished(jobParams, false);
                    }
                    return null;
                }
            };
            log.info("uploadCrashesAsync", "Uploading Crashes Asynchronously");
            mCrashUploadAsyncTask.execute();
        }
    }

    private boolean isRealDSNSettingSet() {
        return SHOULD_USE_REAL_DSN.getValue();
    }

    private ArtifactUploader createArtifactUploader(final boolean bootUp, final String deviceType, final String deviceSerialNumber, final MetricEvent metricEvent) {
        final ArtifactSourceFactory uploadArtifactSourceFactory;
        // Boot-up uploads use sources built from the settings store alone. Other uploads also get
        // the DropBox manager and the combined tag set.
        final DropBoxManager dropBoxManager = (DropBoxManager) mContext.getSystemService(Context.DROPBOX_SERVICE);
        if(bootUp)
        {
            uploadArtifactSourceFactory = new DefaultUploadArtifactSourceFactory(mSettingsStore);
        }
        else
        {
            uploadArtifactSourceFactory = new DefaultNotBootupUploadArtifactSourceFactory(mSettingsStore, dropBoxManager, DROPBOX_TAGS);
        }
        final DetUtil detUtil = new DetUtil();
        // This private preferences file backs a single dedupe util. The same instance is given to
        // both the processor factory and the uploader, so both work against one descriptor map.
        final SharedPreferences crashDescriptorSharedPreferences = mContext.getSharedPreferences(
                "com.amazon.device.crashmanger.CrashDescriptorDedupeMap", Context.MODE_PRIVATE);
        final CrashDescriptorDedupeUtil crashDescriptorDedupeUtil = new CrashDescriptorDedupeUtil(crashDescriptorSharedPreferences);
        // The header processors receive the same metric event that the caller records, so their
        // counters end up in that one event.
        final MetricsHeaderProcessorFactory metricsHeaderProcessorFactory = new MetricsHeaderProcessorFactory(mAmazonPackageLookup, metricEvent);

        Map<String, String> extraDeviceInfo = createExtraDeviceInfo();

        final ArtifactProcessorFactory uploadArtifactProcessorFactory =
                new DefaultArtifactProcessorFactory(detUtil, deviceType, deviceSerialNumber, extraDeviceInfo, metricsHeaderProcessorFactory, crashDescriptorDedupeUtil);
        // Passed as false, so WAN upload is disabled for every uploader built here.
        final boolean allowWANUpload = false;

        return new ArtifactUploader(mDetEndpoint, deviceType, deviceSerialNumber,
                uploadArtifactSourceFactory.constructArtifactSources(), uploadArtifactProcessorFactory.constructArtifactProcessors(),
                crashDescriptorDedupeUtil, mStatusNotifier, mRequestSigner, mNetworkManager, allowWANUpload);

    }

    private ArtifactOffloader createArtifactOffloader() {
        // Offload has no boot-up variant: it always builds DropBox-based sources. It passes the
        // result of the full serial number fetch, never the anonymous form.
        final DropBoxManager dropBoxManager = (DropBoxManager) mContext.getSystemService(Context.DROPBOX_SERVICE);
        final ArtifactSourceFactory offloadArtifactSourceFactory =
                new DefaultOffloadArtifactSourceFactory(mSettingsStore, dropBoxManager, DROPBOX_TAGS);

        final MediaScannerHelper mediaScannerHelper = new MediaScannerHelper(mContext);

        return new ArtifactOffloader(offloadArtifactSourceFactory.constructArtifactSources(), 
                mStatusNotifier, mediaScannerHelper, mDeviceUtil.fetchDeviceSerialNumber());
    }

    private Map<String, String> createExtraDeviceInfo() {
        String rsmGroupName;
        String countryOfResidence;
        String preferredMarketplace;
        String deviceLanguage;

        // Each value is added only when it is non-null, so the map holds between zero and seven
        // entries. The RSM group name is stored under two keys with the same value.
        final Map<String, String> extraDeviceInfo = new HashMap<String, String>();
        rsmGroupName = mDeviceUtil.fetchRsmGroupName();
        if (rsmGroupName != null) {
            extraDeviceInfo.put("rsmGroupName", rsmGroupName);
            extraDeviceInfo.put("remoteSettingsGroup", rsmGroupName);
        } else {
            log.debug("createExtraDeviceInfo", "No rsm group.");
        }

        countryOfResidence = mDeviceUtil.fetchCountryOfResidence();
        if (countryOfResidence != null) {
            extraDeviceInfo.put("countryOfResidence", countryOfResidence);
        } else {
            log.debug("createExtraDeviceInfo", "No country of residence.");
        }

        preferredMarketplace = mDeviceUtil.fetchPreferredMarketplace();
        if (preferredMarketplace != null) {
            extraDeviceInfo.put("MarketplaceID", preferredMarketplace);
        } else {
            log.debug("createExtraDeviceInfo", "No preferred marketplace.");
        }

        deviceLanguage = mDeviceUtil.fetchDeviceLanguage();
        if (deviceLanguage != null) {
            extraDeviceInfo.put("deviceLanguage", deviceLanguage);
        } else {
            log.debug("createExtraDeviceInfo", "No device language.");
        }

        // Add device encryption information
        EncryptionStatusProvider encryptionStatusProvider = new EncryptionStatusProvider();
        // Encryption type and state are checked separately, so either one can be present without
        // the other.
        EncryptionStatusProvider.EncryptionStatus encryptionStatus = encryptionStatusProvider.getEncryptionStatus();

        if (encryptionStatus.hasEncryptionType()) {
            extraDeviceInfo.put("encryptionType", encryptionStatus.getEncryptionType());
        } else {
            log.debug("createExtraDeviceInfo", "No encryption type.");
        }

        if (encryptionStatus.hasEncryptionState()) {
            extraDeviceInfo.put("encryptionState", encryptionStatus.getEncryptionState());
        } else {
            log.debug("createExtraDeviceInfo", "No encrytpion state.");
        }
        return extraDeviceInfo;
    }

    /**
     * Detects a build change at boot and, when one is found, moves the RAM dump, DropBox and
     * map-build time indexes to the current boot time, then stores the new version. It returns
     * true only in that case. A null incremental version leaves everything unchanged and returns
     * false.
     */
    boolean skipPreBootCrashOnOtaUpdate() {
        boolean updatedVersion = false;
        final String currentVersion = Build.VERSION.INCREMENTAL;

        if (currentVersion == null) {
            log.debug("isOTAUpdate", "couldn't fetch the current version number");
        } else {
            if (isOTAUpdate(currentVersion)) {
                final long lastBootTime = fetchLastBootTime();
                log.info("checkOTAUpdate", "lastBootTime", lastBootTime, "currentSystemTime", System.currentTimeMillis());
                // The indexes are saved before the version. Until saveVersionNumber has run, the
                // next boot still sees the old version and repeats the fast-forward.
                modifyLastCrashUploadTime(lastBootTime);
                saveVersionNumber(currentVersion);
                log.info("checkOTAUpdate", "Updated Newer version", currentVersion);
                updatedVersion = true;
            }
        }
        return updatedVersion;
    }

    private void modifyLastCrashUploadTime(long lastBootTime) {
        mSettingsStore.saveLong(SettingsStore.SettingsKey.RAMDUMP_TIME_INDEX_KEY, lastBootTime);
        mSettingsStore.saveLong(SettingsStore.SettingsKey.DROPBOX_TIME_INDEX_KEY, lastBootTime);
        mSettingsStore.saveLong(SettingsStore.SettingsKey.MAP_BUILD_INDEX_KEY, lastBootTime);
    }

    /**
     * Any difference counts as an update, including the first run, when no version has been stored
     * yet. For example, stored null gives true, stored "100" with current "101" gives true, and
     * stored "101" with current "101" gives false.
     */
    private boolean isOTAUpdate(String currentVersion) {
        boolean isOTAUpdated = true;
        String versionNumber = mSettingsStore.getString(SettingsStore.SettingsKey.VERSION_NUMBER, null);
        if (versionNumber == null) {
            log.info("isOTAUpdate", "shared_prefs returned a null version number, so lets fast-forward");
        } else if (currentVersion.equals(versionNumber)) {
            log.debug("isOTAUpdate", "No change in versions", "move on");
            isOTAUpdated = false;
        }
        return isOTAUpdated;
    }

    long fetchLastBootTime() {
        // Subtracting the time since boot from the wall clock gives the boot moment; for example,
        // a clock of 1,000,000 ms with 400,000 ms since boot gives 600,000.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    void saveVersionNumber(final String newVersion) {
        mSettingsStore.saveString(SettingsStore.SettingsKey.VERSION_NUMBER, newVersion);
    }

    SettingsStore getSettingsStore() {
        return mSettingsStore;
    }

    private boolean isReportUsageEnabled(final Context context) {
        // Only the exact value 1 counts as enabled. A missing setting defaults to 1, while 0 or
        // any other value disables uploads.
        int reportUsageEnabled = Settings.Secure.getInt(context.getContentResolver(),
                "USAGE_METRICS_UPLOAD_ENABLED", 1);
        return (reportUsageEnabled == 1);
    }

    /**
     * For each period, the current calendar value is compared with the stored one. On a mismatch,
     * the stored value is updated and the matching counter is incremented, so each counter rises
     * at most once per day, week or month. Only the bare field number is compared, not the year.
     */
    private void updateActiveUploadStats(MetricEvent metricEvent) {
        log.info("updateActiveUploadStats", "Updating Upload Stats");
        final SharedPreferences activeUploadStatsPref = mContext.getSharedPreferences("ActiveUploadStats", Context.MODE_PRIVATE);
        Calendar now = Calendar.getInstance();
        final SharedPreferences.Editor activeUploadStatsEditor = activeUploadStatsPref.edit();
        int currentDayOfYear = now.get(Calendar.DAY_OF_YEAR);
        int currentWeekOfYear = now.get(Calendar.WEEK_OF_YEAR);
        int currentMonth = now.get(Calendar.MONTH);
        // The default of -1 never equals a real calendar field, so the first upload ever counts
        // for all three periods. Calendar.MONTH is zero-based, so January is stored as 0.
        if (activeUploadStatsPref.getInt(DAILY_UPLOAD_KEY, -1) != currentDayOfYear) {
            activeUploadStatsEditor.putInt(DAILY_UPLOAD_KEY, currentDayOfYear);
            metricEvent.incrementCounter("DAILY_ACTIVE_UPLOADS", 1.0);
        }
        if (activeUploadStatsPref.getInt(WEEKLY_UPLOAD_KEY, -1) != currentWeekOfYear) {
            activeUploadStatsEditor.putInt(WEEKLY_UPLOAD_KEY, currentWeekOfYear);
            metricEvent.incrementCounter("WEEKLY_ACTIVE_UPLOADS", 1.0);
        }
        if (activeUploadStatsPref.getInt(MONTHLY_UPLOAD_KEY, -1) != currentMonth) {
            activeUploadStatsEditor.putInt(MONTHLY_UPLOAD_KEY, currentMonth);
            metricEvent.incrementCounter("MONTHLY_ACTIVE_UPLOADS", 1.0);
        }
        // apply writes the edits in the background without blocking the upload thread.
        activeUploadStatsEditor.apply();
    }
}
