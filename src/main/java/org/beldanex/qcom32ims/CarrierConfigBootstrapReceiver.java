/*
 * Pushes a carrier-config override that enables VoLTE and names this package as the MMTEL provider
 * onto every active subscription, and later undoes it. Whitelisted broadcasts and the admin entry
 * point funnel into applyOverrideIfNeeded. For each valid subscription it writes the override
 * (through CarrierConfigManager.overrideConfig, or by dropping an override XML into the phone
 * process's files and asking for a reload), polls until the override reads back, seeds the
 * advanced-calling switch once, and on matching devices aligns network-mode settings, the
 * network-type bitmask and a radio fallback property. It saves the originals in device-protected
 * preferences so clearOverrideAll and the non-matching-SIM path can restore them. Apply and clear
 * are both synchronized on the class and publish their outcome through two volatile statics; radio
 * power cycles are serialized by an atomic flag.
 */
package org.beldanex.qcom32ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.PersistableBundle;
import android.telephony.CarrierConfigManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.ims.ImsMmTelManager;
import android.util.Log;

public final class CarrierConfigBootstrapReceiver extends BroadcastReceiver {
    /**
     * Log tag shared by every message in this class, so one filter shows the whole bootstrap
     * trail.
     */
    static final String TAG = "Qcom32VolteBootstrap";
    static final String PACKAGE_NAME = "org.beldanex.qcom32ims";
    /**
     * All state lives in this file inside device-protected storage, so it can be read and written
     * during BOOT_COMPLETED before the user unlocks.
     */
    private static final String PREFS_NAME = "volte_bootstrap_state";
    /**
     * The subscription id is appended to this prefix; the key is set once advanced calling has
     * been seeded for that subscription, and a non-forced run then skips seeding.
     */
    private static final String KEY_SEEDED_PREFIX = "seeded_advanced_calling_sub_";
    /**
     * These three keys hold the values that were in place before alignment; a key's presence means
     * a restore is still owed, and each key is removed once its value is written back.
     */
    private static final String KEY_ORIG_GLOBAL_NET_MODE = "orig_global_pref_net_mode";
    private static final String KEY_ORIG_SUB_NET_MODE_PREFIX = "orig_sub_pref_net_mode_";
    private static final String KEY_ORIG_NET_MASK_PREFIX = "orig_net_bitmask_sub_";
    /**
     * Set to true by clearOverrideAll; while true, onReceive does nothing and non-forced applies
     * return early. Only adminEnableAndApply resets it.
     */
    private static final String KEY_ROLLBACK_DISABLED = "rollback_disabled";
    private static final String PROP_FALLBACK_MODE = "persist.radio.fallbackmode";
    /**
     * Marks the fallback property as managed here; KEY_ORIG_FALLBACK_PROP holds the value to write
     * back, which is empty when the property already equalled the target.
     */
    private static final String KEY_FALLBACK_MANAGED = "wolverine_fallback_managed";
    private static final String KEY_ORIG_FALLBACK_PROP = "orig_persist_radio_fallbackmode";
    /**
     * Guards scheduleOneShotRadioPowerReload so only one off/on cycle runs at a time; the worker
     * clears it in its finally block.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean RADIO_CYCLE_IN_FLIGHT =
            new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Volatile because these are written inside the synchronized apply and clear methods but read
     * without a lock by the getters.
     */
    private static volatile String lastBootstrapSummary = "never";
    private static volatile boolean lastApplyComplete = false;

    static String getLastBootstrapSummary() {
        return lastBootstrapSummary;
    }

    /**
     * True only when the last apply run confirmed the override on at least one subscription; every
     * early return and error path sets it false.
     */
    static boolean isLastApplyComplete() {
        return lastApplyComplete;
    }

    /**
     * Returns false for a null context or any storage error, so a failed read never blocks the
     * bootstrap.
     */
    static boolean isBootstrapDisabled(Context ctx) {
        if (ctx == null) return false;
        try {
            Context dps = ctx.createDeviceProtectedStorageContext();
            return dps
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getBoolean(KEY_ROLLBACK_DISABLED, false);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Uses commit, so the flag is on disk before the caller's next step; clearOverrideAll depends
     * on that before it tears anything down.
     */
    static void setBootstrapDisabled(Context ctx, boolean disabled) {
        if (ctx == null) return;
        try {
            Context dps = ctx.createDeviceProtectedStorageContext();
            dps.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_ROLLBACK_DISABLED, disabled)
                    .commit();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        String action = intent.getAction();

        if (!VolteStatusNotificationLogic.isAllowedBootstrapBroadcastAction(action)) {
            Log.w(TAG, "ignoring non-whitelisted broadcast action=" + action);
            return;
        }
        if (isBootstrapDisabled(context)) {
            return;
        }

        // After an app update, re-apply without force, refresh notifications, and start the
        // watcher service only while the IMS feature is not bound.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {

            applyOverrideIfNeeded(context, "rx:MY_PACKAGE_REPLACED", false);
            VolteNotificationManager.onPackageReplacedAsync(context);
            Qcom32VolteImsService.schedulePostEventNotificationSettle("rx:MY_PACKAGE_REPLACED");
            if (!Qcom32VolteImsService.isFeatureBound()) {
                startBootstrapWatcherQuietly(context);
            }
            return;
        }
        // SIM_STATE_CHANGED is split on the "ss" extra; states other than the four handled here
        // fall through to the generic path below.
        if ("android.intent.action.SIM_STATE_CHANGED".equals(action)) {
            String ss = intent != null ? intent.getStringExtra("ss") : null;
            // A removed SIM only updates notifications; nothing is applied because there is no
            // subscription to write to.
            if ("ABSENT".equals(ss)) {
                VolteNotificationManager.onSimAbsentAsync(context);
                return;
            }
            // For these SIM states the watcher is started even if the IMS feature is already
            // bound, unlike the other branches.
            if ("LOADED".equals(ss) || "READY".equals(ss) || "IMSI".equals(ss)) {
                applyOverrideIfNeeded(context, "rx:SIM_" + ss, false);
                startBootstrapWatcherQuietly(context);
                Qcom32VolteImsService.schedulePostEventNotificationSettle("sim_" + ss);
                return;
            }
        }

        // Every other whitelisted action gets a non-forced apply; boot, unlock and
        // default-subscription changes also re-evaluate the status notification.
        applyOverrideIfNeeded(context, "rx:" + action, false);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_USER_UNLOCKED.equals(action)
                || "android.telephony.action.DEFAULT_SUBSCRIPTION_CHANGED".equals(action)) {
            VolteNotificationManager.evaluateNowAsync(context, "rx:" + action, false);
            Qcom32VolteImsService.schedulePostEventNotificationSettle("rx:" + action);
        }
        // The watcher service is started only while the IMS feature is unbound.
        if (!Qcom32VolteImsService.isFeatureBound()) {
            startBootstrapWatcherQuietly(context);
        }
    }

