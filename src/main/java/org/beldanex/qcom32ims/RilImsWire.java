/*
 * Encodes and decodes the length-prefixed protobuf frames used on the rild_ims0 stream, and maps
 * decoded values to the presentation, reason and audio-quality codes callers need. Reading starts
 * in receiveRawFrameOrNull or readFrame, which return one raw frame: a 4-byte big-endian body
 * length followed by the body. decodeFrame then splits the body into a MsgTag (token, type, id,
 * error) and an opaque payload, and the decode helpers parse that payload with ProtoReader into
 * value classes such as DriverCall and ServiceStatusSnapshot. Writing runs the other way: the
 * encode helpers build a payload with ProtoWriter, and encodeFrame wraps it in the tag and the
 * length header. The class holds no shared state, and each reader or writer instance serves a
 * single call.
 */
package org.beldanex.qcom32ims;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Pure protobuf wire codec and driver helpers, no Android IPC is used here. */
public final class RilImsWire {
  private RilImsWire() {}

  /**
   * Upper bound on a whole raw frame, including the 4-byte length header, so the declared body
   * length can be at most 16380 bytes. Both readFrameFromFirstByte and decodeFrame enforce this
   * limit.
   */
  public static final int MAX_FRAME_BYTES = 16 * 1024;

  /**
   * Values carried in MsgTag field 2 and returned as Frame.type; encodeRequest always writes
   * MSG_TYPE_REQUEST.
   */
  public static final int MSG_TYPE_REQUEST = 1;
  public static final int MSG_TYPE_RESPONSE = 2;
  public static final int MSG_TYPE_UNSOL_RESPONSE = 3;

  /**
   * Message ids written into MsgTag field 3 by the encode helpers. They are not listed in numeric
   * order, so check the whole list before adding a new value.
   */
  public static final int REQ_IMS_REGISTRATION_STATE = 1;
  public static final int REQ_DIAL = 2;
  public static final int REQ_ANSWER = 3;
  public static final int REQ_HANGUP = 4;
  public static final int REQ_LAST_CALL_FAIL_CAUSE = 5;
  public static final int REQ_GET_CURRENT_CALLS = 6;
  public static final int REQ_HANGUP_WAITING_OR_BACKGROUND = 7;
  public static final int REQ_HANGUP_FOREGROUND_RESUME_BACKGROUND = 8;
  public static final int REQ_SWITCH_WAITING_OR_HOLDING_AND_ACTIVE = 9;
  public static final int REQ_CONFERENCE = 10;
  public static final int REQ_QUERY_SERVICE_STATUS = 29;
  public static final int REQ_HOLD = 37;
  public static final int REQ_RESUME = 38;
  public static final int REQ_DTMF = 13;
  public static final int REQ_DTMF_START = 14;
  public static final int REQ_DTMF_STOP = 15;

  /**
   * Unsolicited message ids share the id space of MsgTag field 3 with the request ids above, but
   * they start at 201, so the two ranges do not overlap.
   */
  public static final int UNSOL_RESPONSE_CALL_STATE_CHANGED = 201;
  public static final int UNSOL_RESPONSE_IMS_NETWORK_STATE_CHANGED = 204;
  public static final int UNSOL_RINGBACK_TONE = 203;
  public static final int UNSOL_CALL_RING = 202;
  public static final int UNSOL_REFRESH_CONF_INFO = 209;
  public static final int UNSOL_SRV_STATUS_UPDATE = 210;
  public static final int UNSOL_RADIO_STATE_CHANGED = 213;
  public static final int UNSOL_SUPP_SVC_NOTIFICATION = 211;
  public static final int UNSOL_TTY_NOTIFICATION = 212;
  public static final int UNSOL_MWI = 214;
  public static final int UNSOL_ENTER_EMERGENCY_CALLBACK_MODE = 205;
  public static final int UNSOL_EXIT_EMERGENCY_CALLBACK_MODE = 206;

  /**
   * Values of field 1 of a registration message. RegObservation tests for the first and the third,
   * and decodeRegistration uses -1 when the field is absent.
   */
  public static final int REG_STATE_REGISTERED = 1;
  public static final int REG_STATE_NOT_REGISTERED = 2;
  public static final int REG_STATE_REGISTERING = 3;

  /**
   * Of these, only RADIO_TECH_LTE is read in this class, as the networkMode that
   * isVoiceEnabledOnLte looks for.
   */
  public static final int RADIO_TECH_LTE = 14;
  public static final int RADIO_TECH_IWLAN = 18;
  public static final int RADIO_TECH_WIFI = 19;

  /**
   * decodeRadioState returns these values, and it also falls back to RADIO_STATE_ON for an empty
   * payload or a missing field.
   */
  public static final int RADIO_STATE_OFF = 0;
  public static final int RADIO_STATE_UNAVAILABLE = 1;
  public static final int RADIO_STATE_ON = 2;

  /**
   * Status values for services and for access entries; isVoiceEnabledOnLte treats both ENABLED and
   * PARTIALLY_ENABLED as on.
   */
  public static final int STATUS_DISABLED = 0;
  public static final int STATUS_PARTIALLY_ENABLED = 1;
  public static final int STATUS_ENABLED = 2;
  public static final int STATUS_NOT_SUPPORTED = 3;

  /**
   * Written as field 1 of the dial call details and of the answer payload, and matched against
   * ServiceInfo.callType.
   */
  public static final int IMS_CALL_TYPE_VOICE = 0;

  /**
   * decodeSingleCall defaults callDomain to IMS_CALL_DOMAIN_PS when the call details carry no
   * domain field.
   */
  public static final int IMS_CALL_DOMAIN_UNKNOWN = 0;
  public static final int IMS_CALL_DOMAIN_CS = 1;
  public static final int IMS_CALL_DOMAIN_PS = 2;
  public static final int IMS_CALL_DOMAIN_AUTOMATIC = 3;

  /**
   * decodeSingleCall drops any call whose state falls outside 0 to 6, which is exactly the range
   * of these constants.
   */
  public static final int CALL_STATE_ACTIVE = 0;
  public static final int CALL_STATE_HOLDING = 1;
  public static final int CALL_STATE_DIALING = 2;
  public static final int CALL_STATE_ALERTING = 3;
  public static final int CALL_STATE_INCOMING = 4;
  public static final int CALL_STATE_WAITING = 5;
  public static final int CALL_STATE_END = 6;

  /**
   * Causes recognised by mapFailCauseToImsReason. A cause not named in its switch is passed
   * through unchanged only when it lies between 100 and 600.
   */
  public static final int CALL_FAIL_NORMAL = 16;
  public static final int CALL_FAIL_BUSY = 17;
  public static final int CALL_FAIL_CONGESTION = 34;
  public static final int CALL_FAIL_INCOMPATIBILITY_DESTINATION = 88;
  public static final int CALL_FAIL_USER_BUSY = 501;
  public static final int CALL_FAIL_USER_REJECT = 502;
  public static final int CALL_FAIL_FEATURE_UNAVAILABLE = 1011;
  public static final int CALL_FAIL_CALL_BARRED = 240;
  public static final int CALL_FAIL_FDN_BLOCKED = 241;
  public static final int CALL_FAIL_UNOBTAINABLE_NUMBER = 1;
  public static final int CALL_FAIL_CS_RETRY_REQUIRED = 505;
  public static final int CALL_FAIL_EMERGENCY_TEMP_FAILURE = 325;
  public static final int CALL_FAIL_EMERGENCY_PERM_FAILURE = 326;
  public static final int CALL_FAIL_HO_NOT_FEASIBLE = 382;
  public static final int CALL_FAIL_BLACKLISTED_CALL_ID = 504;
  public static final int CALL_FAIL_NETWORK_UNAVAILABLE = 1010;
  public static final int CALL_FAIL_LOW_BATTERY = 503;
  public static final int CALL_FAIL_SIP_ERROR = 1012;

