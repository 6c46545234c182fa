package org.beldanex.qcom32ims;

import org.junit.Test;

/** Job 15: the status notification a person sees. */
public class StatusNotificationTest extends PhoneTestBase {

    @Test
    public void activeNoticeIsPostedOnceAndCancelledWithoutSim() {
        registered();
        int mark = run("wait 2", "notifications");
        await(mark, "1 notification\\(s\\)");
        await(mark, "VoLTE Active & Ready · China Telecom \\| China Telecom \\(46011\\) 4G HD Voice");
        await(run("broadcast org.beldanex.qcom32ims.ACTION_ADMIN --es op notify_check"),
                "data=admin_notify_check:noop:already_notified_activated_in_session");
        await(run("sim absent", "notifications"), "0 notification\\(s\\)");
    }

    @Test
    public void settleCheckReportsAPendingRegistration() {
        run("sim 46011", "network LTE", "boot", "wait 26.5");
        await(run("notifications"), "On 4G LTE, VoLTE Not Registered · China Telecom");
    }
}
