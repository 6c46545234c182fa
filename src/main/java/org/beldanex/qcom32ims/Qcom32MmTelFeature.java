/*
 * Exposes the engine's voice-over-LTE capability to the framework and creates call sessions for
 * it. Capability requests from the framework toggle the engine's configured flag. The current
 * capability is then published and the state sync callback is queued on the main handler, and
 * onFeatureReady queues that same callback. Outgoing sessions come from the engine when the
 * framework asks for them, and incoming ones are handed over through dispatchIncomingCall. The
 * ready flag is raised in the constructor, by markReadyPostSetup and by onFeatureReady, and
 * lowered only by onFeatureRemoved.
 */
package org.beldanex.qcom32ims;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.telephony.ims.ImsCallProfile;
import android.telephony.ims.feature.CapabilityChangeRequest;
import android.telephony.ims.feature.ImsFeature;
import android.telephony.ims.feature.MmTelFeature;
import android.telephony.ims.stub.ImsCallSessionImplBase;
import android.telephony.ims.stub.ImsRegistrationImplBase;

import java.util.List;

/**
 * {@link MmTelFeature} subclass for Qcom32 voice IMS.
 *
 * <p>Publishes the engine's voice capability state, hands incoming and
 * outgoing call sessions to the framework and runs the state sync callback
 * when capabilities change or the feature becomes ready.
 */
public final class Qcom32MmTelFeature extends MmTelFeature {

    private final Context context;
    private final CallStateEngine engine;
    private final Handler mainHandler;
    private final Runnable stateSyncCallback;
    /**
     * Combined with the feature state in isFeatureReadyCalled. Only onFeatureRemoved clears it.
     */
    private volatile boolean featureReadyActive;

    Qcom32MmTelFeature(final Context context,
                       final CallStateEngine engine,
                       final Handler mainHandler,
                       final Runnable stateSyncCallback) {
        this.context = context;
        this.engine = engine;
        this.mainHandler = mainHandler;
        this.stateSyncCallback = stateSyncCallback;

        // Pre-start IMS voice ready bootstrap.
        setFeatureState(ImsFeature.STATE_READY);
        featureReadyActive = true;
    }

    /** Re-asserts STATE_READY after setup. */
    void markReadyPostSetup() {
        setFeatureState(ImsFeature.STATE_READY);
        featureReadyActive = true;
    }

    boolean isFeatureReadyCalled() {
        // After onFeatureRemoved this returns false, even if the feature state still reads READY.
        return featureReadyActive && getFeatureState() == ImsFeature.STATE_READY;
    }

    void publishCurrentCapabilities() {
        // Starts empty, so when the engine is not ready the framework is told that no capability
        // is available rather than keeping an older value.
        final MmTelFeature.MmTelCapabilities caps = new MmTelFeature.MmTelCapabilities();
        if (engine.isVoiceImsReady()) {
            caps.addCapabilities(MmTelFeature.MmTelCapabilities.CAPABILITY_TYPE_VOICE);
        }
        try {
            // Notification failures are swallowed, so this method never throws when it runs from a
            // main-handler post.
            notifyCapabilitiesStatusChanged(caps);
        } catch (final Exception ignored) {
        }
    }

    /** Hops to the main handler before notifying the framework. */
    void dispatchIncomingCall(final CallStateEngine.SessionHandle handle,
                              final boolean isWaiting) {
        // The session is built on the main handler, the same thread its callbacks use, and
        // reported with extras marking it as neither USSD nor an unknown call.
        mainHandler.post(() -> {
            final ImsCallProfile defaultVoiceProfile =
                    Qcom32CallSession.buildDefaultVoiceProfile(
                    ImsCallProfile.SERVICE_TYPE_NORMAL,
                    ImsCallProfile.CALL_TYPE_VOICE);
            final Qcom32CallSession profileSession =
                    new Qcom32CallSession(handle, defaultVoiceProfile, mainHandler);

            final Bundle extras = new Bundle();
            extras.putBoolean(
                    "android.telephony.ims.feature.extra.IS_USSD", false);
            extras.putBoolean(
                    "android.telephony.ims.feature.extra.IS_UNKNOWN_CALL", false);
            notifyIncomingCall(profileSession, extras);
        });
    }

