/*
 * Keeps re-applying the carrier config override during a bounded window after start, until the IMS
 * feature is bound and the last apply is reported complete. Three sources call onTrigger: a timer
 * stepping through fixed offsets, a receiver for carrier config, SIM state and default
 * subscription broadcasts, and a subscription change listener. onStartCommand restarts the timer
 * at step 0. onTrigger or the timer stops the service once both conditions hold, or when bootstrap
 * is disabled.
 */
package org.beldanex.qcom32ims;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.util.Log;

public final class VolteBootstrapService extends Service {
    private static final String TAG = "Qcom32VolteBootSvc";

    // Retry schedule as offsets (ms) from the start of the bootstrap window
    private static final long[] RETRY_DELAYS_MS = {
        0L,
        1500L,
        4000L,
        8000L,
        15000L,
        25000L,
        40000L,
        55000L
    };

    /**
     * Runs on the main looper, so timer steps share the thread of the service lifecycle callbacks,
     * including onStartCommand's reset of stepIndex.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Index of the next timer step; onStartCommand resets it to 0 and each timer run advances it
     * by one.
     */
    private int stepIndex;
    private SubscriptionManager subscriptionManager;
    /**
     * Set only after registerReceiver succeeded, so onDestroy never unregisters a receiver that
     * was not registered.
     */
    private boolean receiversRegistered;

    // Re-applies the override on carrier config, SIM state and default subscription changes
    private final BroadcastReceiver dynamicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String evt = intent != null ? intent.getAction() : "null";
            onTrigger("dyn:" + evt);
        }
    };

    // Re-applies the override whenever the subscription list changes
    private final SubscriptionManager.OnSubscriptionsChangedListener subListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
        @Override
        public void onSubscriptionsChanged() {
            onTrigger("sub_changed");
        }
    };

    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            int i = stepIndex;
            onTrigger("timer_" + i);
            // i is read before the increment, so this fires on the sixth run, at the 25000 ms
            // offset.
            if (i == 5) {
                VolteNotificationManager.evaluateNowAsync(VolteBootstrapService.this,
                    "bootstrap_settle_25s", true);
            }
            stepIndex++;
            // Stop only once the service is bound and the last apply completed.
            if (Qcom32VolteImsService.isFeatureBound()
                    && CarrierConfigBootstrapReceiver.isLastApplyComplete()) {
                Log.i(TAG, "Qcom32VolteImsService bound and CarrierConfig verified; stopping watcher");
                stopSelf();
                return;
            }
            if (stepIndex < RETRY_DELAYS_MS.length) {
                // After the first run stepIndex is 1 and the next post waits 1500 - 0 = 1500 ms;
                // before the last run it waits 55000 - 40000 = 15000 ms. The 500 ms floor keeps a
                // non-increasing schedule from posting with a zero or negative delay.
                long delayDelta = RETRY_DELAYS_MS[stepIndex] - RETRY_DELAYS_MS[stepIndex - 1];
                handler.postDelayed(this, Math.max(500L, delayDelta));
            } else {
                // Reached after the run at the 55000 ms offset, when stepIndex has become 8.
                VolteNotificationManager.evaluateNowAsync(VolteBootstrapService.this,
                    "bootstrap_window_end", true);
                Log.i(TAG, "Bootstrap retry window finished; stopping watcher");
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.telephony.action.CARRIER_CONFIG_CHANGED");
            filter.addAction("android.intent.action.SIM_STATE_CHANGED");
            filter.addAction("android.telephony.action.DEFAULT_SUBSCRIPTION_CHANGED");
            registerReceiver(dynamicReceiver, filter);
            receiversRegistered = true;
        } catch (Exception e) {
            // On failure the service still runs on the timer and subscription listener alone.
            Log.w(TAG, "registerReceiver err=" + e.getClass().getSimpleName());
        }
        try {
            subscriptionManager = SubscriptionManager.from(this);
            if (subscriptionManager != null) {
                subscriptionManager.addOnSubscriptionsChangedListener(subListener);
            }
        } catch (Exception e) {
            Log.w(TAG, "addOnSubscriptionsChangedListener err=" + e.getClass().getSimpleName());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked on every start so a disabled bootstrap never schedules the timer;
        // START_NOT_STICKY keeps the system from restarting it.
        if (CarrierConfigBootstrapReceiver.isBootstrapDisabled(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start drops any pending step and restarts the schedule from offset 0, so two
        // timer chains never run in parallel.
        handler.removeCallbacks(retryRunnable);
        stepIndex = 0;
        handler.post(retryRunnable);
        return START_STICKY;
    }

    private void onTrigger(String reason) {
        if (CarrierConfigBootstrapReceiver.isBootstrapDisabled(this)) {
            stopSelf();
            return;
        }
        // Every trigger source passes the same false argument; the override helper decides whether
        // anything is applied.
        CarrierConfigBootstrapReceiver.applyOverrideIfNeeded(this, reason, false);
        // Short-circuit only if the service is bound and the last apply completed.
        if (Qcom32VolteImsService.isFeatureBound() && CarrierConfigBootstrapReceiver.isLastApplyComplete()) {
            // Removing the pending step before stopSelf keeps the timer from firing again while
            // the service winds down.
            handler.removeCallbacks(retryRunnable);
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending callback and message, including retryRunnable.
        handler.removeCallbacksAndMessages(null);
        if (receiversRegistered) {
            try {
                unregisterReceiver(dynamicReceiver);
            } catch (Exception ignored) {
            }
            receiversRegistered = false;
        }
        // Removal is attempted whenever the manager was obtained, even if adding the listener
        // failed; any failure is ignored.
        if (subscriptionManager != null) {
            try {
                subscriptionManager.removeOnSubscriptionsChangedListener(subListener);
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
