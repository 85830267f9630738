/* Stand-in for the OpenVPN for Android library: keeps the profile that the service is to start. */
package de.blinkt.openvpn.core;

import android.content.Context;
import de.blinkt.openvpn.VpnProfile;

public final class ProfileManager {
    /**
     * Holds one profile in memory, while the library's manager also holds the user's saved
     * profiles.
     */
    private static VpnProfile temporary;

    private ProfileManager() {
    }

    public static synchronized void setTemporaryProfile(Context context, VpnProfile profile) {
        temporary = profile;
    }

    static synchronized VpnProfile get(String uuid) {
        return temporary != null && temporary.getUUIDString().equals(uuid) ? temporary : null;
    }

    /** After a stop there is no profile left for the service to start. */
    public static synchronized void setConntectedVpnProfileDisconnected(Context context) {
        temporary = null;
    }
}
