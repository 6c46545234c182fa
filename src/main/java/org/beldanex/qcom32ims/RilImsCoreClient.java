/*
 * Keeps one socket link to rild_ims0 alive and turns it into a request/response client with change
 * events for listeners. A daemon supervisor thread connects, checks the peer's uid and pid, then
 * runs a read loop. The loop sends each solicited reply to the callback stored under its token and
 * turns unsolicited frames into Listener calls. The same loop drives timed registration and
 * call-list polls. Public send methods write frames from any thread under writeLock. The reg/call
 * poll flags under syncLock merge overlapping refreshes into one chain, and every disconnect or
 * stop resets them and fails all pending callbacks with error 1.
 */
package org.beldanex.qcom32ims;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owns rild_ims0 supervision, request/response framing, and service/call synchronization.
 */
public final class RilImsCoreClient {
    /**
     * Receives state changes from the reader thread, and hasLiveCalls is asked on every read-loop
     * pass to decide whether the call list needs a safety refresh.
     */
    public interface Listener {
        void onBackendConnectionChanged(boolean connected, int peerPid);
        void onRegistrationAndCapabilityChanged(int regState, boolean voiceEnabledOnLte, String serviceSummary);
        void onSuppSvcNotification(RilImsWire.SuppSvcInfo notification);
        void onRingbackTone(boolean play);
        void onCallListSnapshot(List<RilImsWire.DriverCall> calls, boolean solicitedResponse);
        boolean hasLiveCalls();
        void onDiagnosticLog(String message);
    }

    /**
     * Runs on the reader thread for real replies, on the calling thread when the send fails
     * locally, and on the stopping or supervisor thread when pending requests are drained with
     * error 1.
     */
    public interface ResponseCallback {
        void onResponse(RilImsWire.Frame frame);
    }

    /**
     * Async callback for the last-call-fail-cause query (request 5).
     * <p>
     * Receives:
     * <ul>
     *   <li>the decoded cause and error 0 when the response decoded successfully;</li>
     *   <li>null and the driver error when the response carried an error or could not be decoded;</li>
     *   <li>null and error 1 when the request could not be sent.</li>
     * </ul>
     */
    public interface FailCauseCallback {
        void onFailCause(Integer standardCause, int error);
    }

    /**
     * Socket transport abstraction used by the client loop:
     * connect/read/wake/close + peer credentials only.
     */
    public interface SocketTransport {
        void connect() throws IOException;
        InputStream inputStream() throws IOException;
        OutputStream outputStream() throws IOException;
        int peerUid() throws IOException;
        int peerPid() throws IOException;
        /**
         * The read loop treats a null result as no frame in time and goes on to its timers, so a
         * timeout must return null rather than throw.
         */
        byte[] readFrame(InputStream inputStream, int timeoutMs) throws IOException;
        void wakeReader() throws IOException;
        void close();
    }

    /**
     * Called once per connect attempt, so each reconnect gets a new transport instead of reusing a
     * closed one.
     */
    public interface TransportFactory {
        SocketTransport create();
    }

    // I/O, synchronization, and policy state.
    private final TransportFactory transportFactory;
    /**
     * Called from the reader thread, the supervisor thread and caller threads, so implementations
     * may be entered concurrently.
     */
    private final Listener listener;
    /**
     * Serialises socket writes so frames from different caller threads never interleave on the
     * stream.
     */
    private final Object writeLock = new Object();
    /**
     * Guards the four in-flight/dirty poll flags, and the connected check made together with them.
     */
    private final Object syncLock = new Object();
    /**
     * Poll interval used while not registered with voice on LTE, at least 250 ms after the
     * constructor clamp.
     */
    private final long unregisteredPollIntervalMs;
    private final long registeredKeepaliveIntervalMs;
    private final long liveCallSafetyPollIntervalMs;
    private final long reconnectInitialBackoffMs;
    /**
     * Starts at 1 and only increments, so each request gets a distinct token that keys
     * pendingCallbacks and matches replies.
     */
    private final AtomicInteger nextToken = new AtomicInteger(1);
    /**
     * Token to callback for requests written but not yet answered; entries leave on reply, on
     * write failure, or in a bulk drain at disconnect or stop.
     */
    private final Map<Integer, ResponseCallback> pendingCallbacks = new ConcurrentHashMap<>();
    // Ring buffer of the most recent redacted diagnostic events.
    private final ArrayDeque<String> eventRing = new ArrayDeque<>(300);

    /**
     * Cleared by stop(), and both loops test it to exit; a loop whose thread is no longer ioThread
     * exits too.
     */
    private volatile boolean running;
    private volatile boolean connected;
    /**
     * Set only after the peer check passes and cleared in the supervisor's finally, so senders
     * that read null fail fast with error 1.
     */
    private volatile SocketTransport activeTransport;
    private volatile Thread ioThread;

