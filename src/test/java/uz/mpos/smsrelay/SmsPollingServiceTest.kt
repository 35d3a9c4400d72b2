/*
 * Runs SmsPollingService under Robolectric against a scripted server. It checks that pending
 * commands go out through the right SmsManager, and that part results and the system SMS store
 * become sent, failed or delivered acks. It also checks that a refused token stops the service and
 * that boot autostart obeys its settings. start() scripts the pending list and the SIM report
 * before starting the service, and the sent-part PendingIntents are then fired by hand to play the
 * radio's results.
 */
package uz.mpos.smsrelay

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.widget.CompoundButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import uz.mpos.smsrelay.TestServer.Companion.waitFor

@RunWith(RobolectricTestRunner::class)
class SmsPollingServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Set at construction so every service started here counts as configured.
     */
    private val prefs = Prefs(app).apply {
        serverUrl = "https://sms.gateway.example/"
        deviceToken = "tok"
    }
    private val server = TestServer()
    private var controller: ServiceController<SmsPollingService>? = null

    @After
    fun tearDown() {
        // This is null when a test never built a service.
        controller?.destroy()
        server.close()
    }

    private fun start(pending: String): SmsPollingService {
        server.answer("GET /api/sms/pending/", 200, pending)
        server.answer("POST /api/device/sims/", 200)
        controller = Robolectric.buildService(SmsPollingService::class.java, Intent(app, SmsPollingService::class.java))
            .create().startCommand(0, 1)
        return controller!!.get()
    }

    /**
     * Waits until a multipart send is recorded, then returns one sent PendingIntent per part.
     */
    private fun sentParts(manager: SmsManager): List<android.app.PendingIntent> {
        waitFor { shadowOf(manager).lastSentMultipartTextMessageParams != null }
        return shadowOf(manager).lastSentMultipartTextMessageParams.sentIntents
    }

    private fun defaultSim(): SmsManager {
        // With default SMS subscription 9, a command with no SIM goes through subscription 9's
        // manager. Its last send is cleared so only this test's send counts.
        ShadowSmsManager.setDefaultSmsSubscriptionId(9)
        return SmsManager.getSmsManagerForSubscriptionId(9).also { shadowOf(it).clearLastSentMultipartTextMessageParams() }
    }

    private fun acks(id: Long) = server.bodiesOf("POST /api/sms/$id/ack/")

    /** The "sms" provider: a table of sent rows, delivered (status 0), that the app's own queries run on. */
    class SmsProvider : ContentProvider() {
        override fun onCreate(): Boolean {
            // A fresh in-memory database is made each time the provider is created and kept in the
            // companion, so test code can insert rows.
            db = SQLiteDatabase.create(null)
            db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, status INTEGER)")
            return true
        }
        // A /sent path runs the caller's own selection and sort, and any other path looks up one
        // row by the id in its last segment.
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            if (uri.path == "/sent") db.query("sms", projection, selection, args, null, null, sort)
            else db.query("sms", projection, "_id=?", arrayOf(uri.lastPathSegment), null, null, null)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            lateinit var db: SQLiteDatabase
            fun row(address: String, date: Long) =
                db.execSQL("INSERT INTO sms (address, body, date, status) VALUES (?, 'Hi', ?, 0)", arrayOf(address, date))
        }
    }

    @Test
    fun relaysACommandFromItsSimAndAcksItAsSent() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // READ_PHONE_STATE plus an active SIM 3 make the service's SIM report include that SIM.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).buildSubscriptionInfo())
        val service = start("""[{"id":5,"to_number":"+998911111111","body":"Hello","sim_subscription_id":3}]""")
        assertEquals("Gateway is running", shadowOf(service).lastForegroundNotification.extras.getString("android.text"))
        val parts = sentParts(SmsManager.getSmsManagerForSubscriptionId(3))
        assertEquals("+998911111111", shadowOf(SmsManager.getSmsManagerForSubscriptionId(3)).lastSentMultipartTextMessageParams.destinationAddress)
        // Firing every part's sent intent with RESULT_OK completes the send.
        parts.forEach { it.send(Activity.RESULT_OK) }
        waitFor { acks(5).isNotEmpty() }
        // No error field appears, and the ack names the SIM that was used.
        assertEquals("""{"status":"sent","sim_subscription_id":3}""", acks(5).single())
        assertTrue(server.bodiesOf("POST /api/device/sims/").single().contains("\"subscription_id\":3"))
    }

    @Test
    fun aFailedPartFailsTheWholeSmsSentFromTheDefaultSim() {
        val sim = defaultSim()
        // The 200 characters need two SMS parts.
        start("""[{"id":6,"to_number":"+1555","body":"${"x".repeat(200)}","sim_subscription_id":null}]""")
        val parts = sentParts(sim)
        assertEquals(2, parts.size)
        parts[0].send(Activity.RESULT_OK)
        // The second part's failure outweighs the first part's success.
        parts[1].send(SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        waitFor { acks(6).isNotEmpty() }
        // A command with no SIM is acked with -1, the saved default.
        assertEquals("""{"status":"failed","error":"send_failed","sim_subscription_id":-1}""", acks(6).single())
    }

    @Test
    fun onlyARowWrittenSinceTheSendIsAckedAsDelivered() {
        // Registers SmsProvider under the "sms" authority so the service's lookups read its table.
        Robolectric.setupContentProvider(SmsProvider::class.java, "sms")
        SmsProvider.row("+1888", System.currentTimeMillis() - 3_600_000) // the same text, delivered an hour ago
        val sim = defaultSim()
        start("""[{"id":8,"to_number":"+1777","body":"Hi","sim_subscription_id":null},
            {"id":9,"to_number":"+1888","body":"Hi","sim_subscription_id":null}]""")
        val first = sentParts(sim)
        // A row for the first command's number, dated now, is written after its send began.
        SmsProvider.row("+1777", System.currentTimeMillis())
        // Cleared so the next sentParts waits for the second command's send instead of returning
        // the first one.
        shadowOf(sim).clearLastSentMultipartTextMessageParams()
        first.forEach { it.send(Activity.RESULT_OK) }
        sentParts(sim).forEach { it.send(Activity.RESULT_OK) }
        // The second command finds only the older row, so it logs that its sent row is missing.
        waitFor { acks(8).size == 2 && ShadowLog.getLogsForTag("SmsPollingService").any { it.msg.startsWith("Could not find sent SMS row") } }
        // Command 8 is acked twice, first as sent and then as delivered; command 9 is acked only
        // as sent.
        assertEquals("""{"status":"delivered","sim_subscription_id":-1}""", acks(8)[1])
        assertEquals(listOf("""{"status":"sent","sim_subscription_id":-1}"""), acks(9))
    }

    @Test
    fun aRefusedTokenNotifiesAndStopsTheService() {
        prefs.serviceRunning = true
        server.answer("GET /api/sms/pending/", 403)
        // Started without an intent, the service gets a 403 on the pending list. It must then stop
        // itself, clear the running flag and post an Invalid device token notification.
        controller = Robolectric.buildService(SmsPollingService::class.java).create().startCommand(0, 1)
        waitFor { shadowOf(controller!!.get()).isStoppedBySelf }
        assertFalse(prefs.serviceRunning)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notifications.any { it.extras.getString("android.text") == "Invalid device token" })
    }

    @Test
    fun bootStartsTheGatewayOnlyWithAutostartWhenConfigured() {
        // The configured Prefs keep MainActivity open, and checking its switch saves autostart.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<CompoundButton>(R.id.autoStartSwitch).isChecked = true
        assertTrue(prefs.autoStartEnabled)
        // The broadcast must reach BootReceiver, which starts the service and marks it running.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { prefs.serviceRunning }
        // Consuming the started intent here means a later null shows that the next two broadcasts
        // started nothing.
        assertEquals(SmsPollingService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        prefs.serviceRunning = false
        // A blank token makes the app unconfigured, so this boot is ignored. The next boot is
        // ignored because autostart is off.
        prefs.deviceToken = ""
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        prefs.deviceToken = "tok"
        prefs.autoStartEnabled = false
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { true }
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(prefs.serviceRunning)
    }
}
