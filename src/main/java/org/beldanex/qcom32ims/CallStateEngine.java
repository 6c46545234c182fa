/*
 * Tracks voice call sessions between an application layer and a radio interface client. It decides
 * for each dial request whether the call goes over IMS or falls back to CSFB, and turns driver
 * call-list snapshots into per-session callbacks. An outgoing handle waits in a pending list until
 * the first matching driver call binds it to a call index. Incoming handles are created straight
 * from snapshots and announced through the incoming sink. One lock guards the three collections,
 * and callbacks are invoked from snapshots taken under it, without holding it. Each session
 * receives at most one terminal callback, enforced by a per-handle flag under the handle's own
 * monitor.
 */
package org.beldanex.qcom32ims;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/** Engine instance used to manage call lifecycle and lookup */
public final class CallStateEngine {

    /**
     * Return values of shouldProcessCall: 0 means place the call over IMS, 1 means fall back to
     * CSFB.
     */
    public static final int PROCESS_CALL_IMS = 0x0;
    public static final int PROCESS_CALL_CSFB = 0x1;
    /**
     * Session states written into SessionHandle.sessionState. INVALID is set only by close, and
     * TERMINATED only by the terminal notification paths or an empty callee in startOutgoing.
     */
    public static final int SESSION_STATE_INVALID = -0x1;
    public static final int SESSION_STATE_IDLE = 0x0;
    public static final int SESSION_STATE_INITIATED = 0x1;
    public static final int SESSION_STATE_NEGOTIATING = 0x2;
    public static final int SESSION_STATE_ESTABLISHING = 0x3;
    public static final int SESSION_STATE_ESTABLISHED = 0x4;
    public static final int SESSION_STATE_RENEGOTIATING = 0x5;
    public static final int SESSION_STATE_REESTABLISHING = 0x6;
    public static final int SESSION_STATE_TERMINATING = 0x7;
    public static final int SESSION_STATE_TERMINATED = 0x8;
    /**
     * Matching is exact on the normalized address, so "112" falls back but "1120" does not.
     */
    private static final Set<String> KNOWN_EMERGENCY_NUMBERS = new HashSet<>(
        Arrays.asList("110", "112", "119", "120", "122", "911", "999", "000", "08", "118")
    );                                                                                  // Well-known emergency numbers checked without vendor config

    /**
     * Carries every outgoing command (dial, answer, hangup, hold, resume, DTMF, fail-cause query);
     * results come back asynchronously through the lambdas passed in.
     */
    private final RilImsCoreClient rilClient;
    private final IncomingCallSink incomingSink;
    /**
     * Guards pendingMoSessions, boundSessions and rejectedCallIndices; per-handle fields are
     * volatile and are not covered by it.
     */
    private final Object lock = new Object();
    /**
     * Starts at 1, so the first outgoing handle's id is "mo-pending-1".
     */
    private final AtomicInteger pendingSeq = new AtomicInteger(0x1);
    /**
     * FIFO queue: the oldest pending handle is bound to the first unbound, non-ended outgoing
     * driver call in a snapshot.
     */
    private final List<SessionHandle> pendingMoSessions = new ArrayList<>();
    /**
     * Keyed by driver call index; holds both outgoing handles after binding and incoming handles
     * created from snapshots.
     */
    private final Map<Integer, SessionHandle> boundSessions = new HashMap<>();
    /**
     * Indices rejected locally and awaiting the driver's confirmation; while present they stop an
     * incoming handle from being recreated for that index, and a complete snapshot prunes any that
     * are no longer listed.
     */
    private final Map<Integer, SessionHandle> rejectedCallIndices = new HashMap<>();

    private volatile boolean frameworkEnabled = true;           // The flag that indicates whether the framework has been enabled
    private volatile boolean voiceCapabilityConfigured = true;  // The flag that dictates whether the Voice LTE capability is configured
    /**
     * Starts at 2, so isVoiceImsReady stays false until the modem reports state 1.
     */
    private volatile int regState = RilImsWire.REG_STATE_NOT_REGISTERED; // The modem network registration state (1 counts as ready for IMS voice)
    private volatile boolean modemVoiceEnabledOnLte = false;    // The flag indicating whether VoLTE is enabled on LTE, updated by modem
    /**
     * Copied into each outgoing handle when it binds; onRingbackTone updates both this flag and
     * already-bound handles.
     */
    private volatile boolean playLocalRingbackFlag = false;     // Whether local ringback is requested for outgoing calls

    public CallStateEngine(RilImsCoreClient rilClient, IncomingCallSink incomingSink) {
        // Initialize the call state engine with communication interfaces
        this.rilClient = rilClient;
        this.incomingSink = incomingSink;
    }

    /**
     * The handle is registered nowhere until startOutgoing puts it on the pending queue, so an
     * unused handle never shows up in counts.
     */
    public SessionHandle createOutgoingSession() {
        // Create a new pending outgoing session handle
        return new SessionHandle("mo-pending-" + pendingSeq.getAndIncrement(), false);
    }

    public void setFrameworkEnabled(boolean frameworkEnabled) {
        // Assign the value for internal use
        this.frameworkEnabled = frameworkEnabled;
    }

