/*
 * Stand-in for the OpenVPN engine (a device-level tunnel process, not rebuilt here). It opens a
 * TCP connection to the profile's remote, sends the username and the password as two lines and
 * reads one line back: OK means connected, AUTH_FAILED a refused login. It carries no traffic.
 */
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class TunnelEngine {
    public interface Listener {
        void onState(String state, String message, ConnectionStatus level);
    }

    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final Listener listener;
    private volatile Socket socket;
    private volatile boolean stopped;

    public TunnelEngine(String host, int port, String username, String password, Listener listener) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.listener = listener;
    }

    public void start() {
        new Thread(this::run, "tunnel-engine").start();
    }

    private void run() {
        listener.onState("CONNECTING", "connecting to " + host + ":" + port, ConnectionStatus.LEVEL_START);
        try (Socket s = new Socket()) {
            socket = s;
            s.connect(new InetSocketAddress(host, port), 10_000);
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            out.write(username + "\n" + password + "\n");
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String answer = String.valueOf(in.readLine()).trim();
            if (answer.equals("OK")) {
                listener.onState("CONNECTED", "connected to " + host + ":" + port, ConnectionStatus.LEVEL_CONNECTED);
                // The session lasts until the server closes it or stop() closes the socket.
                while (in.readLine() != null) { }
                if (!stopped) listener.onState("NOPROCESS", "server closed the session", ConnectionStatus.LEVEL_NOTCONNECTED);
            } else if (answer.equals("AUTH_FAILED")) {
                listener.onState("AUTH_FAILED", "authentication failed", ConnectionStatus.LEVEL_AUTH_FAILED);
            } else {
                listener.onState("NOPROCESS", "unexpected answer: " + answer, ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        } catch (Exception e) {
            if (!stopped) listener.onState(String.valueOf(e.getMessage()), e.toString(), ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }

    public void stop() {
        stopped = true;
        try {
            Socket s = socket;
            if (s != null) s.close();
        } catch (Exception ignored) {
        }
        listener.onState("NOPROCESS", "stopped", ConnectionStatus.LEVEL_NOTCONNECTED);
    }
}
