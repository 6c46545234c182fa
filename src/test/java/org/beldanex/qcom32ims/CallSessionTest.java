/*
 * Drives outgoing calls, incoming calls and in-call control through the phone's text commands and
 * checks the callback lines each step prints. Each step takes a mark from run, and await looks for
 * a line matching a regular expression after that mark, returning where it was found. Every test
 * starts from registered(), so voice over LTE is up before the first dial or ring.
 */
package org.beldanex.qcom32ims;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs 5, 6 and 7: outgoing and incoming calls and in-call control. */
public class CallSessionTest extends PhoneTestBase {

    @Test
    public void outgoingCalls() {
        registered();
        int mark = run("dial 10086");
        await(mark, "call 1: callSessionProgressing");
        mark = run("modem answer");
        await(mark, "call 1: callSessionInitiated number=10086");
        mark = run("hangup");
        await(mark, "call 1: callSessionTerminated reason=501 extra=0 local_hangup");
        // A dial with no number fails at once with empty_callee, yet it still uses up call number
        // 2.
        await(run("dial"), "call 2: callSessionInitiatedFailed reason=101 extra=0 empty_callee");
        mark = run("dial 10010", "modem answer", "modem hangup 17");
        // The remote hangup cause 17 shows up as extra, and 338 is what
        // mapFailCauseToImsReason(17, 0, false) returns in RilImsWireTest.
        await(mark, "call 3: callSessionTerminated reason=338 extra=17");
        // A refused dial ends with the cause that request 5 reports.
        mark = run("modem volte off", "dial 10000");
        // 1011 is the cause queried after the refused dial, and RilImsWireTest maps it to 132.
        await(mark, "call 4: callSessionInitiatedFailed reason=132 extra=1011");
    }

    @Test
    public void incomingCalls() {
        registered();
        int mark = run("modem ring 13800138000 Alice");
        await(mark, "call 1: incoming number=13800138000 name=Alice oir=2");
        mark = run("answer");
        await(mark, "call 1: callSessionInitiated");
        mark = run("modem ring 13900139000 Bob");
        await(mark, "call 2: incoming number=13900139000 name=Bob");
        mark = run("reject");
        await(mark, "call 2: callSessionInitiatedFailed reason=143 extra=502");
    }

    @Test
    public void inCallControl() {
        registered();
        int mark = run("dial 10086");
        int dialing = await(mark, "call 1: callSessionProgressing audio=2 direction=3");
        // Searching from one past the first match requires a second, identical progressing line.
        await(dialing + 1, "call 1: callSessionProgressing audio=2 direction=3");
        // Ringback on switches direction from 3 to 0, and ringback off restores 3.
        await(run("modem ringback on"), "call 1: callSessionProgressing audio=2 direction=0");
        await(run("modem ringback off"), "call 1: callSessionProgressing audio=2 direction=3");
        // Hold fails with 103 until the call is answered.
        await(run("hold"), "call 1: callSessionHoldFailed reason=103");
        await(run("modem answer"), "call 1: callSessionInitiated");
        await(run("hold"), "call 1: callSessionHeld");
        await(run("resume"), "call 1: callSessionResumed");
        // A second resume fails, and extra 2 is the request error that maps to 103.
        await(run("resume"), "call 1: callSessionResumeFailed reason=103 extra=2");
        await(run("dtmf 5", "dtmfstart 7", "dtmfstop"), "call 1: dtmf 5 completed");
        // The modem logs both digits in the order they were sent, 5 then 7, followed by a dot.
        assertEquals("57.", phone.modem().dtmfLog());
        mark = run("modem supp 2");
        await(mark, "call 1: callSessionSuppServiceReceived code=2");
        // One supplementary notification with code 2 produces two callbacks from the same mark.
        await(mark, "call 1: callSessionHoldReceived");
        await(run("modem mpty on"), "call 1: callSessionMultipartyStateChanged true");
    }
}
