/*
 * Tests the parser for the probe's output, the cleaning of operator and network-type strings, and
 * the choice of the probe binary path.
 */
package org.beldanex.qcom32ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QmiProbeSummaryParserTest {

    @Test
    public void metricsAreReadInBothFormsAndMissingOnesStayUnknown() {
        // Key-value form: pdp 1, reg_status 2 and voip 2 make the summary ready. xsms does not
        // count as sms, so sms stays at -1.
        QmiProbeSummaryParser.Summary kv = QmiProbeSummaryParser.parse(
                "pdp_connected=1\nreg_status=2\nvoip_rat=3\nvoip=2\nxsms=9");
        assertTrue(kv.isRegisteredVoipReady());
        assertEquals(3, kv.voipRat);
        assertEquals(-1, kv.sms);
        // JSON form, with spaces on either side of the colon. reg_status 1 is not ready.
        QmiProbeSummaryParser.Summary json = QmiProbeSummaryParser.parse(
                "{\"pdp_connected\": 1, \"reg_status\" : 1, \"voip\": 2, \"test_mode\": -1}");
        assertFalse(json.isRegisteredVoipReady());
        assertEquals(-1, json.testMode);
        // A value that overflows int reads as -1.
        assertEquals(-1, QmiProbeSummaryParser.extractMetric("voip=99999999999", "voip"));
        assertFalse(QmiProbeSummaryParser.parse("").isRegisteredVoipReady());
    }

    @Test
    public void operatorAndNetworkTypeAreCleaned() {
        // The operator is trimmed and cut at the first comma. "4601" and "abcde" both come back
        // empty.
        assertEquals("12345", QmiProbeSummaryParser.sanitizeSimOperator(" 12345 , 67890"));
        assertEquals("", QmiProbeSummaryParser.sanitizeSimOperator("4601"));
        assertEquals("", QmiProbeSummaryParser.sanitizeSimOperator("abcde"));
        // The network type keeps the part before the comma, and a number or a value with a space
        // is refused.
        assertEquals("LTE", QmiProbeSummaryParser.sanitizeNetworkType("LTE,NR"));
        assertEquals("", QmiProbeSummaryParser.sanitizeNetworkType("13"));
        assertEquals("", QmiProbeSummaryParser.sanitizeNetworkType("LTE CA"));
    }

    @Test
    public void probePathPrefersAnExistingOverrideThenTheSystemPaths() {
        String[] existing = {"/system/bin/libimsa_probe.so", "/data/x/libimsa_probe.so"};
        // An override directory with trailing slashes is used when its binary is in the existing
        // list.
        assertEquals("/data/x/libimsa_probe.so", QmiProbeSummaryParser.selectProbeBinaryPath("/data/x//", existing));
        // An override that is not in the list yields the first existing system path.
        assertEquals("/system/bin/libimsa_probe.so", QmiProbeSummaryParser.selectProbeBinaryPath("/y", existing));
        // With a blank override and no list, the result is the /system_ext path.
        assertEquals("/system_ext/bin/libimsa_probe.so", QmiProbeSummaryParser.selectProbeBinaryPath(" ", null));
        // With an empty list, the override path is returned even though it is not listed.
        assertEquals("/y/libimsa_probe.so", QmiProbeSummaryParser.selectProbeBinaryPath("/y", new String[0]));
    }
}
