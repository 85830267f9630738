/* Stand-in for the OpenVPN for Android app's API: the status callback a client registers. */
package de.blinkt.openvpn.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IOpenVPNStatusCallback extends IInterface {
    void newStatus(String uuid, String state, String message, String level);

    /**
     * Attaches no descriptor, unlike a generated AIDL stub.
     */
    abstract class Stub extends Binder implements IOpenVPNStatusCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
