/*
 * Runs one administrative action per broadcast and reports its text outcome through the broadcast
 * result data, always with result code 0. The op name is read from the op extra first, then cmd.
 * The backend refresh, notification check and override clearing relay their helper's result string
 * unchanged, while applying the override also drives notification follow-up.
 */
package org.beldanex.qcom32ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Admin entrypoint for one-shot actions selected by the "op" (or "cmd") extra.
 * Unknown or missing ops fall back to apply_override.
 */
public final class VolteAdminReceiver extends BroadcastReceiver {

    public static final String ACTION_ADMIN = "org.beldanex.qcom32ims.ACTION_ADMIN";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        String op = intent.getStringExtra("op");
        if (op == null) {
            op = intent.getStringExtra("cmd");
        }
        if (op == null) {
            op = "apply_override";
        }

        switch (op) {
            case "refresh_backend":
                String refreshResult = Qcom32VolteImsService.triggerActiveInstanceRefresh();
                // The helper runs to completion on the receiver's thread before the result is set,
                // so the returned string reflects finished work.
                setResultCode(0);
                setResultData(refreshResult);
                break;

            case "notify_check":
                // force_settle defaults to true when the extra is absent.
                boolean forceSettle = intent.getBooleanExtra("force_settle", true);
                String notifyResult = VolteNotificationManager.evaluateSynchronously(context, "admin_notify_check", forceSettle);
                setResultCode(0);
                setResultData(notifyResult);
                break;

            case "clear_override":
                String clearResult = CarrierConfigBootstrapReceiver.clearOverrideAll(context, "admin_clear");
                setResultCode(0);
                setResultData(clearResult);
                break;

            case "apply_override":
            default:
                // With reboot_required set, the notification outcome is appended after a pipe, as
                // in "<apply result>|<notify result>". Otherwise evaluation and settling are only
                // scheduled, so the result data holds just the apply result.
                boolean wantsReboot = intent.getBooleanExtra("reboot_required", false);
                String baseResult = CarrierConfigBootstrapReceiver.adminEnableAndApply(context, wantsReboot);
                String notifyOutcome;
                if (wantsReboot) {
                    notifyOutcome = VolteNotificationManager.markRebootRequiredAndNotify(context);
                    baseResult = baseResult + "|" + notifyOutcome;
                } else {
                    VolteNotificationManager.evaluateNowAsync(context, "admin_apply", false);
                    Qcom32VolteImsService.schedulePostEventNotificationSettle("admin_apply");
                }
                setResultCode(0);
                setResultData(baseResult);
                break;
        }
    }
}
