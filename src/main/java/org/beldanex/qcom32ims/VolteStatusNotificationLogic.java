/*
 * Decides, with pure functions and no I/O, whether a VoLTE status notification should be posted,
 * cancelled or left alone, and builds its localized title and body. A caller passes the previous
 * SessionState and an EvalInput to evaluate, or calls onSimAbsent, markRebootRequired or
 * onPackageReplaced directly. Each entry point copies the state and runs syncBootBoundary, so a
 * new boot token resets the per-boot fields. It then returns a Decision whose nextState the caller
 * must keep and pass into the next call. Deduplication uses a fingerprint string held in that
 * state: a post records it, a cancel clears it, and an identical fingerprint gives NOOP.
 */
package org.beldanex.qcom32ims;

import java.util.Locale;

/**
 * 纯逻辑：根据 SIM / 网络 / IMS 状态决定是否发布、取消状态通知以及通知文案。
 * <p>
 * 会话状态由 {@link SessionState} 在多次评估之间传递，用于换卡识别与去重。
 */
public final class VolteStatusNotificationLogic {

    /** LTE 网络类型原始字符串判定（忽略空白/大小写）。 */
    public static boolean isLteNetwork(String networkType) {
        // Null becomes empty, so null or blank input returns false. The startsWith check already
        // covers both exact matches; e.g. " lte_ca " upper-cases to "LTE_CA" and returns true,
        // while "UMTS" returns false.
        String n = safeStr(networkType).trim().toUpperCase(java.util.Locale.ROOT);
        return "LTE".equals(n)
                || "LTE_CA".equals(n)
                || n.startsWith("LTE");
    }

    /** 首选网络模式常量：9 = LTE+GSM+WCDMA，10 = LTE+CDMA+EvDo+GSM+WCDMA，11 = 仅 LTE。 */
    public static final int NETWORK_MODE_LTE_GSM_WCDMA = 9;
    public static final int NETWORK_MODE_LTE_CDMA_EVDO_GSM_WCDMA = 10;
    public static final int NETWORK_MODE_LTE_ONLY = 11;

    /** RadioAccessFamily 位掩码。 */
    public static final long BITMASK_LTE_GSM_WCDMA = 316295L;
    public static final long BITMASK_LTE_ONLY = 266240L;
    public static final long BITMASK_TD_SCDMA = 65536L;
    public static final long BITMASK_GSM_WCDMA = 50055L;
    public static final long BITMASK_CDMA_LEGACY = 10360L;

    /** 设备代号是否属于 Wolverine 系列。 */
    public static boolean isWolverineDevice(String deviceCodename) {
        // Matching is on the trimmed, lower-cased codename, so null or empty returns false.
        switch (safeStr(deviceCodename).toLowerCase(Locale.US)) {
            case "wolverine":
            case "oslo":
            case "wichita":
            case "keian":
            case "wseries":
            case "windermere":
                return true;
            default:
                return false;
        }
    }

    /** 中国电信 PLMN。 */
    public static boolean isChinaTelecom(String simOperator) {
        // The operator is normalized by sanitizeSimOperator before matching, so only these exact
        // codes return true; formatCarrierName maps the same four codes to the same carrier name.
        switch (QmiProbeSummaryParser.sanitizeSimOperator(simOperator)) {
            case "46003":
            case "46005":
            case "46011":
            case "46012":
                return true;
            default:
                return false;
        }
    }

    /** bitmask 为 LTE+GSM+WCDMA（不含 CDMA 与 TD-SCDMA）。 */
    public static boolean isLteGsmWcdmaMask(long networkTypeBitmask) {
        // Zero and negative values, including any mask with the sign bit set, are rejected before
        // any bit test.
        if (networkTypeBitmask <= 0L) {
            return false;
        }
        // Any bit from either excluded mask rejects the value, even when the LTE and WCDMA bits
        // are also present.
        if ((networkTypeBitmask & (BITMASK_CDMA_LEGACY | BITMASK_TD_SCDMA)) != 0L) {
            return false;
        }
        // 0x1000 为 LTE 位
        boolean lte = (networkTypeBitmask & 0x1000L) != 0L;
        // One shared bit with BITMASK_GSM_WCDMA is enough. For example, BITMASK_LTE_GSM_WCDMA
        // shares no bits with the excluded masks, has 0x1000 set and overlaps BITMASK_GSM_WCDMA,
        // so it returns true. BITMASK_LTE_ONLY has 0x1000 but no bit in common with
        // BITMASK_GSM_WCDMA, so it returns false.
        boolean wcdma = (networkTypeBitmask & BITMASK_GSM_WCDMA) != 0L;
        return lte && wcdma;
    }

