/*
 * Checks provisioning config values and how the voice capability and registration state steer call
 * routing between IMS and CSFB. Every check prints a line that is matched after the mark of its
 * command.
 */
package org.beldanex.qcom32ims;

import org.junit.Test;

/** Jobs 3 and 4: provisioning config, the voice capability and call routing. */
public class ImsFeatureTest extends PhoneTestBase {

    @Test
    public void provisioningHasDefaultsUntilSet() {
        run("boot");
        // Items 10, 11 and 28 have defaults of 1, 0 and 0, an unknown item reads -1, and the set
        // echoes the new value.
        int mark = run("config get 10", "config get 11", "config get 28", "config get 99", "config set 11 1");
        await(mark, "config 10 = 1");
        await(mark, "config 11 = 0");
        await(mark, "config 28 = 0");
        await(mark, "config 99 = -1");
        await(mark, "config 11 = 1");
    }

    @Test
    public void voiceCapabilityAndRouting() {
        registered();
        int mark = run("route 10086", "route 112", "route *21#", "route");
        await(mark, "route 10086: IMS");
        await(mark, "route 112: CSFB");
        // The star is escaped because await takes a regular expression.
        await(mark, "route \\*21#: CSFB");
        await(mark, "route : CSFB");
        // Turning voice off reports the capability as disabled and sends later dials to CSFB.
        mark = run("cap voice off");
        await(mark, "capability: onQueryCapabilityConfiguration 1 0 false");
        await(mark, "capability: onCapabilitiesStatusChanged 0");
        await(run("route 10086"), "route 10086: CSFB");
        mark = run("cap voice on");
        await(mark, "capability: onQueryCapabilityConfiguration 1 0 true");
        await(mark, "capability: onCapabilitiesStatusChanged 1");
        // Even with voice capability on, a modem that is not registered routes to CSFB.
        await(run("modem reg not_registered", "route 10086"), "route 10086: CSFB");
    }
}
