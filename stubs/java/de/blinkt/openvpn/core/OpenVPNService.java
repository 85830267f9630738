/*
 * Stand-in for the OpenVPN for Android library's service: runs the engine stand-in for the profile
 * it is started with and reports through VpnStatus; bound with START_SERVICE it can be stopped.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    private TunnelEngine engine;

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            // Ignores replaceConnection and returns true even when no engine runs, while the
            // library's service hands the flag to its management connection and returns false when
            // it has none.
            stopEngine();
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) return binder;
        return super.onBind(intent);
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : ProfileManager.get(intent.getStringExtra(VPNLaunchHelper.EXTRA_PROFILE));
        if (profile == null) return START_NOT_STICKY;
        stopEngine();
        engine = new TunnelEngine(profile.mServerName, profile.mServerPort, profile.mUsername, profile.mPassword,
                (state, message, level) -> {
                    VpnStatus.updateStateString(state, message, level);
                    if (level == ConnectionStatus.LEVEL_CONNECTED) VpnStatus.setConnectedVPN(profile.getUUIDString());
                });
        engine.start();
        return START_NOT_STICKY;
    }

    private synchronized void stopEngine() {
        if (engine != null) engine.stop();
        engine = null;
    }

    @Override
    public void onDestroy() {
        stopEngine();
        super.onDestroy();
    }
}