    public boolean isFrameworkEnabled() {
        // Return the internal value
        return frameworkEnabled;
    }

    public void setVoiceCapabilityConfigured(boolean voiceCapabilityConfigured) {
        // Assign the value for internal use
        this.voiceCapabilityConfigured = voiceCapabilityConfigured;
    }

    public boolean isVoiceCapabilityConfigured() {
        // Return the internal value
        return voiceCapabilityConfigured;
    }

    /**
     * Both values feed isVoiceImsReady and are written as two separate volatile stores.
     */
    public void updateModemRegistrationAndCapability(int regState, boolean modemVoiceEnabledOnLte) {
        // Assign the value for internal use
        this.regState = regState;
        this.modemVoiceEnabledOnLte = modemVoiceEnabledOnLte;
    }

    /**
     * All four conditions must hold; with the initial regState of 2 this returns false even when
     * the other flags are true.
     */
    public boolean isVoiceImsReady() {
        // Check network and framework voice support readiness
        return frameworkEnabled && voiceCapabilityConfigured && regState == RilImsWire.REG_STATE_REGISTERED && modemVoiceEnabledOnLte;
    }

    /**
     * Checks run in this order: forced CSFB, missing or empty array, each address, then IMS
     * readiness. For {"*#06#"} the SS test fires and CSFB is returned before readiness is
     * consulted. Null entries are skipped, so an array holding only nulls falls through to the
     * readiness check.
     */
    public int shouldProcessCall(String[] dialAddresses, boolean forceCsfb) {
        // Evaluate routing logic: if explicitly forced, network isn't VoLTE ready, input is empty/null, OR it hits an empty, emergency, USSD, or SS code -> fallback to CSFB
        if (forceCsfb) {
            return PROCESS_CALL_CSFB;
        }
        if (dialAddresses == null || dialAddresses.length == 0) {
            return PROCESS_CALL_CSFB;
        }
        for (String dial : dialAddresses) {
            if (dial == null) {
                continue;
            }
            // All later tests work on the normalized form, so matches depend on what
            // normalizeDialAddress returns.
            String sanitized = RilImsWire.normalizeDialAddress(dial);
            if (sanitized.isEmpty()) {
                return PROCESS_CALL_CSFB;                                                   // If normalization yields zero characters, we consider it an invalid target and fallback to CSFB
            }
            if (KNOWN_EMERGENCY_NUMBERS.contains(sanitized)) {
                return PROCESS_CALL_CSFB;                                                   // Known emergency numbers are routed via CSFB
            }
            // Example: "*21#" starts with '*' and ends with '#', so it falls back; "*21" does not
            // end with '#' and continues.
            if ((sanitized.startsWith("*") || sanitized.startsWith("#")) && sanitized.endsWith("#")) {
                return PROCESS_CALL_CSFB;                                                   // Supplementary service (SS) codes or USSD strings are routed via CSFB
            }
        }
        // Reached only when no address triggered a fallback.
        return !isVoiceImsReady() ? PROCESS_CALL_CSFB : PROCESS_CALL_IMS;                  // Return CSFB if IMS voice is not ready, otherwise process via IMS
    }

    /**
     * Rejected indices are not counted; only pending and bound handles make a call live.
     */
    public boolean hasLiveCalls() {
        // Return whether there is a current outgoing dialing session or bound incoming or outbound calls
        synchronized (lock) {
            return !pendingMoSessions.isEmpty() || !boundSessions.isEmpty();
        }
    }

    public int getActiveSessionCount() {
        // Return the total size of outgoing dialing sessions plus bound incoming and outbound calls
        synchronized (lock) {
            return pendingMoSessions.size() + boundSessions.size();
        }
    }

    /** Terminate all pending and bound voice sessions when the backend disconnects */
    public void onBackendDisconnected() {
        // Copies are taken and the collections cleared under the lock, so snapshots arriving
        // afterwards find nothing to bind. Callbacks then run without the lock held.
        List<SessionHandle> pendingSnapshot = new ArrayList<>();
        List<SessionHandle> boundSnapshot = new ArrayList<>();
        synchronized (lock) {
            pendingSnapshot.addAll(pendingMoSessions);
            pendingMoSessions.clear();
            boundSnapshot.addAll(boundSessions.values());
            boundSessions.clear();
            rejectedCallIndices.clear();
        }
        // Run loops iteratively and emit failure notifications for all established and pending session callbacks
        for (SessionHandle handle : pendingSnapshot) {
            // Pending handles were never bound, so they get a start failure; bound handles get a
            // termination. Both use reason 106 and code 1. The once-only guard skips any handle
            // that has already been notified.
            notifyStartFailedOnce(
                handle,
                RilImsWire.IMS_REASON_LOCAL_IMS_SERVICE_DOWN,
                1,
                "backend_disconnected"
            );
        }
        for (SessionHandle handle : boundSnapshot) {
            notifyTerminatedOnce(
                handle,
                RilImsWire.IMS_REASON_LOCAL_IMS_SERVICE_DOWN,
                1,
                "backend_disconnected"
            );
        }
    }

