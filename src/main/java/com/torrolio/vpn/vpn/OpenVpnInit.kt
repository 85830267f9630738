/*
 * Performs the OpenVPN library setup once per process, using double-checked locking on a volatile
 * flag.
 */
package com.torrolio.vpn.vpn

import android.content.Context
import de.blinkt.openvpn.core.GlobalPreferences
import de.blinkt.openvpn.core.OpenVpnBootstrap

object OpenVpnInit {
    @Volatile
    private var done = false

    fun init(context: Context) {
        if (done) return
        synchronized(this) {
            // Checked again inside the lock so two racing callers cannot both run the setup.
            if (done) return
            GlobalPreferences.setInstance(false, false, false)
            OpenVpnBootstrap.ensureInit(context.applicationContext)
            done = true
        }
    }
}
