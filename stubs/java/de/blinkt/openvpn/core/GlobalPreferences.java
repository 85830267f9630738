/* Stand-in for the OpenVPN for Android library: the three global switches the app sets at start. */
package de.blinkt.openvpn.core;

public final class GlobalPreferences {
    private static boolean[] flags = new boolean[3];

    private GlobalPreferences() {
    }

    public static void setInstance(boolean first, boolean second, boolean third) {
        flags = new boolean[] {first, second, third};
    }
}
