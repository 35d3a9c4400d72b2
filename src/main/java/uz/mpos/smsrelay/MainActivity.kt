/*
 * Main screen of an SMS relay app. If the stored settings are incomplete, it sends the user to
 * registration. Otherwise it lets the user pick a server and SIM, start or stop the polling
 * foreground service, test the connection, queue a self-test SMS and browse the message history.
 * State is split between Prefs (server URL, token, SIM id, running flag) and this activity's
 * fields, and form values are copied into Prefs by saveFormToPrefs before the gateway starts or
 * the connection is tested. Every coroutine runs on a Main-dispatcher scope, with each request
 * moved to the IO dispatcher, and that scope is cancelled in onDestroy. The history tab fetches
 * pages by offset, appends more when scrolled near the bottom, and merges a fresh first page every
 * five seconds while it is visible.
 */
package uz.mpos.smsrelay

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import uz.mpos.smsrelay.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Sent as the page limit to getHistory; a page that returns exactly this many rows is
         * taken to mean more may follow, so a final page of exactly 15 rows costs one extra fetch
         * that comes back short.
         */
        private const val HISTORY_PAGE_SIZE = 15
        /**
         * Pause between first-page refreshes while the messages tab is shown.
         */
        private const val HISTORY_REFRESH_INTERVAL_MS = 5000L
        private const val PERMISSION_REQUEST_CODE = 1001
        /**
         * onRequestPermissionsResult takes no branch for this code, so after granting the user
         * presses Test SMS again to continue.
         */
        private const val TEST_SMS_PERMISSION_REQUEST_CODE = 1002
    }

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: Prefs
    /**
     * All coroutines launched here resume on the main thread, so the history fields and views are
     * only touched there even though the requests run on IO.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Kept so updateStatusUi and onDestroy can cancel the infinite pulse before replacing it or
     * leaving.
     */
    private var statusDotAnimator: ObjectAnimator? = null

    private val serverOptions = listOf(
        ServerOption("sms.gateway.example:443", "https://sms.gateway.example/"),
    )

    /**
     * Index into serverOptions, updated by the dropdown and read by selectedServerUrl.
     */
    private var selectedServerIndex: Int = 0
    private var simOptions: List<SimOption> = emptyList()
    /**
     * When simOptions is empty, index 0 points at the placeholder label, which has no SimOption,
     * so selectedSimSubscriptionId yields -1.
     */
    private var selectedSimIndex: Int = 0

    private val historyItems = mutableListOf<SmsHistoryItem>()
    /**
     * Number of server rows already held, passed as the offset for the next page and grown by rows
     * the refresh inserts at the top.
     */
    private var historyOffset = 0
    /**
     * Turns false after a short page and stops loadMoreHistory until the tab reloads the first
     * page.
     */
    private var historyHasMore = true
    /**
     * Blocks overlapping page loads, since every scroll event near the bottom calls
     * loadMoreHistory.
     */
    private var historyLoadingMore = false
    private var historyRefreshJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = Prefs(this)

        // Returning here skips the layout, so binding stays uninitialised; onDestroy touches only
        // the animator, the job and the scope, none of which need it.
        if (!prefs.isConfigured) {
            startActivity(Intent(this, RegistrationActivity::class.java))
            finish()
            return
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupServerSpinner()

        binding.deviceTokenInput.setText(prefs.deviceToken)
        // Copies whatever the field currently shows, which may differ from the saved token; an
        // empty field copies nothing.
        binding.deviceTokenInputLayout.setEndIconOnClickListener {
            val token = binding.deviceTokenInput.text?.toString().orEmpty()
            if (token.isNotEmpty()) {
                val clipboard = getSystemService(ClipboardManager::class.java)
                clipboard.setPrimaryClip(
                    ClipData.newPlainText(getString(R.string.label_device_token), token),
                )
                Toast.makeText(this, R.string.toast_token_copied, Toast.LENGTH_SHORT).show()
            }
        }

        setupSimSpinner()
        binding.autoStartSwitch.isChecked = prefs.autoStartEnabled
        // Saved on every toggle, unlike the server and token fields, which reach Prefs only on
        // start or test.
        binding.autoStartSwitch.setOnCheckedChangeListener { _, checked ->
            prefs.autoStartEnabled = checked
        }

        // Reconciled first so the status dot and button reflect whether the service is actually
        // running.
        reconcileServiceState()
        updateStatusUi()

        binding.startStopButton.setOnClickListener { onStartStopClicked() }
        binding.testConnectionButton.setOnClickListener { onTestConnectionClicked() }
        binding.testSmsButton.setOnClickListener { onTestSmsClicked() }

        // Leaving history stops the refresh loop; opening it reloads page one from scratch and
        // restarts the loop. Returning true lets the item show as selected.
        binding.bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_main -> {
                    binding.settingsScreen.visibility = View.VISIBLE
                    binding.historyScreen.visibility = View.GONE
                    stopHistoryAutoRefresh()
                    true
                }
                R.id.nav_messages -> {
                    binding.settingsScreen.visibility = View.GONE
                    binding.historyScreen.visibility = View.VISIBLE
                    loadHistoryFirstPage()
                    startHistoryAutoRefresh()
                    true
                }
                else -> false
            }
        }

        // Load the next history page when scrolled close to the bottom.
        binding.historyScreen.setOnScrollChangeListener { view, _, scrollY, _, _ ->
            val sv = view as ScrollView
            val child = sv.getChildAt(0) ?: return@setOnScrollChangeListener
            // Pixels of content below the visible area: with content bottom 3000, height 1800 and
            // scrollY 900, diff is 300, which is under 400, so the next page is requested.
            val diff = (child.bottom - (sv.height + scrollY))
            if (diff < 400) loadMoreHistory()
        }
    }

    private fun setupServerSpinner() {
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            serverOptions.map { it.label },
        )
        binding.serverUrlDropdown.setAdapter(adapter)
        // A saved URL not in the list gives -1, which is coerced to 0; the first server is then
        // shown and written to Prefs on the next save.
        selectedServerIndex = serverOptions.indexOfFirst { it.url == prefs.serverUrl }.coerceAtLeast(0)
        binding.serverUrlDropdown.setText(serverOptions[selectedServerIndex].label, false)
        binding.serverUrlDropdown.setOnItemClickListener { _, _, position, _ ->
            selectedServerIndex = position
        }
    }

    private fun setupSimSpinner() {
        // Rebuilt again after each main permission result, so the list is re-read once permissions
        // change.
        simOptions = SimUtils.listSimOptions(this)

        val labels = if (simOptions.isEmpty()) {
            listOf(getString(R.string.label_default_sim))
        } else {
            simOptions.map { it.label }
        }

        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, labels)
        binding.simDropdown.setAdapter(adapter)

        // A stored id with no match falls back to entry 0; with no SIMs that is the placeholder
        // label.
        selectedSimIndex = simOptions.indexOfFirst { it.subscriptionId == prefs.simSubscriptionId }.coerceAtLeast(0)
        binding.simDropdown.setText(labels[selectedSimIndex], false)
        // The choice is saved and reported at once, and the report coroutine is not awaited.
        binding.simDropdown.setOnItemClickListener { _, _, position, _ ->
            selectedSimIndex = position
            prefs.simSubscriptionId = selectedSimSubscriptionId()
            scope.launch { SimReporter.reportSims(this@MainActivity, prefs) }
        }
    }

    private fun selectedServerUrl(): String = serverOptions[selectedServerIndex].url

    private fun selectedSimSubscriptionId(): Int = simOptions.getOrNull(selectedSimIndex)?.subscriptionId ?: -1

    private fun saveFormToPrefs() {
        prefs.serverUrl = selectedServerUrl()
        // Only the saved copy is trimmed; the field keeps any surrounding spaces.
        prefs.deviceToken = binding.deviceTokenInput.text.toString().trim()
        prefs.simSubscriptionId = selectedSimSubscriptionId()
    }

    private fun onStartStopClicked() {
        // The stored flag chooses stop or start; it was reconciled with the service in onCreate or
        // onResume.
        if (prefs.serviceRunning) {
            stopGateway()
            return
        }

        // Saved before the check so the check sees the form values; incomplete values are
        // persisted as well.
        saveFormToPrefs()
        if (!prefs.isConfigured) {
            Toast.makeText(this, R.string.toast_fill_server_and_token, Toast.LENGTH_LONG).show()
            return
        }

        val missing = requiredPermissions()
        // With everything granted it continues at once; otherwise the flow resumes in
        // onRequestPermissionsResult.
        if (missing.isEmpty()) validateTokenThenStart() else {
            ActivityCompat.requestPermissions(this, missing, PERMISSION_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            setupSimSpinner()
            val stillMissing = requiredPermissions()
            // Any permission still missing, including notifications on API 33+, blocks the start.
            if (stillMissing.isEmpty()) validateTokenThenStart() else {
                Toast.makeText(this, R.string.toast_permissions_denied, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun validateTokenThenStart() {
        // Disabled while the token check is in flight so repeated taps cannot start it twice.
        binding.startStopButton.isEnabled = false
        scope.launch {
            val response = try {
                withContext(Dispatchers.IO) {
                    val api = ApiClient.create(prefs.serverUrl)
                    api.getPending("Token ${prefs.deviceToken}")
                }
            } catch (e: Exception) {
                null
            }

            binding.startStopButton.isEnabled = true

            // Only an explicit 403 stops the start; a network failure (null) or any other status
            // still starts the gateway.
            if (response != null && response.code() == 403) {
                Toast.makeText(this@MainActivity, R.string.toast_invalid_token, Toast.LENGTH_LONG).show()
                return@launch
            }
            startGateway()
        }
    }

    private fun requiredPermissions(): Array<String> {
        // READ_PHONE_NUMBERS is not listed; the test-SMS flow asks for it on its own.
        val needed = mutableListOf(
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_PHONE_STATE,
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            needed += Manifest.permission.POST_NOTIFICATIONS
        }
        return needed.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
    }

    private fun startGateway() {
        ContextCompat.startForegroundService(this, Intent(this, SmsPollingService::class.java))
        // Set without waiting for the service to come up; reconcileServiceState clears it later if
        // the service is not running.
        prefs.serviceRunning = true
        updateStatusUi()
    }

    private fun stopGateway() {
        stopService(Intent(this, SmsPollingService::class.java))
        prefs.serviceRunning = false
        updateStatusUi()
    }

    private fun reconcileServiceState() {
        // Only clears the flag and never sets it, so a running service with the flag false still
        // shows as stopped.
        if (prefs.serviceRunning && !SmsPollingService.isRunning().get()) {
            prefs.serviceRunning = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-sync the stored running flag with the actual service state
        // every time the screen comes back.
        reconcileServiceState()
        updateStatusUi()
    }

    private fun updateStatusUi() {
        // Without this cancel, each call would stack another infinite animator on the same view.
        statusDotAnimator?.cancel()

        if (prefs.serviceRunning) {
            binding.statusDot.backgroundTintList =
                ContextCompat.getColorStateList(this, R.color.brand_success)
            binding.statusDot.alpha = 1f
            // Fades from full to a quarter over 700 ms and back, repeating until cancelled.
            statusDotAnimator = ObjectAnimator.ofFloat(binding.statusDot, "alpha", 1f, 0.25f).apply {
                duration = 700
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
                start()
            }
            binding.startStopButton.text = getString(R.string.btn_stop)
            binding.startStopButton.backgroundTintList =
                ContextCompat.getColorStateList(this, R.color.brand_danger)
        } else {
            binding.statusDot.backgroundTintList =
                ContextCompat.getColorStateList(this, R.color.brand_danger)
            // Reset because a cancelled pulse can leave the dot part-faded.
            binding.statusDot.alpha = 1f
            binding.startStopButton.text = getString(R.string.btn_start)
            binding.startStopButton.backgroundTintList =
                ContextCompat.getColorStateList(this, R.color.brand_primary)
        }
    }

    override fun onDestroy() {
        statusDotAnimator?.cancel()
        // The fetches, the refresh loop and the infinite animator would otherwise keep running after
        // the screen is gone.
        historyRefreshJob?.cancel()
        // Coroutines still waiting on a response end here instead of touching views after
        // destruction.
        scope.cancel()
        super.onDestroy()
    }

    private fun onTestConnectionClicked() {
        saveFormToPrefs()
        if (!prefs.isConfigured) {
            Toast.makeText(this, R.string.toast_fill_server_and_token, Toast.LENGTH_LONG).show()
            return
        }
        scope.launch {
            val response = try {
                withContext(Dispatchers.IO) {
                    val api = ApiClient.create(prefs.serverUrl)
                    api.getPending("Token ${prefs.deviceToken}")
                }
            } catch (e: Exception) {
                null
            }
            // Checked in order: an exception (null), then any 2xx, then 403, then any other code,
            // which is shown with its number, e.g. 500.
            val message = when {
                response == null -> getString(R.string.toast_connect_failed)
                response.isSuccessful -> getString(R.string.toast_connection_success)
                response.code() == 403 -> getString(R.string.toast_invalid_token)
                else -> getString(R.string.toast_server_error, response.code())
            }
            Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Gives null on an exception or an absent body; callers treat both as failure and keep the
     * current list.
     */
    private suspend fun fetchHistoryPage(offset: Int): List<SmsHistoryItem>? = try {
        withContext(Dispatchers.IO) {
            val api = ApiClient.create(prefs.serverUrl)
            api.getHistory("Token ${prefs.deviceToken}", HISTORY_PAGE_SIZE, offset).body()
        }
    } catch (e: Exception) {
        null
    }

    private fun loadHistoryFirstPage() {
        scope.launch {
            // A failed fetch leaves the list, offset and more-flag as they were.
            val page = fetchHistoryPage(0) ?: return@launch
            historyItems.clear()
            historyItems.addAll(page)
            historyOffset = page.size
            // For example, 15 rows set the offset to 15 and keep hasMore true; 9 rows end paging.
            historyHasMore = page.size == HISTORY_PAGE_SIZE
            renderHistory()
        }
    }

    /**
     * Merges a fresh first page by id: known ids are replaced in place and new ids are inserted at
     * the top in page order. For example, list [5,4,3] and page [7,6,5] give [7,6,5,4,3] with
     * inserted 2. Rows missing from the page are kept.
     */
    private fun refreshHistoryFirstPage() {
        scope.launch {
            val page = fetchHistoryPage(0) ?: return@launch
            var changed = false
            var inserted = 0
            for (item in page) {
                val idx = historyItems.indexOfFirst { it.id == item.id }
                if (idx >= 0) {
                    // An existing row marks the list changed only when the fresh copy does not
                    // equal the stored one.
                    if (historyItems[idx] != item) changed = true
                    historyItems[idx] = item
                } else {
                    historyItems.add(inserted++, item)
                    changed = true
                }
            }
            // The inserted rows push the rest down, so the next page starts that much later.
            historyOffset += inserted
            // Skipping the render when nothing differs avoids rebuilding every row every five
            // seconds.
            if (changed) renderHistory()
        }
    }

    private fun loadMoreHistory() {
        if (historyLoadingMore || !historyHasMore) return
        historyLoadingMore = true
        scope.launch {
            val page = fetchHistoryPage(historyOffset) ?: run {
                // Clearing the flag on failure lets a later scroll retry; hasMore is left
                // unchanged.
                historyLoadingMore = false
                return@launch
            }
            historyLoadingMore = false
            historyItems.addAll(page)
            historyOffset += page.size
            historyHasMore = page.size == HISTORY_PAGE_SIZE
            renderHistory()
        }
    }

    private fun startHistoryAutoRefresh() {
        historyRefreshJob?.cancel()
        // Cancelling first keeps repeated tab switches from running parallel loops; the delay
        // comes first because opening the tab already fetched page one.
        historyRefreshJob = scope.launch {
            while (isActive) {
                delay(HISTORY_REFRESH_INTERVAL_MS)
                // This launches its own coroutine and returns at once, so ticks are five seconds
                // apart from launch, not from when the fetch finishes.
                refreshHistoryFirstPage()
            }
        }
    }

    private fun stopHistoryAutoRefresh() {
        historyRefreshJob?.cancel()
        historyRefreshJob = null
    }

    private fun renderHistory() {
        // Every render rebuilds all rows, so the cost grows with the number of rows loaded.
        binding.historyList.removeAllViews()
        binding.historyEmptyText.visibility =
            if (historyItems.isEmpty()) View.VISIBLE else View.GONE

        for (item in historyItems) {
            val row = layoutInflater.inflate(R.layout.item_history, binding.historyList, false)
            row.findViewById<TextView>(R.id.itemToNumber).text = formatPhoneNumber(item.to_number, item.sim_label)
            row.findViewById<TextView>(R.id.itemBody).text = item.body
            row.findViewById<TextView>(R.id.itemDate).text = formatHistoryDate(item.created_at)

            val badge = row.findViewById<TextView>(R.id.itemStatus)
            // Any status other than sent, delivered or failed gets the queued badge.
            when (item.status) {
                "sent" -> {
                    badge.text = getString(R.string.status_sent)
                    badge.setBackgroundResource(R.drawable.bg_badge_sent)
                    badge.setTextColor(ContextCompat.getColor(this, R.color.brand_success_dark))
                }
                "delivered" -> {
                    badge.text = getString(R.string.status_delivered)
                    badge.setBackgroundResource(R.drawable.bg_badge_delivered)
                    badge.setTextColor(ContextCompat.getColor(this, R.color.brand_info_dark))
                }
                "failed" -> {
                    badge.text = getString(R.string.status_failed)
                    badge.setBackgroundResource(R.drawable.bg_badge_failed)
                    badge.setTextColor(ContextCompat.getColor(this, R.color.brand_danger_dark))
                }
                else -> {
                    badge.text = getString(R.string.status_queued)
                    badge.setBackgroundResource(R.drawable.bg_badge_queued)
                    badge.setTextColor(ContextCompat.getColor(this, R.color.text_primary))
                }
            }
            binding.historyList.addView(row)
        }
    }

    private fun formatPhoneNumber(raw: String, simLabel: String?): CharSequence {
        val digits = raw.filter { it.isDigit() }
        // Only 12-digit numbers starting with 998 are regrouped: 998901234567 gives local
        // 901234567, then "+998 90 123 45 67". Anything else is shown raw.
        val base = if (digits.startsWith("998") && digits.length == 12) {
            val local = digits.substring(3)
            "+998 ${local.substring(0, 2)} ${local.substring(2, 5)} ${local.substring(5, 7)} ${local.substring(7, 9)}"
        } else raw

        if (simLabel.isNullOrBlank()) return base

        // The SIM label is greyed from the end of the base number to the end of the string.
        val full = "$base ($simLabel)"
        val span = SpannableString(full)
        span.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.text_secondary)),
            base.length,
            full.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        return span
    }

    /**
     * Reorders a date-time of the form YYYY-MM-DDTHH:MM… into DD.MM.YYYY HH:MM. A date with fewer
     * than three dash parts throws, and the raw string is returned.
     */
    private fun formatHistoryDate(iso: String): String {
        return try {
            val datePart = iso.substringBefore("T")
            val timePart = iso.substringAfter("T").take(5)
            val parts = datePart.split("-")
            "${parts[2]}.${parts[1]}.${parts[0]} $timePart"
        } catch (e: Exception) {
            iso
        }
    }

    private fun onTestSmsClicked() {
        // Asked for separately from the start permissions; after a grant the user taps again.
        val phoneNumbersDenied = listOf(Manifest.permission.READ_PHONE_NUMBERS).filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (phoneNumbersDenied.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, phoneNumbersDenied.toTypedArray(), TEST_SMS_PERMISSION_REQUEST_CODE)
            return
        }

        val subId = selectedSimSubscriptionId()
        // Uses the SIM selected in the dropdown; a SIM with no known number, or the placeholder,
        // ends in the no-number toast.
        val option = SimUtils.listSimsWithKnownNumber(this).firstOrNull { it.subscriptionId == subId }
        val number = option?.phoneNumber
        if (number == null) {
            Toast.makeText(this, R.string.toast_no_sim_number, Toast.LENGTH_LONG).show()
            return
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.dialog_test_sms_title)
            .setMessage(getString(R.string.dialog_test_sms_message, number))
            .setPositiveButton(R.string.action_send) { _, _ -> queueTestSms(number) }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun queueTestSms(number: String) {
        scope.launch {
            val response = try {
                // Here ApiClient.create runs on the main thread and only the request runs on IO;
                // an exception from either gives null.
                val api = ApiClient.create(prefs.serverUrl)
                withContext(Dispatchers.IO) {
                    api.sendSelfTestSms(
                        "Token ${prefs.deviceToken}",
                        SelfTestSmsRequest(number, getString(R.string.test_sms_body)),
                    )
                }
            } catch (e: Exception) {
                null
            }

            when {
                response == null -> Toast.makeText(this@MainActivity, R.string.toast_connect_failed, Toast.LENGTH_LONG).show()
                response.isSuccessful -> Toast.makeText(this@MainActivity, R.string.toast_test_sms_queued, Toast.LENGTH_SHORT).show()
                response.code() == 403 -> Toast.makeText(this@MainActivity, R.string.toast_invalid_token, Toast.LENGTH_LONG).show()
                else -> Toast.makeText(this@MainActivity, getString(R.string.toast_server_error, response.code()), Toast.LENGTH_LONG).show()
            }
        }
    }
}