    /**
     * Handle ringback tone signals to toggle local ringback playback.
     *
     * @param enabled modem or engine indicates if audio should be played
     */
    public void onRingbackTone(boolean enabled) {
        // Toggle local ringback and immediately apply across alerting outgoing calls
        this.playLocalRingbackFlag = enabled;
        // Takes a copy so callbacks run outside the lock; pending handles are not touched and pick
        // up the new flag when they bind.
        List<SessionHandle> snapshot;
        synchronized (lock) {
            snapshot = new ArrayList<>(boundSessions.values());
        }
        for (SessionHandle handle : snapshot) {
            // Set on every bound handle, incoming ones included, but only outgoing alerting calls
            // get an immediate cue.
            handle.playLocalRingback = enabled;
            Integer lastState = handle.lastDriverState;
            if (!handle.isMt && lastState != null && lastState == RilImsWire.CALL_STATE_ALERTING) {
                // Same mapping as rawRingbackTone in applyDriverCallTransition: enabled gives 0,
                // disabled gives 3.
                int cue = enabled ? RilImsWire.DIRECTION_INACTIVE : RilImsWire.DIRECTION_SEND_RECEIVE;
                SessionCallbacks cb = handle.callbacks;
                if (cb != null) {
                    cb.onProgressing(handle.audioQuality, cue);
                }
            }
        }
    }

    // Supplementary service callbacks

    /**
     * Handle incoming supplementary service (SS) notifications from the vendor RIL.
     *
     * @param info supplementary service notification payload
     */
    public void onSuppSvcNotification(RilImsWire.SuppSvcInfo info) {
        // Validate decoded info, resolve bound sessions, and dispatch supplementary services and hold/resume signals
        if (info == null) {
            return;
        }
        SessionHandle handle = null;
        synchronized (lock) {
            // Looks up by connId only when it is positive; otherwise, or on a miss, falls back to
            // the single bound session. With two bound sessions and connId 0 the notification is
            // dropped.
            if (info.connId > 0) {
                handle = boundSessions.get(info.connId);
            }
            if (handle == null && boundSessions.size() == 1) {
                handle = boundSessions.values().iterator().next();
            }
        }
        if (handle == null) {
            return;
        }
        SessionCallbacks cb = handle.callbacks;
        if (cb == null) {
            return;
        }
        cb.onSuppServiceReceived(info);
        // The generic callback always fires first; codes 2 and 3 additionally raise hold and
        // resume signals.
        if (info.code == 2) {
            cb.onHoldReceived();
        } else if (info.code == 3) {
            cb.onResumeReceived();
        }
    }

    // Call list snapshot reconciling

