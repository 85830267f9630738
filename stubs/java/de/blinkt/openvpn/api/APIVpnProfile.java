/* Stand-in for the OpenVPN for Android app's API: a profile as the API lists it. */
package de.blinkt.openvpn.api;

/**
 * Not Parcelable here, unlike the app's class.
 */
public class APIVpnProfile {
    public final String mUUID;
    public final String mName;

    public APIVpnProfile(String uuid, String name) {
        mUUID = uuid;
        mName = name;
    }
}