  /**
   * Reason codes returned by mapFailCauseToImsReason. Because unlisted causes from 100 to 600 are
   * returned as they are, results can also be numbers that are not named here.
   */
  public static final int IMS_REASON_UNSPECIFIED = 0;
  public static final int IMS_REASON_SIP_BAD_REQUEST = 331;
  public static final int IMS_REASON_SIP_FORBIDDEN = 332;
  public static final int IMS_REASON_SIP_BAD_ADDRESS = 337;
  public static final int IMS_REASON_SIP_NOT_FOUND = 333;
  public static final int IMS_REASON_SIP_NOT_SUPPORTED = 334;
  public static final int IMS_REASON_SIP_REQUEST_TIMEOUT = 335;
  public static final int IMS_REASON_SIP_TEMPORARILY_UNAVAILABLE = 336;
  public static final int IMS_REASON_SIP_BUSY = 338;
  public static final int IMS_REASON_USER_TERMINATED = 501;
  public static final int IMS_REASON_USER_TERMINATED_BY_REMOTE = 510;
  public static final int IMS_REASON_SIP_USER_REJECTED = 361;
  public static final int IMS_REASON_SIP_REQUEST_CANCELLED = 339;
  public static final int IMS_REASON_TIMEOUT_NO_ANSWER = 335;
  public static final int IMS_REASON_SIP_NOT_ACCEPTABLE = 340;
  public static final int IMS_REASON_SIP_NOT_REACHABLE = 341;
  public static final int IMS_REASON_SIP_SERVER_INTERNAL_ERROR = 351;
  public static final int IMS_REASON_SIP_SERVICE_UNAVAILABLE = 353;
  public static final int IMS_REASON_FDN_BLOCKED = 241;
  public static final int IMS_REASON_CALL_BARRED = 240;
  public static final int IMS_REASON_LOW_BATTERY = 505;
  public static final int IMS_REASON_BLACKLISTED_CALL_ID = 506;
  public static final int IMS_REASON_LOCAL_NETWORK_NO_LTE_COVERAGE = 122;
  public static final int IMS_REASON_LOCAL_NOT_REGISTERED = 132;
  public static final int IMS_REASON_LOCAL_ILLEGAL_ARGUMENT = 101;
  public static final int IMS_REASON_LOCAL_INTERNAL_ERROR = 103;
  public static final int IMS_REASON_LOCAL_IMS_SERVICE_DOWN = 106;
  public static final int IMS_REASON_LOCAL_CALL_CS_RETRY_REQUIRED = 146;
  public static final int IMS_REASON_LOCAL_CALL_DECLINE = 143;

  /**
   * OIR values returned by clipToOir, which reaches them through the Android presentation values
   * below.
   */
  public static final int OIR_DEFAULT = 0;
  public static final int OIR_PRESENTATION_NOT_RESTRICTED = 2;
  public static final int OIR_PRESENTATION_RESTRICTED = 1;
  public static final int OIR_PRESENTATION_UNKNOWN = 3;
  public static final int OIR_PRESENTATION_PAYPHONE = 4;

  /**
   * Intermediate presentation values produced by clipToAndroidPresentation.
   */
  public static final int ANDROID_PRESENTATION_ALLOWED = 1;
  public static final int ANDROID_PRESENTATION_RESTRICTED = 2;
  public static final int ANDROID_PRESENTATION_UNKNOWN = 3;
  public static final int ANDROID_PRESENTATION_PAYPHONE = 4;

  /**
   * Raw clip input values, numbered differently from the two sets above. For example,
   * RIL_CLIP_ALLOWED 0 becomes ANDROID_PRESENTATION_ALLOWED 1, which then becomes
   * OIR_PRESENTATION_NOT_RESTRICTED 2.
   */
  public static final int RIL_CLIP_ALLOWED = 0;
  public static final int RIL_CLIP_RESTRICTED = 1;
  public static final int RIL_CLIP_UNKNOWN = 2;
  public static final int RIL_CLIP_PAYPHONE = 3;

  /**
   * TOA_INTERNATIONAL makes formatNumberWithToa prefix a plus sign; any other value leaves the
   * number as it is.
   */
  public static final int TOA_UNKNOWN = 129;
  public static final int TOA_INTERNATIONAL = 145;
  public static final int DIRECTION_INVALID = -1;
  public static final int DIRECTION_INACTIVE = 0;
  public static final int DIRECTION_SEND_RECEIVE = 3;

  /**
   * Values returned by mapCodecToAudioQuality. AUDIO_QUALITY_AMR_WB is also the default for that
   * method and for DriverCall.audioQualityFromExtras.
   */
  public static final int AUDIO_QUALITY_NONE = 0;
  public static final int AUDIO_QUALITY_AMR = 1;
  public static final int AUDIO_QUALITY_AMR_WB = 2;
  public static final int AUDIO_QUALITY_QCELP13K = 3;
  public static final int AUDIO_QUALITY_EVRC = 4;
  public static final int AUDIO_QUALITY_EVRC_B = 5;
  public static final int AUDIO_QUALITY_EVRC_WB = 6;
  public static final int AUDIO_QUALITY_EVRC_NW = 7;
  public static final int AUDIO_QUALITY_GSM_EFR = 8;
  public static final int AUDIO_QUALITY_GSM_FR = 9;
  public static final int AUDIO_QUALITY_GSM_HR = 10;
  public static final int AUDIO_QUALITY_EVS_NB = 17;
  public static final int AUDIO_QUALITY_EVS_WB = 18;
  public static final int AUDIO_QUALITY_EVS_SWB = 19;
  public static final int AUDIO_QUALITY_EVS_FB = 20;

  /**
   * Decoded frame holding the four MsgTag integers and the body bytes that follow the tag; within
   * this class only decodeFrame builds one.
   */
  public static final class Frame {
    public final int token;
    public final int type;
    public final int id;
    public final int error;
    private final byte[] payload;

    public Frame(int token, int type, int id, int error, byte[] payload) {
      this.token = token;
      this.type = type;
      this.id = id;
      this.error = error;
      // The payload is copied on the way in and again by payload(), so neither the caller's array
      // nor a returned array can change the stored bytes. A null payload becomes an empty array.
      this.payload = payload == null ? new byte[0] : Arrays.copyOf(payload, payload.length);
    }

    public byte[] payload() {
      return Arrays.copyOf(payload, payload.length);
    }

    /**
     * Gives the payload size without the copy that payload() makes.
     */
    public int payloadLength() {
      return payload.length;
    }
  }

  /**
   * Lets the caller change the stream's read timeout without this class knowing the stream type.
   * receiveRawFrameOrNull calls it once before each of its two reading phases.
   */
  public interface TimeoutSetter {
    void setTimeout(int timeoutMillis) throws java.io.IOException;
  }

  /**
   * Treats a failed read as a timeout when it throws SocketTimeoutException, or when its message
   * contains one of three phrases. The message is lower-cased with the root locale so the match
   * does not depend on the default locale. A null message never counts as a timeout.
   */
  public static boolean isReceiveTimeout(java.io.IOException e) {
    if (e instanceof java.net.SocketTimeoutException) {
      return true;
    }
    String msg = e.getMessage();
    if (msg == null) {
      return false;
    }
    String lower = msg.toLowerCase(java.util.Locale.ROOT);
    return lower.contains("try again")
        || lower.contains("temporarily unavailable")
        || lower.contains("timed out");
  }

  /**
   * One poll step: sets poll timeout, reads the first byte, then decodes a full frame with frame
   * timeout. Returns {@code null} when no bytes arrived before the poll timeout.
   */
  public static byte[] receiveRawFrameOrNull(
      java.io.InputStream in,
      TimeoutSetter timeoutSetter,
      int pollTimeoutMs,
      int frameTimeoutMs)
      throws java.io.IOException {
    // The short poll timeout covers only the wait for the first byte. With a null setter, the
    // stream keeps whatever timeout it already had.
    if (timeoutSetter != null) {
      timeoutSetter.setTimeout(pollTimeoutMs);
    }
    int first;
    try {
      first = in.read();
    } catch (java.io.IOException e) {
      // A timeout before any byte arrives means nothing is pending, so null is returned; every
      // other failure propagates.
      if (isReceiveTimeout(e)) {
        return null;
      }
      throw e;
    }
    // A result of -1 means the stream has ended. This is reported as EOFException rather than
    // null, so callers can tell a closed stream from an idle poll.
    if (first < 0) {
      throw new java.io.EOFException("rild_ims0 EOF");
    }
    // Once a frame has started, the rest is read under the frame timeout. A timeout at that point
    // is not caught and surfaces as an IOException, so a half-read frame is never returned. The
    // timeout is left at frameTimeoutMs when this method returns.
    if (timeoutSetter != null) {
      timeoutSetter.setTimeout(frameTimeoutMs);
    }
    return readFrameFromFirstByte(in, first);
  }

