/* Stand-in for the OpenVPN for Android library: starts OpenVPNService for a profile. */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import de.blinkt.openvpn.VpnProfile;

public final class VPNLaunchHelper {
    static final String EXTRA_PROFILE = "de.blinkt.openvpn.profileUUID";

    private VPNLaunchHelper() {
    }

    /**
     * Ignores startReason and replace, which the library forwards to the service.
     */
    public static void startOpenVpn(VpnProfile profile, Context context, String startReason, boolean replace) {
        Intent intent = new Intent(context, OpenVPNService.class)
                .putExtra(EXTRA_PROFILE, profile.getUUIDString());
        context.startService(intent);
    }
}
