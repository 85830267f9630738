/*
 * Stand-in for the OpenVPN for Android library's .ovpn parser: reads the directives and inline
 * blocks that a client profile uses and refuses any other line, as OpenVPN does.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigParser {
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    /** Directives accepted without effect on the profile. */
    private static final Set<String> IGNORED = new HashSet<>(Arrays.asList(
            "client", "dev", "dev-type", "nobind", "persist-key", "persist-tun", "resolv-retry", "verb", "mute",
            "comp-lzo", "compress", "allow-compression", "setenv", "reneg-sec", "auth-nocache", "pull", "tls-client",
            "redirect-gateway", "dhcp-option", "route", "float", "explicit-exit-notify", "keepalive", "ping",
            "ping-restart", "connect-retry", "connect-timeout", "sndbuf", "rcvbuf", "tun-mtu", "mssfix", "topology",
            "remote-random", "server-poll-timeout", "tls-version-min", "tls-cipher", "remote-cert-tls",
            "ns-cert-type", "key-direction", "tls-auth", "tls-crypt", "auth", "data-ciphers", "data-ciphers-fallback",
            "mute-replay-warnings", "block-outside-dns", "user", "group"));
    /** Directives that need at least one argument. */
    private static final Set<String> NEED_ARGUMENT = new HashSet<>(Arrays.asList(
            "remote", "proto", "port", "cipher", "verify-x509-name", "dev", "ca", "cert", "key"));

    private final Map<String, String> inline = new HashMap<>();
    private final Map<String, List<String>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        int number = 0;
        while ((line = in.readLine()) != null) {
            number++;
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#") || text.startsWith(";")) continue;
            if (text.startsWith("<") && text.endsWith(">") && !text.startsWith("</")) {
                String tag = text.substring(1, text.length() - 1);
                StringBuilder body = new StringBuilder();
                String inner;
                while ((inner = in.readLine()) != null && !inner.trim().equals("</" + tag + ">")) {
                    body.append(inner).append('\n');
                }
                if (inner == null) throw new ConfigParseError("Missing </" + tag + "> for the block at line " + number);
                inline.put(tag, body.toString());
                continue;
            }
            // Splits on whitespace only, so quoted arguments keep their quotes and break at
            // spaces, while the library's parser reads quoted and escaped arguments.
            List<String> words = Arrays.asList(text.split("\\s+"));
            String name = words.get(0).toLowerCase();
            if (NEED_ARGUMENT.contains(name) && words.size() < 2) {
                throw new ConfigParseError("Missing parameter for " + name + " in line " + number);
            }
            if (!NEED_ARGUMENT.contains(name) && !IGNORED.contains(name) && !name.equals("auth-user-pass")) {
                throw new ConfigParseError("Unrecognized option in line " + number + ": " + text);
            }
            // The first remote line counts, as with a single connection entry.
            if (!options.containsKey(name)) options.put(name, words);
        }
    }

    /**
     * proto and cipher lines pass the argument check but set nothing on the profile, while the
     * library's converter carries them into the profile.
     */
    public VpnProfile convertProfile() throws ConfigParseError {
        VpnProfile p = new VpnProfile();
        List<String> port = options.get("port");
        if (port != null) p.mServerPort = parsePort(port.get(1));
        List<String> remote = options.get("remote");
        if (remote != null) {
            p.mServerName = remote.get(1);
            if (remote.size() > 2) p.mServerPort = parsePort(remote.get(2));
        }
        List<String> x509 = options.get("verify-x509-name");
        if (x509 != null) {
            p.mRemoteCN = x509.get(1);
            p.mCheckRemoteCN = true;
        }
        p.mCaFilename = value("ca");
        p.mClientCertFilename = value("cert");
        p.mClientKeyFilename = value("key");

        String credentials = inline.get("auth-user-pass");
        boolean userPass = credentials != null || options.containsKey("auth-user-pass");
        if (credentials != null) {
            String[] lines = credentials.split("\n", -1);
            p.mUsername = lines[0].trim();
            p.mPassword = lines.length > 1 ? lines[1] : "";
        }
        boolean certificates = !p.mClientCertFilename.isEmpty() && !p.mClientKeyFilename.isEmpty();
        if (userPass) {
            p.mAuthenticationType = certificates ? VpnProfile.TYPE_USERPASS_CERTIFICATES : VpnProfile.TYPE_USERPASS;
        } else {
            p.mAuthenticationType = VpnProfile.TYPE_CERTIFICATES;
        }
        return p;
    }

    /** An inline block's text, or the file name that the directive gives. */
    private String value(String name) {
        if (inline.containsKey(name)) return inline.get(name);
        List<String> words = options.get(name);
        return words == null ? "" : words.get(1);
    }

    private static int parsePort(String text) throws ConfigParseError {
        try {
            int port = Integer.parseInt(text);
            if (port > 0 && port < 65536) return port;
        } catch (NumberFormatException ignored) {
        }
        throw new ConfigParseError("Invalid port: " + text);
    }
}
