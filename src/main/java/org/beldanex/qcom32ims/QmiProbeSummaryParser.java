/*
 * Turns raw probe output into a fixed set of integer metrics, and trims SIM operator and network
 * type strings down to a strictly checked first entry. parse looks up each of seven keys through
 * extractMetric, which accepts either a JSON-style "key": value pair or a key=value token. The
 * results go into an immutable Summary, where -1 marks a value that was absent or could not be
 * parsed. selectProbeBinaryPath picks the probe location from an optional override directory and a
 * caller-supplied list of paths known to exist.
 */
package org.beldanex.qcom32ims;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class QmiProbeSummaryParser {
    /**
     * Immutable snapshot where each field holds the integer found for its key, or -1 when none was
     * found.
     */
    public static final class Summary {
        public final int pdpConnected;
        public final int regStatus;
        public final int legacyReg;
        public final int voip;
        public final int voipRat;
        public final int sms;
        public final int testMode;

        public Summary(int pdpConnected, int regStatus, int legacyReg, int voip,
                int voipRat, int sms, int testMode) {
            this.pdpConnected = pdpConnected;
            this.regStatus = regStatus;
            this.legacyReg = legacyReg;
            this.voip = voip;
            this.voipRat = voipRat;
            this.sms = sms;
            this.testMode = testMode;
        }

        /**
         * All fields are -1, so isRegisteredVoipReady is false; parse returns this for null or
         * empty input.
         */
        public static Summary unknown() {
            return new Summary(-1, -1, -1, -1, -1, -1, -1);
        }

        /**
         * Any missing metric (-1) makes this false, as does any value other than the exact codes
         * compared here.
         */
        public boolean isRegisteredVoipReady() {
            return pdpConnected == 1 && regStatus == 2 && voip == 2;
        }
    }

    /**
     * The whole string must be five or six digits; it is applied after trimming and cutting at the
     * first comma.
     */
    private static final Pattern PLMN_PATTERN = Pattern.compile("^\\d{5,6}$");
    /**
     * Allows 1 to 16 letters, digits, underscores or hyphens, so spaces and dots are rejected.
     */
    private static final Pattern RAT_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{1,16}$");

    private QmiProbeSummaryParser() {
    }

    public static Summary parse(String raw) {
        if (raw == null || raw.isEmpty()) {
            return Summary.unknown();
        }
        // Each key is searched independently over the whole string, so key order in raw does not
        // matter and a missing key yields -1 only for its own field.
        int pdpConnected = extractMetric(raw, "pdp_connected");
        int regStatus = extractMetric(raw, "reg_status");
        int legacyReg = extractMetric(raw, "legacy_reg");
        int voip = extractMetric(raw, "voip");
        int voipRat = extractMetric(raw, "voip_rat");
        int sms = extractMetric(raw, "sms");
        int testMode = extractMetric(raw, "test_mode");
        return new Summary(pdpConnected, regStatus, legacyReg, voip, voipRat, sms, testMode);
    }

    public static int extractMetric(String raw, String key) {
        if (raw == null || key == null || raw.isEmpty() || key.isEmpty()) {
            return -1;
        }
        // Quoting keeps regex metacharacters in the key literal. For raw {"reg_status": 2} the
        // JSON form matches and returns 2; for reg_status=2 it falls through to the key=value
        // form.
        String q = Pattern.quote(key);
        Matcher jsonMatch = Pattern.compile("\"" + q + "\"\\s*:\\s*(-?\\d+)").matcher(raw);
        // Only the first match counts. A value too large for int makes parseInt throw; that is
        // swallowed and the key=value form is tried, then -1 is returned.
        if (jsonMatch.find()) {
            try {
                return Integer.parseInt(jsonMatch.group(1));
            } catch (NumberFormatException ignored) {
            }
        }
        // The word boundary stops a key matching as the tail of a longer name, as with voip inside
        // xvoip=1, and voip_rat=3 is never read as voip because '=' must follow the key directly.
        Matcher kvMatch = Pattern.compile("\\b" + q + "=(-?\\d+)").matcher(raw);
        if (kvMatch.find()) {
            try {
                return Integer.parseInt(kvMatch.group(1));
            } catch (NumberFormatException ignored) {
            }
        }
        return -1;
    }

    public static String sanitizeSimOperator(String value) {
        if (value == null) {
            return "";
        }
        String v = value.trim();
        // Only the first comma-separated entry is checked: " 12345 , 67890" yields "12345", while
        // "abc" or a four-digit value yields "".
        int comma = v.indexOf(',');
        if (comma >= 0) {
            v = v.substring(0, comma).trim();
        }
        return PLMN_PATTERN.matcher(v).matches() ? v : "";
    }

    public static String sanitizeNetworkType(String value) {
        if (value == null) {
            return "";
        }
        String v = value.trim();
        int comma = v.indexOf(',');
        if (comma >= 0) {
            v = v.substring(0, comma).trim();
        }
        if (!RAT_PATTERN.matcher(v).matches()) {
            return "";
        }
        // A purely numeric value such as "13" passes the pattern but is rejected here, so at least
        // one letter is required; "LTE,NR" yields "LTE".
        boolean hasAlpha = false;
        for (int i = 0; i < v.length(); i++) {
            if (Character.isLetter(v.charAt(i))) {
                hasAlpha = true;
                break;
            }
        }
        return hasAlpha ? v : "";
    }

    /**
     * Picks the path of the probe binary libimsa_probe.so.
     *
     * @param overrideDir    optional directory override.
     * @param existingPaths  pre-checked absolute paths that exist on disk; may be null.
     * @return the first candidate found in existingPaths; otherwise the override path,
     *         or the default system_ext path when no override is given.
     */
    public static String selectProbeBinaryPath(String overrideDir, String[] existingPaths) {
        String customPath = "";
        if (overrideDir != null && !overrideDir.trim().isEmpty()) {
            // Trailing slashes are stripped before the file name is appended, so "/data/x//"
            // becomes "/data/x/libimsa_probe.so".
            customPath = overrideDir.trim().replaceAll("/+$", "") + "/libimsa_probe.so";
        }
        String[] candidates = new String[]{
            customPath,
            "/system_ext/bin/libimsa_probe.so",
            "/system/bin/libimsa_probe.so",
        };
        // Candidates are checked in priority order (override, then system_ext, then system), and
        // the first one present in existingPaths wins; an empty override slot is skipped.
        if (existingPaths != null) {
            for (String candidate : candidates) {
                if (candidate.isEmpty()) {
                    continue;
                }
                for (String existing : existingPaths) {
                    if (candidate.equals(existing)) {
                        return candidate;
                    }
                }
            }
        }
        // With no match, /system/bin is never returned; the override path is returned even though
        // it was not found in existingPaths, else the system_ext default.
        return customPath.isEmpty() ? "/system_ext/bin/libimsa_probe.so" : customPath;
    }
}
