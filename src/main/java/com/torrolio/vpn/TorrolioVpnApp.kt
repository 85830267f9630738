package com.torrolio.vpn

import android.app.Application
import android.util.Log
import com.torrolio.vpn.data.ProfileRepository
import com.torrolio.vpn.vpn.OpenVpnInit

class TorrolioVpnApp : Application() {

    /** Shared profile storage for the app. */
    lateinit var repository: ProfileRepository
        private set

    override fun onCreate() {
        super.onCreate()
        OpenVpnInit.init(this)
        // Log any uncaught exception before handing it to the previous handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            Log.e("TorrolioVpn", "Uncaught on ${thread.name}", error)
            // Forwarding keeps the default crash behaviour; when no earlier handler exists, the
            // error is only logged.
            previous?.uncaughtException(thread, error)
        }
        repository = ProfileRepository(this)
    }
}
