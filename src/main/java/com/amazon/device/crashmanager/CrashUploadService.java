package com.amazon.device.crashmanager;

import amazon.communication.identity.EndpointIdentity;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.DropBoxManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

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
import com.amazon.device.crashmanager.processor.SmvArtifactProcessor;
import com.amazon.device.crashmanager.source.ArtifactSourceFactory;
import com.amazon.device.crashmanager.source.DefaultNotBootupUploadArtifactSourceFactory;
import com.amazon.device.crashmanager.source.DefaultOffloadArtifactSourceFactory;
import com.amazon.device.crashmanager.source.DefaultUploadArtifactSourceFactory;
import com.amazon.device.crashmanager.source.SettingsStore;
import com.amazon.device.crashmanager.source.SharedPreferencesSettingsStore;
import com.amazon.device.crashmanager.utils.AmazonPackageLookup;
import com.amazon.device.crashmanager.utils.CrashDescriptorDedupeUtil;
import com.amazon.device.crashmanager.utils.CrashDescriptorStorageUtil;
import com.amazon.device.crashmanager.utils.NullCrashDescriptorStorageUtil;
import com.amazon.device.utils.BlockingAmazonDeviceUtil;
import com.amazon.device.utils.DetUtil;
import com.amazon.device.utils.DeviceUtil;
import com.amazon.device.utils.EncryptionStatusProvider;
import com.amazon.device.utils.MediaScannerHelper;
import com.amazon.device.utils.NetworkManager;
import com.amazon.device.utils.StatusNotifier;
import com.amazon.dp.logger.DPLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Uploads all collected crashes to the cloud.
 */
public class CrashUploadService extends IntentService {
    /**
     * Logger to be used within the class.
     */
    private static final DPLogger log = new DPLogger("CrashUploadService");

    /**
     * Default for whether to use the real DSN as the machine ID for uploads.
     */
    private static final Boolean USE_REAL_DSN_KEY_DEFAULT = Boolean.TRUE;

    /**
     * Default for whether to enable de-duping of crashes.
     */
    private static final Boolean DEDUPE_CRASHES_KEY_DEFAULT = Boolean.TRUE;

    /**
     * Persistent setting for whether to use the real DSN.
     */
    private static final String USE_REAL_DSN_KEY = "UseRealDSN";

    /**
     * Persistent setting for whether to enable de-duping of crashes.
     */
    private static final String DEDUPE_CRASHES_KEY = "DeDupeCrashes";

    /**
     * Setting for whether to use the real DSN as the machine ID for uploads.
     */
    private static final SettingBoolean SHOULD_USE_REAL_DSN = new SettingBoolean(USE_REAL_DSN_KEY,
            USE_REAL_DSN_KEY_DEFAULT.booleanValue());

    /**
     * Setting for whether to enable de-duping of crashes.
     */
    private static final SettingBoolean DEDUPE_CRASHES = new SettingBoolean(
                DEDUPE_CRASHES_KEY, DEDUPE_CRASHES_KEY_DEFAULT.booleanValue());

    /**
     * Notifies user applications about upload / offload progress.
     */
    private StatusNotifier mStatusNotifier;

    /**
     * Utility to get "easy access" information about the device.
     */
    private DeviceUtil mDeviceUtil;

    /**
     * Settings storage used to get / save the last dropbox artifact time stamp.
     */
    private SettingsStore mSettingsStore;

    /**
     * Metrics factory used to record results of our service calls.
     */
    private MetricsFactory mMetricsFactory;

    /**
     * Helper factory used to create the MetricsHeaderProcessor.
     */
    private AmazonPackageLookup mAmazonPackageLookup;

    /**
     * Used to determine if and how the device should be connected to
     * talk to the cloud service.
     */
    private NetworkManager mNetworkManager;

    /**
     * Where to direct upload requests.
     */
    private EndpointIdentity mDetEndpoint;

    /**
     * The domain to which to direct upload requests.
     */
    private Domain mDomain;

    /**
     * Chooses the domain to which to direct upload requests.
     */
    private DomainChooser mDefaultDomainChooser;

    /**
    * request signer used by the crash manager
    */
    private RequestSigner mRequestSigner;

