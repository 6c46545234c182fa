/*
 * Covers the admin broadcast, the carrier-config override bootstrap, the preferred network mode
 * and the bootstrap watcher service on Robolectric. SIM and boot commands fire the receiver, the
 * override is checked by reading carrier config for subscription 1, and the mode by reading global
 * settings, the subscription's bitmask and a system property. A clear_override rollback stays in
 * force until an explicit admin apply.
 */
package org.beldanex.qcom32ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.CarrierConfigManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.ims.ImsMmTelManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** Jobs 11 to 14: admin broadcasts, the carrier-config bootstrap, network mode and the watcher. */
public class CarrierConfigBootstrapTest extends PhoneTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * True only when subscription 1's carrier config names this package in the MmTel package
     * override key.
     */
    private boolean overridePresent() {
        return "org.beldanex.qcom32ims".equals(app.getSystemService(CarrierConfigManager.class)
                .getConfigForSubId(1).getString("config_ims_mmtel_package_override_string"));
    }

    /**
     * With no extras, the broadcast runs the apply operation, as the summary in
     * adminOperationsReportTheirOutcome shows.
     */
    private static final String ADMIN = "broadcast org.beldanex.qcom32ims.ACTION_ADMIN";

    @Test
    public void adminOperationsReportTheirOutcome() {
        // Before any SIM is present, a refresh has no service to talk to.
        await(run(ADMIN + " --es op refresh_backend"), "result code=0 data=no_active_service");
        run("sim 46011");
        // With one subscription present, the default operation persists the override for it.
        await(run(ADMIN), "result code=0 data=admin_apply:subs=1,sub1=PERSISTED_OK");
        await(run(ADMIN + " --es op apply_override --ez reboot_required true"),
                "data=admin_apply:subs=1,sub1=PERSISTED_OK.*\\|mark_reboot_required:posted:REBOOT_REQUIRED");
        // The reboot-required notice posted by the previous step makes this check a duplicate
        // no-op.
        await(run(ADMIN + " --es cmd notify_check"), "data=admin_notify_check:noop:duplicate_reboot_required");
        run("boot");
        // After boot the backend is connected, but voiceLte stays false because the modem was
        // never told to enable VoLTE.
        await(run(ADMIN + " --es op refresh_backend"), "data=refresh_requested:connected=true,reg=2,voiceLte=false");
        await(run(ADMIN + " --es op clear_override"), "data=admin_clear:cleared=1");
    }

    @Test
    public void whitelistedBroadcastsWriteTheOverrideUntilRollback() {
        int mark = run("sim 46011");
        await(mark, "service started VolteBootstrapService");
        // Inserting the SIM alone writes the override and switches advanced calling on.
        assertTrue(overridePresent());
        assertTrue(ImsMmTelManager.createForSubscriptionId(1).isAdvancedCallingSettingEnabled());
        String summary = CarrierConfigBootstrapReceiver.getLastBootstrapSummary();
        // An airplane-mode broadcast does not start a bootstrap, so the last summary stays the
        // same object content.
        new CarrierConfigBootstrapReceiver().onReceive(app, new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        assertEquals(summary, CarrierConfigBootstrapReceiver.getLastBootstrapSummary());

        await(run(ADMIN + " --es op clear_override"), "service stopped VolteBootstrapService");
        assertFalse(overridePresent());
        // After the rollback, neither a reboot nor a fresh SIM brings the override back.
        run("boot", "sim 46011");
        assertFalse(overridePresent());
        // Only the admin apply writes it again.
        run(ADMIN);
        assertTrue(overridePresent());
    }

    @Test
    public void chinaTelecomOnAListedDeviceGetsModeNineUntilAnotherSim() {
        run("device wolverine", "sim 46011");
        TelephonyManager sub = app.getSystemService(TelephonyManager.class).createForSubscriptionId(1);
        // Both mode keys, the global one and the one with suffix 1, receive the same value 9.
        assertEquals(9, Settings.Global.getInt(app.getContentResolver(), "preferred_network_mode", -1));
        assertEquals(9, Settings.Global.getInt(app.getContentResolver(), "preferred_network_mode1", -1));
        assertEquals(316295L, sub.getPreferredNetworkTypeBitmask());
        assertEquals("9", SystemProperties.get("persist.radio.fallbackmode"));
        // A SIM of another operator replaces mode 9 with 10. It widens the bitmask by ORing 10360
        // into it and empties the fallback property.
        run("sim 46001");
        assertEquals(10, Settings.Global.getInt(app.getContentResolver(), "preferred_network_mode", -1));
        assertEquals(316295L | 10360L, sub.getPreferredNetworkTypeBitmask());
        assertEquals("", SystemProperties.get("persist.radio.fallbackmode"));
    }

    @Test
    public void aSecondSimOfAnotherCarrierLeavesTheSharedModeAligned() {
        run("device wolverine", "sim 46011");
        SubscriptionManager subscriptions = app.getSystemService(SubscriptionManager.class);
        // A second TelephonyManager for subscription 2 on slot 1 reports operator 46001, while
        // subscription 1 keeps 46011.
        TelephonyManager second = new TelephonyManager(app, 2);
        shadowOf(second).setSimOperator("46001");
        shadowOf(app.getSystemService(TelephonyManager.class)).setTelephonyManagerForSubscriptionId(2, second);
        shadowOf(subscriptions).setActiveSubscriptionInfos(subscriptions.getActiveSubscriptionInfo(1),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
        // Called directly with the reason dual_sim, the apply keeps the shared mode at 9, the
        // value chosen for the 46011 subscription.
        CarrierConfigBootstrapReceiver.applyOverrideIfNeeded(app, "dual_sim", false);
        assertEquals(9, Settings.Global.getInt(app.getContentResolver(), "preferred_network_mode", -1));
        assertEquals("9", SystemProperties.get("persist.radio.fallbackmode"));
    }

    @Test
    public void watcherStopsWhenBoundAndConfirmedOrWhenDisabled() {
        await(run("sim 46011"), "service started VolteBootstrapService");
        registered();
        // Once registration is confirmed, the watcher stops within the two-second wait.
        await(run("wait 2"), "service stopped VolteBootstrapService");
        run(ADMIN + " --es op clear_override");
        // After clear_override, a manual start makes the service stop again within a tenth of a
        // second.
        app.startService(new Intent(app, VolteBootstrapService.class));
        int mark = run("wait 0.1");
        await(mark, "service started VolteBootstrapService");
        await(mark, "service stopped VolteBootstrapService");
    }

    @Test
    public void watcherRunsItsWindowAndEvaluatesTheNotification() throws InterruptedException {
        int mark = run("sim 46011", "network LTE");
        await(mark, "service started VolteBootstrapService");
        run("wait 26");
        // The watcher is still running after 26 seconds, and it has stopped by the end of the next
        // 29.5, so its window ends between the two.
        assertFalse(phone.since(mark).contains("service stopped VolteBootstrapService"));
        await(run("wait 29.5"), "service stopped VolteBootstrapService");
        // Half a second of real time lets the window-end notification check finish before its
        // summary is read.
        Thread.sleep(500);
        assertTrue(VolteNotificationManager.getLastSummary().startsWith("bootstrap_window_end:"));
    }
}
