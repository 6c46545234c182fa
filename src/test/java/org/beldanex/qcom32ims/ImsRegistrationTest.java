/*
 * Checks that IMS registration mirrors the modem for slot 0, and that a peer with the wrong uid is
 * refused. It also covers disabling IMS without dropping the link, a backend loss that ends calls
 * before reconnecting, and the content of the dump. Each test starts registered and then reads
 * callback lines and dump output after the mark of its commands.
 */
package org.beldanex.qcom32ims;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1, 2, 8 and 9: registration mirroring, enable and disable, backend loss, dumpsys. */
public class ImsRegistrationTest extends PhoneTestBase {

    @Test
    public void registrationFollowsTheModemOnSlotZeroOnly() {
        registered();
        // After three seconds, the status read through the content command shows the link, modem
        // registration, probe readiness and SIM all healthy.
        int mark = run("wait 3", "content get_status");
        await(mark, "ril_connected=true");
        await(mark, "modem_reg_state=1");
        await(mark, "qmi_voip_ready=true");
        await(mark, "volte_healthy=true");
        await(mark, "sim_state=LOADED");
        // Turning the radio off deregisters with 132 and takes the voice capability down in the
        // same step.
        mark = run("modem radio off");
        await(mark, "registration: onDeregistered reason=132");
        await(mark, "capability: onCapabilitiesStatusChanged 0");
        mark = run("modem radio on", "modem reg registering");
        await(mark, "registration: onRegistering");
        // Only slot 0 has an MmTel feature.
        mark = run("feature 1");
        await(mark, "no mmtel feature for slot 1");
    }

    @Test
    public void aPeerWithAnotherUidIsRefused() throws InterruptedException {
        registered();
        int mark = run("modem uid 1000");
        await(mark, "registration: onDeregistered");
        // The dump is read only after a reconnect attempt has been refused, so it records the peer
        // uid error.
        Thread.sleep(1500); // the client's reconnect backoff runs in real time
        mark = run("dumpsys");
        await(mark, "rilConnected=false");
        await(mark, "conn_loop_err=IOException:Unexpected rild_ims0 peer uid=1000");
    }

    @Test
    public void disableImsDeregistersWhileTheLinkStaysUp() {
        registered();
        int mark = run("disable 0");
        await(mark, "registration: onDeregistered reason=132");
        mark = run("dumpsys");
        // The dump shows that the link and the modem's registration survive the disable.
        await(mark, "rilConnected=true .*modemRegState=1");
        mark = run("enable 0");
        await(mark, "registration: onRegistered");
    }

    @Test
    public void losingTheBackendEndsCallsAndTheLinkComesBack() {
        registered();
        int mark = run("dial 10086", "modem answer");
        await(mark, "call 1: callSessionInitiated");
        mark = run("modem drop");
        // 106 is the reason that mapFailCauseToImsReason gives for request error 1, the error
        // pending requests get when the link drops.
        await(mark, "call 1: callSessionTerminated reason=106");
        await(mark, "registration: onDeregistered");
        await(mark, "registration: onRegistered");
        mark = run("dumpsys");
        await(mark, "rilConnected=true");
        // Exactly one reconnect is counted for the single drop.
        await(mark, "reconnects=1");
    }

    @Test
    public void dumpShowsStateCountersEventsAndTheProbe() {
        registered();
        int mark = run("dumpsys --qmi-probe");
        await(mark, "version=2.11-qcom32-volte");
        await(mark, "identity=uid=");
        await(mark, "bootstrap=.*subs=1");
        await(mark, "counters tx=[1-9]");
        await(mark, "engine frameworkEnabled=true .*voiceImsReady=true");
        await(mark, "qmi_probe=reg_status=2");
        // Searching from the line that holds the event count, some later line must record the
        // unsolicited message 204.
        assertTrue(phone.since(await(mark, "recentEventsCount=")).stream().anyMatch(l -> l.contains("event=rx_unsol id=204")));
        mark = run("dumpsys");
        // Without --qmi-probe, no probe line is printed.
        assertTrue(phone.since(mark).stream().noneMatch(l -> l.contains("qmi_probe")));
    }
}