    /**
     * Default constructor.
     * @throws Exception on error
     */
    public CrashUploadService() throws Exception {
        super(CrashUploadService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mDefaultDomainChooser = new DefaultDomainChooser();
        // The domain is chosen first because both the endpoint lookup and the choice of metrics
        // factory below depend on it; BETA gets a factory that records nothing.
        mDomain = mDefaultDomainChooser.chooseDomain();
        try {
            // If this lookup fails, the error is only logged and mDetEndpoint stays null; the
            // service keeps starting, and later uploaders are built with that value.
            mDetEndpoint = DetEndpointConfig.getServiceEndpoint(mDomain);
        } catch (Exception e) {
            log.error("onCreate", "Failed to get endpoint.", e);
        }

        mDeviceUtil = new BlockingAmazonDeviceUtil(getApplicationContext(), 1000L);

        // No metrics are recorded in the BETA domain.
        if (mDomain == Domain.BETA) {
            mMetricsFactory = new NullMetricsFactory();
        } else {
            mMetricsFactory = AndroidMetricsFactoryImpl.getInstance(getApplicationContext());
        }

        mNetworkManager = NetworkManager.instance(getApplicationContext());
        mStatusNotifier = new FirstPartyStatusNotifier(getApplicationContext());
        mRequestSigner = new IgnoreBodyDcpRequestSigner(getApplicationContext());
        mAmazonPackageLookup = new AmazonPackageLookup(getApplicationContext());

        mSettingsStore = new SharedPreferencesSettingsStore(
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can hand over a null intent, so there is no action to dispatch.
        if (intent == null) {
            log.debug("onHandleIntent", "Received null intent - exiting.");
            return;
        }

        String action = intent.getAction();
        log.debug("onHandleIntent", "Received intent", "action", action);

        if ("com.amazon.device.crashmanager.OFFLOAD_CRASHES".equals(action)) {
            offloadCrashes();
        } else if ("ACTION_UPLOAD_CRASHES_TIMED".equals(action)
                || "com.amazon.device.crashmanager.UPLOAD_CRASHES".equals(action)) {
            uploadCrashes(false, false);
        } else if ("ACTION_UPLOAD_CRASH_ARTIFACTS_BOOTUP".equals(action)) {
            // This must run before the upload so the time indexes it moves forward after an update
            // already apply to this boot's upload.
            skipPreBootCrashOnOtaUpdate();
            uploadCrashes(true, false);
        } else if ("ACTION_UPLOAD_CRASHES_PULL".equals(action)) {
            // A pull upload always uses the real serial number, whatever the setting says; the tag
            // is null when the extra is absent.
            String uploadTag = getUploadTag(intent);
            uploadCrashes(false, true, uploadTag);
        } else {
            log.warn("onHandleIntent", "Received unknown intent", action, "action");
        }
    }

    /**
     * Checks whether the build version changed since the last boot. If it did, the last
     * crash upload times are moved forward to the boot time, so crashes from before
     * this boot are skipped, and the new version number is saved.
     *
     * return true if it's an OTA, false if it's just another boot.
     */
    protected boolean skipPreBootCrashOnOtaUpdate() {

        // The incremental build string is the version compared across boots. If it is null,
        // nothing is saved and no indexes move, so the check runs again on the next boot.
        String currentVersion = Build.VERSION.INCREMENTAL;
        if (currentVersion == null) {
            log.debug("isOTAUpdate", "couldn't fetch the current version number");
            return false;
        } else if (isOTAUpdate(currentVersion)) {
            // remember the system time
            long lastBootTime = fetchLastBootTime();
            log.info("checkOTAUpdate", "lastBootTime", lastBootTime,
                    "currentSystemTime", System.currentTimeMillis());

            // modify last crash upload time and save the new version number
            modifyLastCrashUploadTime(lastBootTime);
            saveVersionNumber(currentVersion);
            log.info("checkOTAUpdate", "Updated Newer version", currentVersion);
            return true;
        }
        return false;
    }

    /**
     * Modifies the last crash upload time to the input value.
     * This implies that all the crashes that occurred before the lastBootTime will be skipped.
     */
    protected void modifyLastCrashUploadTime(long lastBootTime) {

        // Both indexes get the same value, so ramdump and dropbox artifacts older than the boot
        // are skipped alike.
        mSettingsStore.saveLong(SettingsStore.SettingsKey.RAMDUMP_TIME_INDEX_KEY, lastBootTime);
        mSettingsStore.saveLong(SettingsStore.SettingsKey.DROPBOX_TIME_INDEX_KEY, lastBootTime);

    }

    /*
     * Compares the version number of the current build with the previously saved version number.
     * return true if it's an OTA or no version was saved yet, false otherwise
     */
    protected boolean isOTAUpdate(String currentVersion) {

        String savedVersionNumber = mSettingsStore.getString(
                SettingsStore.SettingsKey.VERSION_NUMBER, null);

        // With no saved version, as on a first run or after the preferences are cleared, the boot
        // counts as an update, so crashes from before it are skipped.
        if (savedVersionNumber == null) {
            log.info("isOTAUpdate",
                    "shared_prefs returned a null version number, so lets fast-forward");
            return true;
        }

        if (currentVersion.equals(savedVersionNumber)) {
            log.debug("isOTAUpdate", "No change in versions", "move on");
            return false;
        }
        return true;
    }

    /**
     * Return system bootup time
     */
    protected long fetchLastBootTime() {
        // Wall-clock now minus time since boot, including deep sleep. For example, now = 1,000,000
        // ms and elapsedRealtime = 250,000 ms give a boot time of 750,000 ms. A change to the wall
        // clock since boot shifts the result by the same amount.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /*
     * Utility method to save the version number
     */
    protected void saveVersionNumber(String newVersion) {
        mSettingsStore.saveString(SettingsStore.SettingsKey.VERSION_NUMBER, newVersion);
    }

    /**
     * Get the settings store.
     * @return the settings store
     */
    SettingsStore getSettingsStore() {
        return mSettingsStore;
    }

    private void offloadCrashes() {
        // The metric is recorded in finally, so it is sent even when building or running the
        // offloader throws.
        MetricEvent metricEvent = mMetricsFactory.createMetricEvent("CrashManager",
                "offloadCrashEntries");

        try {
            createArtifactOffloader().offloadArtifacts(metricEvent);
        } catch (Exception e) {
            log.error("uploadCrashes", "Failed to setup crash manager for artifact offload.", e);
        } finally {
            mMetricsFactory.record(metricEvent);
        }
    }

    private void uploadCrashes(boolean isBootUp, boolean useRealDSN) {
        uploadCrashes(isBootUp, useRealDSN, null);
    }

    private void uploadCrashes(boolean isBootUp, boolean useRealDSN, String uploadTag) {
        String deviceType = mDeviceUtil.fetchDeviceType();
        // A null or empty device type becomes a fixed placeholder so the upload still goes ahead;
        // the status broadcast tells listeners no account is registered.
        if (deviceType == null || deviceType.length() == 0) {
            log.info("uploadCrashes", "No device type found.");
            mStatusNotifier.broadcastUploadStatus("Device has no registered account.");
            deviceType = "UNKNOWN_DEVICE_TYPE";
        }

        String deviceSerialNumber;
        // The real serial number is used when either the setting or the caller asks for it;
        // otherwise the device util may return an anonymous one. Null or empty results fall back
        // to a placeholder below.
        if (isRealDSNSettingSet() || useRealDSN) {
            deviceSerialNumber = mDeviceUtil.fetchDeviceSerialNumber();
        } else {
            deviceSerialNumber = mDeviceUtil.fetchDeviceSerialNumberOrAnonymous();
        }
        if (deviceSerialNumber == null || deviceSerialNumber.length() == 0) {
            log.info("uploadCrashes", "No device serial number found.");
            deviceSerialNumber = "UNKNOWN_DSN";
        }

        MetricEvent metricEvent = mMetricsFactory.createMetricEvent("CrashManager",
                "uploadCrashEntries");

        // Keep network up since we are going to try and upload
        PowerManager.WakeLock wakeLock = null;
        // Both locks are declared outside the try so finally can release them; a lock is still
        // null there if its creation or an earlier step threw.
        WifiManager.WifiLock wifiLock = null;

        try {
            wakeLock = mNetworkManager.createWakeLock("CrashUploadServiceWakeLock");
            mNetworkManager.acquireWakeLock(wakeLock);
            wifiLock = mNetworkManager.createWifiLock("CrashUploadServiceWifiLock");
            mNetworkManager.acquireWifiLock(wifiLock);
            // The same metric event feeds the header processors and the upload itself, and it is
            // recorded once in finally whatever happens.
            createArtifactUploader(isBootUp, deviceType, deviceSerialNumber, metricEvent)
                    .uploadArtifacts(metricEvent, uploadTag);
        } catch (Exception e) {
            log.error("uploadCrashes", "Failed to setup crash manager for artifact upload.", e);
        } finally {
            mNetworkManager.releaseWifiLock(wifiLock);
            mNetworkManager.releaseWakeLock(wakeLock);
            mMetricsFactory.record(metricEvent);
        }
    }

    /**
     * The setting is read on every call, so a change takes effect on the next upload without
     * restarting the service.
     */
    private boolean isRealDSNSettingSet() {
        return SHOULD_USE_REAL_DSN.getValue();
    }

    private ArtifactUploader createArtifactUploader(boolean isBootUp, String deviceType,
            String dsn, MetricEvent metricEvent) {
        DropBoxManager dropBoxManager = (DropBoxManager) getApplicationContext()
                .getSystemService(Context.DROPBOX_SERVICE);

        // A set merges any tag listed by more than one processor.
        Set<String> dropBoxTags = new HashSet<String>();
        dropBoxTags.addAll(DiagnosticArtifactProcessor.DIAGNOSTIC_ARTIFACT_TAGS);
        dropBoxTags.addAll(JavaCrashArtifactProcessor.JAVA_CRASH_ARTIFACT_TAGS);
        dropBoxTags.addAll(NativeCrashArtifactProcessor.NATIVE_CRASH_ARTIFACT_TAGS);
        dropBoxTags.addAll(AnrArtifactProcessor.ANR_ARTIFACT_TAGS);
        dropBoxTags.addAll(SmvArtifactProcessor.SMV_ARTIFACT_TAGS);

        ArtifactSourceFactory uploadArtifactSourceFactory;
        // The boot-up source factory gets only the settings store; dropbox access and tag
        // filtering are wired in only for non-boot uploads.
        if (isBootUp) {
            uploadArtifactSourceFactory =
                    new DefaultUploadArtifactSourceFactory(mSettingsStore);
        } else {
            uploadArtifactSourceFactory =
                    new DefaultNotBootupUploadArtifactSourceFactory(mSettingsStore, dropBoxManager,
                            dropBoxTags);
        }

        DetUtil detUtil = new DetUtil();
        // Stored crash descriptors live in this preferences file. Changing the name would start
        // from an empty store, so crashes seen before could be uploaded again.
        SharedPreferences sharedPreferencesCrashDescriptorStore =
               getApplicationContext().getSharedPreferences("com.amazon.device.crashmanger.CrashDescriptor", Context.MODE_PRIVATE);

        CrashDescriptorStorageUtil crashDescriptorStorageUtil;
        if (DEDUPE_CRASHES.getValue()) {
            // de-dupe crashes
            crashDescriptorStorageUtil =
                    new CrashDescriptorDedupeUtil(sharedPreferencesCrashDescriptorStore,
                            CrashDescriptorDedupeUtil.DEFAULT_MAX_ENTRIES,
                            CrashDescriptorDedupeUtil.DEFAULT_MAX_AGE_MILLIS);
        } else {
            // crash re-upload (uses NullCrashDescriptorStorageUtil)
            crashDescriptorStorageUtil = new NullCrashDescriptorStorageUtil();
        }
        MetricsHeaderProcessorFactory metricsHeaderProcessorFactory =
                new MetricsHeaderProcessorFactory(mAmazonPackageLookup, metricEvent);

        Map<String, String> extraDeviceInformation = createExtraDeviceInfo();

        ArtifactProcessorFactory uploadArtifactProcessorFactory =
                new DefaultArtifactProcessorFactory(detUtil, deviceType, dsn,
                        extraDeviceInformation, metricsHeaderProcessorFactory,
                        crashDescriptorStorageUtil);

        // Uploads from here are never allowed over a wide-area connection.
        boolean allowWANUpload = false;
        return new ArtifactUploader(mDetEndpoint, deviceType, dsn,
                uploadArtifactSourceFactory.constructArtifactSources(),
                uploadArtifactProcessorFactory.constructArtifactProcessors(),
                crashDescriptorStorageUtil, mStatusNotifier, mRequestSigner,
                mNetworkManager, allowWANUpload);
    }

    private ArtifactOffloader createArtifactOffloader() {
        DropBoxManager dropBoxManager = (DropBoxManager) getApplicationContext()
                .getSystemService(Context.DROPBOX_SERVICE);

        Set<String> dropBoxTags = new HashSet<String>();
        dropBoxTags.addAll(DiagnosticArtifactProcessor.DIAGNOSTIC_ARTIFACT_TAGS);
        dropBoxTags.addAll(JavaCrashArtifactProcessor.JAVA_CRASH_ARTIFACT_TAGS);
        dropBoxTags.addAll(NativeCrashArtifactProcessor.NATIVE_CRASH_ARTIFACT_TAGS);
        dropBoxTags.addAll(AnrArtifactProcessor.ANR_ARTIFACT_TAGS);
        dropBoxTags.addAll(SmvArtifactProcessor.SMV_ARTIFACT_TAGS);

        ArtifactSourceFactory offloadArtifactSourceFactory =
                new DefaultOffloadArtifactSourceFactory(mSettingsStore, dropBoxManager, dropBoxTags);

        MediaScannerHelper mediaScannerHelper = new MediaScannerHelper(getApplicationContext());

        // The offloader always gets the real serial number, even where uploads would use the
        // anonymous one.
        return new ArtifactOffloader(
                offloadArtifactSourceFactory.constructArtifactSources(),
                mStatusNotifier, mediaScannerHelper, mDeviceUtil.fetchDeviceSerialNumber());
    }

    private String getUploadTag(Intent intent) {
        CharSequence uploadReasonCharSeq =
                intent.getCharSequenceExtra("UPLOAD_REASON_KEY");
        return (uploadReasonCharSeq != null) ? uploadReasonCharSeq.toString() : null;
    }

    /**
     * Creates a Map<String, String> containing the provided information.
     * Only valid (non-null) values will be set in the map.
     * @return Map<String, String> containing the extra deviceInformation if any.
     */
    private Map<String, String> createExtraDeviceInfo() {
        Map<String, String> deviceInformation = new HashMap<String, String>();

        String rsmGroupName = mDeviceUtil.fetchRsmGroupName();
        if (rsmGroupName != null) {
            // The same group name goes under two keys, so readers of either key find it.
            deviceInformation.put("rsmGroupName", rsmGroupName);
            deviceInformation.put("remoteSettingsGroup", rsmGroupName);
        } else {
            log.debug("createExtraDeviceInfo", "No rsm group.");
        }

        String countryOfResidence = mDeviceUtil.fetchCountryOfResidence();
        if (countryOfResidence != null) {
            deviceInformation.put("countryOfResidence", countryOfResidence);
        } else {
            log.debug("createExtraDeviceInfo", "No country of residence.");
        }

        String preferredMarketplace = mDeviceUtil.fetchPreferredMarketplace();
        if (preferredMarketplace != null) {
            deviceInformation.put("MarketplaceID", preferredMarketplace);
        } else {
            log.debug("createExtraDeviceInfo", "No preferred marketplace.");
        }

        String deviceLanguage = mDeviceUtil.fetchDeviceLanguage();
        if (deviceLanguage != null) {
            deviceInformation.put("deviceLanguage", deviceLanguage);
        } else {
            log.debug("createExtraDeviceInfo", "No device language.");
        }

        // Get the Encryption status
        EncryptionStatusProvider encryptionStatusProvider = new EncryptionStatusProvider();
        EncryptionStatusProvider.EncryptionStatus
            encryptionStatusObject =  encryptionStatusProvider.getEncryptionStatus();

        // Encryption fields are added only when the provider reports them, so the map may leave
        // either one out.
        if (encryptionStatusObject.hasEncryptionType()) {
            deviceInformation.put("encryptionType",
                encryptionStatusObject.getEncryptionType());
        } else {
            log.debug("createExtraDeviceInfo", "No encryption type.");
        }

        if (encryptionStatusObject.hasEncryptionState()) {
            deviceInformation.put("encryptionState",
                encryptionStatusObject.getEncryptionState());
        } else {
            log.debug("createExtraDeviceInfo", "No encrytpion state.");
        }

        return deviceInformation;
    }

}