    /**
     * Reconcile current list of calls from RIL driver, and create/update application sessions.
     *
     * @param calls        current driver calls
     * @param isCompleteList true if calls represent the complete state of all calls
     */
    public void onCallListSnapshot(List<RilImsWire.DriverCall> calls, boolean isCompleteList) {
        // Initialize active indices tracking and session binding, assigning driver fields then applying state transitions
        Set<Integer> activeIndices = new HashSet<>();

        // Each driver call is matched or bound under the lock, then its callbacks run after the
        // lock is released. calls must not be null.
        for (RilImsWire.DriverCall dc : calls) {
            SessionHandle handle;
            boolean hangupOnBind = false;
            boolean justCreatedMT = false;
            // Acquire lock before modifying or reading indices dictionary mapping
            synchronized (lock) {
                handle = boundSessions.get(dc.index);
                // Binding needs an unmatched index, an outgoing call that has not ended, and a
                // waiting handle. Example: with pending A and B, a snapshot showing outgoing index
                // 1 dialing binds A to 1, and B keeps waiting.
                if (handle == null && !dc.isMt && dc.state != RilImsWire.CALL_STATE_END && !pendingMoSessions.isEmpty()) {
                    // Bind the oldest pending outgoing call if present
                    handle = pendingMoSessions.remove(0);
                    handle.callIndex = dc.index;
                    handle.playLocalRingback = playLocalRingbackFlag;
                    boundSessions.put(dc.index, handle);
                    // Set when terminate ran before the index was known; the hangup is sent below,
                    // outside the lock.
                    hangupOnBind = handle.cancelPendingOnBind;
                } else if (handle == null && dc.isMt && !rejectedCallIndices.containsKey(dc.index)
                    && (dc.state == RilImsWire.CALL_STATE_INCOMING || dc.state == RilImsWire.CALL_STATE_WAITING)) {
                    // Create an incoming call handle and store in bound sessions
                    handle = new SessionHandle(Integer.toString(dc.index), true);
                    // An incoming handle is created only for incoming (4) or waiting (5) states on
                    // an index that is not being rejected; its id is the index as a string.
                    handle.callIndex = dc.index;
                    handle.sessionState = SESSION_STATE_ESTABLISHING;
                    applyDriverCallMetadata(handle, dc);
                    // No transition callbacks fire on this pass, so the next snapshot compares
                    // against this state. For example, 4 followed by 0 yields onInitiated.
                    handle.lastDriverState = dc.state;
                    boundSessions.put(dc.index, handle);
                    justCreatedMT = true;
                }

                // An ended call (6) is dropped from the maps at once and left out of
                // activeIndices, but its handle still goes through the transition below to deliver
                // the terminal callback.
                if (dc.state != RilImsWire.CALL_STATE_END) {
                    activeIndices.add(dc.index);
                } else {
                    boundSessions.remove(dc.index);
                    rejectedCallIndices.remove(dc.index);
                }
            }

            // A new incoming call is only announced here; its profile and state callbacks start
            // with the next snapshot.
            if (justCreatedMT && handle != null) {
                // Report the new incoming call, flagging whether it is a waiting call
                incomingSink.onIncomingCallCreated(handle, dc.state == RilImsWire.CALL_STATE_WAITING);
            } else if (handle != null && (!handle.locallyRejected || dc.state == RilImsWire.CALL_STATE_END)) {
                // The cancelled call is hung up before its transition runs, and the terminal
                // callback arrives later when the driver reports state 6 or the index disappears.
                if (hangupOnBind) {
                    // Hang up a call that was cancelled before it was bound
                    rilClient.sendHangup(dc.index, false, 0, null);
                }
                // Apply the metadata and state transitions, including dispatching final reject and terminal notifications
                applyDriverCallTransition(handle, dc);
            }
        }

        // Vanished calls and pending timeouts are only judged on a complete list, because a
        // partial list cannot prove a call is gone.
        if (isCompleteList) {
            // Snapshot rejected reconciling and timeout detection parameters inside atomic lock
            List<SessionHandle> timeoutSessions = new ArrayList<>();
            List<SessionHandle> mtGoneSessions = new ArrayList<>();
            long now = System.currentTimeMillis();

            synchronized (lock) {
                // Drops rejected indices the driver no longer reports at all.
                rejectedCallIndices.keySet().retainAll(activeIndices);
                final int PENDING_CALL_TIMEOUT_MS = 3000;

                // Iterate bound sessions and filter out those that vanished from snapshot
                java.util.Iterator<java.util.Map.Entry<Integer, SessionHandle>> boundIt = boundSessions.entrySet().iterator();
                while (boundIt.hasNext()) {
                    java.util.Map.Entry<Integer, SessionHandle> entry = boundIt.next();
                    // Bound entries whose index is missing from the snapshot are collected;
                    // indices reported as ended were already removed above.
                    if (!activeIndices.contains(entry.getKey())) {
                        mtGoneSessions.add(entry.getValue());
                        boundIt.remove();
                    }
                }

                // Timeouts apply only when the driver reports no calls at all. Example: started at
                // t, an empty snapshot at t+3500 times it out, while one at t+2000 leaves it
                // pending. startedAtMs of 0 marks a handle that was never started.
                if (calls.isEmpty() && !pendingMoSessions.isEmpty()) {
                    java.util.Iterator<SessionHandle> it = pendingMoSessions.iterator();
                    while (it.hasNext()) {
                        SessionHandle h = it.next();
                        if (h.startedAtMs > 0 && now - h.startedAtMs >= PENDING_CALL_TIMEOUT_MS) {
                            timeoutSessions.add(h);
                            it.remove();
                        }
                    }
                }
            }

            // Notify timed-out and vanished sessions outside the lock
            for (SessionHandle h : timeoutSessions) {
                // Reported as a start failure with request error 0, so the mapped reason comes
                // from the queried vendor cause.
                terminateSessionWithFailCauseLookup(h, 0, true, false);
            }
            for (SessionHandle h : mtGoneSessions) {
                // Same precedence as the ended-state case: local reject, then local hangup, then a
                // cause lookup.
                if (h.locallyRejected) {
                    notifyRejectComplete(h);
                } else if (h.locallyTerminating) {
                    notifyTerminatedOnce(h, RilImsWire.IMS_REASON_USER_TERMINATED, 0, "local_hangup");
                } else {
                    terminateSessionWithFailCauseLookup(h, 0, false, false);
                }
            }
        }
    }

    /**
     * Blank driver values never erase stored ones. Example: with "123" stored and an empty driver
     * number, presentation 0 changes nothing, while presentation 1 updates the presentation but
     * keeps "123". Audio quality is always overwritten.
     */
    private void applyDriverCallMetadata(SessionHandle handle, RilImsWire.DriverCall dc) {
        // Apply metadata conditionally to prevent overwriting non-empty caller's values with blank updates
        if (!dc.number.isEmpty()) {
            handle.peerNumber = dc.number;
            handle.numberPresentation = dc.numberPresentation;
        } else if (handle.peerNumber.isEmpty() || dc.numberPresentation != 0) {
            handle.numberPresentation = dc.numberPresentation;
        }
        if (!dc.name.isEmpty()) {
            handle.peerName = dc.name;
            handle.namePresentation = dc.namePresentation;
        } else if (handle.peerName.isEmpty() || dc.namePresentation != 0) {
            handle.namePresentation = dc.namePresentation;
        }
        handle.audioQuality = dc.audioQualityFromExtras();
        handle.driverMetadataApplied = true;
    }