    // State cache updated on the reader thread; other threads read it through getters.
    private volatile int lastPeerPid = -1;
    private volatile int lastRadioState = RilImsWire.RADIO_STATE_UNAVAILABLE;
    private volatile int lastRegState = RilImsWire.REG_STATE_NOT_REGISTERED;
    private volatile boolean lastVoiceEnabledOnLte;
    // rawServiceVoiceOnLte captures the VOICE_LTE state returned by the modem. The exposed
    // effective flag additionally requires regState=1.
    private volatile boolean rawServiceVoiceOnLte;
    private volatile String lastServiceSummary = "none";
    /**
     * Counts frames actually flushed to the socket; failed writes are not counted.
     */
    private volatile int txCount;
    private volatile int rxSolicitedCount;
    private volatile int rxUnsolCount;
    private volatile int reconnectCount;

    // In-flight/dirty flags coalesce concurrent call-list and registration polls.
    private boolean callSyncInFlight;
    private boolean callSyncDirty;
    private boolean regPollInFlight;
    private boolean regPollDirty;

    public RilImsCoreClient(
            TransportFactory transportFactory,
            Listener listener,
            long unregisteredPollIntervalMs,
            long registeredKeepaliveIntervalMs,
            long liveCallSafetyPollIntervalMs,
            long reconnectInitialBackoffMs
    ) {
        this.transportFactory = transportFactory;
        this.listener = listener;
        // Floors guard against busy polling, e.g. a requested 100 ms unregistered interval becomes
        // 250 ms and a 500 ms keepalive becomes 1000 ms.
        this.unregisteredPollIntervalMs = Math.max(250L, unregisteredPollIntervalMs);
        this.registeredKeepaliveIntervalMs = Math.max(1000L, registeredKeepaliveIntervalMs);
        this.liveCallSafetyPollIntervalMs = Math.max(250L, liveCallSafetyPollIntervalMs);
        this.reconnectInitialBackoffMs = Math.max(50L, reconnectInitialBackoffMs);
    }

    public RilImsCoreClient(
            TransportFactory transportFactory,
            Listener listener
    ) {
        // Defaults: 4 s unregistered poll, 45 s registered keepalive, 2 s live-call poll, 1 s
        // initial reconnect backoff.
        this(transportFactory, listener, 4000L, 45000L, 2000L, 1000L);
    }

    /**
     * Synchronized with stop() so a second start while running is a no-op and only one supervisor
     * thread exists.
     */
    public synchronized void start() {
        if (running) return;
        running = true;
        // A supervisor stopped just before this start may still be in its cleanup; the new one
        // waits for it to exit.
        Thread previous = ioThread;
        ioThread = new Thread(() -> {
            try {
                if (previous != null) previous.join();
            } catch (InterruptedException stopped) {
                return;
            }
            runSupervisorLoop();
        }, "passport-rild-ims0");
        ioThread.setDaemon(true);
        ioThread.start();
    }

    /**
     * Clears running before closing, so the supervisor sees the stop when its read fails and does
     * not reconnect; interrupt also cuts short a backoff sleep.
     */
    public synchronized void stop() {
        running = false;
        // Close the socket first so blocking reads fail fast instead of waiting on a timeout.
        SocketTransport transport = activeTransport;
        if (transport != null) {
            transport.close();
        }
        if (ioThread != null) {
            ioThread.interrupt();
        }
        // Drains on the caller's thread; the supervisor's finally drains again, which finds the
        // map empty unless new requests slipped in.
        failAllPendingCallbacks("client_stopped");
    }

    public boolean isConnected() {
        return connected;
    }

    public int getLastPeerPid() {
        return lastPeerPid;
    }

    public int getLastRegState() {
        return lastRegState;
    }

    public boolean isLastVoiceEnabledOnLte() {
        return lastVoiceEnabledOnLte;
    }

    public String getLastServiceSummary() {
        return lastServiceSummary;
    }

    public int getTxCount() {
        return txCount;
    }

    public int getRxSolicitedCount() {
        return rxSolicitedCount;
    }

    public int getRxUnsolCount() {
        return rxUnsolCount;
    }

    public int getReconnectCount() {
        return reconnectCount;
    }

    /**
     * Returns a copy taken under the same monitor that recordEvent uses, so callers can iterate it
     * while events keep arriving.
     */
    public synchronized List<String> getRecentEventsSnapshot() {
        return new ArrayList<>(eventRing);
    }

    /**
     * Redacts outside the lock, keeps only the newest 300 entries by dropping the oldest, and
     * notifies the listener after releasing the monitor.
     */
    private void recordEvent(String event) {
        final String redacted = RilImsWire.redactPii(event);
        synchronized (this) {
            if (eventRing.size() >= 300) {
                eventRing.removeFirst();
            }
            eventRing.addLast(redacted);
        }
        listener.onDiagnosticLog(redacted);
    }

