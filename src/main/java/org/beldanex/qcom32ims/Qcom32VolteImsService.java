/*
 * Runs an Android ImsService for slot 0 that starts a socket-based RilImsCoreClient backend and
 * passes its call events to a CallStateEngine. It also mirrors the modem's registration and
 * LTE-voice state into the framework's registration object and the MmTel feature. Backend
 * callbacks, lifecycle calls and SIM or carrier-config broadcasts all lead to
 * syncFrameworkRegistrationAndCapabilities. That method is the only place registration is
 * published and the delayed "registered" notification is armed. A static activeInstance, set when
 * the backend starts and cleared on destroy, lets static helpers request refreshes, schedule the
 * settle check and build a status Bundle. The status Bundle and dump combine this live state with
 * a cached run of a native probe binary and with system properties.
 */
package org.beldanex.qcom32ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.ims.ImsReasonInfo;
import android.telephony.ims.ImsService;
import android.telephony.ims.feature.ImsFeature;
import android.telephony.ims.feature.MmTelFeature;
import android.telephony.ims.stub.ImsConfigImplBase;
import android.telephony.ims.stub.ImsFeatureConfiguration;
import android.telephony.ims.stub.ImsRegistrationImplBase;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class Qcom32VolteImsService extends ImsService {
    static final String SERVICE_VERSION = "2.11-qcom32-volte";
    private static final String TAG = "Qcom32VolteIms";

    /**
     * The three provisioning keys are seeded in onCreate and also have fixed fallbacks in
     * getConfigInt. So VoLTE reads as 1 and VT and WFC read as 0 even before anything is stored.
     */
    private static final int KEY_VOLTE_PROVISIONING_STATUS = 10;
    private static final int KEY_VT_PROVISIONING_STATUS = 11;
    private static final int KEY_WFC_PROVISIONING_STATUS = 28;
    /**
     * Window in which queryCachedQmiSummary returns the previous probe result instead of starting
     * the binary again.
     */
    private static final long QMI_CACHE_TTL_MS = 2500L;
    /**
     * Delay before settleNotifyRunnable runs. Because every reschedule removes the pending run
     * first, the check fires this long after the most recent trigger.
     */
    private static final long NOTIFICATION_SETTLE_DELAY_MS = 26000L;

    /**
     * Guards both lastQmiProbeElapsedMs and lastQmiSummary. The start value of -100000 makes the
     * first query's age exceed the TTL, so the first query always runs the probe.
     */
    private static final Object QMI_PROBE_LOCK = new Object();
    private static long lastQmiProbeElapsedMs = -100000L;
    private static QmiProbeSummaryParser.Summary lastQmiSummary = QmiProbeSummaryParser.Summary.unknown();
    /**
     * Set on every ensureBackendStarted call and cleared in onDestroy only by the instance that
     * owns it. Static helpers read it once into a local so that a concurrent clear cannot change
     * it mid-use.
     */
    private static volatile Qcom32VolteImsService activeInstance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A concurrent map, so writes through setConfig and reads through getConfigInt need no extra
     * locking.
     */
    private final Map<Integer, Integer> configInts = new ConcurrentHashMap<>();
    private final ImsRegistrationImplBase registrationImpl = new ImsRegistrationImplBase();
    private final ImsConfigImplBase configImpl = new ImsConfigImplBase() {
        @Override
        public int getConfigInt(int item) {
            Integer value = configInts.get(item);
            if (value != null) {
                return value;
            }
            if (item == KEY_VOLTE_PROVISIONING_STATUS) {
                return 1;
            }
            if (item == KEY_VT_PROVISIONING_STATUS || item == KEY_WFC_PROVISIONING_STATUS) {
                return 0;
            }
            return -1;
        }

        @Override
        public int setConfig(int item, int value) {
            configInts.put(item, value);
            return 0;
        }

        @Override
        public int setConfig(int item, String value) {
            return 0;
        }
    };

    /**
     * Read without locks by the incoming-call callback, the static helpers, dump and the sync, so
     * the field is volatile.
     */
    private volatile Qcom32MmTelFeature mmTelFeature;
    private RilImsCoreClient rilClient;
    private CallStateEngine callEngine;
    private volatile boolean backendStarted;
    private volatile boolean guardRegistered;
    /**
     * Read and written only in syncFrameworkRegistrationAndCapabilities, where it makes the
     * notification scheduling react to changes rather than to every sync.
     */
    private boolean lastNotificationReady;
    private volatile String selinuxIdentity = "unknown";
    /**
     * Stays -1 until a registration call first completes without throwing. A failed call keeps the
     * previous value.
     */
    private volatile int lastPublishedFrameworkReg = -1;

    /**
     * True only after ensureBackendStarted has published this instance and createMmTelFeature has
     * stored a feature.
     */
    static boolean isFeatureBound() {
        Qcom32VolteImsService instance = activeInstance;
        return instance != null && instance.mmTelFeature != null;
    }

    /**
     * Does nothing when no service instance is active.
     */
    static void schedulePostEventNotificationSettle(String reason) {
        Qcom32VolteImsService instance = activeInstance;
        if (instance != null) {
            instance.rescheduleSettleNotificationCheck(reason);
        }
    }

    /**
     * Works as a debounce. Triggers at 0 s and 10 s leave a single run at 36 s.
     */
    private void rescheduleSettleNotificationCheck(String reason) {
        mainHandler.removeCallbacks(settleNotifyRunnable);
        mainHandler.postDelayed(settleNotifyRunnable, NOTIFICATION_SETTLE_DELAY_MS);
    }

    /**
     * Returns "no_active_service" unless the backend has been started. Otherwise it asks the
     * client to refresh, posts a sync to the main thread and reports the connection, registration
     * and LTE-voice values read at the moment of the call.
     */
    static String triggerActiveInstanceRefresh() {
        Qcom32VolteImsService instance = activeInstance;
        if (instance == null || instance.rilClient == null || !instance.backendStarted) {
            return "no_active_service";
        }
        instance.rilClient.requestImmediateRefresh();
        instance.mainHandler.post(() -> instance.syncFrameworkRegistrationAndCapabilities());
        return "refresh_requested:connected=" + instance.rilClient.isConnected()
                + ",reg=" + instance.rilClient.getLastRegState()
                + ",voiceLte=" + instance.rilClient.isLastVoiceEnabledOnLte();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The backend is only built here, not started. It starts in ensureBackendStarted, which
        // createMmTelFeature and enableIms call.
        selinuxIdentity = readSelinuxIdentity();
        configInts.put(KEY_VOLTE_PROVISIONING_STATUS, 1);
        configInts.put(KEY_VT_PROVISIONING_STATUS, 0);
        configInts.put(KEY_WFC_PROVISIONING_STATUS, 0);
        // Hands the client a transport factory rather than a ready transport, together with the
        // bridge that receives its callbacks.
        rilClient = new RilImsCoreClient(LocalSocketTransport::new, new BackendBridge());
        // The callback reads mmTelFeature when a call arrives, not when it is built, so calls
        // start reaching the feature as soon as createMmTelFeature stores it.
        callEngine = new CallStateEngine(rilClient, (session, isWaiting) -> {
            Qcom32MmTelFeature feature = mmTelFeature;
            if (feature != null) {
                feature.dispatchIncomingCall(session, isWaiting);
            } else {
                // No feature bound yet: reject the incoming call.
                session.rejectIncoming(RilImsWire.IMS_REASON_LOCAL_IMS_SERVICE_DOWN);
            }
        });
        Log.i(TAG, "onCreate " + selinuxIdentity);
    }

    @Override
    public void onDestroy() {
        // Unregister errors are swallowed so the rest of the teardown still runs.
        if (guardRegistered) {
            try {
                unregisterReceiver(carrierConfigGuardReceiver);
            } catch (Exception ignored) {
            }
            guardRegistered = false;
        }

        if (backendStarted && rilClient != null) {
            rilClient.stop();
            backendStarted = false;
        }
        mmTelFeature = null;
        // The comparison keeps a newer instance that has already taken over activeInstance from
        // being cleared.
        if (activeInstance == this) {
            activeInstance = null;
        }
        // Removes every pending sync and notification runnable posted through this handler, so
        // none runs against a destroyed service.
        mainHandler.removeCallbacksAndMessages(null);
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public ImsFeatureConfiguration querySupportedImsFeatures() {
        // Declares a feature for slot 0 only, which matches the slot checks in createMmTelFeature,
        // enableIms and disableIms.
        return new ImsFeatureConfiguration.Builder()
                .addFeature(0, ImsFeature.FEATURE_MMTEL)
                .build();
    }

    @Override
    public void readyForFeatureCreation() {
        Log.i(TAG, "readyForFeatureCreation");
    }

    @Override
    public MmTelFeature createMmTelFeature(int slotId) {
        Log.i(TAG, "createMmTelFeature slotId=" + slotId);
        // Every slot other than 0 gets no feature.
        if (slotId != 0) {
            return null;
        }
        // Starting the backend first makes sure activeInstance, the client connection and the
        // carrier guard exist before the feature can receive calls.
        ensureBackendStarted();
        Qcom32MmTelFeature feature = mmTelFeature;
        // The feature is created once and reused on later calls, with the reused one marked ready
        // straight away.
        if (feature == null) {
            feature = new Qcom32MmTelFeature(this, callEngine, mainHandler,
                    () -> syncFrameworkRegistrationAndCapabilities());
            mmTelFeature = feature;
        } else {
            feature.markReadyPostSetup();
        }
        Qcom32MmTelFeature postFeature = feature;
        // These run on the main handler after this method has returned the feature to the
        // framework. The later syncs at 300 ms and 1000 ms publish registration and capabilities
        // again.
        mainHandler.post(() -> {
            postFeature.markReadyPostSetup();
            syncFrameworkRegistrationAndCapabilities();
        });
        mainHandler.postDelayed(() -> syncFrameworkRegistrationAndCapabilities(), 300L);
        mainHandler.postDelayed(() -> syncFrameworkRegistrationAndCapabilities(), 1000L);
        return feature;
    }

    @Override
    public ImsConfigImplBase getConfig(int slotId) {
        return configImpl;
    }

    @Override
    public ImsRegistrationImplBase getRegistration(int slotId) {
        mainHandler.post(() -> syncFrameworkRegistrationAndCapabilities());
        mainHandler.postDelayed(() -> syncFrameworkRegistrationAndCapabilities(), 300L);
        mainHandler.postDelayed(() -> syncFrameworkRegistrationAndCapabilities(), 1000L);
        return registrationImpl;
    }

    @Override
    public void enableIms(int slotId) {
        Log.i(TAG, "enableIms slotId=" + slotId);
        if (slotId != 0) {
            return;
        }
        // With the framework flag set to true, the sync passes the modem's registration state
        // through instead of forcing 2.
        ensureBackendStarted();
        callEngine.setFrameworkEnabled(true);
        if (rilClient != null) {
            rilClient.requestImmediateRefresh();
        }
        mainHandler.post(() -> syncFrameworkRegistrationAndCapabilities());
        mainHandler.postDelayed(() -> syncFrameworkRegistrationAndCapabilities(), 500L);
    }

    @Override
    public void disableIms(int slotId) {
        Log.i(TAG, "disableIms slotId=" + slotId);
        if (slotId != 0) {
            return;
        }
        // The backend connection stays up; only the engine flag changes. As a result, the next
        // sync publishes deregistered while the modem link keeps running.
        callEngine.setFrameworkEnabled(false);
        mainHandler.post(() -> syncFrameworkRegistrationAndCapabilities());
    }

    /**
     * Synchronized so that createMmTelFeature and enableIms racing each other start the client
     * only once. backendStarted is set before start() inside that lock.
     */
    private synchronized void ensureBackendStarted() {
        activeInstance = this;
        if (!backendStarted && rilClient != null) {
            backendStarted = true;
            rilClient.start();
            Log.i(TAG, "backendStarted " + selinuxIdentity);
            mainHandler.post(() -> {
                // The posted work applies the carrier-config override unless bootstrap is
                // disabled, then arms the 26 s settle check.
                if (!CarrierConfigBootstrapReceiver.isBootstrapDisabled(this)) {
                    CarrierConfigBootstrapReceiver.applyOverrideIfNeeded(this, "ims_service_bound", false);
                }
                rescheduleSettleNotificationCheck("backend_started");
            });
        }
        // If registration threw earlier, guardRegistered stays false and the next call tries
        // again.
        if (!guardRegistered) {
            try {
                IntentFilter carrierFilter = new IntentFilter();
                carrierFilter.addAction("android.telephony.action.CARRIER_CONFIG_CHANGED");
                carrierFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
                registerReceiver(carrierConfigGuardReceiver, carrierFilter);
                guardRegistered = true;
            } catch (Exception e) {
                Log.w(TAG, "guard register err=" + e.getClass().getSimpleName());
            }
        }
    }

    private final BroadcastReceiver carrierConfigGuardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When bootstrap is disabled, all broadcasts are ignored, including SIM absence.
            if (CarrierConfigBootstrapReceiver.isBootstrapDisabled(Qcom32VolteImsService.this)) {
                return;
            }
            // A null intent gives the action text "null", so the final override reason becomes
            // "svc_guard:null".
            String action = intent != null ? intent.getAction() : "null";
            if ("android.intent.action.SIM_STATE_CHANGED".equals(action)) {
                // The SIM state comes from the "ss" extra. ABSENT goes to the notification manager
                // and returns without applying the override.
                String state = intent != null ? intent.getStringExtra("ss") : null;
                if ("ABSENT".equals(state)) {
                    VolteNotificationManager.onSimAbsentAsync(Qcom32VolteImsService.this);
                    return;
                }
                // LOADED or READY re-arms the settle check and refreshes the backend if it runs.
                // Then, like CARRIER_CONFIG_CHANGED, it falls through to the override.
                if ("LOADED".equals(state) || "READY".equals(state)) {
                    rescheduleSettleNotificationCheck("svc_sim_" + state);
                    if (rilClient != null && backendStarted) {
                        rilClient.requestImmediateRefresh();
                    }
                }
            }
            CarrierConfigBootstrapReceiver.applyOverrideIfNeeded(Qcom32VolteImsService.this, "svc_guard:" + action, false);
        }
    };

    /**
     * Posted 1.2 s after notification readiness turns true. It is removed if readiness turns false
     * before then.
     */
    private final Runnable registeredNotifyRunnable = new Runnable() {
        @Override
        public void run() {
            VolteNotificationManager.evaluateNowAsync(Qcom32VolteImsService.this, "ims_registered", false);
        }
    };

    /**
     * Runs the notification evaluation tagged "svc_settle_26s" once the settle delay passes
     * without a new trigger.
     */
    private final Runnable settleNotifyRunnable = new Runnable() {
        @Override
        public void run() {
            VolteNotificationManager.evaluateNowAsync(Qcom32VolteImsService.this, "svc_settle_26s", true);
        }
    };

    /**
     * The engine always gets the modem view, but that view is forced to reg 2 and no LTE voice
     * when the backend is not started or not connected. The framework additionally sees 2 while
     * disabled. Example: connected, modemReg 1, voiceLte true and enabled gives the engine (1,
     * true) and onRegistered. The same state with the framework disabled still gives the engine
     * (1, true) but publishes onDeregistered.
     */
    private void syncFrameworkRegistrationAndCapabilities() {
        if (callEngine == null || rilClient == null) {
            return;
        }
        int modemReg = rilClient.getLastRegState();
        boolean modemVoiceLte = rilClient.isLastVoiceEnabledOnLte();
        boolean backendReady = backendStarted && rilClient.isConnected();
        callEngine.updateModemRegistrationAndCapability(backendReady ? modemReg : RilImsWire.REG_STATE_NOT_REGISTERED, backendReady && modemVoiceLte);

        // Only 1 and 3 map to registered and registering. Every other value, including 2 and
        // unknown states, publishes deregistered.
        int frameworkReg = (callEngine.isFrameworkEnabled() ? modemReg : RilImsWire.REG_STATE_NOT_REGISTERED);
        if (!backendReady) {
            frameworkReg = RilImsWire.REG_STATE_NOT_REGISTERED;
        }
        try {
            if (frameworkReg == RilImsWire.REG_STATE_REGISTERED) {
                registrationImpl.onRegistered(ImsRegistrationImplBase.REGISTRATION_TECH_LTE);
            } else if (frameworkReg == RilImsWire.REG_STATE_REGISTERING) {
                registrationImpl.onRegistering(ImsRegistrationImplBase.REGISTRATION_TECH_LTE);
            } else {
                registrationImpl.onDeregistered(new ImsReasonInfo(ImsReasonInfo.CODE_LOCAL_NOT_REGISTERED, 0, "ims_not_registered"));
            }
            lastPublishedFrameworkReg = frameworkReg;
        } catch (Exception e) {
            Log.w(TAG, "registration sync err=" + e.getClass().getSimpleName());
        }

        // Capabilities are published after registration so the feature reports against the state
        // just sent.
        Qcom32MmTelFeature feature = mmTelFeature;
        if (feature != null) {
            feature.publishCurrentCapabilities();
        }

        // Only changes act here. A true result posts the notification at +1.2 s, repeated true
        // results do nothing, and false before 1.2 s cancels the post.
        boolean notificationReady = lastPublishedFrameworkReg == RilImsWire.REG_STATE_REGISTERED && callEngine.isVoiceImsReady();
        if (notificationReady != lastNotificationReady) {
            lastNotificationReady = notificationReady;
            mainHandler.removeCallbacks(registeredNotifyRunnable);
            if (notificationReady) {
                mainHandler.postDelayed(registeredNotifyRunnable, 1200L);
            }
        }
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("QCOM32_VOLTE_IMS_V1");
        writer.println("version=" + SERVICE_VERSION);
        writer.println("identity=" + selinuxIdentity);
        writer.println("bootstrap=" + CarrierConfigBootstrapReceiver.getLastBootstrapSummary());
        writer.println("notification=" + VolteNotificationManager.getLastSummary()
                + " kind=" + VolteNotificationManager.getLastKind());
        writer.println("backendStarted=" + backendStarted);
        if (rilClient != null) {
            writer.println("rilConnected=" + rilClient.isConnected()
                    + " rildPid=" + rilClient.getLastPeerPid()
                    + " modemRegState=" + rilClient.getLastRegState()
                    + " modemVoiceLte=" + rilClient.isLastVoiceEnabledOnLte()
                    + " serviceSummary=" + rilClient.getLastServiceSummary());
            writer.println("counters tx=" + rilClient.getTxCount()
                    + " rxSol=" + rilClient.getRxSolicitedCount()
                    + " rxUnsol=" + rilClient.getRxUnsolCount()
                    + " reconnects=" + rilClient.getReconnectCount());
        }
        if (callEngine != null) {
            writer.println("engine frameworkEnabled=" + callEngine.isFrameworkEnabled()
                    + " voiceCapConfigured=" + callEngine.isVoiceCapabilityConfigured()
                    + " voiceImsReady=" + callEngine.isVoiceImsReady()
                    + " activeSessions=" + callEngine.getActiveSessionCount()
                    + " publishedFrameworkReg=" + lastPublishedFrameworkReg);
        }
        Qcom32MmTelFeature feature = mmTelFeature;
        writer.println("mmTelFeatureCreated=" + (feature != null)
                + " featureReadyCalled=" + (feature != null && feature.isFeatureReadyCalled()));

        boolean includeQmi = false;
        if (args != null) {
            // Any argument equal to --qmi-probe enables the probe; other arguments are ignored.
            for (String arg : args) {
                if ("--qmi-probe".equals(arg)) {
                    includeQmi = true;
                    break;
                }
            }
        }
        if (includeQmi) {
            dumpOnDemandQmiProbe(writer);
        }

        if (rilClient != null) {
            List<String> events = rilClient.getRecentEventsSnapshot();
            writer.println("recentEventsCount=" + events.size());
            // Only the last 80 events are printed.
            int start = Math.max(0, events.size() - 80);
            // With 100 events, start is 20, so indices 20 to 99 are printed, each passed through
            // RilImsWire.redactPii.
            for (int i = start; i < events.size(); i++) {
                writer.println("event=" + RilImsWire.redactPii(events.get(i)));
            }
        }
    }

    /**
     * Without an active service, the defaults stay: reg 2, no LTE voice, published reg -1 and
     * service_running false. The probe and property reads still run.
     */
    static Bundle buildSanitizedStatusBundle(Context context) {
        Bundle out = new Bundle();
        out.putString("version", SERVICE_VERSION);

        Qcom32VolteImsService service = activeInstance;
        boolean serviceRunning = service != null;
        boolean rilConnected = false;
        int modemReg = RilImsWire.REG_STATE_NOT_REGISTERED;
        boolean modemVoiceLte = false;
        boolean voiceImsReady = false;
        boolean featureReady = false;
        int publishedReg = -1;
        if (service != null) {
            // Modem values are read only after the backend has started, so a created but idle
            // client reports the defaults.
            if (service.rilClient != null && service.backendStarted) {
                rilConnected = service.rilClient.isConnected();
                modemReg = service.rilClient.getLastRegState();
                modemVoiceLte = service.rilClient.isLastVoiceEnabledOnLte();
            }
            if (service.callEngine != null) {
                voiceImsReady = service.callEngine.isVoiceImsReady();
            }
            Qcom32MmTelFeature feature = service.mmTelFeature;
            featureReady = feature != null && feature.isFeatureReadyCalled();
            publishedReg = service.lastPublishedFrameworkReg;
        }

        // On a cache miss this runs the probe binary under the lock. It can block for about 14 s:
        // 12 s wait, 1 s after a forced kill and 1 s reader join.
        QmiProbeSummaryParser.Summary qmi = queryCachedQmiSummary(context);
        String simOperator = readSafeSimOperator(context);
        String networkType = readSafeNetworkType();
        String simState = RilImsWire.redactPii(readQuickProp("gsm.sim.state"));
        String baseband = RilImsWire.redactPii(readQuickProp("gsm.version.baseband"));
        // Healthy only when all six conditions hold. For example, a registered modem with the
        // framework disabled fails because publishedReg is then 2.
        boolean volteHealthy = serviceRunning && rilConnected
                && voiceImsReady && featureReady
                && publishedReg == RilImsWire.REG_STATE_REGISTERED
                && qmi.isRegisteredVoipReady();

        out.putBoolean("service_running", serviceRunning);
        out.putBoolean("ril_connected", rilConnected);
        out.putInt("modem_reg_state", modemReg);
        out.putBoolean("modem_voice_lte", modemVoiceLte);
        out.putBoolean("voice_ims_ready", voiceImsReady);
        out.putBoolean("feature_ready", featureReady);
        out.putInt("published_framework_reg", publishedReg);
        out.putInt("pdp_connected", qmi.pdpConnected);
        out.putInt("reg_status", qmi.regStatus);
        out.putInt("legacy_reg", qmi.legacyReg);
        out.putInt("voip", qmi.voip);
        out.putInt("voip_rat", qmi.voipRat);
        out.putInt("sms", qmi.sms);
        out.putInt("test_mode", qmi.testMode);
        out.putBoolean("qmi_voip_ready", qmi.isRegisteredVoipReady());
        out.putString("sim_operator", simOperator);
        out.putString("network_type", networkType);
        out.putString("sim_state", simState);
        out.putString("baseband", baseband);
        out.putBoolean("volte_healthy", volteHealthy);
        out.putString("notification_kind", VolteNotificationManager.getLastKind());
        out.putString("notification_title", VolteNotificationManager.getLastTitle());
        return out;
    }

    private static QmiProbeSummaryParser.Summary queryCachedQmiSummary(Context context) {
        // A null context returns the unknown summary without touching the cache.
        if (context == null) {
            return QmiProbeSummaryParser.Summary.unknown();
        }
        // The lock is held across the probe, so concurrent callers wait and then receive the fresh
        // result. The timestamp is taken after the probe, so the TTL counts from its end. A probe
        // ending at 10000 ms is reused for a query at 12000 and rerun at 12600.
        synchronized (QMI_PROBE_LOCK) {
            long now = SystemClock.elapsedRealtime();
            if ((now - lastQmiProbeElapsedMs) < QMI_CACHE_TTL_MS) {
                return lastQmiSummary;
            }
            String raw = runNativeQmiProbeRaw(resolveImsaProbeBinaryPath(context));
            // Failed runs return an empty string, which is parsed and cached like any other
            // output.
            lastQmiSummary = QmiProbeSummaryParser.parse(raw);
            lastQmiProbeElapsedMs = SystemClock.elapsedRealtime();
            return lastQmiSummary;
        }
    }

    private static String runNativeQmiProbeRaw(String binaryPath) {
        // Runs the binary with --probe-all and stderr merged. Any exception gives an empty string.
        // The finally block kills the process if it is still alive.
        Process process = null;
        try {
            ProcessBuilder builder = new ProcessBuilder(binaryPath, "--probe-all");
            builder.redirectErrorStream(true);
            process = builder.start();
            StringBuilder all = new StringBuilder();
            Process proc = process;
            // Output is drained on a separate thread so the wait below can time out.
            Thread reader = new Thread(() -> {
                try (InputStream in = proc.getInputStream()) {
                    int n;
                    byte[] buf = new byte[2048];
                    // Reading continues after the cap so the child never stalls on a full pipe.
                    // The length is checked before each append, so the text can pass 65536 by up
                    // to one 2048-byte chunk.
                    while ((n = in.read(buf)) > 0) {
                        synchronized (all) {
                            if (all.length() < 65536) {
                                all.append(new String(buf, 0, n, java.nio.charset.StandardCharsets.UTF_8));
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }, "volte-qmi-status");
            // A daemon reader cannot keep the app process alive if the binary hangs.
            reader.setDaemon(true);
            reader.start();
            boolean exited = process.waitFor(12, TimeUnit.SECONDS);
            if (!exited) {
                process.destroyForcibly();
                process.waitFor(1, TimeUnit.SECONDS);
            }
            // After the wait, the reader gets at most 1 s more. Whatever has been collected by
            // then is returned.
            reader.join(1000);
            synchronized (all) {
                return all.toString();
            }
        } catch (Exception e) {
            return "";
        } finally {
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    /**
     * Tries TelephonyManager first. An exception, a missing manager or an empty result after
     * sanitizeSimOperator falls back to the gsm.sim.operator.numeric property.
     */
    static String readSafeSimOperator(Context context) {
        try {
            if (context != null) {
                TelephonyManager tm = context.getSystemService(TelephonyManager.class);
                if (tm != null) {
                    String simOperator = QmiProbeSummaryParser.sanitizeSimOperator(tm.getSimOperator());
                    if (!simOperator.isEmpty()) {
                        return simOperator;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return QmiProbeSummaryParser.sanitizeSimOperator(readQuickProp("gsm.sim.operator.numeric"));
    }

    private static String readSafeNetworkType() {
        return QmiProbeSummaryParser.sanitizeNetworkType(readQuickProp("gsm.network.type"));
    }

    /**
     * Calls android.os.SystemProperties.get through reflection and returns the trimmed value. Only
     * a throw or a null result falls back to getprop. The method never returns null and returns ""
     * when both paths fail.
     */
    static String readQuickProp(String key) {
        Process process = null;
        try {
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class)
                    .invoke(null, key, "");
            if (value != null) {
                return String.valueOf(value).trim();
            }
        } catch (Throwable ignored) {
        }

        // Fallback when the hidden SystemProperties API is unavailable.
        try {
            process = new ProcessBuilder("getprop", key).redirectErrorStream(true).start();
            // The fallback does a single read into a 64-byte buffer, so longer values come back
            // cut.
            byte[] buffer = new byte[64];
            int read = process.getInputStream().read(buffer);
            // The wait is bounded. The finally block kills a getprop that is still running.
            process.waitFor(2, TimeUnit.SECONDS);
            if (read > 0) {
                return new String(buffer, 0, read, java.nio.charset.StandardCharsets.UTF_8).trim();
            }
        } catch (Exception ignored) {
        } finally {
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
        return "";
    }

    /**
     * Candidates are the app's native library directory, with trailing slashes removed, then two
     * system paths. For example, "/a/lib//" becomes "/a/lib/libimsa_probe.so". Only existing
     * executable files are kept, and the final choice belongs to selectProbeBinaryPath.
     */
    private static String resolveImsaProbeBinaryPath(Context context) {
        String nativeDir = "";
        if (context != null && context.getApplicationInfo() != null) {
            nativeDir = context.getApplicationInfo().nativeLibraryDir;
        }
        String[] rawCandidates = new String[]{
                nativeDir != null && !nativeDir.trim().isEmpty()
                        ? nativeDir.trim().replaceAll("/+$", "") + "/libimsa_probe.so"
                        : "",
                "/system_ext/bin/libimsa_probe.so",
                "/system/bin/libimsa_probe.so"
        };
        java.util.ArrayList<String> filtered = new java.util.ArrayList<>(rawCandidates.length);
        for (String entry : rawCandidates) {
            if (entry == null || entry.isEmpty()) {
                continue;
            }
            File file = new File(entry);
            if (file.isFile() && file.canExecute()) {
                filtered.add(entry);
            }
        }
        return QmiProbeSummaryParser.selectProbeBinaryPath(nativeDir, filtered.toArray(new String[0]));
    }

    private void dumpOnDemandQmiProbe(PrintWriter writer) {
        // Always runs the binary, bypassing the cached summary, and leaves that cache unchanged.
        String raw = runNativeQmiProbeRaw(resolveImsaProbeBinaryPath(this));
        if (raw.isEmpty()) {
            writer.println("qmi_probe_err=EmptyOrFailed");
            return;
        }
        // Splits on LF or CRLF, skips blank lines and redacts each line before printing.
        String[] lines = raw.split("\\r?\\n");
        for (String line : lines) {
            String t = line.trim();
            if (t.isEmpty()) {
                continue;
            }
            writer.println("qmi_probe=" + RilImsWire.redactPii(t));
        }
    }

    /**
     * Reads up to 128 bytes of the process's SELinux context. Trailing NUL, CR and LF bytes are
     * trimmed. On any failure the domain stays "unknown", while uid and pid are always included.
     */
    private static String readSelinuxIdentity() {
        String ctx = "unknown";
        try (InputStream in = new FileInputStream("/proc/self/attr/current")) {
            byte[] data = new byte[128];
            int n = in.read(data);
            if (n > 0) {
                // Strip trailing NUL and line-break bytes.
                while (n > 0) {
                    byte b = data[n - 1];
                    if (b != 0 && b != '\n' && b != '\r') {
                        break;
                    }
                    n--;
                }
                ctx = new String(data, 0, n, java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {
        }
        return "uid=" + android.os.Process.myUid() + " pid=" + android.os.Process.myPid() + " domain=" + ctx;
    }

    /**
     * Receives the client's callbacks. Registration and connection changes only post a sync, which
     * re-reads the client's getters, so the callback arguments go unused. Call lists, ringback and
     * supplementary-service data go straight to the engine on the calling thread.
     */
    private final class BackendBridge implements RilImsCoreClient.Listener {
        @Override
        public void onBackendConnectionChanged(boolean connected, int peerPid) {
            // On disconnect the engine is told at once, before the posted sync publishes
            // deregistered.
            if (!connected && callEngine != null) {
                callEngine.onBackendDisconnected();
            }
            mainHandler.post(() -> syncFrameworkRegistrationAndCapabilities());
        }

        @Override
        public void onRegistrationAndCapabilityChanged(int regState, boolean voiceOverLte, String serviceSummary) {
            mainHandler.post(() -> syncFrameworkRegistrationAndCapabilities());
        }

        @Override
        public void onCallListSnapshot(List<RilImsWire.DriverCall> calls, boolean solicitedResponse) {
            if (callEngine != null) {
                callEngine.onCallListSnapshot(calls, solicitedResponse);
            }
        }

        @Override
        public void onRingbackTone(boolean start) {
            if (callEngine != null) {
                callEngine.onRingbackTone(start);
            }
        }

        @Override
        public void onSuppSvcNotification(RilImsWire.SuppSvcInfo info) {
            if (callEngine != null) {
                callEngine.onSuppSvcNotification(info);
            }
        }

        @Override
        public boolean hasLiveCalls() {
            // Reports no live calls while the engine is missing.
            return callEngine != null && callEngine.hasLiveCalls();
        }

        @Override
        public void onDiagnosticLog(String message) {
            Log.i(TAG, message);
        }
    }
}