    private void applyDriverCallTransition(SessionHandle handle, RilImsWire.DriverCall dc) {
        // Determine state changes and fire appropriate SessionCallback methods
        Integer previousState = handle.lastDriverState;
        boolean previousMpty = handle.isMpty;

        applyDriverCallMetadata(handle, dc);
        handle.isMpty = dc.isMpty;
        handle.lastDriverState = dc.state;

        // Tone 0 only for an outgoing alerting call with local ringback on; every other case
        // reports 3.
        int rawRingbackTone = handle.isMt == false && dc.state == RilImsWire.CALL_STATE_ALERTING && handle.playLocalRingback
            ? RilImsWire.DIRECTION_INACTIVE
            : RilImsWire.DIRECTION_SEND_RECEIVE;

        // Driver states: 0 active, 1 holding, 2 dialing, 3 alerting, 4 incoming, 5 waiting, 6 ended
        switch (dc.state) {
            // States 0 and 1 both count as established. State 6 and unknown values leave
            // sessionState alone; the terminal path sets TERMINATED itself.
            case RilImsWire.CALL_STATE_ACTIVE:
            case RilImsWire.CALL_STATE_HOLDING:
                handle.sessionState = SESSION_STATE_ESTABLISHED;
                break;
            case RilImsWire.CALL_STATE_DIALING:
                handle.sessionState = SESSION_STATE_INITIATED;
                break;
            case RilImsWire.CALL_STATE_ALERTING:
                handle.sessionState = SESSION_STATE_NEGOTIATING;
                break;
            case RilImsWire.CALL_STATE_INCOMING:
            case RilImsWire.CALL_STATE_WAITING:
                handle.sessionState = SESSION_STATE_ESTABLISHING;
                break;
        }

        // Notify profile updated and multiparty state changed before processing status transitions
        SessionCallbacks cb = handle.callbacks;
        // The profile update fires on every non-ended snapshot, whether or not any field changed.
        if (cb != null && dc.state != RilImsWire.CALL_STATE_END) {
            cb.onCallProfileUpdated(
                handle.peerNumber,
                handle.numberPresentation,
                handle.peerName,
                handle.namePresentation,
                handle.audioQuality,
                rawRingbackTone,
                handle.isMpty
            );
            // Fires only on a change after the first observation, so a call first seen as
            // multiparty reports it through the profile update alone.
            if (previousState != null && previousMpty != handle.isMpty) {
                cb.onMultipartyStateChanged(handle.isMpty);
            }
        }

        switch (dc.state) {
            case RilImsWire.CALL_STATE_ACTIVE:
                if (cb != null) {
                    // 0 after 1 gives onResumed; 0 after anything else, or on first sight, gives
                    // onInitiated; 0 after 0 gives nothing.
                    if (previousState != null && previousState == RilImsWire.CALL_STATE_HOLDING) {
                        cb.onResumed();
                    } else if (previousState == null || previousState != RilImsWire.CALL_STATE_ACTIVE) {
                        cb.onInitiated(handle.audioQuality);
                    }
                }
                break;
            case RilImsWire.CALL_STATE_HOLDING:
                if ((previousState == null || previousState != RilImsWire.CALL_STATE_HOLDING) && cb != null) {
                    cb.onHeld();
                }
                break;
            case RilImsWire.CALL_STATE_DIALING:
                // Dialing progress is reported only on the first observation, always with tone 3.
                if (previousState == null && cb != null) {
                    cb.onProgressing(handle.audioQuality, RilImsWire.DIRECTION_SEND_RECEIVE);
                }
                break;
            case RilImsWire.CALL_STATE_ALERTING:
                if ((previousState == null || previousState != RilImsWire.CALL_STATE_ALERTING) && cb != null) {
                    cb.onProgressing(handle.audioQuality, rawRingbackTone);
                }
                break;
            case RilImsWire.CALL_STATE_END:
                // Precedence: local reject, then local hangup, then a driver-supplied cause, and
                // only without one the asynchronous fail-cause query.
                if (handle.locallyRejected) {
                    notifyRejectComplete(handle);
                } else if (handle.locallyTerminating) {
                    notifyTerminatedOnce(handle, RilImsWire.IMS_REASON_USER_TERMINATED, 0, "local_hangup");
                } else if (dc.failCause != null) {
                    // The driver cause is mapped with request error 0 and reportClassStartFailure
                    // false, and is also passed as the underlying code.
                    notifyTerminatedOnce(handle, RilImsWire.mapFailCauseToImsReason(dc.failCause, 0, false), dc.failCause, "call_end_cause_" + dc.failCause);
                } else {
                    // Invoke asynchronous fail causes query to retrieve vendor cause before dispatching terminal state
                    terminateSessionWithFailCauseLookup(handle, 0, false, false);
                }
                break;
        }
    }

    // Completion of asynchronous calls

    private void handleDialCommandFailure(SessionHandle handle, int requestError) {
        // Remove from pending queue when RIL driver rejects dial request
        synchronized (lock) {
            // Removed under the lock so a later snapshot cannot bind a call whose dial was
            // refused.
            pendingMoSessions.remove(handle);
        }
        // Invoke asynchronous fail causes query to retrieve vendor cause and report start failure
        terminateSessionWithFailCauseLookup(handle, requestError, true, false);
    }

