/*
 * STAND-IN Robolectric shadows for the parts of the phone process that Robolectric leaves out:
 * the carrier config loader's persistent override, the allowed network types and radio power of
 * TelephonyManager (the radio is the radio daemon stand-in's), and the advanced calling setting
 * of ImsMmTelManager. Compiled with the tests only.
 */
package org.beldanex.qcom32ims.stubs;

import android.os.PersistableBundle;
import android.telephony.CarrierConfigManager;
import android.telephony.TelephonyManager;
import android.telephony.ims.ImsMmTelManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCarrierConfigManager;
import org.robolectric.shadows.ShadowImsMmTelManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

public final class TelephonyStandIns {
    /** The mask of network mode 10 (LTE, CDMA, EvDo, GSM, WCDMA), as a fresh phone has. */
    public static final long DEFAULT_NETWORK_BITMASK = 316295L | 10360L;

    private TelephonyStandIns() {
    }

    @Implements(CarrierConfigManager.class)
    public static class CarrierConfigLoader extends ShadowCarrierConfigManager {
        /** Lays the override over the current config; a null bundle removes the override. */
        @Implementation
        protected void overrideConfig(int subId, PersistableBundle values, boolean persistent) {
            Map<Integer, PersistableBundle> overrides =
                    ReflectionHelpers.getStaticField(ShadowCarrierConfigManager.class, "overrideBundles");
            overrides.remove(subId);
            if (values != null) {
                PersistableBundle merged = new PersistableBundle(getConfigForSubId(subId));
                merged.putAll(values);
                overrideConfig(subId, merged);
            }
        }
    }

    @Implements(TelephonyManager.class)
    public static class Telephony extends ShadowTelephonyManager {
        private static final Map<Integer, Long> BITMASKS = new HashMap<>();
        @RealObject
        private TelephonyManager realManager;

        @Resetter
        public static void resetStandIn() {
            BITMASKS.clear();
        }

        private int subId() {
            return ReflectionHelpers.getField(realManager, "mSubId");
        }

        @Implementation
        protected long getPreferredNetworkTypeBitmask() {
            return BITMASKS.getOrDefault(subId(), DEFAULT_NETWORK_BITMASK);
        }

        @Implementation
        protected boolean setPreferredNetworkTypeBitmask(long bitmask) {
            BITMASKS.put(subId(), bitmask);
            return true;
        }

        @Implementation
        protected boolean setRadioPower(boolean on) {
            RildIms0StandIn daemon = RildIms0StandIn.current;
            if (daemon == null) return false;
            daemon.command(new String[] {"radio", on ? "on" : "off"});
            return true;
        }
    }

    @Implements(ImsMmTelManager.class)
    public static class ImsMmTel extends ShadowImsMmTelManager {
        private static final Set<Integer> ADVANCED_CALLING = new HashSet<>();

        @Resetter
        public static void resetStandIn() {
            ADVANCED_CALLING.clear();
        }

        @Implementation
        protected boolean isAdvancedCallingSettingEnabled() {
            return ADVANCED_CALLING.contains(getSubscriptionId());
        }

        @Implementation
        protected void setAdvancedCallingSettingEnabled(boolean enabled) {
            if (enabled) ADVANCED_CALLING.add(getSubscriptionId());
            else ADVANCED_CALLING.remove(getSubscriptionId());
        }
    }
}
