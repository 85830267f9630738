/*
 * Stand-in for the OpenVPN for Android library (no registry serves it): a connection profile with
 * only the fields that the app and the other stand-in classes use.
 */
package de.blinkt.openvpn;

import android.content.Context;
import java.util.UUID;

public class VpnProfile {
    public static final int TYPE_CERTIFICATES = 0;
    public static final int TYPE_PKCS12 = 1;
    public static final int TYPE_KEYSTORE = 2;
    public static final int TYPE_USERPASS = 3;
    public static final int TYPE_USERPASS_CERTIFICATES = 5;
    public static final int TYPE_USERPASS_PKCS12 = 6;
    public static final int TYPE_USERPASS_KEYSTORE = 7;

    public String mName = "";
    public String mServerName = "";
    public int mServerPort = 1194;
    public String mCaFilename = "";
    public String mClientCertFilename = "";
    public String mClientKeyFilename = "";
    public String mRemoteCN = "";
    public boolean mCheckRemoteCN = true;
    public boolean mOverrideDNS;
    public boolean mAllowLocalLAN;
    public String mUsername = "";
    public String mPassword = "";
    public int mAuthenticationType = TYPE_CERTIFICATES;
    public final UUID mUuid = UUID.randomUUID();

    public String getUUIDString() {
        return mUuid.toString();
    }

    boolean usesUserPass() {
        return mAuthenticationType == TYPE_USERPASS || mAuthenticationType >= TYPE_USERPASS_CERTIFICATES;
    }

    /** A string resource id: no_error_found when the profile can be started. */
    public int checkProfile(Context context) {
        // Checks only the remote and the username, while the library's checkProfile also tests
        // other settings such as certificates and keystore.
        if (mServerName == null || mServerName.isEmpty()) return R.string.no_remote_defined;
        if (usesUserPass() && (mUsername == null || mUsername.isEmpty())) return R.string.no_username;
        return R.string.no_error_found;
    }
}