    /**
     * Polls registration/service status and the call list right away.
     */
    public void requestImmediateRefresh() {
        // Both calls return at once when disconnected and merge into any cycle already in flight.
        sendPassiveRegAndServicePoll();
        requestCallSync();
    }

    /**
     * Request a live call-list refresh from the modem.
     *
     * <p>Concurrent requests are merged into one in-flight cycle.
     */
    public void requestCallSync() {
        // Example: if three calls arrive while one request is pending, the first after it only
        // sets dirty, and the reply then starts exactly one more request.
        boolean shouldSend;
        synchronized (syncLock) {
            // The connected check sits under syncLock with the flags, so a request cannot begin
            // just after the supervisor reset them.
            if (!connected) return;
            if (callSyncInFlight) {
                callSyncDirty = true;
                shouldSend = false;
            } else {
                callSyncInFlight = true;
                callSyncDirty = false;
                shouldSend = true;
            }
        }
        if (shouldSend) {
            sendGetCurrentCallsInternal();
        }
    }

    private void sendGetCurrentCallsInternal() {
        // The reply handler delivers the snapshot, then clears the in-flight flag or, when a
        // request was merged meanwhile, re-sends, forming a chain that ends when no dirty flag is
        // set.
        int token = sendRequestInternal(RilImsWire.REQ_GET_CURRENT_CALLS, new byte[0], frame -> {
            if (frame.error == 0) {
                try {
                    List<RilImsWire.DriverCall> calls = RilImsWire.decodeCallList(frame.payload());
                    listener.onCallListSnapshot(calls, true);
                } catch (IOException e) {
                    recordEvent("decode_calls_err=" + e.getClass().getSimpleName());
                }
            } else {
                recordEvent("req6_err=" + frame.error);
            }

            boolean shouldContinue = false;
            synchronized (syncLock) {
                // A dirty flag left at disconnect is dropped instead of re-sent, since the send
                // would only fail with error 1.
                if (callSyncDirty && connected) {
                    callSyncDirty = false;
                    callSyncInFlight = true;
                    shouldContinue = true;
                } else {
                    callSyncInFlight = false;
                    callSyncDirty = false;
                }
            }
            if (shouldContinue) {
                sendGetCurrentCallsInternal();
            }
        });
        // When the send fails, the callback has already run synchronously with error 1; the flags
        // are cleared again so a later requestCallSync can start a new cycle.
        if (token < 0) {
            synchronized (syncLock) {
                callSyncInFlight = false;
                callSyncDirty = false;
            }
        }
    }

    /**
     * Same merging scheme as requestCallSync, but one cycle is two requests in sequence:
     * registration (id 1) and then service status (id 29).
     */
    public void sendPassiveRegAndServicePoll() {
        boolean shouldSend;
        synchronized (syncLock) {
            if (!connected) return;
            if (regPollInFlight) {
                regPollDirty = true;
                shouldSend = false;
            } else {
                regPollInFlight = true;
                regPollDirty = false;
                shouldSend = true;
            }
        }
        if (shouldSend) {
            sendRegThenServicePollInternal();
        }
    }

    /**
     * The second request is sent from the first one's reply handler whatever the outcome, so
     * finishRegPollCycle always runs and the in-flight flag cannot stay set.
     */
    private void sendRegThenServicePollInternal() {
        sendRequestInternal(RilImsWire.REQ_IMS_REGISTRATION_STATE, new byte[0], frame -> {
            if (frame.error == 0) {
                try {
                    RilImsWire.RegObservation obs = RilImsWire.decodeRegistration(frame.payload());
                    // States of 0 or below are ignored and leave the cached state as it is.
                    if (obs.state > 0) {
                        // Keeps the last service summary and recomputes only the effective voice
                        // flag, e.g. state 1 with raw voice false still publishes
                        // voiceEnabledOnLte=false.
                        boolean effective = (obs.state == RilImsWire.REG_STATE_REGISTERED) && rawServiceVoiceOnLte;
                        updateRegAndCapability(obs.state, effective, lastServiceSummary);
                    }
                } catch (IOException e) {
                    recordEvent("decode_reg_err=" + e.getClass().getSimpleName());
                }
            } else {
                recordEvent("req1_err=" + frame.error);
            }
            sendServiceStatusAfterRegInternal();
        });
    }

    private void sendServiceStatusAfterRegInternal() {
        // Also ends the cycle when the link dropped between the two requests, since sending would
        // only fail.
        if (!connected) {
            finishRegPollCycle();
            return;
        }
        sendRequestInternal(RilImsWire.REQ_QUERY_SERVICE_STATUS, new byte[0], frame -> {
            if (frame.error == 0) {
                try {
                    RilImsWire.ServiceStatusSnapshot snapshot = RilImsWire.decodeServiceStatusList(frame.payload());
                    // Stores the raw modem flag first so later registration updates can recompute
                    // the effective flag without a new service query.
                    rawServiceVoiceOnLte = snapshot.isVoiceEnabledOnLte();
                    // Reads the reg state just cached by the request-1 reply, e.g. reg 1 plus
                    // voice on LTE now makes the effective flag true.
                    int regState = lastRegState;
                    boolean effective = (regState == RilImsWire.REG_STATE_REGISTERED) && rawServiceVoiceOnLte;
                    updateRegAndCapability(regState, effective, snapshot.summary());
                } catch (IOException e) {
                    recordEvent("decode_svc_err=" + e.getClass().getSimpleName());
                }
            } else {
                recordEvent("req29_err=" + frame.error);
            }
            finishRegPollCycle();
        });
    }

