/*
 * Builds one report of all active SIMs, attaching a phone number where one is known, adds the
 * saved SIM choice (-1 for the default) and posts it to the server.
 */
package uz.mpos.smsrelay

import android.content.Context

object SimReporter {
    /** Sends the device's SIMs and the chosen one to the server; true when it answers 2xx. */
    suspend fun reportSims(context: Context, prefs: Prefs): Boolean = try {
        val numbers = SimUtils.listSimsWithKnownNumber(context).associate { it.subscriptionId to it.phoneNumber }
        val sims = SimUtils.listSimOptions(context).map { SimReport(it.subscriptionId, it.label, numbers[it.subscriptionId]) }
        ApiClient.create(prefs.serverUrl)
            .reportSims("Token ${prefs.deviceToken}", ReportSimsRequest(sims, prefs.simSubscriptionId))
            .isSuccessful
    } catch (e: Exception) {
        // Any failure, whether network or permission, just yields false.
        false
    }
}
