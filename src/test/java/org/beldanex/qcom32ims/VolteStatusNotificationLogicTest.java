package org.beldanex.qcom32ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.beldanex.qcom32ims.VolteStatusNotificationLogic.Action;
import org.beldanex.qcom32ims.VolteStatusNotificationLogic.Decision;
import org.beldanex.qcom32ims.VolteStatusNotificationLogic.EvalInput;
import org.beldanex.qcom32ims.VolteStatusNotificationLogic.Kind;
import org.beldanex.qcom32ims.VolteStatusNotificationLogic.SessionState;
import org.junit.Test;

public class VolteStatusNotificationLogicTest {

    private static EvalInput input(String boot, String operator, String network, boolean healthy) {
        return new EvalInput(boot, false, false, true, operator, network, "wolverine", healthy, true, 0, true);
    }

    @Test
    public void activationIsPostedOnceAndASwapPostsAgain() {
        Decision first = VolteStatusNotificationLogic.evaluate(null, input("A", "46001", "LTE", true));
        assertEquals(Kind.ACTIVATED, first.kind);
        assertEquals("VoLTE Active & Ready · China Unicom", first.title);
        EvalInput chinese = new EvalInput("A", false, false, true, "46001", "LTE", "", true, true, 0, false);
        assertEquals("VoLTE 已激活就绪 · 中国联通", VolteStatusNotificationLogic.evaluate(null, chinese).title);
        Decision again = VolteStatusNotificationLogic.evaluate(first.nextState, input("A", "46001", "LTE", true));
        assertEquals(Action.NOOP, again.action);
        Decision swapped = VolteStatusNotificationLogic.evaluate(again.nextState, input("A", "46011", "LTE", true));
        assertEquals(Kind.ACTIVATED, swapped.kind);
        assertTrue(swapped.title.startsWith("SIM Swapped: VoLTE Active"));
        assertEquals(1, swapped.nextState.swapSeq);
        // Unhealthy after a swap with no new registration asks for a reboot.
        SessionState afterAbsent = VolteStatusNotificationLogic.onSimAbsent(swapped.nextState, "A", 60_000).nextState;
        Decision pending = VolteStatusNotificationLogic.evaluate(afterAbsent, input("A", "46003", "LTE", false));
        assertEquals(Kind.SIM_SWAP_REBOOT_NEEDED, pending.kind);
    }

    @Test
    public void diagnosticsAreNotRepeatedAndFollowTheNetwork() {
        Decision awaiting = VolteStatusNotificationLogic.evaluate(null, input("A", "46001", "UMTS", false));
        assertEquals(Kind.AWAITING_4G_LTE, awaiting.kind);
        assertEquals(Action.NOOP, VolteStatusNotificationLogic.evaluate(awaiting.nextState,
                input("A", "46001", "UMTS", false)).action);
        assertEquals(Kind.LTE_IMS_PENDING, VolteStatusNotificationLogic.evaluate(awaiting.nextState,
                input("A", "46001", "LTE", false)).kind);
    }

    @Test
    public void rebootPromptHoldsForItsBootOnly() {
        Decision reboot = VolteStatusNotificationLogic.markRebootRequired(null, "A", true);
        assertEquals(Kind.REBOOT_REQUIRED, reboot.kind);
        Decision sameBoot = VolteStatusNotificationLogic.evaluate(reboot.nextState, input("A", "46001", "LTE", true));
        assertEquals(Action.NOOP, sameBoot.action);
        assertEquals("duplicate_reboot_required", sameBoot.reason);
        assertEquals(Action.NOOP, VolteStatusNotificationLogic.onSimAbsent(sameBoot.nextState, "A", 60_000).action);
        Decision nextBoot = VolteStatusNotificationLogic.evaluate(sameBoot.nextState, input("B", "46001", "LTE", true));
        assertEquals(Kind.ACTIVATED, nextBoot.kind);
    }

    @Test
    public void radioUnavailableWaitsFiftySecondsAfterBoot() {
        EvalInput early = new EvalInput("A", false, false, false, "", "", "", false, true, 0, true, 45_000, true);
        assertEquals("sim_not_ready_yet", VolteStatusNotificationLogic.evaluate(null, early).reason);
        EvalInput late = new EvalInput("A", false, false, false, "", "", "", false, true, 0, true, 50_000, true);
        assertEquals(Kind.RADIO_UNAVAILABLE, VolteStatusNotificationLogic.evaluate(null, late).kind);
        EvalInput up = new EvalInput("A", false, false, false, "", "", "", false, true, 0, true, 90_000, false);
        assertEquals(Action.NOOP, VolteStatusNotificationLogic.evaluate(null, up).action);
    }
}