    /**
     * Ends a reg/service cycle, or starts another when a poll was merged in while this one ran.
     */
    private void finishRegPollCycle() {
        boolean shouldContinue = false;
        synchronized (syncLock) {
            if (regPollDirty && connected) {
                regPollDirty = false;
                regPollInFlight = true;
                shouldContinue = true;
            } else {
                regPollInFlight = false;
                regPollDirty = false;
            }
        }
        if (shouldContinue) {
            sendRegThenServicePollInternal();
        }
    }

    // ──── Call control API ────

    /**
     * Send a dial request; on success the call list is refreshed.
     *
     * @param number   the dial string
     * @param clirMode CLIR mode passed to the encoder
     * @param callDomain call domain passed to the encoder
     * @param callback optional response callback
     * @return the request token, or -1 if not connected or the dial string was rejected
     */
    public int sendDial(String number, int clirMode, int callDomain, ResponseCallback callback) {
        try {
            // The token is taken before encoding, so a rejected dial string still uses up one
            // token.
            int token = nextToken.getAndIncrement();
            byte[] frame = RilImsWire.encodeDial(token, number, clirMode, callDomain);
            return sendPrebuiltFrame(token, RilImsWire.REQ_DIAL, frame, frameResult -> {
                if (callback != null) callback.onResponse(frameResult);
                // Only a successful dial triggers a call-list refresh; the error reply is still
                // passed to the caller first.
                if (frameResult.error != 0) return;
                requestCallSync();
            });
        } catch (IllegalArgumentException invalidDialString) {
            // encodeDial rejects malformed input; report error 27 instead of throwing to callers.
            recordEvent("dial_encode_rejected=" + invalidDialString.getMessage());
            if (callback != null) {
                // Builds a local solicited-type failure frame with token -1, request id 2 and
                // error 27, since no request went out.
                callback.onResponse(new RilImsWire.Frame(-1, RilImsWire.MSG_TYPE_RESPONSE, RilImsWire.REQ_DIAL, 27, new byte[0]));
            }
            return -1;
        }
    }

    /**
     * Answer the incoming call, then refresh the call list.
     */
    public int sendAnswer(ResponseCallback callback) {
        int token = nextToken.getAndIncrement();
        byte[] frame = RilImsWire.encodeAnswer(token);
        // Unlike dial, answer refreshes the call list whatever error the reply carries.
        return sendPrebuiltFrame(token, RilImsWire.REQ_ANSWER, frame, frameResult -> {
            if (callback != null) callback.onResponse(frameResult);
            requestCallSync();
        });
    }

    /**
     * Hang up a specific call by driver index.
     * @param callIndex  the index of the target call
     * @param hasCauseCode whether causeCode is explicitly specified
     * @param causeCode  cause code (only used if hasCauseCode=true)
     */
    public int sendHangup(int callIndex, boolean hasCauseCode, int causeCode, ResponseCallback callback) {
        int token = nextToken.getAndIncrement();
        byte[] frame = RilImsWire.encodeHangup(token, callIndex, hasCauseCode, causeCode);
        return sendPrebuiltFrame(token, RilImsWire.REQ_HANGUP, frame, frameResult -> {
            if (callback != null) callback.onResponse(frameResult);
            requestCallSync();
        });
    }

    /**
     * Hang up foreground and resume background calls.
     */
    public int sendHangupForegroundResumeBackground(ResponseCallback callback) {
        // Goes through sendRequestInternal, which encodes request id 8 with an empty payload
        // instead of using a dedicated encoder.
        return sendRequestInternal(RilImsWire.REQ_HANGUP_FOREGROUND_RESUME_BACKGROUND, new byte[0], frameResult -> {
            if (callback != null) callback.onResponse(frameResult);
            requestCallSync();
        });
    }

    /**
     * Hold the given call, then refresh the call list.
     */
    public int sendHold(int callId, ResponseCallback callback) {
        int token = nextToken.getAndIncrement();
        byte[] frame = RilImsWire.encodeHold(token, callId);
        return sendPrebuiltFrame(token, RilImsWire.REQ_HOLD, frame, frameResult -> {
            if (callback != null) callback.onResponse(frameResult);
            requestCallSync();
        });
    }

