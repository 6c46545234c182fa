/*
 * Tests the rild_ims0 codec, framing, field decoding, fail-cause mapping, dial-string cleaning and
 * redaction, with protobuf-style payloads written byte by byte. field2 wraps a message as field 2,
 * length-delimited, and concat joins the parts, so each test builds nested messages from raw tags
 * such as 0x08 for field 1 as a varint.
 */
package org.beldanex.qcom32ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Test;

/** The rild_ims0 codec, with payloads written byte by byte as the daemon sends them. */
public class RilImsWireTest {

    /**
     * Each int is cut to its low byte, so 0x91 is stored as -111 and -10 as 0xf6.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void frameRoundTripsThroughTheStream() throws IOException {
        // Frame fields: token 7, type 3, id 201, error 0, and a three-byte payload.
        byte[] raw = RilImsWire.encodeFrame(7, 3, 201, 0, bytes(1, 2, 3));
        byte[] read = RilImsWire.readFrame(new ByteArrayInputStream(raw));
        assertArrayEquals(raw, read);
        RilImsWire.Frame frame = RilImsWire.decodeFrame(read);
        assertEquals(7, frame.token);
        assertEquals(3, frame.type);
        assertEquals(201, frame.id);
        assertEquals(0, frame.error);
        assertArrayEquals(bytes(1, 2, 3), frame.payload());
    }

    @Test
    public void malformedFramesAreRejected() {
        byte[] good = RilImsWire.encodeFrame(1, 2, 1, 0, new byte[0]);
        // Too short, a header that disagrees with the buffer, a zero tag length, a tag past the end.
        assertThrows(IOException.class, () -> RilImsWire.decodeFrame(bytes(0, 0, 0, 1, 1)));
        // One extra byte makes the buffer longer than its header says.
        byte[] longer = java.util.Arrays.copyOf(good, good.length + 1);
        assertThrows(IOException.class, () -> RilImsWire.decodeFrame(longer));
        // The body "0, 8" starts with a tag length of 0, and in the next case a tag length of 9
        // runs past a 2-byte body.
        assertThrows(IOException.class, () -> RilImsWire.decodeFrame(bytes(0, 0, 0, 2, 0, 8)));
        assertThrows(IOException.class, () -> RilImsWire.decodeFrame(bytes(0, 0, 0, 2, 9, 8)));
        // A tag without its error field.
        assertThrows(IOException.class,
                () -> RilImsWire.decodeFrame(bytes(0, 0, 0, 7, 6, 0x08, 1, 0x10, 2, 0x18, 1)));
        // Declared body lengths below 2 or past the frame limit, and a stream that ends early.
        assertThrows(IOException.class, () -> RilImsWire.readFrame(new ByteArrayInputStream(bytes(0, 0, 0, 1, 5))));
        // 0x40, 0 declares a 16384-byte body, which readFrame refuses.
        assertThrows(IOException.class, () -> RilImsWire.readFrame(new ByteArrayInputStream(bytes(0, 0, 0x40, 0))));
        // The header promises 9 bytes, but only 1 follows.
        assertThrows(IOException.class, () -> RilImsWire.readFrame(new ByteArrayInputStream(bytes(0, 0, 0, 9, 1))));
    }

    @Test
    public void fieldNumberZeroIsRejectedWhateverItsWireType() {
        // 0x05 is field 0 with wire type fixed32 and 0x00 is field 0 as a varint; both are
        // refused.
        assertThrows(IOException.class, () -> RilImsWire.decodeRadioState(bytes(0x05, 0, 0, 0, 0)));
        assertThrows(IOException.class, () -> RilImsWire.decodeRadioState(bytes(0x00, 1)));
    }

    @Test
    public void callListKeepsValidCallsInWireOrder() throws IOException {
        // Call 1: state 4 (incoming), index 2, toa 145, MT, number "123", name "Al", cause 17.
        byte[] incoming = bytes(0x08, 4, 0x10, 2, 0x18, 0x91, 0x01, 0x28, 1, 0x4a, 3, '1', '2', '3',
                0x5a, 2, 'A', 'l', 0x72, 2, 0x08, 17);
        // Call 2 has no index and is dropped; call 3: state 0, index 1, multiparty.
        byte[] noIndex = bytes(0x08, 0);
        // 0x08 0 is state 0, 0x10 1 is index 1 and 0x20 1 sets field 4, which is the multiparty
        // flag.
        byte[] active = bytes(0x08, 0, 0x10, 1, 0x20, 1);
        byte[] list = concat(field2(incoming), field2(noIndex), field2(active));
        // In incoming, 0x18 0x91 0x01 is the varint 145, 0x4a and 0x5a are fields 9 and 11 as
        // strings, and 0x72 is field 14 holding cause 17.
        List<RilImsWire.DriverCall> calls = RilImsWire.decodeCallList(list);
        assertEquals(2, calls.size());
        RilImsWire.DriverCall first = calls.get(0);
        assertEquals(2, first.index);
        assertEquals(4, first.state);
        assertTrue(first.isMt);
        // Type of address 145 gives the number a leading plus.
        assertEquals("+123", first.number);
        assertEquals("Al", first.name);
        assertEquals(Integer.valueOf(17), first.failCause);
        // No domain is on the wire, so the PS default applies.
        assertEquals(RilImsWire.IMS_CALL_DOMAIN_PS, first.callDomain);
        assertEquals(1, calls.get(1).index);
        assertTrue(calls.get(1).isMpty);
        // Field 2 declares 5 bytes, but only 1 follows.
        assertThrows(IOException.class, () -> RilImsWire.decodeCallList(bytes(0x12, 5, 0x08)));
    }

    @Test
    public void serviceStatusNeedsAnEnabledLteAccessForVoice() throws IOException {
        // LTE access: field 1 is 14, field 2 is 1, and field 4 nests 0x08 1.
        byte[] lte = bytes(0x08, 14, 0x10, 1, 0x22, 2, 0x08, 1);
        // The voice entry has fields 3 and 4 set to 0, with the access nested as field 7 (0x3a).
        byte[] voice = concat(bytes(0x18, 0, 0x20, 0, 0x3a, lte.length), lte);
        RilImsWire.ServiceStatusSnapshot on = RilImsWire.decodeServiceStatusList(field2(voice));
        assertTrue(on.isVoiceEnabledOnLte());
        assertTrue(on.anyRegisteredAccess());
        // The summary lists the call type, the status, and each access as rat/enabled/nested
        // value.
        assertEquals("ct=0/st=0[14/1/1,];", on.summary());
        // The same access with field 2 set to 0 turns voice off, even though the status field is
        // 2.
        byte[] disabled = bytes(0x08, 14, 0x10, 0);
        byte[] off = concat(bytes(0x18, 0, 0x20, 2, 0x3a, disabled.length), disabled);
        assertFalse(RilImsWire.decodeServiceStatusList(field2(off)).isVoiceEnabledOnLte());
        // Without access entries the service status decides; an invalid service never counts.
        assertTrue(RilImsWire.decodeServiceStatusList(field2(bytes(0x18, 0, 0x20, 2))).isVoiceEnabledOnLte());
        // Adding field 1 with value 0 makes the otherwise voice-enabling entry count as invalid.
        assertFalse(RilImsWire.decodeServiceStatusList(field2(bytes(0x08, 0, 0x18, 0, 0x20, 2)))
                .isVoiceEnabledOnLte());
    }

    @Test
    public void failCausesMapToImsReasons() {
        // The same cause 17 gives 501 when the last argument is true and 338 when it is false.
        assertEquals(501, RilImsWire.mapFailCauseToImsReason(17, 0, true));
        assertEquals(338, RilImsWire.mapFailCauseToImsReason(17, 0, false));
        assertEquals(510, RilImsWire.mapFailCauseToImsReason(16, 0, false));
        // Cause 1011 maps to 132, while 380 passes through unchanged.
        assertEquals(132, RilImsWire.mapFailCauseToImsReason(1011, 0, false));
        assertEquals(380, RilImsWire.mapFailCauseToImsReason(380, 0, false));
        // Unusable causes fall back on the request error.
        assertEquals(361, RilImsWire.mapFailCauseToImsReason(34, 28, false));
        assertEquals(106, RilImsWire.mapFailCauseToImsReason(null, 1, false));
        assertEquals(103, RilImsWire.mapFailCauseToImsReason(null, 2, false));
        // With no cause and no error, the result is 0.
        assertEquals(0, RilImsWire.mapFailCauseToImsReason(null, 0, false));
    }

    @Test
    public void dialStringsAreNormalisedAndEmptyOnesRefused() {
        // The tel: prefix, spaces and brackets are removed, and only a leading plus is kept, so
        // "5+6" becomes "56".
        assertEquals("+123456", RilImsWire.normalizeDialAddress(" tel:+1 (234) 5+6 "));
        // SIP URIs and service codes are kept as they are, and null becomes an empty string.
        assertEquals("sip:a@b", RilImsWire.normalizeDialAddress("sip:a@b"));
        assertEquals("*21#", RilImsWire.normalizeDialAddress("*21#"));
        assertEquals("", RilImsWire.normalizeDialAddress(null));
        // An address that is empty after cleaning is refused before any encoding.
        assertThrows(IllegalArgumentException.class, () -> RilImsWire.encodeDial(1, "( - )", 0, 2));
        assertThrows(IllegalArgumentException.class, () -> RilImsWire.encodeHangup(1, 0, false, 0));
    }

    @Test
    public void longDigitRunsAreRedacted() {
        // Runs of five or more digits are replaced with their length, and the 4-digit run is kept.
        assertEquals("id <redacted-7d>, pin 1234", RilImsWire.redactPii("id 1234567, pin 1234"));
        assertEquals("n=<redacted-5d>", RilImsWire.redactPii("n=12345"));
        assertEquals("", RilImsWire.redactPii(null));
    }

    private static byte[] field2(byte[] message) {
        return concat(bytes(0x12, message.length), message);
    }

    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // ByteArrayOutputStream.writeBytes needs Java 11.
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }
}
