/*
 * Keeps a foreground service running that reports VPN status to the app repository every 20
 * seconds. onStartCommand posts the notification and launches a single coroutine loop on the IO
 * dispatcher. Each pass checks the connection and sends a connected heartbeat. When the link is
 * down after a connected report was accepted, the loop sends one disconnected heartbeat and stops
 * the service. The companion start and stop methods drive the service through intents.
 */
package com.torrolio.vpn.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.torrolio.vpn.MainActivity
import com.torrolio.vpn.R
import com.torrolio.vpn.TorrolioVpnApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PanelHeartbeatService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loopJob: Job? = null
    /**
     * Holds the last status the panel accepted; it is reset on every start, so a new session must
     * report connected again before a disconnect can be sent.
     */
    private var lastReported: String = ""

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopLoop()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // Called straight away because start() uses startForegroundService, which requires the
        // service to enter the foreground promptly.
        startForeground(NOTIFICATION_ID, buildNotification())
        lastReported = ""
        startLoop()
        return START_STICKY
    }

    override fun onDestroy() {
        stopLoop()
        scope.cancel()
        super.onDestroy()
    }

    private fun startLoop() {
        // A repeated start command while the loop is running keeps that loop rather than launching
        // a second one.
        if (loopJob?.isActive == true) return
        loopJob = scope.launch {
            val repo = (application as TorrolioVpnApp).repository
            while (isActive) {
                // An exception in the status check or the profile lookup counts as not connected
                // or no profile, so these failures do not end the loop.
                val vpnConnected = runCatching { VpnConnector.isConnected(this@PanelHeartbeatService) }.getOrDefault(false)
                val profile = runCatching { repo.selectedProfile() }.getOrNull()

                if (vpnConnected) {
                    // lastReported becomes connected only when sendHeartbeat returns true; a false
                    // result or an exception leaves it as it was.
                    if (runCatching { repo.sendHeartbeat("connected", profile) }.getOrDefault(false)) {
                        lastReported = "connected"
                    }
                } else if (lastReported == "connected") {
                    // Report the disconnect once, then shut the service down
                    runCatching { repo.sendHeartbeat("disconnected", profile) }
                    // The disconnect result is ignored, and the service stops whether or not the
                    // send succeeded.
                    lastReported = "disconnected"
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    return@launch
                }

                // Because each pass waits 20 s, a dropped link is noticed up to about 20 s after
                // it happens.
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    private fun stopLoop() {
        loopJob?.cancel()
        loopJob = null
    }

    /**
     * Runs on each onCreate; creating a channel again with the same id only updates its name and
     * description.
     */
    private fun ensureChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.vpn_channel),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.vpn_monitor_text)
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification() =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.vpn_monitor_title))
            .setContentText(getString(R.string.vpn_monitor_text))
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()

    companion object {
        private const val CHANNEL_ID = "torrolio_panel_heartbeat"
        private const val NOTIFICATION_ID = 4207
        private const val HEARTBEAT_INTERVAL_MS = 20_000L
        private const val ACTION_STOP = "com.torrolio.vpn.action.STOP_HEARTBEAT"

        fun start(context: Context) {
            val intent = Intent(context, PanelHeartbeatService::class.java)
            context.startForegroundService(intent)
        }

        // Sends the stop action, which cancels the loop and ends the service without sending a
        // disconnect heartbeat.
        fun stop(context: Context) {
            val intent = Intent(context, PanelHeartbeatService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }
    }
}