  /**
   * Blocking variant with no timeout handling: it waits for the first byte and throws EOFException
   * when the stream ends.
   */
  static byte[] readFrame(java.io.InputStream in) throws java.io.IOException {
    int first = in.read();
    if (first < 0) {
      throw new java.io.EOFException("rild_ims0 EOF");
    }
    return readFrameFromFirstByte(in, first);
  }

  /**
   * Reads the remaining three header bytes and then the body; first is the top byte of the
   * big-endian length.
   */
  private static byte[] readFrameFromFirstByte(java.io.InputStream in, int first)
      throws java.io.IOException {
    byte[] lenBytes = new byte[3];
    readExact(in, lenBytes, 0);
    // Example: first 0x00 and lenBytes 00 00 0C give a length of 12, so a 16-byte frame is
    // returned.
    long length =
        ((long) first << 24)
            | ((long) (lenBytes[0] & 0xff) << 16)
            | ((long) (lenBytes[1] & 0xff) << 8)
            | (lenBytes[2] & 0xff);
    // At least 2 body bytes are needed: one for the tag length and one for a tag. The upper limit
    // keeps header plus body within MAX_FRAME_BYTES, which also keeps the int cast below from
    // overflowing.
    if (length < 2 || length > MAX_FRAME_BYTES - 4L) {
      throw new java.io.IOException("Invalid rild_ims0 frame length: " + length);
    }
    byte[] frame = new byte[(int) length + 4];
    frame[0] = (byte) first;
    System.arraycopy(lenBytes, 0, frame, 1, 3);
    // The header bytes were copied in first, so the returned array is the full wire frame that
    // decodeFrame expects.
    readExact(in, frame, 4);
    return frame;
  }

  /**
   * Expected layout is a 4-byte big-endian body length, one unsigned tag-length byte, the protobuf
   * MsgTag, and then the payload up to the end. Six bytes is the smallest frame that can hold a
   * one-byte tag.
   */
  public static Frame decodeFrame(byte[] raw) throws java.io.IOException {
    if (raw == null || raw.length < 6 || raw.length > MAX_FRAME_BYTES) {
      throw new java.io.IOException("Invalid wire buffer length");
    }
    long declared =
        ((long) (raw[0] & 0xff) << 24)
            | ((long) (raw[1] & 0xff) << 16)
            | ((long) (raw[2] & 0xff) << 8)
            | (raw[3] & 0xff);
    // The declared length must match the buffer exactly; extra or missing bytes cause a rejection
    // rather than being trimmed.
    if (4L + declared != raw.length) {
      throw new java.io.IOException(
          "Frame size header mismatch: header=" + declared + " total=" + raw.length);
    }
    int tagLen = raw[4] & 0xff;
    // A tag holds 1 to 255 bytes and must fit inside the buffer. The payload after it may be
    // empty.
    if (tagLen < 1 || 5 + tagLen > raw.length) {
      throw new java.io.IOException("Invalid MsgTag length: " + tagLen);
    }
    byte[] tagBytes = Arrays.copyOfRange(raw, 5, 5 + tagLen);
    byte[] payload = Arrays.copyOfRange(raw, 5 + tagLen, raw.length);
    ProtoReader tr = new ProtoReader(tagBytes);
    Integer token = null;
    Integer type = null;
    Integer id = null;
    Integer error = null;
    // Each MsgTag field may be a varint or a fixed32. If a field number repeats, its last value
    // wins, and unknown fields are skipped.
    while (tr.hasMore()) {
      int key = tr.readKey();
      int fn = key >>> 3;
      int wt = key & 7;
      if (fn == 1) {
        token = tr.readIntFlexible(wt);
      } else if (fn == 2) {
        type = tr.readIntFlexible(wt);
      } else if (fn == 3) {
        id = tr.readIntFlexible(wt);
      } else if (fn == 4) {
        error = tr.readIntFlexible(wt);
      } else {
        tr.skip(wt);
      }
    }
    // All four fields are required, so even a frame that omits only error is rejected.
    if (token == null || type == null || id == null || error == null) {
      throw new java.io.IOException("Incomplete MsgTag");
    }
    return new Frame(token, type, id, error, payload);
  }

  /**
   * The token is written as fixed32 and the other three as varints, both forms that decodeFrame
   * accepts. Example: token 1, type 1, id 2 and error 0 give an 11-byte tag (5+2+2+2); with an
   * empty payload the body length is then 12 and the frame is 16 bytes.
   */
  public static byte[] encodeFrame(int token, int type, int id, int error, byte[] payload) {
    // A null payload produces a frame with an empty body.
    byte[] safePayload = payload == null ? new byte[0] : payload;
    ProtoWriter tagWriter =
        new ProtoWriter()
            .fixed32(1, token)
            .varint(2, type)
            .varint(3, id)
            .varint(4, error);
    byte[] tag = tagWriter.toByteArray();
    // The body length counts the tag-length byte, the tag and the payload, but not the four header
    // bytes.
    int infoLen = 1 + tag.length + safePayload.length;
    byte[] out = new byte[4 + infoLen];
    out[0] = (byte) ((infoLen >>> 24) & 0xff);
    out[1] = (byte) ((infoLen >>> 16) & 0xff);
    out[2] = (byte) ((infoLen >>> 8) & 0xff);
    out[3] = (byte) (infoLen & 0xff);
    // The tag always fits this single byte: the fixed32 token takes 5 bytes and each varint field
    // at most 11, so the tag is at most 38 bytes.
    out[4] = (byte) tag.length;
    System.arraycopy(tag, 0, out, 5, tag.length);
    System.arraycopy(safePayload, 0, out, 5 + tag.length, safePayload.length);
    return out;
  }

  /**
   * Every request carries MSG_TYPE_REQUEST and an error of 0.
   */
  public static byte[] encodeRequest(int token, int id, byte[] payload) {
    return encodeFrame(token, MSG_TYPE_REQUEST, id, 0, payload);
  }

  public static byte[] encodeEmptyRequest(int token, int id) {
    return encodeRequest(token, id, new byte[0]);
  }

  /**
   * Reduces a dial string to the characters a dial request carries. Example: " tel:+1 (234) 5+6 "
   * loses its prefix to become "+1 (234) 5+6", then keeps "+123456"; the second plus is dropped
   * because output already exists.
   */
  public static String normalizeDialAddress(String address) {
    if (address == null) {
      return "";
    }
    String trimmed = address.trim();
    // SIP IMPU URIs must stay intact; stripping digits-only would break them.
    if (trimmed.regionMatches(true, 0, "sip:", 0, 4)) {
      return trimmed;
    }
    // The prefix is matched case-insensitively, and the remainder is trimmed again so that "tel:
    // 123" becomes "123".
    if (trimmed.regionMatches(true, 0, "tel:", 0, 4)) {
      trimmed = trimmed.substring(4).trim();
    }
    StringBuilder out = new StringBuilder(trimmed.length());
    for (int i = 0; i < trimmed.length(); i++) {
      char c = trimmed.charAt(i);
      // A plus sign survives only as the first kept character. Apart from that, the method keeps
      // digits, * # , ; and the letters A to D in either case; everything else is dropped.
      if (c == '+' && out.length() == 0) {
        out.append(c);
      } else if ((c >= '0' && c <= '9')
          || c == '*'
          || c == '#'
          || c == ','
          || c == ';'
          || (c >= 'A' && c <= 'D')
          || (c >= 'a' && c <= 'd')) {
        out.append(c);
      }
    }
    // The result can be empty when nothing was kept, and encodeDial rejects an empty result.
    return out.toString();
  }

