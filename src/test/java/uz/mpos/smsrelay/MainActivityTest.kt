/*
 * Drives MainActivity under Robolectric against a scripted HTTP server. It covers the registration
 * redirect, token copying, SIM choice and reporting, starting and stopping SmsPollingService, the
 * connection and test-SMS checks, and the paged, self-refreshing message history. Each test sets
 * Prefs, grants permissions and fakes SIMs through Robolectric shadows before the activity is
 * built, because the activity reads them as it starts. Server replies arrive asynchronously, so
 * assertions on their effects poll with waitFor.
 */
package uz.mpos.smsrelay

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.telephony.SubscriptionManager
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import java.time.Duration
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowToast
import uz.mpos.smsrelay.TestServer.Companion.waitFor

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val server = TestServer()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * This is a getter, so it always reads the current controller, including one rebuilt mid-test.
     */
    private val activity get() = controller.get()

    @After
    fun tearDown() = server.close()

    private fun open(): MainActivity {
        // A server and token are stored first so the activity counts as configured and stays open
        // instead of redirecting. setup() then takes it through create, start and resume.
        prefs.serverUrl = "https://sms.gateway.example/"
        prefs.deviceToken = "tok"
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun click(id: Int) = view<View>(id).performClick()
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * Grants what a gateway start needs; without these the start button only requests permissions.
     */
    private fun grantStartPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS,
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS,
    )

    private fun sendTestSms() {
        // The test SMS asks for confirmation first, and pressing the dialog's positive button
        // sends it.
        click(R.id.testSmsButton)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun addSim(id: Int, number: String?) {
        // READ_PHONE_STATE lets the SIM be listed at all, and READ_PHONE_NUMBERS lets its number
        // be read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS)
        val manager = shadowOf(app.getSystemService(SubscriptionManager::class.java))
        // Slot 0 labels the SIM "SIM 1", and with no display name set nothing is appended.
        manager.setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(0).buildSubscriptionInfo())
        number?.let { manager.setPhoneNumber(id, it) }
    }

    @Test
    fun firstStartWithoutConfigurationOpensRegistration() {
        // Only create() runs and no Prefs were written, so the activity sees an unconfigured app,
        // starts registration and finishes itself.
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        assertEquals(RegistrationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun configuredStartShowsTokenAndDefaultSim() {
        open()
        assertEquals("tok", view<TextView>(R.id.deviceTokenInput).text.toString())
        // No phone-state permission is granted here, so no SIM can be listed and the dropdown
        // falls back to the default SIM.
        assertEquals("Default SIM", view<TextView>(R.id.simDropdown).text.toString())
    }

    @Test
    fun endIconCopiesTokenButNotAnEmptyField() {
        open()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        val endIcon = view<View>(R.id.deviceTokenInputLayout).findViewById<View>(com.google.android.material.R.id.text_input_end_icon)
        // A blank field must copy nothing and show no toast.
        view<TextView>(R.id.deviceTokenInput).text = ""
        endIcon.performClick()
        assertFalse(clipboard.hasPrimaryClip())
        assertNull(toast())
        view<TextView>(R.id.deviceTokenInput).text = "tok"
        endIcon.performClick()
        assertEquals("tok", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Token copied", toast())
    }

    @Test
    fun choosingASimSavesAndReportsIt() {
        addSim(4, "+998901234567")
        server.answer("POST /api/device/sims/", 200)
        open()
        val dropdown = view<MaterialAutoCompleteTextView>(R.id.simDropdown)
        assertEquals("SIM 1", dropdown.adapter.getItem(0))
        // Calls the item listener directly, as a tap on the first entry would.
        dropdown.onItemClickListener.onItemClick(null, null, 0, 0)
        assertEquals(4, prefs.simSubscriptionId)
        // The report is posted asynchronously, so the test waits for it before reading the body.
        waitFor { server.bodiesOf("POST /api/device/sims/").isNotEmpty() }
        val report = server.bodiesOf("POST /api/device/sims/").single()
        assertTrue(report, report.contains("\"subscription_id\":4") && report.contains("\"phone_number\":\"+998901234567\"") &&
            report.contains("\"selected_subscription_id\":4"))
        // single() also proves that the choice caused exactly one request, and that this request
        // carried the token header.
        assertEquals("Token tok", server.calls.single().auth)
    }

    @Test
    fun startRunsTheGatewayAndStopEndsIt() {
        grantStartPermissions()
        server.answer("GET /api/sms/pending/", 200, "[]")
        open()
        // Start first checks the token against the pending endpoint, which answers an empty list
        // here.
        click(R.id.startStopButton)
        waitFor { prefs.serviceRunning }
        // nextStartedService removes the started intent from Robolectric's queue, so later checks
        // see only newer starts.
        assertEquals(SmsPollingService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals("Stop", view<Button>(R.id.startStopButton).text.toString())
        // The status dot takes the success color while the gateway runs.
        assertEquals(app.getColor(R.color.brand_success), view<View>(R.id.statusDot).backgroundTintList!!.defaultColor)
        click(R.id.startStopButton)
        assertEquals(SmsPollingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertFalse(prefs.serviceRunning)
        assertEquals("Start", view<Button>(R.id.startStopButton).text.toString())
    }

    @Test
    fun startNeedsTokenAndPermissionsAndIsBlockedOnlyByARefusedToken() {
        open()
        view<TextView>(R.id.deviceTokenInput).text = "  "
        click(R.id.startStopButton)
        assertEquals("Fill in the server and the device token", toast())
        view<TextView>(R.id.deviceTokenInput).text = "tok"
        click(R.id.startStopButton)
        // 1001 is the request code the activity uses when asking for the start permissions.
        assertEquals(1001, shadowOf(activity).lastRequestedPermission.requestCode)
        assertNull(shadowOf(app).nextStartedService)

        grantStartPermissions()
        // Only a 403 from the pending endpoint counts as a refused token.
        server.answer("GET /api/sms/pending/", 403)
        click(R.id.startStopButton)
        waitFor { toast() == "Invalid device token" }
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(prefs.serviceRunning)

        // null stands for an unreachable server. Both a server error and no connection still start
        // the gateway, and each round stops it again so the next round starts from stopped.
        for (outcome in listOf(500, null)) {
            if (outcome == null) TestServer.unreachable() else server.answer("GET /api/sms/pending/", outcome)
            click(R.id.startStopButton)
            waitFor { prefs.serviceRunning }
            click(R.id.startStopButton)
        }
    }

    @Test
    fun testConnectionToastsEachOutcome() {
        open()
        // Each round replaces the scripted answer and waits for its own toast, so the outcomes are
        // checked one after another.
        for ((code, text) in listOf(200 to "Connection successful", 403 to "Invalid device token", 500 to "Server error: 500")) {
            server.answer("GET /api/sms/pending/", code, "[]")
            click(R.id.testConnectionButton)
            waitFor { toast() == text }
        }
        TestServer.unreachable()
        click(R.id.testConnectionButton)
        waitFor { toast() == "Could not connect to the server" }
    }

    @Test
    fun testSmsQueuesOneToTheSimsOwnNumber() {
        addSim(4, "+998901234567")
        // Choosing SIM 4 makes the test SMS go to that SIM's own number; a 201 reply counts as
        // success.
        prefs.simSubscriptionId = 4
        server.answer("POST /api/sms/self-test/", 201)
        open()
        sendTestSms()
        waitFor { toast() == "Test SMS queued" }
        assertTrue(server.bodiesOf("POST /api/sms/self-test/").single().contains("\"to_number\":\"+998901234567\""))
    }

    @Test
    fun testSmsNeedsItsPermissionAndANumberAndReportsFailures() {
        open()
        click(R.id.testSmsButton)
        val request = shadowOf(activity).lastRequestedPermission
        // Without READ_PHONE_NUMBERS, the button only asks for that one permission.
        assertEquals(listOf(Manifest.permission.READ_PHONE_NUMBERS), request.requestedPermissions.toList())
        // Answering the test SMS's own request starts nothing.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertNull(shadowOf(app).nextStartedService)
        assertNull(toast())

        // A SIM with no known number makes the click end in a toast.
        addSim(4, null)
        click(R.id.testSmsButton)
        assertEquals("The chosen SIM has no known phone number", toast())

        addSim(4, "+998901234567")
        prefs.simSubscriptionId = 4
        // The activity is rebuilt so it reads the new number and the saved SIM choice.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        for ((code, text) in listOf(403 to "Invalid device token", 500 to "Server error: 500", null to "Could not connect to the server")) {
            if (code == null) TestServer.unreachable() else server.answer("POST /api/sms/self-test/", code)
            sendTestSms()
            waitFor { toast() == text }
        }
    }

    /**
     * Builds a JSON array of history rows, with the newest id first when ids count down. Each body
     * is "m" plus its id, which lets assertions check the order. The number has no plus sign, so
     * the screen must format it.
     */
    private fun rows(ids: IntProgression) = ids.joinToString(",", "[", "]") {
        """{"id":$it,"to_number":"998901234567","body":"m$it","status":"sent","created_at":"2026-12-15T10:30:00","sim_label":"SIM 1"}"""
    }

    /**
     * Reads one text field from every row of the history list, top to bottom.
     */
    private fun historyTexts(id: Int) = (0 until view<LinearLayout>(R.id.historyList).childCount).map {
        view<LinearLayout>(R.id.historyList).getChildAt(it).findViewById<TextView>(id).text.toString()
    }

    private fun scrollHistoryToBottom() {
        val screen = view<ScrollView>(R.id.historyScreen)
        // scrollTo does nothing when the position is unchanged, so the view first goes to the top.
        // The jump to the bottom then always fires a scroll change, even on a repeated call.
        screen.scrollTo(0, 0)
        screen.scrollTo(0, screen.getChildAt(0).height)
    }

    @Test
    fun messagesTabRendersTheFirstPageAndPagesOnScrollUntilAShortPage() {
        // The page size is 15. A full first page holds ids 30 to 16, then a short second page of
        // four rows must end paging.
        server.answer("GET /api/sms/history/?limit=15&offset=0", 200, rows(30 downTo 16))
        server.answer("GET /api/sms/history/?limit=15&offset=15", 200, rows(15 downTo 12))
        open()
        view<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_messages
        waitFor { historyTexts(R.id.itemBody).size == 15 }
        assertEquals(View.VISIBLE, view<View>(R.id.historyScreen).visibility)
        // The bare number is shown with a plus and digit groups, followed by the SIM label in
        // parentheses. The timestamp is reformatted as day.month.year hours:minutes, and the
        // status is capitalized.
        assertEquals("+998 90 123 45 67 (SIM 1)", historyTexts(R.id.itemToNumber)[0])
        assertEquals("15.12.2026 10:30", historyTexts(R.id.itemDate)[0])
        assertEquals("Sent", historyTexts(R.id.itemStatus)[0])
        scrollHistoryToBottom()
        // Scrolling to the bottom fetches offset 15, the number of rows already shown.
        waitFor { historyTexts(R.id.itemBody).size == 19 }
        assertEquals((30 downTo 12).map { "m$it" }, historyTexts(R.id.itemBody))
        // A third scroll after the short page must send no request. The looper is drained and the
        // sleep gives any stray call time to arrive, after which exactly two calls must remain.
        scrollHistoryToBottom()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(200)
        assertEquals(2, server.calls.size)
    }

    @Test
    fun historyShowsEmptyTextBadgesAndRawValues() {
        server.answer("GET /api/sms/history/", 200, "[]")
        open()
        view<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_messages
        waitFor { server.calls.isNotEmpty() }
        assertEquals(View.VISIBLE, view<View>(R.id.historyEmptyText).visibility)

        // Server statuses map to labels, and "new" shares the Queued label with "queued".
        val statuses = listOf("delivered" to "Delivered", "failed" to "Failed", "queued" to "Queued", "new" to "Queued")
        // The number contains characters other than digits and the date cannot be parsed, so both
        // must appear unchanged; sim_label is null.
        server.answer("GET /api/sms/history/", 200, statuses.withIndex().joinToString(",", "[", "]") { (i, s) ->
            """{"id":$i,"to_number":"+7 (912) 555","body":"b","status":"${s.first}","created_at":"soon","sim_label":null}"""
        })
        // Leaving the tab and coming back reloads the history from the server.
        view<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_main
        view<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_messages
        waitFor { historyTexts(R.id.itemStatus) == statuses.map { it.second } }
        assertEquals(View.GONE, view<View>(R.id.historyEmptyText).visibility)
        assertEquals("+7 (912) 555", historyTexts(R.id.itemToNumber)[0])
        assertEquals("soon", historyTexts(R.id.itemDate)[0])
    }

    @Test
    fun refreshMergesNewRowsInOrderAndPagingRepeatsNone() {
        server.answer("GET /api/sms/history/?limit=15&offset=0", 200, rows(30 downTo 16))
        open()
        view<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_messages
        waitFor { historyTexts(R.id.itemBody).size == 15 }
        // The refresh returns two newer rows plus thirteen that are already shown.
        server.answer("GET /api/sms/history/?limit=15&offset=0", 200, rows(32 downTo 18))
        // Advancing the main looper clock by five seconds lets the periodic refresh run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor { historyTexts(R.id.itemBody).size == 17 }
        // New rows go on top and overlapping ones are not repeated: rows 30 to 16 plus 32 and 31
        // give 17 rows.
        assertEquals((32 downTo 16).map { "m$it" }, historyTexts(R.id.itemBody))
        // The next page starts at offset 17, the count now shown, so no row is fetched twice.
        server.answer("GET /api/sms/history/?limit=15&offset=17", 200, rows(15 downTo 1))
        scrollHistoryToBottom()
        waitFor { historyTexts(R.id.itemBody).size == 32 }
        assertEquals((32 downTo 1).map { "m$it" }, historyTexts(R.id.itemBody))

        // The Main tab stops the refresh.
        view<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_main
        val calls = server.calls.size
        // Ten simulated seconds would have covered a refresh, yet no request may be made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        Thread.sleep(200)
        assertEquals(calls, server.calls.size)
    }

    @Test
    fun resumeResetsAStaleRunningFlag() {
        open()
        // The flag is set while no service was started, so resuming must clear it and show Start.
        prefs.serviceRunning = true
        controller.pause().resume()
        assertFalse(prefs.serviceRunning)
        assertEquals("Start", view<Button>(R.id.startStopButton).text.toString())
    }
}