    /**
     * The result is delivered only when rilClient invokes the lambda; vendorCause may be null.
     * Example: request error 5 with a null vendor cause gives underlying 5 and detail
     * "rilErr=5,vendorCause=null".
     */
    private void terminateSessionWithFailCauseLookup(SessionHandle handle, int requestError, boolean isStartFailure, boolean reportClassStartFailure) {
        // Use RIL helper query APIs to request vendor fail causes and send terminal/start-failed upcalls
        rilClient.queryLastCallFailCause((vendorCause, reportedClass) -> {
            int mappedReason = RilImsWire.mapFailCauseToImsReason(vendorCause, requestError, reportClassStartFailure);
            int underlying = vendorCause != null ? vendorCause : requestError;
            // Locale.ROOT keeps the numbers in the detail string free of locale-specific
            // formatting.
            String detail = String.format(Locale.ROOT, "rilErr=%d,vendorCause=%s", requestError, String.valueOf(vendorCause));

            if (isStartFailure) {
                // Notify start failure callbacks
                notifyStartFailedOnce(handle, mappedReason, underlying, detail);
            } else {
                // Notify termination once
                notifyTerminatedOnce(handle, mappedReason, underlying, detail);
            }
        });
    }

    /**
     * Always reports reason 143 with code 502, whatever code rejectIncoming received. The
     * two-argument remove leaves the map alone if the index now belongs to another handle.
     */
    private void notifyRejectComplete(SessionHandle handle) {
        // Complete a local reject once and clear bound dictionaries
        synchronized (handle) {
            if (handle.terminalNotified) {
                return;
            }
            handle.terminalNotified = true;
            handle.sessionState = SESSION_STATE_TERMINATED;
        }
        synchronized (lock) {
            // Remove from bound dictionary if present
            if (handle.callIndex > 0) {
                boundSessions.remove(handle.callIndex, handle);
            }
        }
        // Dispatch callback via callbacks interface, using reason 143 and extra code 502
        SessionCallbacks cb = handle.callbacks;
        if (cb != null) {
            cb.onInitiatedFailed(RilImsWire.IMS_REASON_LOCAL_CALL_DECLINE, RilImsWire.CALL_FAIL_USER_REJECT, "user_rejected");
        }
    }

    /**
     * The terminalNotified check-and-set is shared by all three notify methods under the handle's
     * monitor, so whichever runs first wins and the rest return silently.
     */
    private void notifyStartFailedOnce(SessionHandle handle, int reason, int ril, String msg) {
        // Execute start-failed upcall exactly once per session to prevent race conditions and duplicate dispatches
        synchronized (handle) {
            if (handle.terminalNotified) {
                return;
            }
            handle.terminalNotified = true;
            handle.sessionState = SESSION_STATE_TERMINATED;
        }
        SessionCallbacks cb = handle.callbacks;
        if (cb != null) {
            cb.onInitiatedFailed(reason, ril, msg);
        }
    }

    private void notifyTerminatedOnce(SessionHandle handle, int reason, int ril, String msg) {
        // Execute terminate upcall exactly once per session
        synchronized (handle) {
            if (handle.terminalNotified) {
                return;
            }
            handle.terminalNotified = true;
            handle.sessionState = SESSION_STATE_TERMINATED;
        }
        SessionCallbacks cb = handle.callbacks;
        if (cb != null) {
            cb.onTerminated(reason, ril, msg);
        }
    }

    /**
     * Receives each incoming handle once; isWaiting is true when the driver state was 5.
     */
    public interface IncomingCallSink {

        void onIncomingCallCreated(SessionHandle handle, boolean isWaiting);

    }

    /**
     * Per-session upcalls. They are invoked from whatever thread delivers snapshots or radio
     * replies, and never while the engine lock is held.
     */
    public interface SessionCallbacks {

        void onInitiated(int audioQuality);

        void onInitiatedFailed(int reason, int ril, String msg);

        void onProgressing(int audioQuality, int tone);

        void onTerminated(int reason, int ril, String msg);

        void onHeld();

        void onHoldFailed(int reason, int ril, String msg);

        void onResumed();

        void onResumeFailed(int reason, int ril, String msg);

        void onHoldReceived();

        void onResumeReceived();

        void onSuppServiceReceived(RilImsWire.SuppSvcInfo info);

        /**
         * ringbackTone carries the 0 or 3 computed from the ringback settings.
         */
        void onCallProfileUpdated(String number, int numberPresentation, String name, int namePresentation, int audioQuality, int ringbackTone, boolean isMpty);

        void onMultipartyStateChanged(boolean isMultiparty);

    }

    /** Handle used to manage an individual call's lifecycle state and interactions */
    public final class SessionHandle {

        /**
         * Used as the call id until a positive call index is assigned.
         */
        private final String initialId;
        private volatile SessionCallbacks callbacks;

