/*
 * Exercises RegistrationActivity: the permission request, the list of SIMs with a known number,
 * and the one-time-code flow. In that flow the server issues a code, the app texts it from the
 * chosen SIM to that SIM's own number, and the app verifies the code when the SMS comes back.
 * open() grants every permission and installs fake SIMs before building the activity, and
 * receiveSms injects an incoming SMS as a system broadcast.
 */
package uz.mpos.smsrelay

import android.Manifest
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import uz.mpos.smsrelay.TestServer.Companion.waitFor

@RunWith(RobolectricTestRunner::class)
class RegistrationActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = TestServer()
    private val number = "+998901234567"
    private lateinit var activity: RegistrationActivity

    @After
    fun tearDown() = server.close()

    /**
     * Each pair is a subscription id and an optional number. The slot is the id minus one, so id 2
     * is labeled "SIM 2".
     */
    private fun open(vararg sims: Pair<Int, String?>) {
        shadowOf(app).grantPermissions(
            Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS,
        )
        val manager = shadowOf(app.getSystemService(SubscriptionManager::class.java))
        manager.setActiveSubscriptionInfos(*sims.map { (id, number) ->
            number?.let { manager.setPhoneNumber(id, it) }
            SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(id - 1).buildSubscriptionInfo()
        }.toTypedArray())
        // The activity is built last so it reads the SIMs and permissions when it is created.
        activity = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun status() = view<TextView>(R.id.registrationStatusText).text.toString()

    /**
     * Registering asks for confirmation, and the dialog's positive button goes ahead.
     */
    private fun register() {
        view<View>(R.id.registerButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** An SMS-DELIVER PDU from [from] carrying [text] in UCS-2. */
    private fun pdu(from: String, text: String): ByteArray {
        // Address digits are stored as swapped pairs: each pair is reversed and read as hex, so
        // "89" becomes byte 0x98. An F pads an odd digit count; when the count is even, its chunk
        // has one character and is filtered out.
        val digits = from.trimStart('+')
        val address = (digits + "F").chunked(2).filter { it.length == 2 }.map { "${it[1]}${it[0]}".toInt(16).toByte() }
        val body = text.toByteArray(Charsets.UTF_16BE)
        // UTF_16BE gives two bytes per character, and the length byte counts bytes, not
        // characters.
        return byteArrayOf(0, 0x04, digits.length.toByte(), 0x91.toByte()) + address + byteArrayOf(0, 0x08) +
            byteArrayOf(0x62, 0x21, 0x51, 0, 0, 0, 0) + byteArrayOf(body.size.toByte()) + body
    }

    private fun receiveSms(text: String) {
        // "pdus" and "format" are the extras the platform's SMS parsing reads from this broadcast.
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu(number, text))).putExtra("format", "3gpp"))
    }

    @Test
    fun asksForPermissionsFirst() {
        // No permissions are granted, so the activity's first step is a request that includes
        // READ_PHONE_NUMBERS.
        activity = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.READ_PHONE_NUMBERS))
    }

    @Test
    fun listsTheSimsWithAKnownNumberOrSaysThereIsNone() {
        // SIM 1 has no number and is left out, so the list holds only SIM 2, which is already
        // selected.
        open(1 to null, 2 to number)
        assertEquals(View.VISIBLE, view<View>(R.id.readyGroup).visibility)
        val spinner = view<MaterialAutoCompleteTextView>(R.id.simNumberSpinner)
        assertEquals(1, spinner.adapter.count)
        assertEquals("SIM 2: $number", spinner.text.toString())

        // A second open() rebuilds the activity with only a numberless SIM.
        open(1 to null)
        assertEquals(View.VISIBLE, view<View>(R.id.noNumberGroup).visibility)
        assertEquals(View.GONE, view<View>(R.id.readyGroup).visibility)
    }

    @Test
    fun registerSendsTheServersCodeFromTheChosenSimAndTheSmsVerifiesIt() {
        server.answer("POST /api/device/request-otp/", 200, """{"otp_code":"482913"}""")
        server.answer("POST /api/device/verify-otp/", 200, """{"device_token":"new-token"}""")
        open(3 to number)
        register()
        waitFor { view<View>(R.id.verifyGroup).visibility == View.VISIBLE }
        assertEquals("""{"phone_number":"$number"}""", server.bodiesOf("POST /api/device/request-otp/").single())
        // The code must have been sent through SIM 3's SmsManager to the SIM's own number.
        val sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(3)).lastSentTextMessageParams
        assertEquals(number, sms.destinationAddress)
        assertTrue(sms.text.contains("482913"))
        assertEquals("Code sent to $number", view<TextView>(R.id.sentToText).text.toString())

        // A wrong code arrives first and must be ignored: exactly one verify call is made, and it
        // carries the issued code.
        receiveSms("SMS Relay code: 111111")
        receiveSms("SMS Relay code: 482913")
        waitFor { activity.isFinishing }
        assertTrue(server.bodiesOf("POST /api/device/verify-otp/").single().contains("\"otp_code\":\"482913\""))
        val prefs = Prefs(app)
        assertEquals("new-token", prefs.deviceToken)
        // Registration also saves the SIM the code was sent from.
        assertEquals(3, prefs.simSubscriptionId)
        assertTrue(prefs.isConfigured)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun requestFailuresShowTheirMessage() {
        server.answer("POST /api/device/request-otp/", 500)
        open(3 to number)
        register()
        // Request failures appear in the status line, not as toasts.
        waitFor { status() == "Server error: 500" }
        TestServer.unreachable()
        register()
        waitFor { status() == "Could not connect to the server" }
    }

    @Test
    fun aShortOrWrongCodeIsRefused() {
        server.answer("POST /api/device/request-otp/", 200, """{"otp_code":"482913"}""")
        server.answer("POST /api/device/verify-otp/", 400)
        open(3 to number)
        register()
        waitFor { view<View>(R.id.verifyGroup).visibility == View.VISIBLE }
        // Five digits are refused locally, without a request.
        view<TextView>(R.id.otpInput).text = "48291"
        view<View>(R.id.verifyButton).performClick()
        assertEquals("Enter the 6-digit code", status())
        view<TextView>(R.id.otpInput).text = "000000"
        view<View>(R.id.verifyButton).performClick()
        // A 400 from verify shows Invalid code and leaves the app unconfigured.
        waitFor { status() == "Invalid code" }
        assertTrue(!Prefs(app).isConfigured)
    }
}
