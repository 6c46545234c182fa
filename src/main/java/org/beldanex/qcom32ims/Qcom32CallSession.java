/*
 * Adapts one engine call session to the framework's IMS call session API. Framework calls such as
 * start, accept, hold and terminate go straight to the handle. Engine events arrive through
 * CallbackBridge, which reposts them to the main handler, refreshes the held profiles from the
 * handle for some events, and then notifies whatever listener the framework last set. The session,
 * local and remote profiles are all voice-only and get LTE as their network type on every refresh.
 * Because close clears the listener, events still queued on the handler are dropped quietly.
 */
package org.beldanex.qcom32ims;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.telephony.ims.ImsCallProfile;
import android.telephony.ims.ImsCallSessionListener;
import android.telephony.ims.ImsReasonInfo;
import android.telephony.ims.ImsStreamMediaProfile;
import android.telephony.ims.ImsSuppServiceNotification;
import android.telephony.ims.stub.ImsCallSessionImplBase;

import java.util.Objects;

/**
 * {@link ImsCallSessionImplBase} subclass for the Qcom32 voice IMS path.
 *
 * <p>Each session wraps one {@link CallStateEngine.SessionHandle}. It maps the
 * framework's call lifecycle to {@link CallStateEngine} and delivers async
 * callbacks through the {@link ImsCallSessionListener} set by the framework.
 *
 * <p>Only voice profiles are built; every profile is marked as IMS over LTE.
 */
public final class Qcom32CallSession extends ImsCallSessionImplBase {

    /**
     * Engine-side session. Every state query and call command goes through it.
     */
    private final CallStateEngine.SessionHandle handle;
    /**
     * Thread on which all engine callbacks change the profiles and call the listener.
     */
    private final Handler mainHandler;

    /**
     * Profile returned to the framework. A caller-supplied profile is used itself, not copied, so
     * the setters below change the caller's object in place.
     */
    private final ImsCallProfile callProfile;

    /** Returned by {@link #getLocalCallProfile()}. */
    private final ImsCallProfile localCallProfile;

    /** Returned by {@link #getRemoteCallProfile()}. */
    private final ImsCallProfile remoteCallProfile;

    /** Listener set by the framework via {@link #setListener}. */
    private volatile ImsCallSessionListener sessionListener;

    /**
     * Builds a default normal voice profile when none is given, then seeds all profiles from the
     * handle's current audio quality with send-receive direction. The callbacks are attached last,
     * so no engine event can be handled before every profile field is assigned.
     */
    Qcom32CallSession(final CallStateEngine.SessionHandle handle,
                      final ImsCallProfile callProfile,
                      final Handler mainHandler) {
        this.handle = handle;
        this.mainHandler = mainHandler;

        this.callProfile = callProfile != null
                ? callProfile
                : buildDefaultVoiceProfile(
                ImsCallProfile.SERVICE_TYPE_NORMAL,
                ImsCallProfile.CALL_TYPE_VOICE);
        // Mark the profile as IMS over LTE before setup.
        this.callProfile.setCallExtraInt(
                ImsCallProfile.EXTRA_CALL_NETWORK_TYPE,
                TelephonyManager.NETWORK_TYPE_LTE);

        // Separate snapshots for framework profile callbacks.
        this.localCallProfile = buildDefaultVoiceProfile(
                ImsCallProfile.SERVICE_TYPE_NORMAL,
                ImsCallProfile.CALL_TYPE_VOICE);
        this.remoteCallProfile = buildDefaultVoiceProfile(
                ImsCallProfile.SERVICE_TYPE_NORMAL,
                ImsCallProfile.CALL_TYPE_VOICE);
        syncProfileMetadataFromHandle(handle.getAudioQuality(), ImsStreamMediaProfile.DIRECTION_SEND_RECEIVE);

        this.handle.setCallbacks(new CallbackBridge());
    }