        /**
         * 0 while unbound; every check treats only positive values as a real driver index.
         */
        private volatile int callIndex;
        private volatile int sessionState = SESSION_STATE_IDLE;
        private volatile boolean isMt;
        private volatile int audioQuality = RilImsWire.AUDIO_QUALITY_AMR_WB;
        private volatile String peerNumber = "";
        private volatile int numberPresentation = 0;
        private volatile String peerName = "";
        private volatile int namePresentation = 0;
        /**
         * Set once by the first terminal notification; every later terminal path sees it and
         * returns.
         */
        private volatile boolean terminalNotified;
        private volatile boolean cancelPendingOnBind;
        private volatile boolean driverMetadataApplied;
        /**
         * Null until the engine first sees this call in a snapshot; transitions use null to spot
         * the first report.
         */
        private volatile Integer lastDriverState;
        private volatile boolean locallyRejected;
        private volatile boolean locallyTerminating;
        private volatile boolean playLocalRingback;
        private volatile boolean isMpty;
        /**
         * Stays 0 unless startOutgoing runs, which keeps never-started handles out of the pending
         * timeout.
         */
        private volatile long startedAtMs;

        /**
         * Private, so handles come only from createOutgoingSession or snapshot handling.
         */
        private SessionHandle(String initialId, boolean isMt) {
            this.initialId = initialId;
            this.isMt = isMt;
        }

        public void setCallbacks(SessionCallbacks callbacks) {
            // Assign the value for internal use
            this.callbacks = callbacks;
        }

        /**
         * Example: before binding this returns "mo-pending-1"; once bound to index 3 it returns
         * "3".
         */
        public String getCallId() {
            // Return the call index if greater than zero, otherwise returns the initial ID
            int index = callIndex;
            return index > 0 ? Integer.toString(index) : initialId;
        }

        public int getCallIndex() {
            // Return the internal index
            return callIndex;
        }

        public int getSessionState() {
            // Return the internal session state
            return sessionState;
        }

        public boolean isIncoming() {
            // Return the internal value
            return isMt;
        }

        public boolean hasDriverMetadata() {
            // Return the internal toggle
            return driverMetadataApplied;
        }

        public boolean isInCall() {
            // Return whether last state is not null and valid and not ended
            Integer lastState = lastDriverState;
            // False before the first snapshot report, after termination or close, and once the
            // driver reports state 6.
            return lastState != null && sessionState != SESSION_STATE_TERMINATED && sessionState != SESSION_STATE_INVALID && lastState != RilImsWire.CALL_STATE_END;
        }

        public boolean isMultiparty() {
            // Return the conference flag
            return isMpty;
        }

        public String getPeerNumber() {
            // Return the internal peer number
            return peerNumber;
        }

        public int getNumberPresentation() {
            // Return the internal presentation policy (raw)
            return numberPresentation;
        }

        /**
         * Converts the raw presentation together with the number through RilImsWire.clipToOir.
         */
        public int getNumberOir() {
            // Return the resolved presentation mapping
            return RilImsWire.clipToOir(numberPresentation, peerNumber, true);
        }

        public String getPeerName() {
            // Return the internal peer name
            return peerName;
        }

        public int getNamePresentation() {
            // Return the internal presentation policy (raw)
            return namePresentation;
        }

        public int getNameOir() {
            // Return the resolved presentation mapping
            return RilImsWire.clipToOir(namePresentation, peerName, false);
        }

        public int getAudioQuality() {
            // Return the internal audio quality
            return audioQuality;
        }

        /**
         * Runs only from IDLE, so a second call is a no-op. An empty normalized callee fails with
         * reason 101 and never enters the queue. The handle is queued before the dial is sent, so
         * a snapshot can bind it even before the dial reply arrives; only error replies are acted
         * on, and success shows up through snapshots.
         */
        public void startOutgoing(String callee, int presentation, int callDomain) {
            // Validate callee number, and initiate outgoing call dial or report a start failure if empty
            if (sessionState != SESSION_STATE_IDLE) {
                return;
            }
            String trimmedCallee = RilImsWire.normalizeDialAddress(callee);
            if (trimmedCallee.isEmpty()) {
                sessionState = SESSION_STATE_TERMINATED;
                terminalNotified = true;
                SessionCallbacks cb = callbacks;
                if (cb != null) {
                    cb.onInitiatedFailed(RilImsWire.IMS_REASON_LOCAL_ILLEGAL_ARGUMENT, 0, "empty_callee");
                }
                return;
            }
            peerNumber = trimmedCallee;
            startedAtMs = System.currentTimeMillis();
            sessionState = SESSION_STATE_INITIATED;

            synchronized (lock) {
                if (!pendingMoSessions.contains(this)) {
                    pendingMoSessions.add(this);
                }
            }

            rilClient.sendDial(trimmedCallee, presentation, callDomain, frame -> {
                if (frame.error != 0) {
                    handleDialCommandFailure(this, frame.error);
                }
            });
        }

        /**
         * Answer errors end the session through the fail-cause lookup as a termination, not a
         * start failure. Success is seen through later snapshots.
         */
        public void acceptIncoming() {
            // Accept incoming pending call, transitioning internal state to establishing
            if (sessionState == SESSION_STATE_TERMINATED || sessionState == SESSION_STATE_INVALID) {
                return;
            }
            sessionState = SESSION_STATE_ESTABLISHING;
            // Forward answer command and terminate the session if answer fails
            rilClient.sendAnswer(frame -> {
                if (frame.error != 0) {
                    terminateSessionWithFailCauseLookup(this, frame.error, false, false);
                }
            });
        }

