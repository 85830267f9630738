/* Stand-in for the OpenVPN for Android library: hands the engine's state changes to listeners. */
package de.blinkt.openvpn.core;

import android.content.Intent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();

    private VpnStatus() {
    }

    /**
     * Unlike the library, a newly added listener is not sent the last state.
     */
    public static void addStateListener(StateListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void updateStateString(String state, String message, ConnectionStatus level) {
        for (StateListener l : listeners) l.updateState(state, message, 0, level, null);
    }

    public static void setConnectedVPN(String uuid) {
        for (StateListener l : listeners) l.setConnectedVPN(uuid);
    }
}