    /**
     * Resume the given call, then refresh the call list.
     */
    public int sendResume(int callId, ResponseCallback callback) {
        int token = nextToken.getAndIncrement();
        byte[] frame = RilImsWire.encodeResume(token, callId);
        return sendPrebuiltFrame(token, RilImsWire.REQ_RESUME, frame, frameResult -> {
            if (callback != null) callback.onResponse(frameResult);
            requestCallSync();
        });
    }

    /**
     * Send a DTMF tone during an active call.
     * @param digit the DTMF character
     * @param on    true sends request 14, false sends request 13
     */
    public int sendDtmf(char digit, boolean on, ResponseCallback callback) {
        try {
            int token = nextToken.getAndIncrement();
            byte[] frame = RilImsWire.encodeDtmf(token, digit, on);
            // The frame from encodeDtmf and the request id here both follow the on flag, so they
            // stay paired.
            int requestId = on ? RilImsWire.REQ_DTMF_START : RilImsWire.REQ_DTMF;
            return sendPrebuiltFrame(token, requestId, frame, callback);
        } catch (IllegalArgumentException invalidDigit) {
            // Malformed DTMF digits are reported as error 27 instead of throwing to callers.
            recordEvent("dtmf_rejected");
            if (callback != null) {
                callback.onResponse(new RilImsWire.Frame(-1, RilImsWire.MSG_TYPE_RESPONSE, RilImsWire.REQ_DTMF, 27, new byte[0]));
            }
            return -1;
        }
    }

    /**
     * Stop an ongoing DTMF tone.
     */
    public int sendStopDtmf(ResponseCallback callback) {
        int token = nextToken.getAndIncrement();
        byte[] frame = RilImsWire.encodeStopDtmf(token);
        return sendPrebuiltFrame(token, RilImsWire.REQ_DTMF_STOP, frame, callback);
    }

    /**
     * Query the last call fail cause.
     *
     * @param callback result callback; the cause is null when the query or its decode failed.
     */
    public void queryLastCallFailCause(FailCauseCallback callback) {
        // Results come on the reader thread after a reply, or on the caller's thread when the send
        // fails, in which case sendPrebuiltFrame has already handed the callback error 1.
        sendRequestInternal(
                RilImsWire.REQ_LAST_CALL_FAIL_CAUSE,
                new byte[0],
                frame -> {
            // Returns right after success so the fallback below does not report a second result.
            if (frame.error == 0) {
                try {
                    Integer standardCause = RilImsWire.decodeCallFailCause(frame.payload());
                    callback.onFailCause(standardCause, 0);
                    return;
                } catch (IOException e) {
                    recordEvent("decode_failcause_err=" + e.getClass().getSimpleName());
                }
            }
            // Runs for driver errors and for decode failures; after a decode failure frame.error
            // is 0, so callers get null with error 0.
            callback.onFailCause(null, frame.error);
                });
    }

    // ──── private infrastructure ────

    private int sendRequestInternal(int requestId, byte[] payload, ResponseCallback callback) {
        // Used for requests whose payload needs no special encoder; the token in the header is the
        // same one that keys the callback.
        int token = nextToken.getAndIncrement();
        byte[] frame = RilImsWire.encodeRequest(token, requestId, payload);
        return sendPrebuiltFrame(token, requestId, frame, callback);
    }

    /**
     * Send a pre-encoded frame to the modem and register the callback for the response.
     * The writer lock guards socket writes only.
     *
     * @param token      request token matching the encoded frame header
     * @param requestId  request ID used for logging and failure frames
     * @param frame      pre-encoded frame bytes from encode* methods
     * @param callback   response callback (may be null)
     * @return the token, or -1 if not connected/transport unavailable or the write failed
     */
    private int sendPrebuiltFrame(
            int token,
            int requestId,
            byte[] frame,
            ResponseCallback callback) {
        // Reads the volatile once so the whole send uses one transport even if the supervisor
        // swaps it meanwhile.
        SocketTransport transport = activeTransport;
        if (!connected || transport == null) {
            if (callback != null) {
                callback.onResponse(new RilImsWire.Frame(token, RilImsWire.MSG_TYPE_RESPONSE, requestId, 1, new byte[0]));
            }
            return -1;
        }
        // Registered before writing so a reply read on the reader thread right after the flush
        // still finds its callback.
        if (callback != null) {
            pendingCallbacks.put(token, callback);
        }
        try {
            // Only the write and flush are under the lock; logging and callbacks run outside it.
            synchronized (writeLock) {
                OutputStream outputStream = transport.outputStream();
                outputStream.write(frame);
                outputStream.flush();
                txCount++;
            }
            recordEvent("tx id=" + requestId + " tok=" + token + " len=" + frame.length);
        } catch (IOException write) {
            // Removed before reporting the failure so a late reply or a later drain cannot call
            // the callback a second time.
            pendingCallbacks.remove(token);
            recordEvent("tx_io_err id=" + requestId + " err=" + write.getClass().getSimpleName());
            // Write failure means the socket is stale; close it so the supervisor reconnects.
            transport.close();
            if (callback != null) {
                callback.onResponse(new RilImsWire.Frame(token, RilImsWire.MSG_TYPE_RESPONSE, requestId, 1, new byte[0]));
            }
            return -1;
        }

        // After a wake failure the transport is closed but the token is still returned; the
        // callback stays pending until the read loop fails and the drain reports error 1.
        if (requestId == RilImsWire.REQ_DIAL) {
            // Wake the reader after a dial.
            try {
                transport.wakeReader();
            } catch (IOException e) {
                recordEvent("dial_reader_wake_err=" + e.getClass().getSimpleName());
                transport.close();
            }
        }

        return token;
    }

