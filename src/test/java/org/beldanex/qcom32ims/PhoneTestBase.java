package org.beldanex.qcom32ims;

import org.beldanex.qcom32ims.stubs.Phone;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs each test on the phone stand-in, which does the framework's and the system's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {
    protected Phone phone;

    @Before
    public void startPhone() throws Exception {
        phone = Phone.start(null);
    }

    @After
    public void stopPhone() throws Exception {
        phone.close();
    }

    /** Runs the commands in order and returns the mark before the first. */
    protected int run(String... commands) {
        int mark = phone.mark();
        for (String c : commands) phone.run(c);
        return mark;
    }

    /** A China Telecom SIM on LTE, booted, with the modem registered for voice over LTE. */
    protected void registered() {
        int mark = run("sim 46011", "network LTE", "boot", "modem volte on", "modem reg registered");
        phone.await(mark, "registration: onRegistered");
        phone.await(mark, "capability: onCapabilitiesStatusChanged 1");
    }

    protected int await(int mark, String regex) {
        return phone.await(mark, regex);
    }
}