  /**
   * Example: "4412" with TOA_INTERNATIONAL becomes "+4412", while "+4412" or anything containing a
   * colon, such as a URI, is returned unchanged. Null or empty input gives "".
   */
  public static String formatNumberWithToa(String address, int toa) {
    if (address == null || address.isEmpty()) {
      return "";
    }
    if (toa == TOA_INTERNATIONAL
        && address.charAt(0) != '+'
        && address.indexOf(':') < 0) {
      return "+" + address;
    }
    return address;
  }

  /**
   * A video call with an empty number and an allowed clip value reports an unknown presentation.
   * Every other input goes through the two-step mapping below.
   */
  public static int clipToOir(int rilClip, String number, boolean isVt) {
    if (isVt && (number == null || number.isEmpty()) && rilClip == RIL_CLIP_ALLOWED) {
      return OIR_PRESENTATION_UNKNOWN;
    }
    // RIL_CLIP_UNKNOWN and any out-of-range clip value arrive here as ANDROID_PRESENTATION_UNKNOWN
    // and leave through the default branch as OIR_PRESENTATION_UNKNOWN.
    int presentation = clipToAndroidPresentation(rilClip);
    switch (presentation) {
      case ANDROID_PRESENTATION_ALLOWED:
        return OIR_PRESENTATION_NOT_RESTRICTED;
      case ANDROID_PRESENTATION_RESTRICTED:
        return OIR_PRESENTATION_RESTRICTED;
      case ANDROID_PRESENTATION_PAYPHONE:
        return OIR_PRESENTATION_PAYPHONE;
      default:
        return OIR_PRESENTATION_UNKNOWN;
    }
  }

  /**
   * Any value other than the three listed cases, including negative ones, maps to
   * ANDROID_PRESENTATION_UNKNOWN.
   */
  public static int clipToAndroidPresentation(int rilClip) {
    switch (rilClip) {
      case RIL_CLIP_ALLOWED:
        return ANDROID_PRESENTATION_ALLOWED;
      case RIL_CLIP_RESTRICTED:
        return ANDROID_PRESENTATION_RESTRICTED;
      case RIL_CLIP_PAYPHONE:
        return ANDROID_PRESENTATION_PAYPHONE;
      default:
        return ANDROID_PRESENTATION_UNKNOWN;
    }
  }

  /**
   * The payload holds field 1 as the normalised address string, field 2 as clir in fixed32, and
   * field 3 as nested call details containing the voice call type and the call domain.
   */
  public static byte[] encodeDial(int token, String address, int clir, int callDomain) {
    String addr = normalizeDialAddress(address);
    // The length is checked after normalisation, so "( - )" normalises to an empty string and is
    // rejected. The 128 limit counts UTF-16 chars.
    if (addr.isEmpty() || addr.length() > 128) {
      throw new IllegalArgumentException("Invalid dial address length");
    }
    // A clir value outside 0 to 2 is silently replaced by 0 rather than causing a failure.
    int safeClir = (clir < 0 || clir > 2) ? 0 : clir;
    // The call domain goes into call-details field 2, the field that decodeSingleCall reads as
    // callDomain. Only IMS_CALL_DOMAIN_PS and IMS_CALL_DOMAIN_AUTOMATIC are accepted, and any
    // other input becomes IMS_CALL_DOMAIN_PS.
    int safeCallDomain = (callDomain == IMS_CALL_DOMAIN_PS || callDomain == IMS_CALL_DOMAIN_AUTOMATIC)
        ? callDomain : IMS_CALL_DOMAIN_PS;
    ProtoWriter callDetails = new ProtoWriter().varint(1, IMS_CALL_TYPE_VOICE).varint(2, safeCallDomain);
    ProtoWriter payload =
        new ProtoWriter()
            .string(1, addr)
            .fixed32(2, safeClir)
            .bytes(3, callDetails.toByteArray());
    return encodeRequest(token, REQ_DIAL, payload.toByteArray());
  }

  /**
   * The payload is the two bytes 08 00: field 1 as a varint holding IMS_CALL_TYPE_VOICE.
   */
  public static byte[] encodeAnswer(int token) {
    return encodeRequest(
        token, REQ_ANSWER, new ProtoWriter().varint(1, IMS_CALL_TYPE_VOICE).toByteArray());
  }

  /**
   * callIndex is sent as fixed32 field 1, in the same 1 to 255 range that decodeSingleCall accepts
   * for a call index. A reason is added only when hasReason is true, as nested field 5.
   */
  public static byte[] encodeHangup(int token, int callIndex, boolean hasReason, int reason) {
    if (callIndex < 1 || callIndex > 255) {
      throw new IllegalArgumentException("Invalid callIndex: " + callIndex);
    }
    ProtoWriter payload = new ProtoWriter().fixed32(1, callIndex);
    if (hasReason) {
      // A reason of zero or below is replaced by CALL_FAIL_USER_REJECT, 502, so the nested message
      // always carries a positive value.
      int safeReason = reason > 0 ? reason : CALL_FAIL_USER_REJECT;
      payload.bytes(5, new ProtoWriter().varint(1, safeReason).toByteArray());
    }
    return encodeRequest(token, REQ_HANGUP, payload.toByteArray());
  }

  /**
   * The payload is a single fixed32 field 1 holding the call index, with the same 1 to 255 range
   * check as hangup.
   */
  public static byte[] encodeHold(int token, int callIndex) {
    if (callIndex < 1 || callIndex > 255) {
      throw new IllegalArgumentException("Invalid callIndex: " + callIndex);
    }
    return encodeRequest(token, REQ_HOLD, new ProtoWriter().fixed32(1, callIndex).toByteArray());
  }

  /**
   * Identical in shape to encodeHold, but sent under REQ_RESUME.
   */
  public static byte[] encodeResume(int token, int callIndex) {
    if (callIndex < 1 || callIndex > 255) {
      throw new IllegalArgumentException("Invalid callIndex: " + callIndex);
    }
    return encodeRequest(token, REQ_RESUME, new ProtoWriter().fixed32(1, callIndex).toByteArray());
  }

  /**
   * The digit is upper-cased first, so 'a' to 'd' are accepted, while 'e' or a space throws. The
   * same one-character payload goes out as REQ_DTMF_START when start is true, and as REQ_DTMF
   * otherwise.
   */
  public static byte[] encodeDtmf(int token, char digit, boolean start) {
    char c = Character.toUpperCase(digit);
    if ("0123456789*#ABCD".indexOf(c) < 0) {
      throw new IllegalArgumentException("Unsupported DTMF digit");
    }
    ProtoWriter payload = new ProtoWriter().string(1, String.valueOf(c));
    return encodeRequest(token, start ? REQ_DTMF_START : REQ_DTMF, payload.toByteArray());
  }

  /**
   * The stop request carries an empty payload and names no digit.
   */
  public static byte[] encodeStopDtmf(int token) {
    return encodeEmptyRequest(token, REQ_DTMF_STOP);
  }

  /**
   * Substring tests run in order, most specific first, after upper-casing with the root locale.
   * Example: "evs_swb" gives 19, "AMR-WB" gives 2 and "AMR" gives 1. Null, empty or unmatched
   * input falls back to AMR_WB.
   */
  public static int mapCodecToAudioQuality(String codecHeader) {
    if (codecHeader == null || codecHeader.isEmpty()) {
      return AUDIO_QUALITY_AMR_WB;
    }
    String codec = codecHeader.toUpperCase(java.util.Locale.ROOT);
    // The order matters because "EVS" is a substring of every EVS variant. Checking it before
    // EVS_FB would turn full-band into narrow-band; the AMR and EVRC groups follow the same
    // pattern.
    if (codec.contains("EVS_FB")) {
      return AUDIO_QUALITY_EVS_FB;
    }
    if (codec.contains("EVS_SWB")) {
      return AUDIO_QUALITY_EVS_SWB;
    }
    if (codec.contains("EVS_WB")) {
      return AUDIO_QUALITY_EVS_WB;
    }
    if (codec.contains("EVS")) {
      return AUDIO_QUALITY_EVS_NB;
    }
    if (codec.contains("AMR_WB") || codec.contains("AMR-WB")) {
      return AUDIO_QUALITY_AMR_WB;
    }
    if (codec.contains("AMR")) {
      return AUDIO_QUALITY_AMR;
    }
    if (codec.contains("GSM_EFR")) {
      return AUDIO_QUALITY_GSM_EFR;
    }
    if (codec.contains("GSM_FR")) {
      return AUDIO_QUALITY_GSM_FR;
    }
    if (codec.contains("GSM_HR")) {
      return AUDIO_QUALITY_GSM_HR;
    }
    if (codec.contains("EVRC_NW")) {
      return AUDIO_QUALITY_EVRC_NW;
    }
    if (codec.contains("EVRC_WB")) {
      return AUDIO_QUALITY_EVRC_WB;
    }
    if (codec.contains("EVRC_B")) {
      return AUDIO_QUALITY_EVRC_B;
    }
    if (codec.contains("EVRC")) {
      return AUDIO_QUALITY_EVRC;
    }
    if (codec.contains("QCELP")) {
      return AUDIO_QUALITY_QCELP13K;
    }
    return AUDIO_QUALITY_AMR_WB;
  }