    /**
     * Supervisor loop:
     * 1) Connect to rild_ims0 and validate peer uid/pid.
     * 2) Process incoming frames and periodic polls.
     * 3) On disconnect, reconnect with doubling backoff capped at 5s.
     */
    private void runSupervisorLoop() {
        // Example with the 1 s default: failed attempts sleep 1 s, 2 s, 4 s, then 5 s each, and
        // any good connect resets it to 1 s.
        long backoff = reconnectInitialBackoffMs;
        while (running && ioThread == Thread.currentThread()) {
            SocketTransport transport = null;
            try {
                // Create transport in-loop so every reconnect cycle gets a fresh socket.
                transport = transportFactory.create();
                transport.connect();

                // Any peer whose uid is not 1001, or with a pid of 0 or below, is rejected through
                // the same path as a connect failure, so it counts as a failed attempt.
                int uid = transport.peerUid();
                int pid = transport.peerPid();
                if (uid != 1001 || pid <= 0) {
                    throw new IOException("Unexpected rild_ims0 peer uid=" + uid + " pid=" + pid);
                }

                activeTransport = transport;
                lastPeerPid = pid;
                // Flags are reset before connected turns true, so no stale in-flight flag from the
                // last link can block the first poll.
                rawServiceVoiceOnLte = false;
                synchronized (syncLock) {
                    callSyncInFlight = false;
                    callSyncDirty = false;
                    regPollInFlight = false;
                    regPollDirty = false;
                }
                // Set last, after activeTransport, so a sender that sees connected=true also finds
                // a transport.
                connected = true;
                backoff = reconnectInitialBackoffMs;
                recordEvent("connected_rild_ims0 uid=" + uid + " pid=" + pid);
                listener.onBackendConnectionChanged(true, pid);

                runSingleConnectionReadLoop(transport);
            } catch (Exception e) {
                if (running) {
                    recordEvent("conn_loop_err=" + e.getClass().getSimpleName() + ":" + e.getMessage());
                }
            } finally {
                // Captured before clearing so the disconnected events fire only for a link that
                // had been announced, not for a failed connect attempt.
                boolean wasActive = connected;
                connected = false;
                activeTransport = null;
                rawServiceVoiceOnLte = false;
                synchronized (syncLock) {
                    callSyncInFlight = false;
                    callSyncDirty = false;
                    regPollInFlight = false;
                    regPollDirty = false;
                }
                if (transport != null) {
                    transport.close();
                }
                failAllPendingCallbacks("socket_disconnected");
                // Publishes reg state 2 with voice off and summary "disconnected" before the
                // disconnect event, so listeners see capability drop first.
                if (wasActive) {
                    updateRegAndCapability(RilImsWire.REG_STATE_NOT_REGISTERED, false, "disconnected");
                    listener.onBackendConnectionChanged(false, -1);
                }
            }

            // Stops at once after stop() without sleeping or counting a reconnect.
            if (!running) break;
            // Counts every retry, including those after failed connect attempts, not only lost
            // live links.
            reconnectCount++;
            try {
                Thread.sleep(backoff);
            } catch (InterruptedException interrupted) {
                // An interrupt while still running just ends the sleep early and reconnects at
                // once.
                if (!running) break;
            }
            backoff = Math.min(5_000L, backoff * 2);
        }
    }

