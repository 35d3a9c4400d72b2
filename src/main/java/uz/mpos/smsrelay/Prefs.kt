/*
 * Wraps the private "sms_relay" SharedPreferences file in typed properties with fixed defaults:
 * empty strings, -1 for the SIM and false for the flags.
 */
package uz.mpos.smsrelay

import android.content.Context

/** The app's settings, kept in SharedPreferences. */
class Prefs(context: Context) {
    /**
     * Every Prefs built on the same app context reaches the same shared object, so a write through
     * one instance is read by the others. apply() updates memory at once and writes to disk later.
     */
    private val prefs = context.getSharedPreferences("sms_relay", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = prefs.getString("server_url", "").orEmpty()
        set(value) = prefs.edit().putString("server_url", value).apply()

    var deviceToken: String
        get() = prefs.getString("device_token", "").orEmpty()
        set(value) = prefs.edit().putString("device_token", value).apply()

    /** -1 means no specific SIM: the default SmsManager sends. */
    var simSubscriptionId: Int
        get() = prefs.getInt("sim_subscription_id", -1)
        set(value) = prefs.edit().putInt("sim_subscription_id", value).apply()

    var autoStartEnabled: Boolean
        get() = prefs.getBoolean("auto_start", false)
        set(value) = prefs.edit().putBoolean("auto_start", value).apply()

    var serviceRunning: Boolean
        get() = prefs.getBoolean("service_running", false)
        set(value) = prefs.edit().putBoolean("service_running", value).apply()

    /**
     * Values made only of whitespace count as unset.
     */
    val isConfigured: Boolean
        get() = serverUrl.isNotBlank() && deviceToken.isNotBlank()
}

data class ServerOption(val label: String, val url: String)
