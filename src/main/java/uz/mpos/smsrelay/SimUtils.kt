/*
 * Reads the device's active SIM subscriptions when phone-state permission allows and turns them
 * into labeled choices, optionally with each SIM's own number. It also picks an SmsManager for a
 * chosen subscription. Both listing functions go through activeSubscriptions and label, so a SIM
 * is named the same way in every list.
 */
package uz.mpos.smsrelay

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat

data class SimOption(val subscriptionId: Int, val label: String)

data class SimNumberOption(val subscriptionId: Int, val phoneNumber: String, val label: String)

object SimUtils {
    /** The active SIMs; empty when none can be read or READ_PHONE_STATE is not granted yet. */
    fun listSimOptions(context: Context): List<SimOption> =
        activeSubscriptions(context).map { SimOption(it.subscriptionId, label(it)) }

    /** The active SIMs whose own phone number is known (it takes READ_PHONE_NUMBERS to read it). */
    fun listSimsWithKnownNumber(context: Context): List<SimNumberOption> {
        val manager = context.getSystemService(SubscriptionManager::class.java)
        return activeSubscriptions(context).mapNotNull { info ->
            val number = try {
                // On API 33 and later the number is read through SubscriptionManager, and older
                // releases use the deprecated field on SubscriptionInfo. A refused permission
                // gives null, which drops the SIM from the result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    manager.getPhoneNumber(info.subscriptionId)
                } else {
                    @Suppress("DEPRECATION") info.number
                }
            } catch (e: SecurityException) {
                null
            }
            if (number.isNullOrBlank()) null else SimNumberOption(info.subscriptionId, number, "${label(info)}: $number")
        }
    }

    /** The SmsManager of the SIM, or of the default SMS SIM for -1. */
    @Suppress("DEPRECATION")
    fun getSmsManager(subscriptionId: Int): SmsManager = SmsManager.getSmsManagerForSubscriptionId(
        if (subscriptionId == -1) SmsManager.getDefaultSmsSubscriptionId() else subscriptionId,
    )

    private fun activeSubscriptions(context: Context): List<SubscriptionInfo> {
        if (!granted(context, Manifest.permission.READ_PHONE_STATE)) return emptyList()
        return try {
            // Either the service or its list may be null, and both cases become an empty list.
            context.getSystemService(SubscriptionManager::class.java)?.activeSubscriptionInfoList.orEmpty()
        } catch (e: SecurityException) {
            emptyList()
        }
    }

    private fun label(info: SubscriptionInfo): String {
        val name = info.displayName?.toString()
        // Slot indexes start at zero: slot 1 with display name Work gives "SIM 2 (Work)", and with
        // a blank name just "SIM 2".
        val slot = "SIM ${info.simSlotIndex + 1}"
        return if (name.isNullOrBlank()) slot else "$slot ($name)"
    }

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