    /**
     * Starts from AMR-WB send-receive audio with empty extras. syncProfileMetadataFromHandle or
     * start can change the audio later.
     */
    static ImsCallProfile buildDefaultVoiceProfile(final int serviceType,
                                                   final int callType) {
        final ImsStreamMediaProfile mediaProfile = buildAudioMediaProfile(
                ImsStreamMediaProfile.AUDIO_QUALITY_AMR_WB,
                ImsStreamMediaProfile.DIRECTION_SEND_RECEIVE);
        final ImsCallProfile profile = new ImsCallProfile(serviceType, callType, new Bundle(), mediaProfile);
        profile.setCallExtraInt(
                ImsCallProfile.EXTRA_CALL_NETWORK_TYPE,
                TelephonyManager.NETWORK_TYPE_LTE);
        return profile;
    }

    /** Audio-only profile; video stays {@link ImsStreamMediaProfile#VIDEO_QUALITY_NONE}. */
    static ImsStreamMediaProfile buildAudioMediaProfile(final int audioQuality,
                                                        final int audioDirection) {
        return new ImsStreamMediaProfile(
                audioQuality,
                audioDirection,
                ImsStreamMediaProfile.VIDEO_QUALITY_NONE,
                ImsStreamMediaProfile.DIRECTION_INVALID,
                ImsStreamMediaProfile.RTT_MODE_DISABLED);
    }

    /**
     * Copies peer identity from the handle into the session and remote profiles, but only for
     * incoming calls or once the handle has driver metadata. Otherwise an outgoing call keeps
     * whatever extras the framework set. All three profiles then get the given audio quality and
     * direction with video off, and LTE is rewritten as their network type.
     */
    private void syncProfileMetadataFromHandle(final int audioQuality,
                                               final int audioDirection) {
        if (handle.isIncoming() || handle.hasDriverMetadata()) {
            // A null number or name becomes an empty string, so the checks below never see null.
            final String oi = handle.getPeerNumber() != null ? handle.getPeerNumber() : "";
            final int oir = handle.getNumberOir();
            final String cna = handle.getPeerName() != null ? handle.getPeerName() : "";
            final int cnap = handle.getNameOir();
            // An empty number skips the write, so a known oi is never cleared back to empty. An
            // empty name, by contrast, is always written as cna.
            if (!oi.isEmpty()) {
                callProfile.setCallExtra("oi", oi);
                remoteCallProfile.setCallExtra("oi", oi);
            }
            callProfile.setCallExtraInt("oir", oir);
            remoteCallProfile.setCallExtraInt("oir", oir);
            callProfile.setCallExtra("cna", cna);
            remoteCallProfile.setCallExtra("cna", cna);
            callProfile.setCallExtraInt("cnap", cnap);
            remoteCallProfile.setCallExtraInt("cnap", cnap);
        }
        callProfile.setCallExtraInt(
                ImsCallProfile.EXTRA_CALL_NETWORK_TYPE,
                TelephonyManager.NETWORK_TYPE_LTE);
        localCallProfile.setCallExtraInt(
                ImsCallProfile.EXTRA_CALL_NETWORK_TYPE,
                TelephonyManager.NETWORK_TYPE_LTE);
        remoteCallProfile.setCallExtraInt(
                ImsCallProfile.EXTRA_CALL_NETWORK_TYPE,
                TelephonyManager.NETWORK_TYPE_LTE);

        final ImsStreamMediaProfile mediaProfile = buildAudioMediaProfile(audioQuality, audioDirection);
        // copyFrom changes the existing media object in place. A profile with no media profile is
        // skipped instead of given a new one.
        if (callProfile.getMediaProfile() != null) {
            callProfile.getMediaProfile().copyFrom(mediaProfile);
        }
        if (localCallProfile.getMediaProfile() != null) {
            localCallProfile.getMediaProfile().copyFrom(mediaProfile);
        }
        if (remoteCallProfile.getMediaProfile() != null) {
            remoteCallProfile.getMediaProfile().copyFrom(mediaProfile);
        }
    }

    /* ------------------------------------------------------------------ */
    /* ImsCallSessionImplBase overrides                                   */
    /* ------------------------------------------------------------------ */

    @Override
    public void setListener(final ImsCallSessionListener listener) {
        this.sessionListener = listener;
    }

    @Override
    public void close() {
        // Clearing the listener first means callbacks already posted to the handler find null and
        // do nothing.
        this.sessionListener = null;
        handle.close();
    }

