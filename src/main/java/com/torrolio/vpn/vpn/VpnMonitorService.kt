package com.torrolio.vpn.vpn

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** Service that stops itself as soon as it is started; it starts no tunnels. */
class VpnMonitorService : Service() {
    companion object {
        fun start(context: Context) { /* Intentionally does nothing. */ }
        fun stop(context: Context) { /* Intentionally does nothing. */ }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_NOT_STICKY means a killed process does not get this service recreated, so it stays
     * stopped.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopSelf()
        return START_NOT_STICKY
    }
}
