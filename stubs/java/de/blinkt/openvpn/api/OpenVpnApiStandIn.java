/*
 * Stand-in for the separate OpenVPN for Android app's API service, which a run or a test serves
 * for the bind intent of package de.blinkt.openvpn. It starts the same engine stand-in for an
 * inline config (its first remote line and its <auth-user-pass> block) and reports through the
 * registered callbacks. Access and VPN permission count as already granted in that app.
 */
package de.blinkt.openvpn.api;

import android.content.Intent;
import de.blinkt.openvpn.core.TunnelEngine;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenVpnApiStandIn extends IOpenVPNAPIService.Stub {
    private static final Pattern REMOTE = Pattern.compile("(?m)^\\s*remote\\s+(\\S+)(?:\\s+(\\d+))?");
    private static final Pattern CREDENTIALS = Pattern.compile("(?s)<auth-user-pass>\\n?([^\\n]*)\\n([^\\n]*)");

    private final List<IOpenVPNStatusCallback> callbacks = new CopyOnWriteArrayList<>();
    private TunnelEngine engine;

    /** This app keeps no stored profiles: configs come inline with startVPN. */
    @Override
    public List<APIVpnProfile> getProfiles() {
        return Collections.emptyList();
    }

    @Override
    public synchronized void startVPN(String inlineConfig) {
        disconnect();
        String uuid = UUID.randomUUID().toString();
        Matcher remote = REMOTE.matcher(inlineConfig);
        if (!remote.find()) {
            report(uuid, "NOPROCESS", "no remote in the config", "LEVEL_NOTCONNECTED");
            return;
        }
        Matcher credentials = CREDENTIALS.matcher(inlineConfig);
        boolean found = credentials.find();
        int port = remote.group(2) == null ? 1194 : Integer.parseInt(remote.group(2));
        engine = new TunnelEngine(remote.group(1), port, found ? credentials.group(1) : "", found ? credentials.group(2) : "",
                (state, message, level) -> report(uuid, state, message, level.name()));
        engine.start();
    }

    private void report(String uuid, String state, String message, String level) {
        for (IOpenVPNStatusCallback cb : callbacks) cb.newStatus(uuid, state, message, level);
    }

    /**
     * Does nothing here, while the app's service deletes the stored profile with this UUID.
     */
    @Override
    public void removeProfile(String profileUUID) {
    }

    @Override
    public Intent prepare(String packageName) {
        return null;
    }

    @Override
    public Intent prepareVPNService() {
        return null;
    }

    @Override
    public synchronized void disconnect() {
        if (engine != null) engine.stop();
        engine = null;
    }

    @Override
    public void registerStatusCallback(IOpenVPNStatusCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }
}