    /**
     * One-connection read loop:
     * <ul>
     *   <li>Read inbound responses/unsolicited events and dispatch them.</li>
     *   <li>Run an initial registration/service and call-list sync 350ms after connect,
     *       unless unsolicited id 213 arrives first.</li>
     *   <li>Poll registration at the keepalive interval when registered with voice on LTE,
     *       otherwise at the unregistered interval.</li>
     *   <li>While there are live calls, refresh the call list at the safety interval.</li>
     *   <li>Throw IOException on socket failure to trigger supervisor reconnect.</li>
     * </ul>
     */
    private void runSingleConnectionReadLoop(SocketTransport transport) throws IOException {
        // Runs until stop() or a read exception; returning or throwing both lead to the
        // supervisor's cleanup.
        InputStream input = transport.inputStream();
        long connectedAt = monotonicTimeMs();
        long lastCallPollAt = 0L;
        long lastRegKeepaliveAt = 0L;
        boolean initialSnapshotSent = false;
        // Before the initial sync the read waits at most until 350 ms after connect; afterwards
        // the deadline follows the poll timers.
        long nextReadDeadlineAt = connectedAt + 350L;

        while (running && connected && ioThread == Thread.currentThread()) {
            // Timeout is the time left to the next deadline, clamped to 0..Integer.MAX_VALUE, e.g.
            // 200 ms left gives 200, and an overdue deadline gives 0.
            byte[] frame = transport.readFrame(
                    input,
                    (int) Math.min(Integer.MAX_VALUE, Math.max(0L, nextReadDeadlineAt - monotonicTimeMs())));
            long now = monotonicTimeMs();
            if (frame != null) {
                RilImsWire.Frame incoming = RilImsWire.decodeFrame(frame);
                // Frames of any type other than 3 or 2 are decoded and then dropped.
                if (incoming.type == RilImsWire.MSG_TYPE_UNSOL_RESPONSE) {
                    rxUnsolCount++;
                    // Any 213 frame counts as the initial sync and restarts both poll timers,
                    // whatever radio state it carries; its handler does the resync when the radio
                    // is on.
                    if (incoming.id == RilImsWire.UNSOL_RADIO_STATE_CHANGED) {
                        lastCallPollAt = now;
                        lastRegKeepaliveAt = now;
                        initialSnapshotSent = true;
                    }
                    handleUnsolicitedFrame(incoming);
                } else if (incoming.type == RilImsWire.MSG_TYPE_RESPONSE) {
                    rxSolicitedCount++;
                    recordEvent("rx_sol id=" + incoming.id + " tok=" + incoming.token + " err="
                            + incoming.error + " plen=" + incoming.payloadLength());
                    // Replies with no matching token, such as those already drained or sent
                    // without a callback, are counted and logged but otherwise dropped.
                    ResponseCallback callback = pendingCallbacks.remove(incoming.token);
                    if (callback != null) {
                        callback.onResponse(incoming);
                    }
                }
            }

            long connectedAgeMs = now - connectedAt;
            // Example: connect at t=1000 ms, no 213 frame; the first read times out near t=1350,
            // age reaches 350 and both polls go out.
            if (!initialSnapshotSent && connectedAgeMs >= 350L) {
                // Initial registration/service and call-list sync shortly after connect.
                sendPassiveRegAndServicePoll();
                requestCallSync();
                lastCallPollAt = now;
                lastRegKeepaliveAt = now;
                initialSnapshotSent = true;
            }
            if (initialSnapshotSent) {
                // Picks the keepalive rate only when the effective flag is set, e.g. with defaults
                // a registered voice link polls every 45 s, otherwise every 4 s.
                boolean registered = (lastRegState == RilImsWire.REG_STATE_REGISTERED) && lastVoiceEnabledOnLte;
                long keepaliveIntervalMs = registered ? registeredKeepaliveIntervalMs : unregisteredPollIntervalMs;
                if (now - lastRegKeepaliveAt >= keepaliveIntervalMs) {
                    sendPassiveRegAndServicePoll();
                    lastRegKeepaliveAt = now;
                }
                // Computed after any poll just sent, so the next deadline is a full interval
                // ahead.
                long regDeadlineAt = lastRegKeepaliveAt + keepaliveIntervalMs;

                // Without live calls there is no call deadline, so only the reg timer bounds the
                // read wait.
                long callDeadlineAt = Long.MAX_VALUE;

                if (listener.hasLiveCalls()) {
                    if (now - lastCallPollAt >= liveCallSafetyPollIntervalMs) {
                        requestCallSync();
                        lastCallPollAt = now;
                    }
                    callDeadlineAt = lastCallPollAt + liveCallSafetyPollIntervalMs;
                }

                // Example: reg due at 45000, call due at 2000 after its last poll, so the next
                // read waits until the call deadline.
                nextReadDeadlineAt = Math.min(regDeadlineAt, callDeadlineAt);
            }
        }
    }