    static String adminEnableAndApply(Context context) {
        return adminEnableAndApply(context, false);
    }

    /**
     * Clears the rollback flag first, so this forced run and later broadcasts are allowed again.
     * Force rewrites the override even when it is present and re-seeds advanced calling;
     * skipRadioReload suppresses the radio power cycle after a fallback change.
     */
    static String adminEnableAndApply(Context context, boolean skipRadioReload) {
        setBootstrapDisabled(context, false);
        String summary = applyOverrideIfNeeded(context, "admin_apply", true, skipRadioReload);
        if (!Qcom32VolteImsService.isFeatureBound()) {
            startBootstrapWatcherQuietly(context);
        }
        return summary;
    }

    /**
     * Start failures are only logged by exception class, so a receiver or admin call never fails
     * because of the watcher.
     */
    private static void startBootstrapWatcherQuietly(Context context) {
        try {
            context.startService(new Intent(context, VolteBootstrapService.class));
        } catch (Exception e) {
            Log.w(TAG, "startBootstrapWatcher err=" + e.getClass().getSimpleName());
        }
    }

    /**
     * Runs the sync binary and waits at most three seconds so freshly written preferences or
     * override files reach storage, then ends it and closes its pipes; every failure is ignored.
     */
    private static void flushFilesystemQuietly() {
        try {
            Process p = new ProcessBuilder("/system/bin/sync").start();
            try {
                p.waitFor(3, java.util.concurrent.TimeUnit.SECONDS);
            } finally {
                p.destroy();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Used whenever the platform's carrier-service package name cannot be read by reflection.
     */
    private static final String DEFAULT_PLATFORM_CARRIER_CONFIG_PKG =
            "com.android.carrierconfig";
    /**
     * Stamped into the XML override bundle with the carrier-config package's version code.
     */
    private static final String CARRIER_CONFIG_PKG_VERSION_KEY =
            "__carrier_config_package_version__";
    /**
     * Directory where the phone process keeps its persistent override files; the XML fallback path
     * writes into it and the clear path deletes from it.
     */
    private static final String PHONE_FILES_DIR =
            "/data/user_de/0/com.android.phone/files";

    /**
     * Picks between overrideConfig and the XML fallback: below API 31 it always returns true; from
     * 31 it returns true only if TelephonyPermissions.isShell(int) can be found by reflection, and
     * any lookup failure selects the XML path.
     */
    private static boolean isCarrierConfigOverrideSafe() {
        if (android.os.Build.VERSION.SDK_INT < 31) return true;
        try {
            Class<?> tp = Class.forName("com.android.internal.telephony.TelephonyPermissions");
            tp.getMethod("isShell", int.class);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reflective call to getDefaultCarrierServicePackageName; a blank value or any failure yields
     * the default package name.
     */
    private static String resolvePlatformCarrierConfigPackage(CarrierConfigManager manager) {
        try {
            java.lang.reflect.Method m =
                    manager.getClass().getMethod("getDefaultCarrierServicePackageName");
            Object value = m.invoke(manager);
            if (value instanceof String && !((String) value).trim().isEmpty()) {
                return ((String) value).trim();
            }
        } catch (Throwable ignored) {
        }
        return DEFAULT_PLATFORM_CARRIER_CONFIG_PKG;
    }

    /**
     * Returns the long version code as a string, or "1" when the package is missing or the lookup
     * throws.
     */
    private static String resolvePackageVersionCode(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            if (info != null) return Long.toString(info.getLongVersionCode());
        } catch (Throwable ignored) {
        }
        return "1";
    }

    /**
     * Reflectively calls updateConfigForPhoneId(phoneId, "LOADED") so the platform re-reads
     * carrier config for that slot; returns false on any failure, including a missing method or a
     * refused permission.
     */
    private static boolean triggerCarrierConfigReload(
            CarrierConfigManager manager, int phoneId) {
        try {
            java.lang.reflect.Method m = manager.getClass().getMethod(
                    "updateConfigForPhoneId", int.class, String.class);
            m.invoke(manager, phoneId, "LOADED");
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "updateConfigForPhoneId err=" + t.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Writes the override as a persistent XML file keyed by package, ICCID and carrier id, then
     * triggers a reload. It returns a status code (XML_PERSISTED_OK, XML_PERSISTED_NO_RELOAD,
     * XML_NO_ICCID, XML_NO_PHONE_DIR, XML_RENAME_FAIL or XML_ERR_<class>) that goes into the
     * summary.
     */
    private static String applyPersistentOverrideXmlFallback(Context context,
                                                              CarrierConfigManager manager,
                                                              SubscriptionManager subscriptionManager,
                                                              int subId,
                                                              PersistableBundle overrideValues) {
        try {
            android.telephony.SubscriptionInfo info = subscriptionManager.getActiveSubscriptionInfo(subId);
            // The slot comes from the subscription info, then from the static lookup, and falls
            // back to slot 0 when both are negative.
            int phoneId = info != null ? info.getSimSlotIndex() : SubscriptionManager.INVALID_SIM_SLOT_INDEX;
            if (phoneId < 0) {
                phoneId = SubscriptionManager.getSlotIndex(subId);
                if (phoneId < 0) phoneId = 0;
            }

            android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            android.telephony.TelephonyManager tmForSub = tm != null ? tm.createForSubscriptionId(subId) : null;

            String iccId = info != null ? info.getIccId() : null;
            // If the subscription info has no ICCID, the SIM serial number is tried; without
            // either nothing is written, because the filename needs it.
            if ((iccId == null || iccId.trim().isEmpty()) && tmForSub != null) {
                try { iccId = tmForSub.getSimSerialNumber(); } catch (Throwable ignored) {}
            }
            if (iccId == null || iccId.trim().isEmpty()) {
                return "XML_NO_ICCID";
            }
            iccId = iccId.trim();
            // Stays -1 when the specific carrier id cannot be read, and is passed to the filename
            // builder as is.
            int specificCarrierId = -1;
            if (tmForSub != null) {
                try { specificCarrierId = tmForSub.getSimSpecificCarrierId(); } catch (Throwable ignored) {}
            }

            String pkg = resolvePlatformCarrierConfigPackage(manager);
            String version = resolvePackageVersionCode(context, pkg);
            String filename = VolteStatusNotificationLogic.buildPersistentCarrierConfigOverrideFilename(
                    pkg, iccId, specificCarrierId);

            java.io.File filesDir = new java.io.File(PHONE_FILES_DIR);
            if (!filesDir.isDirectory()) {
                return "XML_NO_PHONE_DIR";
            }
            java.io.File outFile = new java.io.File(filesDir, filename);
            java.io.File tmp = new java.io.File(filesDir, filename + ".tmp");

            // Works on a copy, so adding the version key does not alter the caller's bundle, which
            // is later compared by readback.
            PersistableBundle toWrite = new PersistableBundle(overrideValues);
            toWrite.putString(CARRIER_CONFIG_PKG_VERSION_KEY, version);

            // The file is written and synced under a .tmp name and then renamed, so the phone
            // process never reads a half-written override; a failed rename deletes the temp file.
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp)) {
                toWrite.writeToStream(fos);
                fos.flush();
                try { fos.getFD().sync(); } catch (Throwable ignored) {}
            }
            if (!tmp.renameTo(outFile)) {
                tmp.delete();
                return "XML_RENAME_FAIL";
            }

            // The file stays in place even if the reload fails; the two outcomes are reported with
            // different codes.
            boolean reloaded = triggerCarrierConfigReload(manager, phoneId);
            return reloaded ? "XML_PERSISTED_OK" : "XML_PERSISTED_NO_RELOAD";
        } catch (Throwable t) {
            Log.w(TAG, "applyPersistentOverrideXmlFallback err="
                    + t.getClass().getSimpleName() + ":" + t.getMessage());
            return "XML_ERR_" + t.getClass().getSimpleName();
        }
    }

    /**
     * Deletes every file matching carrierconfig-*-override-*.xml in the phone directory, whatever
     * subscription it belongs to, then syncs and asks for a reload on each valid subscription's
     * slot. If no slot was dispatched, slot 0 is reloaded. Returns the number of files actually
     * deleted.
     */
    private static int clearPersistentOverrideXmlFallback(CarrierConfigManager manager,
            int[] subIds) {
        int deleted = 0;
        try {
            java.io.File filesDir = new java.io.File(PHONE_FILES_DIR);
            java.io.File[] files = filesDir.isDirectory() ? filesDir.listFiles() : null;
            if (files != null) {
                for (java.io.File f : files) {
                    String name = f.getName();
                    if (name.startsWith("carrierconfig-") && name.contains("-override-")
                            && name.endsWith(".xml")) {
                        if (f.delete()) deleted++;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        flushFilesystemQuietly();
        boolean dispatched = false;
        if (subIds != null) {
            for (int subId : subIds) {
                if (!SubscriptionManager.isValidSubscriptionId(subId)) continue;
                int slot = SubscriptionManager.getSlotIndex(subId);
                if (slot >= 0) {
                    triggerCarrierConfigReload(manager, slot);
                    dispatched = true;
                }
            }
        }
        if (!dispatched) triggerCarrierConfigReload(manager, 0);
        return deleted;
    }

    /**
     * The override counts as present only if all four keys match what buildVolteOverrideBundle
     * writes. For example, the MMTEL package matching but enhanced_4g_lte_on_by_default_bool being
     * false gives false, which triggers a rewrite.
     */
    private static boolean isVolteOverridePresent(PersistableBundle config) {
        if (config == null) {
            return false;
        }
        String mmtelOverride = config.getString("config_ims_mmtel_package_override_string", "");
        boolean volteAvailable = config.getBoolean("carrier_volte_available_bool", false);
        boolean volteProvisioned = config.getBoolean("carrier_volte_provisioned_bool", false);
        boolean lteByDefault = config.getBoolean("enhanced_4g_lte_on_by_default_bool", false);
        return PACKAGE_NAME.equals(mmtelOverride)
                && volteAvailable
                && volteProvisioned
                && lteByDefault;
    }

    /**
     * Convenience overload that never skips the radio reload.
     */
    synchronized static String applyOverrideIfNeeded(
            Context context, String source, boolean force) {
        return applyOverrideIfNeeded(context, source, force, false);
    }

    /**
     * Main apply path. It returns the summary string and also stores it, together with the
     * completion flag, in the static fields. On every exit the two fields are set together, so the
     * getters never mix results from different runs.
     */
    synchronized static String applyOverrideIfNeeded(
            Context context, String source, boolean force, boolean skipRadioReload) {
        if (context == null) {
            return "null_context";
        }
        // Force bypasses the rollback flag; the admin path relies on this.
        if (!force && isBootstrapDisabled(context)) {
            lastApplyComplete = false;
            lastBootstrapSummary = source + ":disabled_for_rollback";
            return lastBootstrapSummary;
        }

        try {
            CarrierConfigManager manager = (CarrierConfigManager)
                    context.getSystemService(Context.CARRIER_CONFIG_SERVICE);
            SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
            if (manager == null || subscriptionManager == null) {
                lastApplyComplete = false;
                lastBootstrapSummary = source + ":missing_managers";
                return lastBootstrapSummary;
            }

            // With no active list, the default subscription is tried alone; if that id is invalid
            // too, the run ends with no_active_sub.
            int[] subIds = subscriptionManager.getActiveSubscriptionIdList();
            if (subIds == null || subIds.length == 0) {
                int defaultSubId = SubscriptionManager.getDefaultSubscriptionId();
                if (SubscriptionManager.isValidSubscriptionId(defaultSubId)) {
                    subIds = new int[]{defaultSubId};
                } else {
                    lastApplyComplete = false;
                    lastBootstrapSummary = source + ":no_active_sub";
                    return lastBootstrapSummary;
                }
            }

            // The summary grows per subscription, for example
            // "rx:X:subs=1,sub3=PERSISTED_OK(adv=already_on)".
            StringBuilder summary = new StringBuilder();
            summary.append(source).append(":subs=").append(subIds.length);
            boolean anySubReady = false;
            boolean anyApplied = false;
            // Chosen once per run, so every subscription in this run uses the same write path.
            boolean useXmlFallback = !isCarrierConfigOverrideSafe();
            for (int subId : subIds) {
                if (!SubscriptionManager.isValidSubscriptionId(subId)) {
                    continue;
                }
                PersistableBundle before = manager.getConfigForSubId(subId);
                // A forced run treats the override as absent and rewrites it.
                boolean alreadyPresent = !force && isVolteOverridePresent(before);
                if (!alreadyPresent) {
                    PersistableBundle overrideValues = buildVolteOverrideBundle();
                    String applyResult;
                    if (!useXmlFallback) {
                        // The third argument makes the override persistent. The label is fixed
                        // here; only the readback below confirms the write.
                        manager.overrideConfig(subId, overrideValues, true);
                        applyResult = "PERSISTED_OK";
                    } else {
                        applyResult = applyPersistentOverrideXmlFallback(
                                context, manager, subscriptionManager, subId, overrideValues);
                    }
                    PersistableBundle after = manager.getConfigForSubId(subId);
                    boolean present = isVolteOverridePresent(after);
                    if (!present) {

                        // Polls every 100 ms, up to about 1 s on the API path and about 2.5 s on
                        // the XML path, which has to wait for the reload. An interrupt restores
                        // the flag and stops polling with present still false.
                        int maxWaitChecks = useXmlFallback ? 25 : 10;
                        for (int i = 0; i < maxWaitChecks && !present; i++) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ie) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                            PersistableBundle reread = manager.getConfigForSubId(subId);
                            present = isVolteOverridePresent(reread);
                        }
                    }
                    summary.append(",sub").append(subId).append('=').append(applyResult);
                    // A readback mismatch is recorded in the summary but still counts as applied,
                    // so the filesystem sync below still runs.
                    if (!present) {
                        summary.append(":READBACK_MISMATCH");
                    }
                    anyApplied = true;
                    // One confirmed subscription is enough to mark the whole run complete.
                    anySubReady = anySubReady || present;
                } else {
                    summary.append(",sub").append(subId).append("=OK");
                    anySubReady = true;
                }
                // Seeding and network alignment run for every valid subscription, whether the
                // override was rewritten or already present.
                seedAdvancedCallingOnce(context, subId, force, summary);

                alignWolverineChinaTelecomModeIfNeeded(context, subId, skipRadioReload, summary);
            }

            // Sync only when something was written in this run.
            if (anyApplied) {
                flushFilesystemQuietly();
            }

            lastApplyComplete = anySubReady;
            lastBootstrapSummary = summary.toString();
            Log.i(TAG, lastBootstrapSummary);
            return lastBootstrapSummary;
        } catch (Exception e) {
            lastApplyComplete = false;
            lastBootstrapSummary = source + ":err=" + e.getClass().getSimpleName() + ":" + e.getMessage();
            Log.w(TAG, lastBootstrapSummary);
            return lastBootstrapSummary;
        }
    }

    /**
     * Rollback path. The flag is set first, so a broadcast waiting on this class lock finds the
     * bootstrap disabled when its own apply runs. Notifications are then reset, saved network
     * settings restored and the watcher stopped, before the override is cleared.
     */
    synchronized static String clearOverrideAll(Context context, String source) {
        if (context == null) {
            return "null_context";
        }

        setBootstrapDisabled(context, true);
        VolteNotificationManager.cancelAllAndReset(context);

        restoreSavedNetworkBitmasksQuietly(context);
        lastApplyComplete = false;

        try {
            context.stopService(new Intent(context, VolteBootstrapService.class));
        } catch (Exception ignored) {
        }

        try {
            CarrierConfigManager manager = (CarrierConfigManager)
                    context.getSystemService(Context.CARRIER_CONFIG_SERVICE);
            SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
            if (manager == null || subscriptionManager == null) {
                lastBootstrapSummary = source + ":missing_managers";
                return lastBootstrapSummary;
            }

            // With no subscriptions at all, the API path clears nothing, while the XML path below
            // still deletes every override file and reloads slot 0.
            int[] subIds = subscriptionManager.getCompleteActiveSubscriptionIdList();
            if (subIds == null || subIds.length == 0) {
                int defaultSubId = SubscriptionManager.getDefaultSubscriptionId();
                if (SubscriptionManager.isValidSubscriptionId(defaultSubId)) {
                    subIds = new int[]{defaultSubId};
                } else {
                    subIds = new int[0];
                }
            }

            boolean useXmlFallback = !isCarrierConfigOverrideSafe();
            if (!useXmlFallback) {
                for (int subId : subIds) {
                    if (SubscriptionManager.isValidSubscriptionId(subId)) {
                        // Passing a null bundle with persistent=true removes the override stored
                        // for that subscription.
                        manager.overrideConfig(subId, null, true);
                    }
                }

                flushFilesystemQuietly();
                lastBootstrapSummary = source + ":cleared=" + subIds.length;
            } else {
                // The summary reports how many XML files were deleted, not how many subscriptions
                // there were.
                int deleted = clearPersistentOverrideXmlFallback(manager, subIds);
                lastBootstrapSummary = source + ":xml_cleared=" + deleted;
            }
            Log.i(TAG, lastBootstrapSummary);
            return lastBootstrapSummary;
        } catch (Exception e) {
            lastBootstrapSummary = source + ":clear_err=" + e.getClass().getSimpleName();
            Log.w(TAG, lastBootstrapSummary);
            return lastBootstrapSummary;
        }
    }

    /**
     * The four keys checked by isVolteOverridePresent must stay in this bundle, or readback never
     * matches and every run rewrites and polls. Video calling, Wi-Fi calling and IMS-first
     * emergency are switched off here.
     */
    private static PersistableBundle buildVolteOverrideBundle() {
        PersistableBundle override = new PersistableBundle();
        override.putString("config_ims_mmtel_package_override_string", PACKAGE_NAME);
        override.putBoolean("carrier_volte_available_bool", true);
        override.putBoolean("carrier_volte_provisioned_bool", true);
        override.putBoolean("carrier_volte_provisioning_required_bool", false);
        override.putBoolean("enhanced_4g_lte_on_by_default_bool", true);
        override.putBoolean("editable_enhanced_4g_lte_bool", true);
        override.putBoolean("hide_enhanced_4g_lte_bool", false);
        override.putBoolean("carrier_allow_turnoff_ims_bool", true);
        override.putBoolean("display_hd_audio_property_bool", true);
        override.putBoolean("show_ims_registration_status_bool", true);
        override.putBoolean("carrier_use_ims_first_for_emergency_bool", false);
        override.putBoolean("carrier_vt_available_bool", false);
        override.putBoolean("carrier_wfc_ims_available_bool", false);
        return override;
    }

    /**
     * Turns the advanced-calling switch on once per subscription. The marker is written only after
     * the switch was read, and set if needed, without an exception, so a failure is retried on the
     * next run. Force ignores the marker.
     */
    private static void seedAdvancedCallingOnce(
            Context context, int subId, boolean force, StringBuilder summary) {
        try {
            Context dps = context.createDeviceProtectedStorageContext();
            SharedPreferences prefs = dps.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String key = KEY_SEEDED_PREFIX + subId;
            if (!force && prefs.getBoolean(key, false)) {
                return;
            }

            ImsMmTelManager imsManager = ImsMmTelManager.createForSubscriptionId(subId);
            boolean enabled = imsManager.isAdvancedCallingSettingEnabled();
            if (!enabled) {
                imsManager.setAdvancedCallingSettingEnabled(true);
                summary.append("(adv=enabled)");
            } else {
                summary.append("(adv=already_on)");
            }
            prefs.edit().putBoolean(key, true).apply();
        } catch (Exception e) {
            summary.append("(adv_err=").append(e.getClass().getSimpleName()).append(')');
        }
    }

    /**
     * Reflective read of android.os.SystemProperties; a null result or any failure returns the
     * default.
     */
    private static String getSystemProperty(String name, String defaultValue) {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method getM = cls.getMethod("get", String.class, String.class);
            Object v = getM.invoke(null, name, defaultValue);
            return v != null ? String.valueOf(v) : defaultValue;
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    /**
     * Writes persist.radio.fallbackmode, treating null as empty. If reflective set does not take
     * effect, it retries through setprop with a two-second wait. Returns true only if a final
     * readback equals the requested value, so callers treat true as "verified changed".
     */
    private static boolean writeFallbackModeProperty(String value) {
        String v = value != null ? value.trim() : "";
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method setM =
                    cls.getMethod("set", String.class, String.class);
            setM.invoke(null, PROP_FALLBACK_MODE, v);
        } catch (Throwable t) {
            Log.w(TAG, "SystemProperties.set(persist.radio.fallbackmode) err="
                    + t.getClass().getSimpleName());
        }

        if (!v.equals(getSystemProperty(PROP_FALLBACK_MODE, "").trim())) {
            try {
                Process p = new ProcessBuilder("/system/bin/setprop",
                        PROP_FALLBACK_MODE, v).start();
                try {
                    p.waitFor(2, java.util.concurrent.TimeUnit.SECONDS);
                } finally {
                    p.destroy();
                }
            } catch (Throwable ignored) {
            }
        }
        return v.equals(getSystemProperty(PROP_FALLBACK_MODE, "").trim());
    }

    /**
     * Power-cycles the radio on a background thread so the new fallback property takes effect; a
     * request made while a cycle is running is dropped.
     */
    private static void scheduleOneShotRadioPowerReload(
            Context context, int subId, String reason) {
        if (context == null) {
            return;
        }

        if (!RADIO_CYCLE_IN_FLIGHT.compareAndSet(false, true)) {

            return;
        }
        // The application context is captured so the worker does not keep the caller's context
        // alive.
        Context app = context.getApplicationContext();
        Thread t = new Thread(() -> {
            try {
                TelephonyManager tm = app.getSystemService(TelephonyManager.class);
                // The cycle is skipped when the call state is not idle, so an ongoing call is not
                // dropped; the flag is still released.
                if (tm != null
                        && tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    TelephonyManager forSub = tm.createForSubscriptionId(subId);

                    java.lang.reflect.Method setRadioPower =
                            TelephonyManager.class.getMethod("setRadioPower", boolean.class);
                    Object off = setRadioPower.invoke(forSub, Boolean.FALSE);
                    // Radio off, one second pause, then on, both through reflective setRadioPower
                    // on the subscription's manager; the return values are only logged.
                    Thread.sleep(1000L);
                    Object on = setRadioPower.invoke(forSub, Boolean.TRUE);
                    Log.i(TAG, "radio power reloaded fallbackmode (" + reason
                            + ") off=" + off + " on=" + on);

                    Qcom32VolteImsService.schedulePostEventNotificationSettle(
                            "radio_reload_" + reason);
                } else {
                    Log.i(TAG, "skip radio reload (" + reason + "): call not idle");
                }
            } catch (Throwable t2) {
                Log.w(TAG, "radio reload err=" + t2.getClass().getSimpleName()
                        + ":" + t2.getMessage());
            } finally {
                RADIO_CYCLE_IN_FLIGHT.set(false);
            }
        }, "wolverine-fb-reload");
        // A daemon thread, so it does not keep the process alive on its own.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Only for devices that VolteStatusNotificationLogic.isWolverineDevice accepts, and only when
     * a SIM operator can be read. SIMs accepted by isChinaTelecom get mode 9, a bitmask and the
     * target fallback property, with the originals saved first. Any other SIM gets those saved
     * originals written back and the keys removed. Results are appended to the summary.
     */
    private static void alignWolverineChinaTelecomModeIfNeeded(
            Context context, int subId, boolean skipRadioReload,
            StringBuilder summary) {
        try {
            if (!VolteStatusNotificationLogic.isWolverineDevice(android.os.Build.DEVICE)) {
                return;
            }
            TelephonyManager tm = context.getSystemService(TelephonyManager.class);
            if (tm == null) {
                return;
            }

            TelephonyManager tmForSub = tm.createForSubscriptionId(subId);
            String simOperator = QmiProbeSummaryParser.sanitizeSimOperator(
                    tmForSub.getSimOperator());
            // The sanitized per-subscription operator is tried first, then the service's own
            // reader; an empty result leaves the settings untouched.
            if (simOperator.isEmpty()) {
                simOperator = Qcom32VolteImsService.readSafeSimOperator(context);
            }
            if (simOperator.isEmpty()) {
                return;
            }
            android.content.SharedPreferences prefs = context
                    .createDeviceProtectedStorageContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            android.content.ContentResolver cr = context.getContentResolver();

            String currentFallbackProp = getSystemProperty(PROP_FALLBACK_MODE, "").trim();

            // Non-matching SIM: undo whatever an earlier alignment saved for the global mode, this
            // subscription's mode and mask, and the fallback property. The global mode and the
            // property are shared, so they stay while another active subscription matches.
            if (!VolteStatusNotificationLogic.isChinaTelecom(simOperator)) {
                boolean sharedInUse = false;
                int[] activeSubIds = SubscriptionManager.from(context).getActiveSubscriptionIdList();
                for (int otherSubId : activeSubIds == null ? new int[0] : activeSubIds) {
                    sharedInUse |= otherSubId != subId && VolteStatusNotificationLogic.isChinaTelecom(
                            tm.createForSubscriptionId(otherSubId).getSimOperator());
                }

                android.content.SharedPreferences.Editor ed = prefs.edit();
                // 10 is both the default when nothing was saved and the value used when a saved
                // subscription mode is negative.
                int globalOrig = prefs.getInt(KEY_ORIG_GLOBAL_NET_MODE, VolteStatusNotificationLogic.NETWORK_MODE_LTE_CDMA_EVDO_GSM_WCDMA);
                boolean anyRestored = false;
                if (!sharedInUse && prefs.contains(KEY_ORIG_GLOBAL_NET_MODE) && cr != null) {
                    android.provider.Settings.Global.putInt(cr,
                            "preferred_network_mode", globalOrig);
                    ed.remove(KEY_ORIG_GLOBAL_NET_MODE);
                    anyRestored = true;
                }

                String repairSubSettingKey = "preferred_network_mode" + subId;
                String repairSubSavedKey = KEY_ORIG_SUB_NET_MODE_PREFIX + subId;
                if (prefs.contains(repairSubSavedKey) && cr != null) {
                    // A saved -1 means the per-subscription setting was unset when saved; the
                    // global original is written instead.
                    int savedSub = prefs.getInt(repairSubSavedKey, globalOrig);
                    android.provider.Settings.Global.putInt(cr, repairSubSettingKey,
                            savedSub >= 0 ? savedSub : globalOrig);
                    ed.remove(repairSubSavedKey);
                    anyRestored = true;
                }
                String maskKey = KEY_ORIG_NET_MASK_PREFIX + subId;
                // A saved mask of zero or less is not applied, but its key is still removed.
                if (prefs.contains(maskKey)) {
                    long origMask = prefs.getLong(maskKey, 0L);
                    if (origMask > 0L) {
                        tmForSub.setPreferredNetworkTypeBitmask(origMask);
                    }
                    ed.remove(maskKey);
                    anyRestored = true;
                }

                boolean fallbackRestored = false;
                // The property is written only if it differs from the current value; the managed
                // keys are dropped even if that write could not be verified.
                if (!sharedInUse && prefs.getBoolean(KEY_FALLBACK_MANAGED, false)) {
                    String origFb = prefs.getString(KEY_ORIG_FALLBACK_PROP, "");
                    if (!origFb.equals(currentFallbackProp)) {
                        fallbackRestored = writeFallbackModeProperty(origFb);
                    }
                    ed.remove(KEY_FALLBACK_MANAGED);
                    ed.remove(KEY_ORIG_FALLBACK_PROP);
                    anyRestored = true;
                }
                if (anyRestored) {
                    ed.commit();
                    summary.append("(restored_non_ct=").append(globalOrig)
                            .append(",fb_restored=").append(fallbackRestored).append(')');
                }

                // A radio cycle follows only a verified property change, and only if the caller
                // did not ask to skip it.
                if (fallbackRestored && !skipRadioReload) {
                    scheduleOneShotRadioPowerReload(context, subId, "restore_non_ct");
                }
                return;
            }

            String targetFallbackProp = VolteStatusNotificationLogic.targetWolverineFallbackModeProp(
                    android.os.Build.DEVICE, simOperator);

            // Global mode defaults to 10 if unset; the subscription mode defaults to -1 if unset.
            // Both read as 9 when there is no ContentResolver.
            int prevGlobal = cr != null
                    ? android.provider.Settings.Global.getInt(cr,
                    "preferred_network_mode", VolteStatusNotificationLogic.NETWORK_MODE_LTE_CDMA_EVDO_GSM_WCDMA)
                    : VolteStatusNotificationLogic.NETWORK_MODE_LTE_GSM_WCDMA;
            int prevSub = cr != null
                    ? android.provider.Settings.Global.getInt(cr,
                    "preferred_network_mode" + subId, -1)
                    : VolteStatusNotificationLogic.NETWORK_MODE_LTE_GSM_WCDMA;
            long currentMask = tmForSub.getPreferredNetworkTypeBitmask();
            android.content.SharedPreferences.Editor ed = prefs.edit();

            boolean savedAny = false;
            // Originals are saved only the first time, so later runs never overwrite them with
            // values this code wrote. A mode of 9 or 11 is stored as 10; for example, a previous
            // global mode of 9 is saved as 10.
            if (!prefs.contains(KEY_ORIG_GLOBAL_NET_MODE) && cr != null) {
                ed.putInt(KEY_ORIG_GLOBAL_NET_MODE,
                        prevGlobal == VolteStatusNotificationLogic.NETWORK_MODE_LTE_ONLY
                                || prevGlobal == VolteStatusNotificationLogic.NETWORK_MODE_LTE_GSM_WCDMA
                                ? VolteStatusNotificationLogic.NETWORK_MODE_LTE_CDMA_EVDO_GSM_WCDMA : prevGlobal);
                savedAny = true;
            }
            String subSettingKey = "preferred_network_mode" + subId;
            String subSavedKey = KEY_ORIG_SUB_NET_MODE_PREFIX + subId;
            if (!prefs.contains(subSavedKey) && cr != null) {

                ed.putInt(subSavedKey,
                        prevSub == VolteStatusNotificationLogic.NETWORK_MODE_LTE_ONLY
                                || prevSub == VolteStatusNotificationLogic.NETWORK_MODE_LTE_GSM_WCDMA
                                ? VolteStatusNotificationLogic.NETWORK_MODE_LTE_CDMA_EVDO_GSM_WCDMA : prevSub);
                savedAny = true;
            }
            String maskKey = KEY_ORIG_NET_MASK_PREFIX + subId;
            // The mask is saved only if it is positive and is neither 266240 nor 316295.
            if (!prefs.contains(maskKey)
                    && currentMask > 0L
                    && currentMask != VolteStatusNotificationLogic.BITMASK_LTE_ONLY
                    && currentMask != VolteStatusNotificationLogic.BITMASK_LTE_GSM_WCDMA) {
                ed.putLong(maskKey, currentMask);
                savedAny = true;
            }
            // If the property already equals the target, an empty original is stored, so the
            // restore path later clears the property instead of writing the target back.
            if (!prefs.getBoolean(KEY_FALLBACK_MANAGED, false)) {

                ed.putString(KEY_ORIG_FALLBACK_PROP,
                        targetFallbackProp.equals(currentFallbackProp) ? "" : currentFallbackProp);
                ed.putBoolean(KEY_FALLBACK_MANAGED, true);
                savedAny = true;
            }
            if (savedAny) {
                ed.commit();
            }

            // Alignment also runs whenever the subscription mode is not 9, including when that
            // setting is unset (-1).
            boolean needAlignment = VolteStatusNotificationLogic
                    .needsChinaTelecomWolverineAlignment(
                            android.os.Build.DEVICE, simOperator, prevGlobal,
                            currentMask, currentFallbackProp)
                    || prevSub != VolteStatusNotificationLogic.NETWORK_MODE_LTE_GSM_WCDMA;
            // Nothing to change; the summary records the current mask and property.
            if (!needAlignment) {
                summary.append("(ct_wolverine_already=9/")
                        .append(currentMask)
                        .append("/fb=").append(currentFallbackProp).append(')');
                return;
            }

            // Each mode setting is written only when it is not already 9.
            if (cr != null) {
                if (prevGlobal != VolteStatusNotificationLogic.NETWORK_MODE_LTE_GSM_WCDMA) {
                    android.provider.Settings.Global.putInt(cr,
                            "preferred_network_mode", VolteStatusNotificationLogic.NETWORK_MODE_LTE_GSM_WCDMA);
                }
                if (prevSub != VolteStatusNotificationLogic.NETWORK_MODE_LTE_GSM_WCDMA) {
                    android.provider.Settings.Global.putInt(cr, subSettingKey, VolteStatusNotificationLogic.NETWORK_MODE_LTE_GSM_WCDMA);
                }
            }
            boolean maskOk = true;
            // The mask is replaced with 316295 only when isLteGsmWcdmaMask rejects the current
            // one; maskOk reports whether that set succeeded.
            if (!VolteStatusNotificationLogic.isLteGsmWcdmaMask(currentMask)) {
                maskOk = tmForSub.setPreferredNetworkTypeBitmask(VolteStatusNotificationLogic.BITMASK_LTE_GSM_WCDMA);
            }
            boolean fallbackChanged = false;
            // fallbackChanged is true only when a differing target was written and verified by
            // readback; only then is a radio cycle requested.
            if (!targetFallbackProp.equals(currentFallbackProp)) {

                fallbackChanged = writeFallbackModeProperty(targetFallbackProp);
            }
            String fallbackAfter = getSystemProperty(PROP_FALLBACK_MODE, "").trim();
            summary.append("(ct_wolverine_align=9,maskOk=").append(maskOk)
                    .append(",prevMask=").append(currentMask)
                    .append(",fb=").append(fallbackAfter)
                    .append(')');

            if (fallbackChanged && !skipRadioReload) {
                scheduleOneShotRadioPowerReload(context, subId, "ct_fallback_align");
            }
        } catch (Exception e) {
            summary.append("(ct_net_err=").append(e.getClass().getSimpleName()).append(')');
        }
    }

    /**
     * Restores every saved original across all subscriptions found in the preferences, not only
     * the active ones, and then releases the fallback property. It works from a snapshot taken
     * with getAll before editing. A key whose suffix is not a number throws, which skips the
     * commit, so nothing removed in this pass is persisted.
     */
    private static void restoreSavedNetworkBitmasksQuietly(Context context) {
        try {
            TelephonyManager tm = context.getSystemService(TelephonyManager.class);
            android.content.SharedPreferences prefs = context
                    .createDeviceProtectedStorageContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            java.util.Map<String, ?> all = prefs.getAll();
            android.content.SharedPreferences.Editor ed = prefs.edit();
            android.content.ContentResolver cr = context.getContentResolver();
            int globalOrig = prefs.getInt(KEY_ORIG_GLOBAL_NET_MODE, VolteStatusNotificationLogic.NETWORK_MODE_LTE_CDMA_EVDO_GSM_WCDMA);
            boolean changed = false;
            if (prefs.contains(KEY_ORIG_GLOBAL_NET_MODE) && cr != null) {
                android.provider.Settings.Global.putInt(cr,
                        "preferred_network_mode", globalOrig);
                ed.remove(KEY_ORIG_GLOBAL_NET_MODE);
                changed = true;
            }
            if (all != null) {
                for (java.util.Map.Entry<String, ?> e : all.entrySet()) {
                    String key = e.getKey();
                    if (key == null) continue;
                    if (key.startsWith(KEY_ORIG_SUB_NET_MODE_PREFIX)
                            && e.getValue() instanceof Integer && cr != null) {
                        // The subscription id is parsed from the key suffix; a negative saved mode
                        // falls back to the global original.
                        int subId = Integer.parseInt(
                                key.substring(KEY_ORIG_SUB_NET_MODE_PREFIX.length()));
                        int origSub = (Integer) e.getValue();
                        android.provider.Settings.Global.putInt(cr,
                                "preferred_network_mode" + subId,
                                origSub >= 0 ? origSub : globalOrig);
                        ed.remove(key);
                        changed = true;
                        continue;
                    }
                    if (key.startsWith(KEY_ORIG_NET_MASK_PREFIX)
                            && e.getValue() instanceof Long && tm != null) {
                        int subId = Integer.parseInt(key.substring(KEY_ORIG_NET_MASK_PREFIX.length()));
                        long origMask = (Long) e.getValue();
                        // Masks for invalid subscriptions, or masks of zero or less, are not
                        // applied, but their keys are still removed.
                        if (SubscriptionManager.isValidSubscriptionId(subId) && origMask > 0L) {
                            tm.createForSubscriptionId(subId).setPreferredNetworkTypeBitmask(origMask);
                        }
                        ed.remove(key);
                        changed = true;
                    }
                }
            }

            // When the property is managed, the saved original is written back unconditionally,
            // unlike the per-subscription path, which first compares it with the current value.
            if (prefs.getBoolean(KEY_FALLBACK_MANAGED, false)) {
                String origFb = prefs.getString(KEY_ORIG_FALLBACK_PROP, "");
                writeFallbackModeProperty(origFb);
                ed.remove(KEY_FALLBACK_MANAGED);
                ed.remove(KEY_ORIG_FALLBACK_PROP);
                changed = true;
            } else {
                // 未受管：仅当残留值为 "9" 时清回默认，其他值不动。
                if ("9".equals(getSystemProperty(PROP_FALLBACK_MODE, "").trim())) {
                    writeFallbackModeProperty("");
                }
            }
            // A single commit covers every removal, and runs only if something was restored.
            if (changed) {
                ed.commit();
            }
        } catch (Exception ignored) {
        }
    }
}