        /**
         * Code 338 selects hangup mode 501, and any other code selects 502. The index is recorded
         * as rejected before the hangup goes out. Completion is reported from the reply whatever
         * its error, and immediately when the handle was never bound.
         */
        public void rejectIncoming(int code) {
            // Reject an incoming call, updating local reject states and dropping call
            if (sessionState == SESSION_STATE_TERMINATED || sessionState == SESSION_STATE_INVALID) {
                return;
            }
            locallyRejected = true;
            locallyTerminating = true;
            sessionState = SESSION_STATE_TERMINATING;
            int index = callIndex;
            int usedMode = (code == RilImsWire.IMS_REASON_SIP_BUSY)
                ? RilImsWire.CALL_FAIL_USER_BUSY
                : RilImsWire.CALL_FAIL_USER_REJECT;
            if (index > 0) {
                synchronized (lock) {
                    rejectedCallIndices.put(index, this);
                }
                rilClient.sendHangup(index, true, usedMode, frame -> {
                    if (frame.error != 0) {
                        synchronized (lock) {
                            rejectedCallIndices.remove(index, this);
                        }
                    }
                    notifyRejectComplete(this);
                });
            } else {
                notifyRejectComplete(this);
            }
        }

        /**
         * A bound call gets a plain hangup. An unbound call sets cancelPendingOnBind, so a
         * snapshot that binds it first also sends a hangup. The reply removes it from the queue
         * and reports 501, ignoring the reply's error.
         */
        public void terminate(int code) {
            // Hang up active call, or cancel pending call if before binding
            if (sessionState == SESSION_STATE_TERMINATED || sessionState == SESSION_STATE_INVALID) {
                return;
            }
            locallyTerminating = true;
            sessionState = SESSION_STATE_TERMINATING;
            int index = callIndex;
            if (index > 0) {
                rilClient.sendHangup(index, false, 0, frame -> {
                    // Terminal notification is delivered by the call list snapshot handling.
                });
            } else {
                cancelPendingOnBind = true;
                rilClient.sendHangupForegroundResumeBackground(frame -> {
                    synchronized (lock) {
                        pendingMoSessions.remove(this);
                    }
                    notifyTerminatedOnce(this, RilImsWire.IMS_REASON_USER_TERMINATED, 0, "cancelled_before_bind");
                });
            }
        }

        /**
         * Requires a bound, established session. Success is confirmed later when a snapshot shows
         * state 1 and onHeld fires.
         */
        public void hold() {
            // Validate active index and emit hold action request
            int index = callIndex;
            if (index <= 0 || sessionState != SESSION_STATE_ESTABLISHED) {
                SessionCallbacks cb = callbacks;
                if (cb != null) {
                    cb.onHoldFailed(RilImsWire.IMS_REASON_LOCAL_INTERNAL_ERROR, 0, "not_established");
                }
                return;
            }
            rilClient.sendHold(index, frame -> {
                if (frame.error != 0) {
                    SessionCallbacks cb = callbacks;
                    if (cb != null) {
                        cb.onHoldFailed(RilImsWire.IMS_REASON_LOCAL_INTERNAL_ERROR, frame.error, "hold_ril_err");
                    }
                }
            });
        }

        /**
         * Only the index is checked. Success appears when a snapshot moves the call from 1 to 0
         * and onResumed fires.
         */
        public void resume() {
            // Validate active index and emit resume action request
            int index = callIndex;
            if (index <= 0) {
                SessionCallbacks cb = callbacks;
                if (cb != null) {
                    cb.onResumeFailed(RilImsWire.IMS_REASON_LOCAL_INTERNAL_ERROR, 0, "no_call_index");
                }
                return;
            }
            rilClient.sendResume(index, frame -> {
                if (frame.error != 0) {
                    SessionCallbacks cb = callbacks;
                    if (cb != null) {
                        cb.onResumeFailed(RilImsWire.IMS_REASON_LOCAL_INTERNAL_ERROR, frame.error, "resume_ril_err");
                    }
                }
            });
        }

        /**
         * Not tied to this call's index; postAction runs on any reply, including errors.
         */
        public void sendDtmf(char code, Runnable postAction) {
            // Send tone and run completion handler callback
            rilClient.sendDtmf(code, false, frame -> {
                if (postAction != null) {
                    postAction.run();
                }
            });
        }

        /**
         * Started with no reply handler, so failures go unreported.
         */
        public void startDtmf(char code) {
            // Start a continuous DTMF tone
            rilClient.sendDtmf(code, true, null);
        }

        public void stopDtmf() {
            // Stop the current DTMF tone
            rilClient.sendStopDtmf(null);
        }

        /**
         * Removes the bound entry only if it still maps to this handle. Clearing callbacks makes
         * any later notifications for this handle go nowhere.
         */
        public void close() {
            // Unbind resources and transition local state to invalid
            synchronized (lock) {
                pendingMoSessions.remove(this);
                if (callIndex > 0 && boundSessions.get(callIndex) == this) {
                    boundSessions.remove(callIndex);
                }
            }
            sessionState = SESSION_STATE_INVALID;
            callbacks = null;
        }

    }

}