    @Override
    public String getCallId() {
        return handle.getCallId();
    }

    @Override
    public ImsCallProfile getCallProfile() {
        return callProfile;
    }

    @Override
    public ImsCallProfile getLocalCallProfile() {
        return localCallProfile;
    }

    @Override
    public ImsCallProfile getRemoteCallProfile() {
        return remoteCallProfile;
    }

    @Override
    public String getProperty(final String name) {
        // Properties are looked up as call extras of the session profile. A null name returns null
        // without reading the bundle.
        if (name == null) return null;
        return callProfile.getCallExtra(name);
    }

    @Override
    public int getState() {
        return handle.getSessionState();
    }

    @Override
    public boolean isInCall() {
        return handle.isInCall();
    }

    @Override
    public boolean isMultiparty() {
        return handle.isMultiparty();
    }

    @Override
    public void start(final String calleeNumber, final ImsCallProfile profile) {
        // 1. Merge the requested profile into the active session profile.
        if (profile != null) {
            // The requested type and extras are merged into the session profile, which may be the
            // very object the framework passed to createCallSession.
            callProfile.updateCallType(profile);
            callProfile.updateCallExtras(profile);
            if (profile.getMediaProfile() != null && callProfile.getMediaProfile() != null) {
                callProfile.getMediaProfile().copyFrom(profile.getMediaProfile());
            }

        }

        // 2. Mark the active profile as IMS over LTE.
        callProfile.setCallExtraInt(
                ImsCallProfile.EXTRA_CALL_NETWORK_TYPE,
                TelephonyManager.NETWORK_TYPE_LTE);

        // 3. Map OIR to the value passed to the engine and read call_domain.
        final int oir = callProfile.getCallExtraInt("oir", ImsCallProfile.OIR_DEFAULT);
        // OIR mapping for the engine: restricted gives 1, not restricted gives 2, and anything
        // else, including OIR_DEFAULT, gives 0. For example, a profile with oir set to
        // OIR_PRESENTATION_RESTRICTED starts the call with rilOir 1.
        final int rilOir = oir == ImsCallProfile.OIR_PRESENTATION_RESTRICTED ? 1
                : oir == ImsCallProfile.OIR_PRESENTATION_NOT_RESTRICTED ? 2 : 0;
        // call_domain defaults to 2 when the extra is absent, and otherwise is passed through
        // unchanged.
        final int callDomain = callProfile.getCallExtraInt(
                "call_domain", RilImsWire.IMS_CALL_DOMAIN_PS);

        handle.startOutgoing(calleeNumber, rilOir, callDomain);
    }

    /* ------------------------------------------------------------------ */
    /* Call answer/reject/terminate                                       */
    /* ------------------------------------------------------------------ */

    @Override
    public void accept(final int callType, final ImsStreamMediaProfile streamProfile) {
        // Project accepted audio media onto the active profile.
        if (streamProfile != null && callProfile.getMediaProfile() != null) {
            callProfile.getMediaProfile().copyFrom(streamProfile);
        }
        handle.acceptIncoming();
    }

    @Override
    public void reject(final int reason) {
        handle.rejectIncoming(reason);
    }

    @Override
    public void terminate(final int reason) {
        handle.terminate(reason);
    }

    /* ------------------------------------------------------------------ */
    /* Hold/resume                                                        */
    /* ------------------------------------------------------------------ */

    @Override
    public void hold(final ImsStreamMediaProfile streamProfile) {
        handle.hold();
    }

    @Override
    public void resume(final ImsStreamMediaProfile streamProfile) {
        handle.resume();
    }

    /* ------------------------------------------------------------------ */
    /* DTMF                                                               */
    /* ------------------------------------------------------------------ */

    @Override
    public void sendDtmf(final char dtmfChar, final android.os.Message result) {
        // The framework's result message is completed only when the engine runs this callback, not
        // when sendDtmf returns.
        handle.sendDtmf(dtmfChar, () -> completeDtmfMessage(result));
    }

    @Override
    public void startDtmf(final char dtmfChar) {
        handle.startDtmf(dtmfChar);
    }

    @Override
    public void stopDtmf() {
        handle.stopDtmf();
    }