    /**
     * 目标 preferred_network 写入值；非 Wolverine + 电信组合返回空串（不写 prop）。
     */
    public static String targetWolverineFallbackModeProp(String deviceCodename, String simOperator) {
        // Both tests must pass to get a value, and that value is always "9". Any other device or
        // operator gives an empty string, which means no property should be written.
        if (!isWolverineDevice(deviceCodename) || !isChinaTelecom(simOperator)) {
            return "";
        }
        return String.valueOf(NETWORK_MODE_LTE_GSM_WCDMA);
    }

    /**
     * Returns false at once unless the device is in the isWolverineDevice list and the SIM is in
     * the isChinaTelecom set. Otherwise it returns true unless all three checks pass: preferred
     * mode equals 9, the bitmask passes isLteGsmWcdmaMask, and the trimmed property equals "9".
     * E.g. mode 9, mask BITMASK_LTE_GSM_WCDMA and prop " 9 " return false, while the same inputs
     * with a null prop return true.
     */
    public static boolean needsChinaTelecomWolverineAlignment(
            String deviceCodename,
            String simOperator,
            int currentPreferredMode,
            long networkTypeBitmask,
            String currentPreferredModeProp
    ) {
        if (!isWolverineDevice(deviceCodename) || !isChinaTelecom(simOperator)) {
            return false;
        }
        boolean modeOk = currentPreferredMode == NETWORK_MODE_LTE_GSM_WCDMA;
        boolean bitmaskOk = isLteGsmWcdmaMask(networkTypeBitmask);
        String targetProp = String.valueOf(NETWORK_MODE_LTE_GSM_WCDMA);
        boolean propOk = targetProp.equals(safeStr(currentPreferredModeProp));
        return !(modeOk && bitmaskOk && propOk);
    }

