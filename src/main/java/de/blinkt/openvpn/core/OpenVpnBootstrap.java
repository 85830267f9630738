/*
 * Runs the VPN core's one-time setup: the first call sets global preferences, creates the
 * notification channels and starts a status listener on the application context, then sets a
 * static flag so later calls return at once. Being synchronized, concurrent first calls cannot
 * both run setup.
 */
package de.blinkt.openvpn.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

import de.blinkt.openvpn.R;

/**
 * Initializes preferences, the status listener and the notification channels once.
 */
public final class OpenVpnBootstrap {

    private static boolean started;

    private OpenVpnBootstrap() {
    }

    public static synchronized void ensureInit(Context context) {
        if (started) return;
        Context app = context.getApplicationContext();
        GlobalPreferences.setInstance(false, false, false);
        createNotificationChannels(app);
        new StatusListener().init(app);
        // Set only after every step succeeds, so if one throws, the flag stays false and the next
        // call retries the whole setup.
        started = true;
    }

    private static void createNotificationChannels(Context context) {
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the notification service no channels are made, but init still goes on and marks
        // itself started.
        if (nm == null) return;

        // Importance rises across the three channels: MIN for background, LOW for status, HIGH for
        // user requests, the only one with vibration.
        NotificationChannel bg = new NotificationChannel(
                "openvpn_bg",
                context.getString(R.string.channel_name_background),
                NotificationManager.IMPORTANCE_MIN
        );
        bg.setDescription(context.getString(R.string.channel_description_background));
        bg.enableLights(false);
        bg.setLightColor(Color.DKGRAY);
        nm.createNotificationChannel(bg);

        NotificationChannel status = new NotificationChannel(
                "openvpn_newstat",
                context.getString(R.string.channel_name_status),
                NotificationManager.IMPORTANCE_LOW
        );
        status.setDescription(context.getString(R.string.channel_description_status));
        status.enableLights(true);
        status.setLightColor(Color.BLUE);
        nm.createNotificationChannel(status);

        NotificationChannel userReq = new NotificationChannel(
                "openvpn_userreq",
                context.getString(R.string.channel_name_userreq),
                NotificationManager.IMPORTANCE_HIGH
        );
        userReq.setDescription(context.getString(R.string.channel_description_userreq));
        userReq.enableVibration(true);
        userReq.setLightColor(Color.CYAN);
        nm.createNotificationChannel(userReq);
    }
}