    /**
     * Completes a framework DTMF result in one of two ways. With a replyTo messenger it sends a
     * fresh reply that copies only what, arg1 and arg2, then recycles that reply. Without one it
     * dispatches the original message to its target handler. A null result, or a message with
     * neither destination, does nothing. Any exception from sending is swallowed, so the engine's
     * callback never fails because of the reply.
     */
    private static void completeDtmfMessage(final Message result) {
        if (result == null) {
            return;
        }
        try {
            if (result.replyTo != null) {
                final Message reply = Message.obtain();
                reply.what = result.what;
                reply.arg1 = result.arg1;
                reply.arg2 = result.arg2;
                result.replyTo.send(reply);
                reply.recycle();
            } else if (result.getTarget() != null) {
                result.sendToTarget();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Engine callbacks; reposted to {@link #mainHandler} for framework
     * listener calls.
     */
    private final class CallbackBridge implements CallStateEngine.SessionCallbacks {

        /**
         * Reports an update only when a change matters. The identity extras and audio quality are
         * snapshotted before and after refreshing from the handle, with -1 standing for a missing
         * int extra or a missing media profile. The peer values are read back from the handle
         * inside the sync, not taken from these arguments.
         */
        @Override
        public void onCallProfileUpdated(final String number,
                                         final int numberPresentation,
                                         final String name,
                                         final int namePresentation,
                                         final int audioQuality,
                                         final int audioDirection,
                                         final boolean conference) {
            mainHandler.post(() -> {
                final String beforeOi = callProfile.getCallExtra("oi");
                final int beforeOir = callProfile.getCallExtraInt("oir", -1);
                final String beforeCna = callProfile.getCallExtra("cna");
                final int beforeCnap = callProfile.getCallExtraInt("cnap", -1);
                final int beforeAudioQuality = callProfile.getMediaProfile() != null
                        ? callProfile.getMediaProfile().getAudioQuality() : -1;

                syncProfileMetadataFromHandle(audioQuality, audioDirection);

                final String afterOi = callProfile.getCallExtra("oi");
                final int afterOir = callProfile.getCallExtraInt("oir", -1);
                final String afterCna = callProfile.getCallExtra("cna");
                final int afterCnap = callProfile.getCallExtraInt("cnap", -1);
                // Any difference in oi, oir, cna or cnap counts. For example, an incoming call
                // whose handle now reports a name where cna used to be empty counts as a change.
                final boolean routingChanged = !Objects.equals(beforeOi, afterOi)
                        || beforeOir != afterOir
                        || !Objects.equals(beforeCna, afterCna)
                        || beforeCnap != afterCnap;
                // Compared with the requested quality rather than the value after the sync, since
                // the sync has just overwritten the stored one.
                final boolean audioStarted = beforeAudioQuality != audioQuality;
                final int state = handle.getSessionState();
                final boolean activeCall = state == ImsCallSessionImplBase.State.INITIATED
                        || state == ImsCallSessionImplBase.State.NEGOTIATING
                        || state == ImsCallSessionImplBase.State.ESTABLISHING
                        || state == ImsCallSessionImplBase.State.ESTABLISHED;

                // && binds tighter than ||, so an identity change is reported in any of the four
                // active states, but an audio change only once ESTABLISHED. For example, in
                // ESTABLISHING a change of quality alone away from AMR-WB sends nothing, while the
                // same change in ESTABLISHED sends callSessionUpdated. Outside these states
                // nothing is sent at all.
                if (activeCall && (routingChanged
                        || audioStarted && state == ImsCallSessionImplBase.State.ESTABLISHED)) {
                    // The listener is read once into a local, so a concurrent close cannot null it
                    // between the check and the call. Every callback below follows the same
                    // pattern.
                    final ImsCallSessionListener l = sessionListener;
                    if (l != null) {
                        l.callSessionUpdated(callProfile);
                    }
                }
            });
        }

        @Override
        public void onProgressing(final int audioQuality, final int audioDirection) {
            // Refreshes the profiles before reporting progress. The listener receives a new media
            // profile built from the same values, not the stored one.
            mainHandler.post(() -> {
                syncProfileMetadataFromHandle(audioQuality, audioDirection);
                final ImsCallSessionListener l = sessionListener;
                if (l != null) {
                    l.callSessionProgressing(buildAudioMediaProfile(audioQuality, audioDirection));
                }
            });
        }

        @Override
        public void onInitiated(final int audioQuality) {
            mainHandler.post(() -> {
                // Initiation always refreshes with send-receive direction, whatever direction
                // progressing used before.
                syncProfileMetadataFromHandle(audioQuality, ImsStreamMediaProfile.DIRECTION_SEND_RECEIVE);
                final ImsCallSessionListener l = sessionListener;
                if (l != null) {
                    l.callSessionInitiated(callProfile);
                }
            });
        }

        @Override
        public void onInitiatedFailed(final int reasonCode,
                                      final int extraCode,
                                      final String message) {
            // The engine's reason, extra code and message go unchanged into an ImsReasonInfo. The
            // profiles are not refreshed first.
            mainHandler.post(() -> {
                final ImsCallSessionListener l = sessionListener;
                if (l != null) {
                    l.callSessionInitiatedFailed(
                            new ImsReasonInfo(reasonCode, extraCode, message));
                }
            });
        }

        @Override
        public void onTerminated(final int reasonCode,
                                 final int extraCode,
                                 final String message) {
            mainHandler.post(() -> {
                final ImsCallSessionListener l = sessionListener;
                if (l != null) {
                    l.callSessionTerminated(
                            new ImsReasonInfo(reasonCode, extraCode, message));
                }
            });
        }

        @Override
        public void onHeld() {
            // Hold and resume outcomes pass the session profile as it stands. Nothing is resynced
            // from the handle.
            mainHandler.post(() -> {
                final ImsCallSessionListener l = sessionListener;
                if (l != null) l.callSessionHeld(callProfile);
            });
        }

        @Override
        public void onHoldFailed(final int reasonCode,
                                 final int extraCode,
                                 final String message) {
            mainHandler.post(() -> {
                final ImsCallSessionListener l = sessionListener;
                if (l != null) {
                    l.callSessionHoldFailed(
                            new ImsReasonInfo(reasonCode, extraCode, message));
                }
            });
        }

        @Override
        public void onHoldReceived() {
            mainHandler.post(() -> {
                final ImsCallSessionListener l = sessionListener;
                if (l != null) l.callSessionHoldReceived(callProfile);
            });
        }

        @Override
        public void onResumed() {
            mainHandler.post(() -> {
                final ImsCallSessionListener l = sessionListener;
                if (l != null) l.callSessionResumed(callProfile);
            });
        }

        @Override
        public void onResumeFailed(final int reasonCode,
                                   final int extraCode,
                                   final String message) {
            mainHandler.post(() -> {
                final ImsCallSessionListener l = sessionListener;
                if (l != null) {
                    l.callSessionResumeFailed(
                            new ImsReasonInfo(reasonCode, extraCode, message));
                }
            });
        }

        @Override
        public void onResumeReceived() {
            mainHandler.post(() -> {
                final ImsCallSessionListener l = sessionListener;
                if (l != null) l.callSessionResumeReceived(callProfile);
            });
        }

        @Override
        public void onMultipartyStateChanged(final boolean isMultiparty) {
            mainHandler.post(() -> {
                final ImsCallSessionListener l = sessionListener;
                if (l != null) l.callSessionMultipartyStateChanged(isMultiparty);
            });
        }

        @Override
        public void onSuppServiceReceived(final RilImsWire.SuppSvcInfo info) {
            // A null info is dropped. A non-empty history string becomes a one-element array, and
            // a null or empty one becomes an empty array.
            mainHandler.post(() -> {
                final ImsCallSessionListener l = sessionListener;
                if (l != null && info != null) {
                    final String[] historyInfo = info.historyInfo != null && !info.historyInfo.isEmpty()
                            ? new String[] {info.historyInfo}
                            : new String[0];
                    l.callSessionSuppServiceReceived(new ImsSuppServiceNotification(
                            info.notificationType,
                            info.code,
                            info.index,
                            info.type,
                            info.number,
                            historyInfo));
                }
            });
        }
    }

}
