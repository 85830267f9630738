/* Stand-in for the OpenVPN for Android app's API (an AIDL interface there): the calls the app makes. */
package de.blinkt.openvpn.api;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import java.util.List;

public interface IOpenVPNAPIService extends IInterface {
    List<APIVpnProfile> getProfiles();

    void startVPN(String inlineConfig);

    void removeProfile(String profileUUID);

    Intent prepare(String packageName);

    Intent prepareVPNService();

    void disconnect();

    void registerStatusCallback(IOpenVPNStatusCallback callback);

    abstract class Stub extends Binder implements IOpenVPNAPIService {
        private static final String DESCRIPTOR = "de.blinkt.openvpn.api.IOpenVPNAPIService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOpenVPNAPIService asInterface(IBinder binder) {
            // A binder from another process gives null here, while a generated AIDL stub wraps it
            // in a proxy.
            return binder == null ? null : (IOpenVPNAPIService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