    /** 中国移动 PLMN。 */
    public static boolean isChinaMobile(String simOperator) {
        // Uses the same sanitized matching as isChinaTelecom; evaluate uses it to choose the
        // FDD-band wording when the device is not on LTE.
        switch (QmiProbeSummaryParser.sanitizeSimOperator(simOperator)) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                return true;
            default:
                return false;
        }
    }

    /**
     * PLMN 映射到国内运营商（联通 / 电信 / 移动 / 广电），并以指定语言输出运营商名称。
     * <p>
     * 表格之外以 {@code "PLMN <raw>"} 形式兜底；PLMN 为空时输出「当前 SIM」。
     */
    public static String formatCarrierName(String simOperator, boolean english) {
        // The sanitized code is used both for matching and in the fallback text. An unlisted code
        // X gives "PLMN X" in either language, and an empty code gives the localized active-SIM
        // label.
        String rawPlmn = QmiProbeSummaryParser.sanitizeSimOperator(simOperator);
        switch (rawPlmn) {
            case "46001":
            case "46006":
            case "46009":
                return english ? "China Unicom" : "中国联通";
            case "46003":
            case "46005":
            case "46011":
            case "46012":
                return english ? "China Telecom" : "中国电信";
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                return english ? "China Mobile" : "中国移动";
            case "46015":
            case "46020":
                return english ? "China Broadnet" : "中国广电";
            default: {
                return rawPlmn.isEmpty()
                        ? (english ? "Active SIM" : "当前 SIM")
                        : "PLMN " + rawPlmn;
            }
        }
    }

    /**
     * 通知正文用：{@link #formatCarrierName} + 原始 PLMN（如 {@code 中国联通 (46001)}），便于用户对照 SIM。
     */
    private static String formatCarrierWithCode(String simOperator, boolean english) {
        // Sanitizing before formatCarrierName keeps the name and the appended code in agreement.
        // The empty-code label and names already in the "PLMN <code>" form are returned without
        // the suffix, so the code is never shown twice; e.g. "46001" in English gives "China
        // Unicom (46001)".
        String plmn = QmiProbeSummaryParser.sanitizeSimOperator(simOperator);
        String name = formatCarrierName(plmn, english);
        if (plmn.isEmpty() || name.startsWith("PLMN ")) {
            return name;
        }
        return name + " (" + plmn + ")";
    }

    /**
     * Notification category carried by Decision and stored by name in SessionState.lastPostedKind;
     * NONE is used for every NOOP and CANCEL. REBOOT_REQUIRED comes only from markRebootRequired,
     * ACTIVATED from a healthy IMS result, and the other values from the diagnostic branches of
     * evaluate.
     */
    public enum Kind {
        NONE,
        REBOOT_REQUIRED,
        ACTIVATED,
        SIM_SWAP_REBOOT_NEEDED,
        /**
         * 驻留网络不是 LTE（2G/3G/UNKNOWN），VoLTE 处于待机。
         */
        AWAITING_4G_LTE,
        /**
         * 已驻留 4G LTE，但 Stage 6A 基带配置未加载。
         */
        MODEM_CONFIG_INACTIVE,
        /**
         * SIM 已驻留 4G LTE，但运营商尚未完成 IMS 注册。
         */
        LTE_IMS_PENDING,
        /**
         * 稳定窗口之后基带或 SIM 仍未完成初始化。
         */
        RADIO_UNAVAILABLE
    }

    /** 在多次评估之间传递的会话状态；纯数据。 */
    public static final class SessionState {
        /** 当前引导会话的 boot token。 */
        public String bootToken = "";
        /** 当前 active 卡的 sim_operator；用于「换卡」对比。 */
        public String activeSimOperator = "";
        /** 本 boot 内「换卡」次数；进入新 boot 时归零。 */
        public int swapSeq = 0;
        /**
         * 本 boot 内是否观察到过 SIM 不可用；用于识别热拔换卡。
         */
        public boolean sawSimAbsentInBoot = false;
        /** 本 boot 内是否发生过热插/换卡。 */
        public boolean hotSwappedInBoot = false;
        /** 需要重启提示的 boot token；同一 boot 内保持重启提示。 */
        public String pendingRebootBootToken = "";
        /** 本会话内是否已发布激活通知，避免重复通知。 */
        public boolean notifiedActivatedInSession = false;
        /** 去重：上一次已发布的内容指纹。 */
        public String lastPostedFingerprint = "";
        /**
         * Stored as the enum name, not the enum. The post and cancel factories in Decision keep
         * this field and lastPostedTitle in step with lastPostedFingerprint.
         */
        public String lastPostedKind = Kind.NONE.name();
        public String lastPostedTitle = "";

        /**
         * Every entry point works on this copy, so the caller's prev object is never changed. All
         * fields are Strings or primitives, so the copy shares nothing mutable. A field added to
         * SessionState must also be copied here, or it will reset on every call.
         */
        public SessionState copy() {
            SessionState s = new SessionState();
            s.bootToken = bootToken;
            s.activeSimOperator = activeSimOperator;
            s.swapSeq = swapSeq;
            s.sawSimAbsentInBoot = sawSimAbsentInBoot;
            s.hotSwappedInBoot = hotSwappedInBoot;
            s.pendingRebootBootToken = pendingRebootBootToken;
            s.notifiedActivatedInSession = notifiedActivatedInSession;
            s.lastPostedFingerprint = lastPostedFingerprint;
            s.lastPostedKind = lastPostedKind;
            s.lastPostedTitle = lastPostedTitle;
            return s;
        }
    }

    /**
     * A NOOP has empty text and leaves the dedup fields of nextState as they were. POST records
     * the new content in them, and CANCEL clears them.
     */
    public enum Action { NOOP, POST, CANCEL }

    /** 评估输入。 */
    public static final class EvalInput {
        public final String bootToken;
        public final boolean bootstrapDisabled;
        /** SIM 状态已明确观察到为不可用。 */
        public final boolean simAbsent;
        /** SIM READY 或 IMSI 可读。 */
        public final boolean simReady;
        /** PLMN，未返回时为空串。 */
        public final String simOperator;
        /** 网络类型字符串，例如 "LTE" / "UMTS" / "HSPA" / "LTE_CA" / "UNKNOWN"。 */
        public final String networkType;
        /** True when VoLTE is registered and ready, the case evaluate reports as ACTIVATED. */
        public final boolean imsHealthy;
        /**
         * Trimmed codename. When choosing the FDD-band wording, evaluate treats an empty value the
         * same as a listed Wolverine device.
         */
        public final String deviceCodename;
        /** 开机后的稳定等待窗口是否已过。 */
        public final boolean settleWindowElapsed;
        /** 基带 QMI 测试模式值。 */
        public final int qmiTestMode;
        /** 文案语言：true 输出英文，false 输出中文。 */
        public final boolean englishLocale;
        /** 开机以来的毫秒数；用于区分开机早期空窗与真正的基带初始化失败。 */
        public final long uptimeMs;
        /** 射频明确不可用。 */
        public final boolean radioUnavailable;

        /**
         * Sets uptimeMs to 60_000, which is past both the 40_000 threshold in onSimAbsent and the
         * 50_000 threshold in evaluate. It also passes radioUnavailable as false, so inputs built
         * this way never reach the RADIO_UNAVAILABLE diagnostic.
         */
        public EvalInput(String bootToken,
                         boolean bootstrapDisabled,
                         boolean simAbsent,
                         boolean simReady,
                         String simOperator,
                         String networkType,
                         String deviceCodename,
                         boolean imsHealthy,
                         boolean settleWindowElapsed,
                         int qmiTestMode,
                         boolean englishLocale) {
            this(bootToken, bootstrapDisabled, simAbsent, simReady, simOperator, networkType,
                    deviceCodename, imsHealthy, settleWindowElapsed, qmiTestMode, englishLocale,
                    60_000L,
                    false);
        }

        /**
         * Same as the full constructor with radioUnavailable fixed at false, so the
         * RADIO_UNAVAILABLE branch cannot be reached through it.
         */
        public EvalInput(String bootToken,
                         boolean bootstrapDisabled,
                         boolean simAbsent,
                         boolean simReady,
                         String simOperator,
                         String networkType,
                         String deviceCodename,
                         boolean imsHealthy,
                         boolean settleWindowElapsed,
                         int qmiTestMode,
                         boolean englishLocale,
                         long uptimeMs) {
            this(bootToken, bootstrapDisabled, simAbsent, simReady, simOperator, networkType,
                    deviceCodename, imsHealthy, settleWindowElapsed,
                    qmiTestMode, englishLocale, uptimeMs, false);
        }

        public EvalInput(String bootToken,
                         boolean bootstrapDisabled,
                         boolean simAbsent,
                         boolean simReady,
                         String simOperator,
                         String networkType,
                         String deviceCodename,
                         boolean imsHealthy,
                         boolean settleWindowElapsed,
                         int qmiTestMode,
                         boolean englishLocale,
                         long uptimeMs,
                         boolean radioUnavailable) {
            // Normalizing here lets evaluate use equals and isEmpty without null checks.
            // simOperator and networkType pass through QmiProbeSummaryParser, so they arrive in
            // the form the carrier switches compare against.
            this.bootToken = safeStr(bootToken);
            this.bootstrapDisabled = bootstrapDisabled;
            this.simAbsent = simAbsent;
            this.simReady = simReady;
            this.simOperator = QmiProbeSummaryParser.sanitizeSimOperator(simOperator);
            this.networkType = QmiProbeSummaryParser.sanitizeNetworkType(networkType);
            this.deviceCodename = safeStr(deviceCodename);
            this.imsHealthy = imsHealthy;
            this.settleWindowElapsed = settleWindowElapsed;
            this.qmiTestMode = qmiTestMode;
            this.englishLocale = englishLocale;
            this.uptimeMs = uptimeMs;
            this.radioUnavailable = radioUnavailable;
        }
    }

    /** 决策输出：纯数据。 */
    public static final class Decision {
        public final Action action;
        public final Kind kind;
        public final String title;
        public final String body;
        public final String reason;
        /**
         * The updated copy the caller must keep; the static factories below change it in place
         * before wrapping it.
         */
        public final SessionState nextState;

        private Decision(Action action, Kind kind, String title, String body,
                         String reason, SessionState nextState) {
            this.action = action;
            this.kind = kind;
            this.title = title;
            this.body = body;
            this.reason = reason;
            this.nextState = nextState;
        }

        /**
         * Leaves every state field unchanged, including the dedup fingerprint, so a later
         * identical post is still suppressed.
         */
        static Decision noop(String reason, SessionState state) {
            return new Decision(Action.NOOP, Kind.NONE, "", "", reason, state);
        }

        /**
         * Clears the dedup fields so the next matching post after a cancel is not treated as a
         * duplicate.
         */
        static Decision cancel(String reason, SessionState state) {
            state.lastPostedFingerprint = "";
            state.lastPostedKind = Kind.NONE.name();
            state.lastPostedTitle = "";
            return new Decision(Action.CANCEL, Kind.NONE, "", "", reason, state);
        }

        /**
         * Records the fingerprint, kind name and title of this post; the next call that builds the
         * same fingerprint returns NOOP instead.
         */
        static Decision post(Kind kind, String title, String body,
                             String fingerprint, String reason, SessionState state) {
            state.lastPostedFingerprint = fingerprint;
            state.lastPostedKind = kind.name();
            state.lastPostedTitle = title;
            return new Decision(Action.POST, kind, title, body, reason, state);
        }
    }

    private VolteStatusNotificationLogic() {}

    /**
     * Maps null to empty and trims, so later equals and isEmpty checks need no null handling.
     */
    private static String safeStr(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * 仅以下系统广播 action 允许进入引导评估。
     */
    public static boolean isAllowedBootstrapBroadcastAction(String action) {
        // Null is rejected before the switch, because switching on a null String throws
        // NullPointerException. Matching is exact and case-sensitive.
        if (action == null) {
            return false;
        }
        switch (action) {
            case "android.telephony.action.CARRIER_CONFIG_CHANGED":
            case "android.telephony.action.DEFAULT_SUBSCRIPTION_CHANGED":
            case "android.intent.action.SIM_STATE_CHANGED":
            case "android.intent.action.LOCKED_BOOT_COMPLETED":
            case "android.intent.action.BOOT_COMPLETED":
            case "android.intent.action.USER_UNLOCKED":
            case "android.intent.action.MY_PACKAGE_REPLACED":
                return true;
            default:
                return false;
        }
    }

    /**
     * 持久化 CarrierConfig 覆盖文件名；ICCID 为空或含路径字符时抛出异常。
     */
    public static String buildPersistentCarrierConfigOverrideFilename(String packageName, String iccid, int carrierId) {
        // A blank package name falls back to the default carrier config package.
        String pkg = safeStr(packageName);
        if (pkg.isEmpty()) {
            pkg = "com.android.carrierconfig";
        }
        String cleanIccid = safeStr(iccid);
        // Rejects an empty ICCID and any ICCID containing a slash, backslash or "..", so it cannot
        // add path separators or parent references to the name. The package name gets no such
        // check.
        if (cleanIccid.isEmpty() || cleanIccid.contains("/") || cleanIccid.contains("\\") || cleanIccid.contains("..")) {
            throw new IllegalArgumentException("Invalid ICCID for CarrierConfig filename");
        }
        // E.g. package "com.example", ICCID "123" and carrierId 7 give
        // "carrierconfig-com.example-override-123-7.xml"; a negative carrierId keeps its minus
        // sign.
        return "carrierconfig-" + pkg + "-override-" + cleanIccid + "-" + carrierId + ".xml";
    }

    /**
     * 把持久化的 boot_token 与本次 token 做对比：若不同 → 进入新引导会话，
     * 顺便清空 swap/sim/active 等会话内字段（原地修改 state）。
     */
    private static void syncBootBoundary(SessionState state, String incomingBootToken) {
        // An empty incoming token never starts a new session, so calls without a token keep the
        // current one.
        String incoming = safeStr(incomingBootToken);
        if (incoming.isEmpty() || incoming.equals(state.bootToken)) {
            return;
        }
        // A pending reboot marker survives only if it names the incoming boot. E.g. a marker set
        // during boot "A" is cleared when token "B" arrives, which ends the reboot prompt once a
        // new boot is seen.
        if (!incoming.equals(state.pendingRebootBootToken)) {
            state.pendingRebootBootToken = "";
        }
        // Every per-boot field is reset, including the dedup fingerprint, so the first evaluation
        // of a new boot can post again.
        state.bootToken = incoming;
        state.activeSimOperator = "";
        state.swapSeq = 0;
        state.sawSimAbsentInBoot = false;
        state.hotSwappedInBoot = false;
        state.notifiedActivatedInSession = false;
        state.lastPostedFingerprint = "";
        state.lastPostedKind = Kind.NONE.name();
        state.lastPostedTitle = "";
    }

    /**
     * Copies prev, moves it into the given boot, then pins pendingRebootBootToken to that token,
     * so evaluate keeps returning this prompt for the rest of the boot. The fingerprint depends
     * only on boot and language, so later calls in the same boot return NOOP and a language change
     * posts again. With an empty bootToken the marker becomes empty and has no effect in evaluate,
     * but the prompt is still posted once.
     */
    public static Decision markRebootRequired(SessionState prev, String bootToken, boolean englishLocale) {
        SessionState next = prev != null ? prev.copy() : new SessionState();
        syncBootBoundary(next, bootToken);
        next.pendingRebootBootToken = safeStr(bootToken);
        next.notifiedActivatedInSession = false;
        String title = englishLocale
                ? "VoLTE Configured — Reboot Required"
                : "VoLTE 配置已就绪 — 请重启手机生效";
        String body = englishLocale
                ? "Modem Stage 6A EFS & Android 11 IMS binding saved. Reboot your phone once to complete activation."
                : "基带 Stage 6A 配置与 Android 11 IMS 持久绑定已写入，请正常重启一次手机完成激活。";
        String fingerprint = "boot=" + next.bootToken
                + "|kind=" + Kind.REBOOT_REQUIRED.name()
                + "|en=" + englishLocale;
        if (fingerprint.equals(next.lastPostedFingerprint)) {
            return Decision.noop("duplicate_reboot_required", next);
        }
        return Decision.post(Kind.REBOOT_REQUIRED, title, body, fingerprint, "reboot_required_marked", next);
    }

    /**
     * Returns only a state, not a Decision. Clearing the dedup fields and the activated flag makes
     * the next evaluate post the current status again, even if it matches what was shown before.
     * swapSeq, activeSimOperator and any pending reboot marker are kept.
     */
    public static SessionState onPackageReplaced(SessionState prev, String bootToken) {
        SessionState next = prev != null ? prev.copy() : new SessionState();
        syncBootBoundary(next, bootToken);
        // 包替换后清除上次发布的通知状态，等待重新评估。
        next.notifiedActivatedInSession = false;
        next.lastPostedFingerprint = "";
        next.lastPostedKind = Kind.NONE.name();
        next.lastPostedTitle = "";
        return next;
    }

    public static Decision onSimAbsent(SessionState prev, String bootToken, long uptimeMs) {
        SessionState next = prev != null ? prev.copy() : new SessionState();
        syncBootBoundary(next, bootToken);
        // The absence counts toward swap detection only if a card was already seen in this boot or
        // at least 40 s have passed since boot. E.g. an absent report at 12 000 ms with no card
        // seen yet is treated as early boot, so the next card is not marked as a swap.
        if (!next.activeSimOperator.isEmpty() || uptimeMs >= 40_000L) {
            next.sawSimAbsentInBoot = true;
        }
        // absent 不立即改写 swapSeq：同 boot 内 absent 之后再出现有效卡才算换卡。
        // 这里只把 activeSimOperator 标空，让下次评估做对比。
        next.activeSimOperator = "";
        next.notifiedActivatedInSession = false;
        // A reboot prompt for the current boot stays up even without a SIM.
        if (!next.pendingRebootBootToken.isEmpty()
                && next.pendingRebootBootToken.equals(next.bootToken)) {
            return Decision.noop("sim_absent_keep_reboot_required", next);
        }
        // Nothing is recorded as posted, so a CANCEL would have nothing to remove.
        if (next.lastPostedFingerprint.isEmpty()) {
            return Decision.noop("sim_absent_already_clean", next);
        }
        return Decision.cancel("sim_absent", next);
    }

    /**
     * The order of checks sets priority: disabled bootstrap first, then a pending reboot prompt,
     * then SIM absence, then swap tracking, then activation. Only after those come the diagnostic
     * branches, which the settle window gates. Every return goes through Decision, so nextState
     * always matches the chosen action.
     */
    public static Decision evaluate(SessionState prev, EvalInput in) {
        SessionState next = prev != null ? prev.copy() : new SessionState();
        syncBootBoundary(next, in.bootToken);

        // Disabling also drops any pending reboot marker, and cancels only when something is
        // recorded as posted.
        if (in.bootstrapDisabled) {
            next.pendingRebootBootToken = "";
            next.notifiedActivatedInSession = false;
            if (!next.lastPostedFingerprint.isEmpty()) {
                return Decision.cancel("bootstrap_disabled", next);
            }
            return Decision.noop("bootstrap_disabled_idle", next);
        }

        // Delegating to markRebootRequired keeps the reboot prompt for the whole boot, whatever
        // the SIM or IMS inputs say.
        if (!next.pendingRebootBootToken.isEmpty()
                && next.pendingRebootBootToken.equals(next.bootToken)) {
            return markRebootRequired(next, next.bootToken, in.englishLocale);
        }

        // SIM 不可用：交给 onSimAbsent 处理。
        if (in.simAbsent) {
            return onSimAbsent(next, next.bootToken, in.uptimeMs);
        }

        // 同 boot 内 SIM 换卡：运营商不同 → swapSeq++ + 清掉上一次 post。
        if (!in.simOperator.isEmpty()) {
            // An empty operator skips swap tracking, so activeSimOperator keeps its earlier value.
            if (next.activeSimOperator.isEmpty()) {
                // 本 boot 的首个有效卡；absent → 有效同 boot = swap；重启后首卡 = 正常 boot 起点。
                next.activeSimOperator = in.simOperator;
                // The first card after a reboot is a normal start; only a card that follows a
                // recorded absence in the same boot counts as a swap.
                if (next.sawSimAbsentInBoot) {
                    next.hotSwappedInBoot = true;
                    next.sawSimAbsentInBoot = false;
                    next.swapSeq++;
                    next.notifiedActivatedInSession = false;
                    // Clearing only the fingerprint is enough to stop the next post being treated
                    // as a duplicate.
                    next.lastPostedFingerprint = "";
                }
            } else if (!next.activeSimOperator.equals(in.simOperator)) {
                // A different non-empty operator with no absence in between is also a swap; e.g.
                // activeSimOperator "46001" with input "46011" raises swapSeq from 0 to 1.
                next.activeSimOperator = in.simOperator;
                next.hotSwappedInBoot = true;
                next.sawSimAbsentInBoot = false;
                next.swapSeq++;
                next.notifiedActivatedInSession = false;
                next.lastPostedFingerprint = "";
            }
        }

        String carrierShort = formatCarrierName(in.simOperator, in.englishLocale);
        String carrierLabel = formatCarrierWithCode(in.simOperator, in.englishLocale);
        // swapSeq in the fingerprint makes each swap a separate notification, even when the
        // operator returns to an earlier one.
        String fingerprintBase = "boot=" + next.bootToken
                + "|sim=" + next.activeSimOperator
                + "|seq=" + next.swapSeq;

        if (in.imsHealthy) {
            // The activated notice is posted at most once per session. The flag is cleared by
            // swaps, SIM absence, package replacement, disabling, markRebootRequired and new
            // boots.
            if (next.notifiedActivatedInSession) {
                return Decision.noop("already_notified_activated_in_session", next);
            }
            next.notifiedActivatedInSession = true;
            String title;
            String body;
            // A swap earlier in this boot switches to the swap-success wording, even though IMS is
            // now healthy.
            if (next.hotSwappedInBoot) {
                title = in.englishLocale
                        ? "SIM Swapped: VoLTE Active · " + carrierShort
                        : "换卡成功：VoLTE 已激活 · " + carrierShort;
                body = in.englishLocale
                        ? carrierLabel + " 4G HD Voice (AMR-WB) & LTE data continuity are ready."
                        : carrierLabel + " 4G 高清语音 (AMR-WB) 与通话不断网已就绪，可直接拨号测试。";
            } else {
                title = in.englishLocale
                        ? "VoLTE Active & Ready · " + carrierShort
                        : "VoLTE 已激活就绪 · " + carrierShort;
                body = in.englishLocale
                        ? carrierLabel + " 4G HD Voice (AMR-WB) & LTE data continuity are active. Tap for live status."
                        : carrierLabel + " 4G 高清语音 (AMR-WB) 与通话不断网已就绪，点击可查看实时状态。";
            }
            String fp = fingerprintBase + "|kind=" + Kind.ACTIVATED.name()
                    + "|en=" + in.englishLocale;
            return Decision.post(Kind.ACTIVATED, title, body, fp, "volte_activated", next);
        }

        // 本会话已通知过激活：IMS 暂时掉线不再降级为警告。
        if (next.notifiedActivatedInSession) {
            // After activation, later unhealthy readings in the same session are ignored until
            // something clears the flag.
            return Decision.noop("transient_drop_after_session_activation", next);
        }

        // 稳定窗口未过，先不提示。
        if (!in.settleWindowElapsed) {
            return Decision.noop("awaiting_settle_window", next);
        }

        // SIM 未就绪且无 PLMN：开机 50s 后射频仍不可用才提示，否则继续等待。
        if (!in.simReady && in.simOperator.isEmpty()) {
            // With no SIM readiness and no operator, a diagnostic appears only when the radio is
            // reported unavailable and at least 50 s have passed since boot. E.g. an uptime of 45
            // 000 ms returns NOOP even with the radio down.
            if (in.radioUnavailable && in.uptimeMs >= 50_000L) {
                String title = in.englishLocale
                        ? "Modem/SIM Not Ready (No Signal) — Rollback VoLTE"
                        : "基带或 SIM 未就绪（无信号）— 请执行 VoLTE 回滚恢复";
                String body = in.englishLocale
                        ? "Modem failed to initialize after boot. Check legacy imsqmidaemon and AAB982 baseband."
                        + " Open Manager or consider fixed PC rollback; original EFS values and signal recovery are not guaranteed."
                        : "开机后基带未完成初始化。请检查旧版 imsqmidaemon 与 AAB982 基带；"
                        + "可打开管理端或在电脑上尝试固定回滚，不保证恢复 EFS 原值或信号。";
                String fp = fingerprintBase + "|kind=" + Kind.RADIO_UNAVAILABLE.name()
                        + "|en=" + in.englishLocale;
                // The same boot, SIM, swap sequence and language as the last post means the notice
                // is already shown.
                if (fp.equals(next.lastPostedFingerprint)) {
                    return Decision.noop("duplicate_diagnostic_" + Kind.RADIO_UNAVAILABLE.name(), next);
                }
                return Decision.post(Kind.RADIO_UNAVAILABLE, title, body, fp,
                        "diagnostic_" + Kind.RADIO_UNAVAILABLE.name(), next);
            }
            return Decision.noop("sim_not_ready_yet", next);
        }

        // An empty network type is shown as UNKNOWN, and isLteNetwork treats it as non-LTE.
        String networkLabel = in.networkType.isEmpty() ? "UNKNOWN" : in.networkType;
        Kind kind;
        String title;
        String body;
        // A swap in this boot takes priority over network state. Next comes a non-LTE network,
        // then a qmiTestMode above zero, and last an LTE connection still waiting for IMS.
        if (next.hotSwappedInBoot) {
            kind = Kind.SIM_SWAP_REBOOT_NEEDED;
            title = in.englishLocale
                    ? "SIM Swap Detected — Reboot to Activate VoLTE"
                    : "检测到已换卡 — 请重启手机激活 VoLTE";
            body = in.englishLocale
                    ? "Persistent binding saved for " + carrierLabel
                    + ", but modem IMS has not registered yet. Please reboot your phone once."
                    : "已为 " + carrierLabel + " 写入持久绑定，但基带尚未完成新卡注册；请正常重启一次手机以完成激活。";
        } else if (!isLteNetwork(in.networkType)) {
            kind = Kind.AWAITING_4G_LTE;
            // 中国移动卡在 Wolverine（或代号未知）设备上：仅支持 FDD B3/B8，不支持 TDD B38–B41。
            boolean chinaMobileFddPossible = isChinaMobile(in.simOperator)
                    && (isWolverineDevice(in.deviceCodename) || in.deviceCodename.isEmpty());
            // An empty codename is treated like a listed device here, so unknown hardware also
            // gets the FDD-band wording.
            if (chinaMobileFddPossible) {
                title = in.englishLocale ? "Not on 4G LTE · VoLTE Standby (China Mobile)"
                        : "未驻留 4G 网络 · VoLTE 待机中 (中国移动)";
                body = in.englishLocale
                        ? "Current network: " + networkLabel
                        + " (Passport supports FDD B3/B8 only, not TDD B38–B41). VoLTE activates automatically on 4G."
                        : "当前网络为 " + networkLabel
                        + "（Passport 射频仅支持移动 FDD B3/B8 4G 频段，不支持 TDD B38–B41）；"
                        + "进入 FDD 4G 覆盖后将自动激活 VoLTE。";
            } else {
                title = in.englishLocale ? "Awaiting 4G LTE · VoLTE Standby (" + carrierShort + ")"
                        : "未驻留 4G 网络 · VoLTE 待机中 (" + carrierShort + ")";
                body = in.englishLocale
                        ? "Current network: " + networkLabel + ". VoLTE will activate automatically once 4G LTE connects."
                        : "当前网络为 " + networkLabel + "，进入 4G LTE 信号覆盖后将自动完成 VoLTE 激活。";
            }
        } else if (in.qmiTestMode > 0) {
            // Any positive qmiTestMode selects this case; zero or a negative value falls through
            // to LTE_IMS_PENDING.
            kind = Kind.MODEM_CONFIG_INACTIVE;
            title = in.englishLocale ? "Modem VoLTE Inactive — Reboot or Provision"
                    : "基带 VoLTE 配置未生效 — 请重启手机";
            body = in.englishLocale
                    ? "Connected to " + carrierLabel
                    + " 4G LTE, but Stage 6A modem config is not loaded. Reboot once or run Qcom32 VoLTE provisioning."
                    : "已连接 " + carrierLabel + " 4G 网络，但基带尚未加载 Stage 6A 配置；"
                    + "请正常重启一次手机或运行激活工具。";
        } else {
            kind = Kind.LTE_IMS_PENDING;
            title = in.englishLocale ? "On 4G LTE, VoLTE Not Registered · " + carrierShort
                    : "4G 已连接但 VoLTE 尚未注册 · " + carrierShort;
            body = in.englishLocale
                    ? carrierLabel
                    + " is on 4G LTE, awaiting carrier IMS registration. Verify VoLTE is enabled on this SIM or reboot once."
                    : carrierLabel
                    + " 已驻留 4G，但运营商侧尚未完成 IMS 注册；请确认该卡已开通 VoLTE 业务，或正常重启一次手机重试。";
        }
        // The fingerprint includes kind and language, so a change of diagnostic kind or language
        // posts again. A repeat of the same kind with the same boot, SIM and swap sequence gives
        // NOOP.
        String fp = fingerprintBase + "|kind=" + kind.name() + "|en=" + in.englishLocale;
        if (fp.equals(next.lastPostedFingerprint)) {
            return Decision.noop("duplicate_diagnostic_" + kind.name(), next);
        }
        return Decision.post(kind, title, body, fp, "diagnostic_" + kind.name(), next);
    }
}