  /**
   * A disconnect the user started wins over everything and always maps to
   * IMS_REASON_USER_TERMINATED. Otherwise a known fail cause is mapped first, and the call state
   * is consulted only when the cause is null or unusable.
   */
  public static int mapFailCauseToImsReason(Integer failCause, int state, boolean fromDisconnect) {
    if (fromDisconnect) {
      return IMS_REASON_USER_TERMINATED;
    }
    // Example: CALL_FAIL_BUSY 17 and CALL_FAIL_USER_BUSY 501 both map to IMS_REASON_SIP_BUSY 338,
    // while CALL_FAIL_NORMAL 16 maps to 510.
    if (failCause != null) {
      switch (failCause) {
        case CALL_FAIL_UNOBTAINABLE_NUMBER:
          return IMS_REASON_SIP_NOT_FOUND;
        case IMS_REASON_LOCAL_CALL_CS_RETRY_REQUIRED:
          return IMS_REASON_LOCAL_CALL_CS_RETRY_REQUIRED;
        case CALL_FAIL_BUSY:
          return IMS_REASON_SIP_BUSY;
        case CALL_FAIL_NORMAL:
          return IMS_REASON_USER_TERMINATED_BY_REMOTE;
        case CALL_FAIL_CALL_BARRED:
          return IMS_REASON_CALL_BARRED;
        case CALL_FAIL_FDN_BLOCKED:
          return IMS_REASON_FDN_BLOCKED;
        case CALL_FAIL_BLACKLISTED_CALL_ID:
          return IMS_REASON_BLACKLISTED_CALL_ID;
        case CALL_FAIL_CS_RETRY_REQUIRED:
          return IMS_REASON_LOCAL_CALL_CS_RETRY_REQUIRED;
        case CALL_FAIL_USER_BUSY:
          return IMS_REASON_SIP_BUSY;
        case CALL_FAIL_USER_REJECT:
          return IMS_REASON_SIP_USER_REJECTED;
        case CALL_FAIL_NETWORK_UNAVAILABLE:
          return IMS_REASON_LOCAL_NETWORK_NO_LTE_COVERAGE;
        case CALL_FAIL_FEATURE_UNAVAILABLE:
          return IMS_REASON_LOCAL_NOT_REGISTERED;
        case CALL_FAIL_LOW_BATTERY:
          return IMS_REASON_LOW_BATTERY;
        default:
          // An unlisted cause from 100 to 600, for example 380, is returned unchanged. An unlisted
          // cause outside that range, such as CALL_FAIL_CONGESTION 34, falls through to the state
          // checks.
          if (failCause >= 100 && failCause <= 600) {
            return failCause;
          }
          break;
      }
    }
    // Without a usable cause the state decides: 28, 27 and 1 each have their own reason, any other
    // non-zero state gives an internal error, and 0 gives IMS_REASON_UNSPECIFIED.
    if (state == 28) {
      return IMS_REASON_SIP_USER_REJECTED;
    }
    if (state == 27) {
      return IMS_REASON_LOCAL_ILLEGAL_ARGUMENT;
    }
    if (state == 1) {
      return IMS_REASON_LOCAL_IMS_SERVICE_DOWN;
    }
    if (state != 0) {
      return IMS_REASON_LOCAL_INTERNAL_ERROR;
    }
    return IMS_REASON_UNSPECIFIED;
  }

