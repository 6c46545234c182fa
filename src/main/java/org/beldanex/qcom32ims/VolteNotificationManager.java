/*
 * Keeps one status notification about VoLTE and SIM state in step with a session record stored in
 * device-protected SharedPreferences. Each entry point follows the same path under STATE_LOCK:
 * load the state, gather inputs, ask VolteStatusNotificationLogic for a Decision, save
 * decision.nextState, then post, cancel or leave the notification through applyDecision. The async
 * variants queue that work on a single daemon worker thread; the synchronous ones block the
 * caller. The outcome of the last run is kept in three volatile fields for lock-free reading.
 */
package org.beldanex.qcom32ims;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class VolteNotificationManager {

    private static final String TAG = "Qcom32VolteNotify";
    private static final String PREFS_NAME = "volte_notification_state";
    public static final String CHANNEL_ID = "qcom32_volte_status";
    public static final int NOTIFICATION_ID = 32011;
    private static final String COMPANION_PKG = "org.beldanex.qcom32volte";

    /**
     * Guards the whole load, decide, save and apply sequence, so a worker task and a synchronous
     * caller cannot both load the same state and then overwrite each other's nextState.
     */
    private static final Object STATE_LOCK = new Object();

    /**
     * A single thread runs queued tasks in submission order. Daemon status keeps it from holding
     * the process open. Tasks still take STATE_LOCK because the synchronous methods run on other
     * threads.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "qcom32-volte-notify");
        t.setDaemon(true);
        return t;
    });

    /**
     * Diagnostic snapshots that the getters read without locking. They are written under
     * STATE_LOCK by applyDecision, cancelAllAndReset and the error paths.
     */
    private static volatile String lastSummary = "idle";
    private static volatile String lastKind = VolteStatusNotificationLogic.Kind.NONE.name();
    private static volatile String lastTitle = "";

    private VolteNotificationManager() {
    }

    public static String getLastSummary() { return lastSummary; }

    public static String getLastKind() { return lastKind; }

    public static String getLastTitle() { return lastTitle; }

    /**
     * The timestamp is taken when the worker runs, not when the call is queued. A failure is only
     * logged, and lastSummary keeps its previous value.
     */
    public static void onSimAbsentAsync(Context context) {
        if (context == null) return;
        // Prefers the application context, so the queued lambda does not keep a short-lived
        // receiver or activity context alive.
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        WORKER.execute(() -> {
            synchronized (STATE_LOCK) {
                try {
                    VolteStatusNotificationLogic.SessionState state = loadState(app);
                    String bootToken = readBootToken();
                    long now = SystemClock.elapsedRealtime();
                    VolteStatusNotificationLogic.Decision decision =
                            VolteStatusNotificationLogic.onSimAbsent(state, bootToken, now);
                    // The state is saved before the notification is touched, so an exception
                    // inside applyDecision still leaves nextState persisted.
                    saveState(app, decision.nextState);
                    applyDecision(app, decision, "sim_absent");
                } catch (Exception e) {
                    Log.w(TAG, "onSimAbsent err=" + e.getClass().getSimpleName());
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and returns lastSummary as set by applyDecision. On failure it
     * returns an error tag instead, for example "mark_reboot_err:IllegalStateException".
     */
    public static String markRebootRequiredAndNotify(Context context) {
        if (context == null) return "null_context";
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (STATE_LOCK) {
            try {
                boolean english = isEnglishLocale();
                VolteStatusNotificationLogic.SessionState state = loadState(app);
                String bootToken = readBootToken();
                VolteStatusNotificationLogic.Decision decision =
                        VolteStatusNotificationLogic.markRebootRequired(state, bootToken, english);
                saveState(app, decision.nextState);
                applyDecision(app, decision, "mark_reboot_required");
                return lastSummary;
            } catch (Exception e) {
                lastSummary = "mark_reboot_err:" + e.getClass().getSimpleName();
                Log.w(TAG, lastSummary);
                return lastSummary;
            }
        }
    }

    /**
     * Each step has its own try block, so the notification is still cancelled if clearing the
     * preferences fails. commit() writes synchronously, so the next loadState sees only defaults.
     */
    public static void cancelAllAndReset(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (STATE_LOCK) {
            try {
                SharedPreferences prefs = app.createDeviceProtectedStorageContext()
                        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                prefs.edit().clear().commit();
            } catch (Exception ignored) {
            }
            try {
                NotificationManager nm = app.getSystemService(NotificationManager.class);
                if (nm != null) nm.cancel(NOTIFICATION_ID);
            } catch (Exception ignored) {
            }
            lastKind = VolteStatusNotificationLogic.Kind.NONE.name();
            lastTitle = "";
            lastSummary = "reset_and_cancelled";
        }
    }

    /**
     * Runs in two phases. The first lock block saves the result of onPackageReplaced. The lock is
     * then released and evaluateSynchronously takes it again. Because the reason is
     * "pkg_replaced", that evaluation applies onPackageReplaced once more whenever no status
     * notification is showing.
     */
    public static void onPackageReplacedAsync(Context context) {
        if (context == null) return;
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        WORKER.execute(() -> {
            synchronized (STATE_LOCK) {
                try {
                    VolteStatusNotificationLogic.SessionState state = loadState(app);
                    String bootToken = readBootToken();
                    VolteStatusNotificationLogic.SessionState next =
                            VolteStatusNotificationLogic.onPackageReplaced(state, bootToken);
                    saveState(app, next);
                } catch (Exception e) {
                    Log.w(TAG, "onPackageReplaced err=" + e.getClass().getSimpleName());
                }
            }
            evaluateSynchronously(app, "pkg_replaced", false);
        });
    }

    public static void evaluateNowAsync(Context context, String reason, boolean forceEvaluate) {
        if (context == null) return;
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        WORKER.execute(() -> evaluateSynchronously(app, reason, forceEvaluate));
    }

    /**
     * Gathers every input before loading state. Each platform query is wrapped so that a failure
     * falls back to SIM_STATE_UNKNOWN or to airplane mode off, rather than aborting the
     * evaluation.
     */
    public static String evaluateSynchronously(Context context, String reason, boolean forceEvaluate) {
        if (context == null) return "null_context";
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (STATE_LOCK) {
            try {
                String bootToken = readBootToken();
                boolean bootstrapDisabled = CarrierConfigBootstrapReceiver.isBootstrapDisabled(app);
                int simState = TelephonyManager.SIM_STATE_UNKNOWN;
                try {
                    TelephonyManager tm = app.getSystemService(TelephonyManager.class);
                    simState = tm != null ? tm.getSimState() : TelephonyManager.SIM_STATE_UNKNOWN;
                } catch (Exception ignored) {
                }
                boolean airplaneMode = false;
                try {
                    airplaneMode = Settings.Global.getInt(app.getContentResolver(),
                            Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
                } catch (Exception ignored) {
                }
                // simReady is widened below when the status bundle reports a non-empty operator,
                // so TelephonyManager alone does not decide readiness.
                boolean simAbsent = simState == TelephonyManager.SIM_STATE_ABSENT;
                boolean simReady = simState == TelephonyManager.SIM_STATE_READY;
                Bundle status = Qcom32VolteImsService.buildSanitizedStatusBundle(app);
                String simOperator = status.getString("sim_operator", "");
                String statusSimState = status.getString("sim_state", "");
                // operator 非空视为 SIM 就绪
                simReady = simReady || !simOperator.isEmpty();
                // noSimDetected —— 非飞行 + 非显式 absent + operator+simState 皆空 + UNKNOWN => 判定无卡
                boolean noSimDetected = !airplaneMode && !simAbsent && !simReady
                        && simOperator.isEmpty() && statusSimState.trim().isEmpty()
                        && simState == TelephonyManager.SIM_STATE_UNKNOWN;
                String network = status.getString("network_type", "");
                // VoLTE counts as ready when volte_healthy is true, or when voice_ims_ready is
                // true and published_framework_reg is 1. For example, voice_ims_ready true with
                // the registration key missing gives -1, which means not ready.
                boolean voLteReady = status.getBoolean("volte_healthy", false)
                        || (status.getBoolean("voice_ims_ready", false)
                            && status.getInt("published_framework_reg", -1) == RilImsWire.REG_STATE_REGISTERED);
                // -1 stands for a bundle with no test_mode key.
                int testMode = status.getInt("test_mode", -1);
                boolean english = isEnglishLocale();

                VolteStatusNotificationLogic.EvalInput input =
                        new VolteStatusNotificationLogic.EvalInput(
                                bootToken, bootstrapDisabled, simAbsent, simReady,
                                simOperator, network, Build.DEVICE, voLteReady,
                                forceEvaluate, testMode, english,
                                SystemClock.elapsedRealtime(), noSimDetected);

                VolteStatusNotificationLogic.SessionState state = loadState(app);
                String reasonStr = reason == null ? "" : reason;
                // For reasons starting with "admin_" or "pkg_replaced", the session is reset
                // through onPackageReplaced only when the notification is not currently shown, for
                // example after the user dismissed it. The reset state is persisted only through
                // decision.nextState below.
                if (reasonStr.startsWith("admin_") || reasonStr.startsWith("pkg_replaced")) {
                    if (!isStatusNotificationActive(app)) {
                        state = VolteStatusNotificationLogic.onPackageReplaced(state, bootToken);
                    }
                }
                VolteStatusNotificationLogic.Decision decision =
                        VolteStatusNotificationLogic.evaluate(state, input);
                saveState(app, decision.nextState);
                applyDecision(app, decision, reason);
                return lastSummary;
            } catch (Exception e) {
                // A null reason is written as "null", giving a result such as
                // "null:err=NullPointerException".
                lastSummary = (reason == null ? "null" : reason) + ":err=" + e.getClass().getSimpleName();
                Log.w(TAG, lastSummary);
                return lastSummary;
            }
        }
    }

    /**
     * lastKind and lastTitle are copied from nextState even for NOOP and CANCEL, so they show the
     * logic's bookkeeping rather than what is on screen. lastSummary takes one of these forms:
     * "<reason>:noop:…", ":missing_nm", ":cancelled:…" or ":posted:<KIND>". A null reason prints
     * as "null".
     */
    private static void applyDecision(Context app, VolteStatusNotificationLogic.Decision decision, String reason) {
        lastKind = decision.nextState.lastPostedKind;
        lastTitle = decision.nextState.lastPostedTitle;
        if (decision.action == VolteStatusNotificationLogic.Action.NOOP) {
            lastSummary = reason + ":noop:" + decision.reason + ":activeKind=" + lastKind;
            return;
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        if (nm == null) {
            lastSummary = reason + ":missing_nm";
            return;
        }
        if (decision.action == VolteStatusNotificationLogic.Action.CANCEL) {
            nm.cancel(NOTIFICATION_ID);
            lastSummary = reason + ":cancelled:" + decision.reason;
            Log.i(TAG, lastSummary);
            return;
        }
        boolean english = isEnglishLocale();
        // The channel is created again before every post, so a locale change updates its name and
        // description.
        ensureChannel(nm, english);
        PendingIntent contentIntent = buildTapPendingIntent(app);
        // ACTIVATED gets one accent color and every other kind shares a second one.
        int color = decision.kind == VolteStatusNotificationLogic.Kind.ACTIVATED
                ? 0xFF2E654D
                : 0xFF984B3E;
        // The fixed NOTIFICATION_ID makes each post replace the previous one. setOnlyAlertOnce
        // keeps those updates silent, and setAutoCancel removes the notification once it is
        // tapped.
        Notification.Builder builder = new Notification.Builder(app, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_volte)
                .setContentTitle(decision.title)
                .setContentText(decision.body)
                .setStyle(new Notification.BigTextStyle().bigText(decision.body))
                .setColor(color)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_STATUS)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis());
        // The tap action is left out when building the PendingIntent failed.
        if (contentIntent != null) builder.setContentIntent(contentIntent);
        nm.notify(NOTIFICATION_ID, builder.build());
        lastSummary = reason + ":posted:" + decision.kind.name();
        Log.i(TAG, lastSummary + " title=" + decision.title);
    }

    /**
     * The channel uses default importance with vibration, sound and badge turned off.
     */
    private static void ensureChannel(NotificationManager nm, boolean english) {
        String name = english ? "VoLTE Status & SIM Swap Alerts" : "VoLTE 激活与换卡状态通知";
        String desc = english
                ? "Notifies whether 4G VoLTE is active or if a reboot is needed after boot, SIM swap, or provisioning."
                : "在开机、更换 SIM 卡或写入基带配置后，提示 VoLTE 是否激活就绪或需要重启手机。";
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription(desc);
        ch.enableVibration(false);
        ch.setSound(null, null);
        ch.setShowBadge(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    /**
     * A tap opens the COMPANION_PKG launcher activity when that package has one, and otherwise
     * opens the data roaming settings. The fixed request code 0 with FLAG_UPDATE_CURRENT reuses a
     * single PendingIntent and refreshes its intent on each call.
     */
    private static PendingIntent buildTapPendingIntent(Context context) {
        try {
            Intent i = context.getPackageManager().getLaunchIntentForPackage(COMPANION_PKG);
            if (i == null) i = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return PendingIntent.getActivity(context, 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Any failure counts as "not active", which lets the reset path in evaluateSynchronously run.
     */
    private static boolean isStatusNotificationActive(Context context) {
        try {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if (nm == null) return false;
            StatusBarNotification[] active = nm.getActiveNotifications();
            if (active == null) return false;
            for (StatusBarNotification sbn : active) {
                if (sbn != null && sbn.getId() == NOTIFICATION_ID) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Only languages starting with "zh" get the Chinese strings. Every other language, for example
     * "fr", counts as English.
     */
    private static boolean isEnglishLocale() {
        String lang = Locale.getDefault().getLanguage();
        return lang == null || !lang.toLowerCase(Locale.ROOT).startsWith("zh");
    }

    /**
     * Reads the kernel boot id, which stays the same within one boot and changes on reboot. At
     * most 64 bytes are read, and the trailing newline is trimmed. If the read fails or comes back
     * empty, the token becomes the wall-clock boot time in 15-second buckets. For example, now
     * 1,000,030,000 ms minus elapsed 30,000 gives 1,000,000,000, and dividing by 15,000 gives
     * "epoch_66666". The bucketing absorbs small clock jitter between calls.
     */
    static String readBootToken() {
        try (InputStream in = new FileInputStream("/proc/sys/kernel/random/boot_id")) {
            byte[] buf = new byte[64];
            int n = in.read(buf);
            if (n <= 0) throw new IOException("bootid_empty");
            String s = new String(buf, 0, n, StandardCharsets.UTF_8).trim();
            if (!s.isEmpty()) return s;
        } catch (Exception ignored) {
        }
        return "epoch_" + ((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 15_000L);
    }

    /**
     * Device-protected storage is readable before the first unlock, so this works early after
     * boot. The keys and defaults must match saveState. If an exception occurs, the fields already
     * read are kept and the rest stay at SessionState defaults.
     */
    private static VolteStatusNotificationLogic.SessionState loadState(Context app) {
        VolteStatusNotificationLogic.SessionState s = new VolteStatusNotificationLogic.SessionState();
        try {
            SharedPreferences prefs = app.createDeviceProtectedStorageContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            s.bootToken = prefs.getString("bootToken", "");
            s.activeSimOperator = prefs.getString("activeSimOperator", "");
            s.swapSeq = prefs.getInt("swapSeq", 0);
            s.sawSimAbsentInBoot = prefs.getBoolean("sawSimAbsentInBoot", false);
            s.hotSwappedInBoot = prefs.getBoolean("hotSwappedInBoot", false);
            s.pendingRebootBootToken = prefs.getString("pendingRebootBootToken", "");
            s.notifiedActivatedInSession = prefs.getBoolean("notifiedActivatedInSession", false);
            s.lastPostedFingerprint = prefs.getString("lastPostedFingerprint", "");
            s.lastPostedKind = prefs.getString("lastPostedKind", VolteStatusNotificationLogic.Kind.NONE.name());
            s.lastPostedTitle = prefs.getString("lastPostedTitle", "");
        } catch (Exception ignored) {
        }
        return s;
    }

    /**
     * commit() writes synchronously, so a later locked loadState sees this write. Errors are
     * swallowed, and the caller still applies the in-memory decision.
     */
    private static void saveState(Context app, VolteStatusNotificationLogic.SessionState s) {
        try {
            SharedPreferences prefs = app.createDeviceProtectedStorageContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit()
                    .putString("bootToken", s.bootToken)
                    .putString("activeSimOperator", s.activeSimOperator)
                    .putInt("swapSeq", s.swapSeq)
                    .putBoolean("sawSimAbsentInBoot", s.sawSimAbsentInBoot)
                    .putBoolean("hotSwappedInBoot", s.hotSwappedInBoot)
                    .putString("pendingRebootBootToken", s.pendingRebootBootToken)
                    .putBoolean("notifiedActivatedInSession", s.notifiedActivatedInSession)
                    .putString("lastPostedFingerprint", s.lastPostedFingerprint)
                    .putString("lastPostedKind", s.lastPostedKind)
                    .putString("lastPostedTitle", s.lastPostedTitle)
                    .commit();
        } catch (Exception ignored) {
        }
    }
}