    @Override
    public boolean queryCapabilityConfiguration(final int capability, final int radioTech) {
        // Only voice over LTE can report as configured. Every other capability and radio pair
        // returns false.
        if (capability == MmTelFeature.MmTelCapabilities.CAPABILITY_TYPE_VOICE
                && radioTech == ImsRegistrationImplBase.REGISTRATION_TECH_LTE) {
            return engine.isVoiceCapabilityConfigured();
        }
        return false;
    }

    @Override
    public void changeEnabledCapabilities(final CapabilityChangeRequest request,
                                          final ImsFeature.CapabilityCallbackProxy cb) {
        // A null request changes nothing and triggers neither a publish nor a sync.
        if (request == null) return;

        // Disables are applied before enables, so a request that both disables and enables voice
        // over LTE leaves it configured.
        final List<CapabilityChangeRequest.CapabilityPair> disables =
                request.getCapabilitiesToDisable();
        if (disables != null) {
            for (final CapabilityChangeRequest.CapabilityPair c : disables) {
                if (c.getCapability()
                        == MmTelFeature.MmTelCapabilities.CAPABILITY_TYPE_VOICE
                        && c.getRadioTech()
                        == ImsRegistrationImplBase.REGISTRATION_TECH_LTE) {
                    engine.setVoiceCapabilityConfigured(false);
                }
            }
        }
        final List<CapabilityChangeRequest.CapabilityPair> enables =
                request.getCapabilitiesToEnable();
        if (enables != null) {
            for (final CapabilityChangeRequest.CapabilityPair c : enables) {
                if (c.getCapability()
                        == MmTelFeature.MmTelCapabilities.CAPABILITY_TYPE_VOICE
                        && c.getRadioTech()
                        == ImsRegistrationImplBase.REGISTRATION_TECH_LTE) {
                    engine.setVoiceCapabilityConfigured(true);
                }
            }
        }

        // Publish the updated capability state and resync.
        mainHandler.post(this::publishCurrentCapabilities);
        // Both posts run after this method returns, in handler order: the publish first, then the
        // sync.
        if (stateSyncCallback != null) {
            mainHandler.post(stateSyncCallback);
        }
    }

    /** Build call profile consumed by framework service setup paths. */
    @Override
    public ImsCallProfile createCallProfile(final int serviceType, final int callType) {
        return Qcom32CallSession.buildDefaultVoiceProfile(serviceType, callType);
    }

    @Override
    public ImsCallSessionImplBase createCallSession(final ImsCallProfile profile) {
        // Each outgoing session gets a new engine handle. A null profile makes the session build
        // its own default voice profile.
        final CallStateEngine.SessionHandle handle = engine.createOutgoingSession();
        return new Qcom32CallSession(handle, profile, mainHandler);
    }

    @Override
    public int shouldProcessCall(final String[] numbers) {
        // Tell the engine whether any number is an emergency number;
        // lookup failures count as non-emergency.
        boolean containsEccNumber = false;
        try {
            if (numbers != null) {
                final TelephonyManager tm =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    for (final String n : numbers) {
                        if (n != null && tm.isEmergencyNumber(n)) {
                            containsEccNumber = true;
                            break;
                        }
                    }
                }
            }
        } catch (final Exception ignored) {
        }
        // Maps the engine's decision to the framework result: PROCESS_CALL_IMS when the engine
        // returns PROCESS_CALL_IMS, and PROCESS_CALL_CSFB for anything else.
        return engine.shouldProcessCall(numbers, containsEccNumber)
                == MmTelFeature.PROCESS_CALL_IMS ? MmTelFeature.PROCESS_CALL_IMS : MmTelFeature.PROCESS_CALL_CSFB;
    }

    @Override
    public void onFeatureReady() {
        featureReadyActive = true;
        setFeatureState(ImsFeature.STATE_READY);
        // Runs the sync once straight away and once more 250 ms later. A null callback skips both
        // runs.
        if (stateSyncCallback != null) {
            mainHandler.post(stateSyncCallback);
            mainHandler.postDelayed(stateSyncCallback, 250);
        }
    }

    @Override
    public void onFeatureRemoved() {
        featureReadyActive = false;
    }
}