  /** Replaces each run of five or more digits with its length. */
  public static String redactPii(String value) {
    if (value == null || value.isEmpty()) {
      return "";
    }
    // Example: "id 1234567, pin 1234" becomes "id <redacted-7d>, pin 1234", because runs shorter
    // than five digits are copied as they are. Null and empty input both give "".
    StringBuilder out = new StringBuilder(value.length());
    int digitRunStart = -1;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      boolean digit = c >= '0' && c <= '9';
      if (digit) {
        if (digitRunStart < 0) {
          digitRunStart = i;
        }
      } else {
        // A run ends at the first non-digit and must be flushed before that character is appended,
        // or the digits would land after it.
        if (digitRunStart >= 0) {
          int runLen = i - digitRunStart;
          if (runLen >= 5) {
            out.append("<redacted-").append(runLen).append("d>");
          } else {
            out.append(value, digitRunStart, i);
          }
          digitRunStart = -1;
        }
        out.append(c);
      }
    }
    // A run that reaches the end of the string has no non-digit to end it, so it is flushed here.
    if (digitRunStart >= 0) {
      int runLen = value.length() - digitRunStart;
      if (runLen >= 5) {
        out.append("<redacted-").append(runLen).append("d>");
      } else {
        out.append(value, digitRunStart, value.length());
      }
    }
    return out.toString();
  }

  /**
   * Fills buf from offset up to its end, looping because a single read may return fewer bytes than
   * requested.
   */
  private static void readExact(java.io.InputStream in, byte[] buf, int offset)
      throws java.io.IOException {
    int pos = offset;
    while (pos < buf.length) {
      int read = in.read(buf, pos, buf.length - pos);
      if (read < 0) {
        throw new java.io.EOFException("Unexpected EOF reading frame body");
      }
      // A zero-byte read counts as an error so that this loop cannot spin without making progress.
      if (read == 0) {
        throw new java.io.IOException("Zero-byte read on stream");
      }
      pos += read;
    }
  }

  /**
   * Forward-only cursor over one buffer. Every read checks the remaining bytes and throws an
   * IOException on truncation, so a malformed payload fails the whole decode instead of yielding
   * partial values.
   */
  static final class ProtoReader {
    private final byte[] buf;
    private int pos;

    ProtoReader(byte[] buf) {
      this.buf = buf;
    }

    boolean hasMore() {
      return pos < buf.length;
    }

    /**
     * A key is the varint field<<3 | wireType. Field number 0, whatever its wire type, and anything
     * above the int range are rejected, so field number 0 never reaches callers.
     */
    int readKey() throws java.io.IOException {
      long raw = readVarint64();
      if ((raw >>> 3) == 0 || raw > 0x7fffffffL) {
        throw new java.io.IOException("Invalid protobuf key: " + raw);
      }
      return (int) raw;
    }

    /**
     * A varint is cut to its low 32 bits and a fixed32 is read little-endian. Any other wire type,
     * such as a length-delimited field, throws, so a number sent in an unexpected form fails the
     * decode.
     */
    int readIntFlexible(int wireType) throws java.io.IOException {
      if (wireType == 0) {
        return (int) readVarint64();
      }
      if (wireType == 5) {
        return readFixed32();
      }
      throw new java.io.IOException("Expected integer wireType (0 or 5), got " + wireType);
    }

    /**
     * Little-endian: the bytes 01 00 00 00 read as 1.
     */
    int readFixed32() throws java.io.IOException {
      if (pos + 4 > buf.length) {
        throw new java.io.EOFException("Truncated fixed32");
      }
      int v =
          (buf[pos] & 0xff)
              | ((buf[pos + 1] & 0xff) << 8)
              | ((buf[pos + 2] & 0xff) << 16)
              | ((buf[pos + 3] & 0xff) << 24);
      pos += 4;
      return v;
    }

    /**
     * Seven bits per byte, low bits first, with at most ten bytes; an eleventh continuation byte
     * is malformed. Example: AC 02 gives 0x2C + (2<<7) = 300.
     */
    long readVarint64() throws java.io.IOException {
      long result = 0;
      int shift = 0;
      while (shift < 64) {
        if (pos >= buf.length) {
          throw new java.io.EOFException("Truncated varint");
        }
        int b = buf[pos++] & 0xff;
        result |= (long) (b & 0x7f) << shift;
        if ((b & 0x80) == 0) {
          return result;
        }
        shift += 7;
      }
      throw new java.io.IOException("Malformed varint");
    }

    /**
     * The length must fit in the bytes that remain. A ten-byte varint can produce a negative long,
     * which the first check rejects.
     */
    byte[] readBytes() throws java.io.IOException {
      long len = readVarint64();
      if (len < 0 || len > buf.length - pos) {
        throw new java.io.IOException("Invalid length-delimited field length: " + len);
      }
      int n = (int) len;
      byte[] out = Arrays.copyOfRange(buf, pos, pos + n);
      pos += n;
      return out;
    }

    /**
     * The whole field is consumed even when the string is cut. The limit counts UTF-16 chars, not
     * bytes, and invalid UTF-8 sequences are replaced during decoding rather than throwing.
     */
    String readStringBounded(int maxChars) throws java.io.IOException {
      String value = new String(readBytes(), StandardCharsets.UTF_8);
      if (value.length() > maxChars) {
        return value.substring(0, maxChars);
      }
      return value;
    }

    /**
     * Advances past a field whose value is not needed. Wire types 0, 1, 2 and 5 are supported;
     * group types 3 and 4 and any other value throw.
     */
    void skip(int wireType) throws java.io.IOException {
      switch (wireType) {
        case 0:
          readVarint64();
          break;
        case 1:
          if (pos + 8 > buf.length) {
            throw new java.io.EOFException("Truncated fixed64");
          }
          pos += 8;
          break;
        case 2:
          long len = readVarint64();
          if (len < 0 || len > buf.length - pos) {
            throw new java.io.EOFException("Truncated bytes skip");
          }
          pos += (int) len;
          break;
        case 5:
          if (pos + 4 > buf.length) {
            throw new java.io.EOFException("Truncated fixed32 skip");
          }
          pos += 4;
          break;
        default:
          throw new java.io.IOException("Unsupported protobuf wireType: " + wireType);
      }
    }
  }

  /**
   * Appends fields in call order to one growing buffer, and each method returns this so calls can
   * chain. A nested message is built in a separate writer and added through bytes().
   */
  static final class ProtoWriter {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * The key uses wire type 0. A negative int is sign-extended to long, so it always takes ten
     * bytes.
     */
    ProtoWriter varint(int field, long value) {
      writeRawVarint(((long) field << 3));
      writeRawVarint(value);
      return this;
    }

    /**
     * Wire type 5, with the value written as four little-endian bytes, the same order readFixed32
     * expects.
     */
    ProtoWriter fixed32(int field, int value) {
      writeRawVarint(((long) field << 3) | 5);
      out.write(value & 0xff);
      out.write((value >>> 8) & 0xff);
      out.write((value >>> 16) & 0xff);
      out.write((value >>> 24) & 0xff);
      return this;
    }

    /**
     * Wire type 2, with a varint length followed by the raw bytes; value must not be null.
     */
    ProtoWriter bytes(int field, byte[] value) {
      writeRawVarint(((long) field << 3) | 2);
      writeRawVarint(value.length);
      out.write(value, 0, value.length);
      return this;
    }

    ProtoWriter string(int field, String value) {
      return bytes(field, value.getBytes(StandardCharsets.UTF_8));
    }

    byte[] toByteArray() {
      return out.toByteArray();
    }

    /**
     * Example: 300 is written as AC 02. The loop uses an unsigned shift, so negative values end
     * after ten bytes.
     */
    private void writeRawVarint(long value) {
      long v = value;
      while ((v & ~0x7fL) != 0) {
        out.write((int) (v & 0x7f) | 0x80);
        v >>>= 7;
      }
      out.write((int) v);
    }
  }

  /**
   * Decoded supplementary-service notification; the two string fields are never null.
   */
  public static final class SuppSvcInfo {
    public final int notificationType;
    public final int code;
    public final int index;
    public final int type;
    public final String number;
    public final int connId;
    public final String historyInfo;

    public SuppSvcInfo(
        int notificationType,
        int code,
        int index,
        int type,
        String number,
        int connId,
        String historyInfo) {
      this.notificationType = notificationType;
      this.code = code;
      this.index = index;
      this.type = type;
      this.number = number == null ? "" : number;
      this.connId = connId;
      this.historyInfo = historyInfo == null ? "" : historyInfo;
    }
  }


  /**
   * Returns true only when field 1 holds exactly 1. An empty payload, an absent field or any other
   * value gives false, and if the field repeats, the last value wins.
   */
  public static boolean decodeRingbackTonePlayLocal(byte[] payload) throws java.io.IOException {
    if (payload == null || payload.length == 0) {
      return false;
    }
    ProtoReader r = new ProtoReader(payload);
    int play = 0;
    while (r.hasMore()) {
      int key = r.readKey();
      int fn = key >>> 3;
      int wt = key & 7;
      if (fn == 1) {
        play = r.readIntFlexible(wt);
      } else {
        r.skip(wt);
      }
    }
    return play == 1;
  }

  /**
   * An empty payload or an absent field 1 both give RADIO_STATE_ON; any other value read is
   * returned without a range check.
   */
  public static int decodeRadioState(byte[] payload) throws java.io.IOException {
    if (payload == null || payload.length == 0) {
      return RADIO_STATE_ON;
    }
    ProtoReader r = new ProtoReader(payload);
    int state = RADIO_STATE_ON;
    while (r.hasMore()) {
      int key = r.readKey();
      int fn = key >>> 3;
      int wt = key & 7;
      if (fn == 1) {
        state = r.readIntFlexible(wt);
      } else {
        r.skip(wt);
      }
    }
    return state;
  }

  /**
   * An empty payload gives null, while a non-empty payload missing every known field still gives
   * an object filled with zeros and empty strings.
   */
  public static SuppSvcInfo decodeSuppSvcNotification(byte[] payload) throws java.io.IOException {
    if (payload == null || payload.length == 0) {
      return null;
    }
    ProtoReader r = new ProtoReader(payload);
    int notificationType = 0;
    int code = 0;
    int index = 0;
    int type = 0;
    String number = "";
    int connId = 0;
    String historyInfo = "";
    while (r.hasMore()) {
      int key = r.readKey();
      int fn = key >>> 3;
      int wt = key & 7;
      switch (fn) {
        case 1:
          notificationType = r.readIntFlexible(wt);
          break;
        case 2:
          code = r.readIntFlexible(wt);
          break;
        case 3:
          index = r.readIntFlexible(wt);
          break;
        case 4:
          type = r.readIntFlexible(wt);
          break;
        case 5:
          // String fields are read only as length-delimited; any other wire type is skipped,
          // leaving the default "".
          if (wt == 2) {
            number = r.readStringBounded(256);
          } else {
            r.skip(wt);
          }
          break;
        case 6:
          connId = r.readIntFlexible(wt);
          break;
        case 7:
          if (wt == 2) {
            historyInfo = r.readStringBounded(512);
          } else {
            r.skip(wt);
          }
          break;
        default:
          r.skip(wt);
          break;
      }
    }
    return new SuppSvcInfo(notificationType, code, index, type, number, connId, historyInfo);
  }

  /**
   * One call from a call list. The number is adjusted by toa, a null name becomes "", and extras
   * are copied into an unmodifiable list.
   */
  public static final class DriverCall {
    public final int index;
    public final int state;
    public final int toa;
    public final int callDomain;
    public final int callSubstate;
    public final int mediaId;
    public final boolean isMt;
    public final boolean isMpty;
    public final boolean isVoice;
    public final String number;
    public final int numberPresentation;
    public final String name;
    public final int namePresentation;
    public final int callType;
    public final List<String> extras;
    public final Integer failCause;

    /**
     * Older form without toa. It passes 0, so formatNumberWithToa never adds a plus sign to the
     * number.
     */
    public DriverCall(
        int index,
        int state,
        boolean isMt,
        boolean isMpty,
        boolean isVoice,
        String number,
        int numberPresentation,
        String name,
        int namePresentation,
        int callType,
        int callDomain,
        int callSubstate,
        int mediaId,
        List<String> extras,
        Integer failCause) {
      this(
          index,
          state,
          0,
          isMt,
          isMpty,
          isVoice,
          number,
          numberPresentation,
          name,
          namePresentation,
          callType,
          callDomain,
          callSubstate,
          mediaId,
          extras,
          failCause);
    }

    public DriverCall(
        int index,
        int state,
        int toa,
        boolean isMt,
        boolean isMpty,
        boolean isVoice,
        String number,
        int numberPresentation,
        String name,
        int namePresentation,
        int callType,
        int callDomain,
        int callSubstate,
        int mediaId,
        List<String> extras,
        Integer failCause) {
      this.index = index;
      this.state = state;
      this.toa = toa;
      this.isMt = isMt;
      this.isMpty = isMpty;
      this.isVoice = isVoice;
      // formatNumberWithToa also turns a null number into "".
      this.number = formatNumberWithToa(number, toa);
      this.numberPresentation = numberPresentation;
      this.name = name == null ? "" : name;
      this.namePresentation = namePresentation;
      this.callType = callType;
      this.callDomain = callDomain;
      this.callSubstate = callSubstate;
      this.mediaId = mediaId;
      // extras must not be null. The copy keeps later changes to the caller's list from reaching
      // this call.
      this.extras = Collections.unmodifiableList(new ArrayList<>(extras));
      this.failCause = failCause;
    }

    /**
     * Scans the extras for the first "key=value" entry whose key, after any prefix up to the last
     * colon, equals "Codec" ignoring case. Example: "x:Codec = AMR-WB" gives AUDIO_QUALITY_AMR_WB.
     * Entries that are null, have no '=' or start with '=' are skipped, and when nothing matches
     * the result is AMR_WB.
     */
    public int audioQualityFromExtras() {
      for (String kv : extras) {
        if (kv == null) {
          continue;
        }
        int eq = kv.indexOf('=');
        if (eq <= 0) {
          continue;
        }
        String k = kv.substring(0, eq).trim();
        // Only the part after the last colon is compared, so any prefix before it is ignored.
        int lastColon = k.lastIndexOf(':');
        if (lastColon >= 0) {
          k = k.substring(lastColon + 1);
        }
        if ("Codec".equalsIgnoreCase(k)) {
          return mapCodecToAudioQuality(kv.substring(eq + 1).trim());
        }
      }
      return AUDIO_QUALITY_AMR_WB;
    }
  }

  /**
   * Decoded access entry for a service; each boxed field is null when the message lacked it.
   */
  public static final class AccessTech {
    public final Integer networkMode;
    public final Integer status;
    public final Integer restrictCause;
    public final RegObservation registration;

    public AccessTech(
        Integer networkMode, Integer status, Integer restrictCause, RegObservation registration) {
      this.networkMode = networkMode;
      this.status = status;
      this.restrictCause = restrictCause;
      this.registration = registration;
    }
  }

  /**
   * Decoded service entry. A null isValid means the field was absent, and access is an
   * unmodifiable copy.
   */
  public static final class ServiceInfo {
    public final Boolean isValid;
    public final Integer type;
    public final Integer callType;
    public final Integer status;
    public final List<AccessTech> access;

    public ServiceInfo(
        Boolean isValid, Integer type, Integer callType, Integer status, List<AccessTech> access) {
      this.isValid = isValid;
      this.type = type;
      this.callType = callType;
      this.status = status;
      this.access = Collections.unmodifiableList(new ArrayList<>(access));
    }
  }

  /**
   * Immutable list of decoded services, with the queries built on it.
   */
  public static final class ServiceStatusSnapshot {
    public final List<ServiceInfo> services;

    public ServiceStatusSnapshot(List<ServiceInfo> services) {
      this.services = Collections.unmodifiableList(new ArrayList<>(services));
    }

    /**
     * A service counts when its callType is voice and isValid is not explicitly false. It then
     * qualifies through an LTE access entry that is enabled or partly enabled. Example: an access
     * entry with networkMode 14 and status 1 gives true; the same entry with status 0 does not.
     */
    public boolean isVoiceEnabledOnLte() {
      for (ServiceInfo info : services) {
        if (info.callType == null || info.callType != IMS_CALL_TYPE_VOICE) {
          continue;
        }
        // A null isValid is treated as valid; only an explicit false excludes the service.
        if (Boolean.FALSE.equals(info.isValid)) {
          continue;
        }
        for (AccessTech at : info.access) {
          if (at.networkMode != null
              && at.networkMode == RADIO_TECH_LTE
              && at.status != null
              && (at.status == STATUS_ENABLED || at.status == STATUS_PARTIALLY_ENABLED)) {
            return true;
          }
        }
        // The service-level status is used only when the service lists no access entries at all.
        // Entries that exist but are not LTE never fall back to it.
        if (info.status != null
            && (info.status == STATUS_ENABLED || info.status == STATUS_PARTIALLY_ENABLED)
            && info.access.isEmpty()) {
          return true;
        }
      }
      return false;
    }

    /**
     * True as soon as any access entry of any service has a registration in REG_STATE_REGISTERED;
     * entries without a registration are ignored.
     */
    public boolean anyRegisteredAccess() {
      for (ServiceInfo info : services) {
        for (AccessTech at : info.access) {
          if (at.registration != null && at.registration.isRegistered()) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Example output: "ct=0/st=2[14/2/1,];". Absent values print as "null", and a missing
     * registration prints as "-".
     */
    public String summary() {
      StringBuilder sb = new StringBuilder();
      for (ServiceInfo info : services) {
        sb.append("ct=").append(info.callType).append("/st=").append(info.status).append('[');
        for (AccessTech at : info.access) {
          sb.append(at.networkMode)
              .append('/')
              .append(at.status)
              .append('/')
              .append(at.registration == null ? "-" : at.registration.state)
              .append(',');
        }
        sb.append("];");
      }
      return sb.toString();
    }
  }

  /**
   * Registration result; state is -1 when the message carried no state field.
   */
  public static final class RegObservation {
    public final int state;
    public final Integer errorCode;
    public final Integer radioTech;

    public RegObservation(int state, Integer errorCode, Integer radioTech) {
      this.state = state;
      this.errorCode = errorCode;
      this.radioTech = radioTech;
    }

    public boolean isRegistered() {
      return state == REG_STATE_REGISTERED;
    }

    public boolean isRegistering() {
      return state == REG_STATE_REGISTERING;
    }
  }

  /**
   * Reads field 1 as state, 2 as errorCode and 4 as radioTech; field 3 and any unknown field are
   * skipped. An empty or null payload gives state -1 with both others null.
   */
  public static RegObservation decodeRegistration(byte[] payload) throws java.io.IOException {
    if (payload == null || payload.length == 0) {
      return new RegObservation(-1, null, null);
    }
    ProtoReader r = new ProtoReader(payload);
    int state = -1;
    Integer errorCode = null;
    Integer radioTech = null;
    while (r.hasMore()) {
      int key = r.readKey();
      int fn = key >>> 3;
      int wt = key & 7;
      if (fn == 1) {
        state = r.readIntFlexible(wt);
      } else if (fn == 2) {
        errorCode = r.readIntFlexible(wt);
      } else if (fn == 4) {
        radioTech = r.readIntFlexible(wt);
      } else {
        r.skip(wt);
      }
    }
    return new RegObservation(state, errorCode, radioTech);
  }

  /**
   * Each call is a length-delimited field 2, and calls stay in wire order. Calls that fail
   * validation are dropped, but a malformed call still throws for the whole list.
   */
  public static List<DriverCall> decodeCallList(byte[] payload) throws java.io.IOException {
    List<DriverCall> out = new ArrayList<>();
    if (payload == null || payload.length == 0) {
      return out;
    }
    ProtoReader r = new ProtoReader(payload);
    while (r.hasMore()) {
      int key = r.readKey();
      int fn = key >>> 3;
      int wt = key & 7;
      // Field 2 sent with another wire type is skipped like any unknown field.
      if (fn == 2 && wt == 2) {
        DriverCall call = decodeSingleCall(r.readBytes());
        if (call != null) {
          out.add(call);
        }
      } else {
        r.skip(wt);
      }
    }
    return out;
  }

  /**
   * Defaults apply to fields the message omits: voice true, domain PS, mediaId -1, and numbers and
   * names empty. Index and state have no default, and without them the call is dropped.
   */
  private static DriverCall decodeSingleCall(byte[] payload) throws java.io.IOException {
    ProtoReader r = new ProtoReader(payload);
    Integer index = null;
    Integer state = null;
    int toa = 0;
    boolean isMt = false;
    boolean isMpty = false;
    boolean isVoice = true;
    int callDomain = IMS_CALL_DOMAIN_PS;
    int callSubstate = 0;
    int callType = 0;
    String number = "";
    int numberPresentation = 0;
    String cnapName = "";
    int namePresentation = 0;
    int mediaId = -1;
    List<String> extras = new ArrayList<>();
    Integer failCause = null;
    while (r.hasMore()) {
      int key = r.readKey();
      int fn = key >>> 3;
      int wt = key & 7;
      switch (fn) {
        case 1:
          state = r.readIntFlexible(wt);
          break;
        case 2:
          index = r.readIntFlexible(wt);
          break;
        case 3:
          toa = r.readIntFlexible(wt);
          break;
        case 4:
          isMpty = r.readIntFlexible(wt) != 0;
          break;
        case 5:
          isMt = r.readIntFlexible(wt) != 0;
          break;
        case 7:
          isVoice = r.readIntFlexible(wt) != 0;
          break;
        case 9:
          if (wt == 2) {
            number = r.readStringBounded(1024);
          } else {
            r.skip(wt);
          }
          break;
        case 10:
          numberPresentation = r.readIntFlexible(wt);
          break;
        case 11:
          if (wt == 2) {
            cnapName = r.readStringBounded(1024);
          } else {
            r.skip(wt);
          }
          break;
        case 12:
          namePresentation = r.readIntFlexible(wt);
          break;
        // Field 13 is a nested call-details message holding call type, domain, extras, substate
        // and media id; it uses its own reader so its field numbers do not clash with the outer
        // ones.
        case 13:
          if (wt == 2) {
            ProtoReader er = new ProtoReader(r.readBytes());
            while (er.hasMore()) {
              int ek = er.readKey();
              int efn = ek >>> 3;
              int ewt = ek & 7;
                switch (efn) {
                  case 1:
                    callType = er.readIntFlexible(ewt);
                    break;
                  case 2:
                    callDomain = er.readIntFlexible(ewt);
                    break;
                  case 4:
                    // At most 32 extras are kept, each cut to 512 chars; further entries are
                    // skipped, not rejected.
                    if (ewt == 2 && extras.size() < 32) {
                      extras.add(er.readStringBounded(512));
                    } else {
                      er.skip(ewt);
                    }
                    break;
                  case 7:
                    callSubstate = er.readIntFlexible(ewt);
                    break;
                  case 8:
                    mediaId = er.readIntFlexible(ewt);
                    break;
                default:
                    er.skip(ewt);
                    break;
                }
            }
          } else {
            r.skip(wt);
          }
          break;
        case 14:
          // Field 14 is a nested message whose field 1 is the cause; without that field, failCause
          // stays null.
          if (wt == 2) {
            failCause = decodeCallFailCause(r.readBytes());
          } else {
            r.skip(wt);
          }
          break;
        default:
          r.skip(wt);
          break;
      }
    }
    // The index must be 1 to 255 and the state 0 to 6, from CALL_STATE_ACTIVE to CALL_STATE_END;
    // otherwise null tells decodeCallList to drop this call.
    if (index == null || index < 1 || index > 255 || state == null || state < 0 || state > 6) {
      return null;
    }
    return new DriverCall(
        index,
        state,
        toa,
        isMt,
        isMpty,
        isVoice,
        number,
        numberPresentation,
        cnapName,
        namePresentation,
        callType,
        callDomain,
        callSubstate,
        mediaId,
        extras,
        failCause);
  }

  /**
   * Returns the last field 1 found, or null for an empty payload or when field 1 is absent.
   */
  public static Integer decodeCallFailCause(byte[] payload) throws java.io.IOException {
    if (payload == null || payload.length == 0) {
      return null;
    }
    ProtoReader r = new ProtoReader(payload);
    Integer cause = null;
    while (r.hasMore()) {
      int key = r.readKey();
      int fn = key >>> 3;
      int wt = key & 7;
      if (fn == 1) {
        cause = r.readIntFlexible(wt);
      } else {
        r.skip(wt);
      }
    }
    return cause;
  }

  /**
   * Each service is a length-delimited field 2. Unlike call lists, every service is kept without
   * validation; an empty payload gives an empty snapshot.
   */
  public static ServiceStatusSnapshot decodeServiceStatusList(byte[] payload)
      throws java.io.IOException {
    List<ServiceInfo> services = new ArrayList<>();
    if (payload == null || payload.length == 0) {
      return new ServiceStatusSnapshot(services);
    }
    ProtoReader r = new ProtoReader(payload);
    while (r.hasMore()) {
      int key = r.readKey();
      int fn = key >>> 3;
      int wt = key & 7;
      if (fn == 2 && wt == 2) {
        services.add(decodeSingleServiceInfo(r.readBytes()));
      } else {
        r.skip(wt);
      }
    }
    return new ServiceStatusSnapshot(services);
  }

  /**
   * Field 7 repeats, one access entry each, and unknown fields are skipped. Absent scalar fields
   * stay null.
   */
  private static ServiceInfo decodeSingleServiceInfo(byte[] payload) throws java.io.IOException {
    ProtoReader r = new ProtoReader(payload);
    Boolean isValid = null;
    Integer type = null;
    Integer callType = null;
    Integer status = null;
    List<AccessTech> access = new ArrayList<>();
    while (r.hasMore()) {
      int key = r.readKey();
      int fn = key >>> 3;
      int wt = key & 7;
      switch (fn) {
        case 1:
          isValid = r.readIntFlexible(wt) != 0;
          break;
        case 2:
          type = r.readIntFlexible(wt);
          break;
        case 3:
          callType = r.readIntFlexible(wt);
          break;
        case 4:
          status = r.readIntFlexible(wt);
          break;
        case 7:
          if (wt == 2) {
            access.add(decodeAccessTech(r.readBytes()));
          } else {
            r.skip(wt);
          }
          break;
        default:
          r.skip(wt);
          break;
      }
    }
    return new ServiceInfo(isValid, type, callType, status, access);
  }

  /**
   * Reads the mode, status and restrict cause as integers, and the registration as a nested
   * message.
   */
  private static AccessTech decodeAccessTech(byte[] payload) throws java.io.IOException {
    ProtoReader r = new ProtoReader(payload);
    Integer networkMode = null;
    Integer status = null;
    Integer restrictCause = null;
    RegObservation registration = null;
    while (r.hasMore()) {
      int key = r.readKey();
      int fn = key >>> 3;
      int wt = key & 7;
      switch (fn) {
        case 1:
          networkMode = r.readIntFlexible(wt);
          break;
        case 2:
          status = r.readIntFlexible(wt);
          break;
        case 3:
          restrictCause = r.readIntFlexible(wt);
          break;
        case 4:
          if (wt == 2) {
            // An empty nested registration message gives an observation with state -1, not null;
            // registration stays null only when field 4 is absent.
            registration = decodeRegistration(r.readBytes());
          } else {
            r.skip(wt);
          }
          break;
        default:
          r.skip(wt);
          break;
      }
    }
    return new AccessTech(networkMode, status, restrictCause, registration);
  }
}
