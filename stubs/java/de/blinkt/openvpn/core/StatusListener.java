/* Stand-in for the OpenVPN for Android library: writes the engine's state changes to the log. */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StatusListener implements VpnStatus.StateListener {
    public void init(Context context) {
        VpnStatus.addStateListener(this);
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
        Log.i("OpenVPN", state + " " + level + " " + logmessage);
    }

    @Override
    public void setConnectedVPN(String uuid) {
        Log.i("OpenVPN", "connected profile " + uuid);
    }
}