    /**
     * Based on nanoTime, so intervals are not affected by wall-clock changes.
     */
    private static long monotonicTimeMs() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    /**
     * Unsolicited entry point for modem-to-framework notifications.
     */
    private void handleUnsolicitedFrame(RilImsWire.Frame frame) {
        recordEvent("rx_unsol id=" + frame.id + " err=" + frame.error + " plen=" + frame.payloadLength());
        // Frames carrying an error are logged and otherwise ignored.
        if (frame.error != 0) {
            return;
        }
        try {
            switch (frame.id) {
                case RilImsWire.UNSOL_RADIO_STATE_CHANGED: {
                    int radioState = RilImsWire.decodeRadioState(frame.payload());
                    lastRadioState = radioState;
                    // Any state other than 2 drops the raw voice flag and forces reg state 2 with
                    // a "radio_off_" summary holding the state value.
                    if (radioState == RilImsWire.RADIO_STATE_ON) {
                        // Radio on: resync registration and call list.
                        sendPassiveRegAndServicePoll();
                        requestCallSync();
                    } else {
                        rawServiceVoiceOnLte = false;
                        updateRegAndCapability(RilImsWire.REG_STATE_NOT_REGISTERED, false, "radio_off_" + radioState);
                    }
                    break;
                }
                case RilImsWire.UNSOL_RESPONSE_IMS_NETWORK_STATE_CHANGED:
                    // An empty payload skips the decode but still triggers a full reg/service
                    // poll.
                    if (frame.payloadLength() > 0) {
                        RilImsWire.RegObservation obs = RilImsWire.decodeRegistration(frame.payload());
                        if (obs.state > 0) {
                            boolean effective = (obs.state == RilImsWire.REG_STATE_REGISTERED) && rawServiceVoiceOnLte;
                            updateRegAndCapability(obs.state, effective, lastServiceSummary);
                        }
                    }
                    // A full reg/service poll follows every registration notice, merged with any
                    // already in flight.
                    sendPassiveRegAndServicePoll();
                    break;
                case RilImsWire.UNSOL_SRV_STATUS_UPDATE:
                    if (frame.payloadLength() > 0) {
                        RilImsWire.ServiceStatusSnapshot snapshot =
                                RilImsWire.decodeServiceStatusList(frame.payload());
                        rawServiceVoiceOnLte = snapshot.isVoiceEnabledOnLte();
                        int regState = lastRegState;
                        boolean effective = (regState == RilImsWire.REG_STATE_REGISTERED) && rawServiceVoiceOnLte;
                        updateRegAndCapability(regState, effective, snapshot.summary());
                    }
                    sendPassiveRegAndServicePoll();
                    break;
                case RilImsWire.UNSOL_RESPONSE_CALL_STATE_CHANGED:
                case RilImsWire.UNSOL_CALL_RING:
                    // Only 201 with a payload gives an unsolicited snapshot
                    // (solicitedResponse=false); both ids then ask for a solicited refresh.
                    if (frame.id == RilImsWire.UNSOL_RESPONSE_CALL_STATE_CHANGED && frame.payloadLength() > 0) {
                        List<RilImsWire.DriverCall> calls = RilImsWire.decodeCallList(frame.payload());
                        listener.onCallListSnapshot(calls, false);
                    }
                    requestCallSync();
                    break;
                case RilImsWire.UNSOL_RINGBACK_TONE: {
                    boolean play = RilImsWire.decodeRingbackTonePlayLocal(frame.payload());
                    listener.onRingbackTone(play);
                    break;
                }
                case RilImsWire.UNSOL_SUPP_SVC_NOTIFICATION: {
                    RilImsWire.SuppSvcInfo info =
                        RilImsWire.decodeSuppSvcNotification(frame.payload());
                    // A null decode result is not passed to the listener.
                    if (info != null) {
                        listener.onSuppSvcNotification(info);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (IOException decode) {
            recordEvent("unsol_decode_err id=" + frame.id + " err=" + decode.getClass().getSimpleName());
        }
    }

    private void updateRegAndCapability(int regState, boolean voiceEnabledOnLte, String summary) {
        // Compares against the cached values, so listeners hear only real changes.
        boolean changed = (regState != lastRegState)
                || (voiceEnabledOnLte != lastVoiceEnabledOnLte)
                || !String.valueOf(summary).equals(lastServiceSummary);
        lastRegState = regState;
        lastVoiceEnabledOnLte = voiceEnabledOnLte;
        // A null summary is stored as an empty string.
        lastServiceSummary = summary == null ? "" : summary;
        if (changed) {
            listener.onRegistrationAndCapabilityChanged(lastRegState, lastVoiceEnabledOnLte, lastServiceSummary);
        }
    }

    /**
     * Fails every pending callback with error 1.
     */
    private void failAllPendingCallbacks(String reason) {
        // Skips the log entry when nothing is pending.
        if (pendingCallbacks.isEmpty()) {
            return;
        }
        recordEvent("failing_pending count=" + pendingCallbacks.size() + " why=" + reason);
        // Removes each entry before calling back, so no callback runs twice when cleanup happens
        // from more than one thread or a reply takes the same entry, and none is cleared unanswered.
        for (Integer token : pendingCallbacks.keySet()) {
            ResponseCallback callback = pendingCallbacks.remove(token);
            if (callback == null) continue;
            try {
                // Failure frames carry request id 0 because only token and callback are stored;
                // each callback's exception is swallowed so the rest still run.
                callback.onResponse(new RilImsWire.Frame(token, RilImsWire.MSG_TYPE_RESPONSE, 0, 1, new byte[0]));
            } catch (Exception ignored) {
                // Callback failures are ignored during cleanup.
            }
        }
    }
}
