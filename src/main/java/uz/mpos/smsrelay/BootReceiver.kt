/*
 * On BOOT_COMPLETED, starts SmsPollingService as a foreground service, but only when autostart is
 * on and both the server URL and the device token are set.
 */
package uz.mpos.smsrelay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/** Starts the gateway after a boot when autostart is on and the app is configured. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast delivered to this receiver is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val prefs = Prefs(context)
        if (!prefs.autoStartEnabled || !prefs.isConfigured) return
        ContextCompat.startForegroundService(context, Intent(context, SmsPollingService::class.java))
        prefs.serviceRunning = true
    }
}
