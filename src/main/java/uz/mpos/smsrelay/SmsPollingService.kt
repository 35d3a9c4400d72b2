/*
 * Runs a foreground service that repeatedly fetches pending SMS commands from a server, sends each
 * one through SmsManager, and reports the results back through ackCommand. A single coroutine
 * loop, started from onStartCommand, polls every 15 seconds once Prefs is configured. Before
 * polling it reports SIM information, retrying until that succeeds. Each command is sent, its
 * per-part sent broadcasts are awaited, and it is acked as sent or failed. Delivery is then
 * followed in a separate coroutine that polls the telephony provider's status column for the
 * matching sent row. All coroutines share one scope that onDestroy cancels, and a 403 from the
 * server stops the service.
 */
package uz.mpos.smsrelay

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class SmsPollingService : Service() {

    /**
     * SupervisorJob keeps one failed child coroutine, such as a delivery tracker, from cancelling
     * the poll loop or the other trackers.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job)
    /**
     * Per-instance flag that gates pollLoop. It is cleared by onDestroy or a 403 response, and its
     * compareAndSet in onStartCommand lets only one loop run per instance.
     */
    private val running = AtomicBoolean(false)

    companion object {
        private const val TAG = "SmsPollingService"
        private const val CHANNEL_ID = "sms_gateway_channel"
        private const val NOTIFICATION_ID = 1
        private const val ALERT_CHANNEL_ID = "sms_gateway_alert_channel"
        private const val ALERT_NOTIFICATION_ID = 2

        /** Normal poll interval for new commands from the server. */
        private const val POLL_INTERVAL_MS = 15_000L

        /** Interval between delivery status checks in the telephony provider. */
        private const val DELIVERY_POLL_INTERVAL_MS = 15_000L

        /** How long to wait for the system's local "sent" callback before assuming success. */
        private const val SEND_TIMEOUT_MS = 20_000L

        /** How long to keep checking the delivery status before giving up and leaving it as-is. */
        private const val DELIVERY_TIMEOUT_MS = 24L * 60 * 60 * 1000 // 24h

        private const val ACTION_SMS_SENT = "uz.mpos.smsrelay.SMS_SENT"
        private const val ACTION_SMS_DELIVERED = "uz.mpos.smsrelay.SMS_DELIVERED"

        // Values of the provider's status column; every code from STATUS_FAILED up is a failure
        private const val STATUS_COMPLETE = 0
        private const val STATUS_FAILED = 64

        // Process-wide flag, set in onCreate and cleared in onDestroy, exposed as the
        // AtomicBoolean itself so other code can read it.
        private val isRunning = AtomicBoolean(false)
        fun isRunning(): AtomicBoolean = isRunning
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        isRunning.set(true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = buildNotification(getString(R.string.status_running))
        // startForeground runs on every start command, before the loop check, so repeated starts
        // still post the foreground notification.
        startForeground(NOTIFICATION_ID, notification)
        if (running.compareAndSet(false, true)) {
            scope.launch { pollLoop() }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which starts a
        // fresh loop through this method.
        return START_STICKY
    }

    override fun onDestroy() {
        running.set(false)
        isRunning.set(false)
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun pollLoop() {
        val prefs = Prefs(this)
        // Stays false until reportSims returns true, so SIM reporting is retried on each
        // configured pass until it has succeeded once for this loop.
        var simReported = false
        while (running.get()) {
            // When Prefs is not configured the loop only sleeps and checks again, so configuring
            // it later takes effect within one interval.
            if (prefs.isConfigured) {
                if (!simReported) {
                    simReported = reportSims(prefs)
                }
                // Commands are handled one after another inside pollOnce, so a pass can outlast
                // the interval when several sends wait for callbacks; the delay counts from the
                // end of the pass.
                pollOnce(prefs)
            }
            delay(POLL_INTERVAL_MS)
        }
    }

    private suspend fun reportSims(prefs: Prefs): Boolean {
        return SimReporter.reportSims(this, prefs)
    }

    private suspend fun pollOnce(prefs: Prefs) {
        try {
            // The client and token are rebuilt each pass from Prefs, so changes to the server URL
            // or token apply on the next poll.
            val api = ApiClient.create(prefs.serverUrl)
            val token = "Token ${prefs.deviceToken}"
            val commands = api.getPending(token)
            // A 403 is treated as an invalid token: the user is alerted, the loop flag and the
            // stored running flag are cleared, and the service stops itself instead of polling
            // again.
            if (commands.code() == 403) {
                notifyInvalidToken()
                running.set(false)
                prefs.serviceRunning = false
                stopSelf()
                return
            }

            // A null body is handled as an empty list.
            commands.body().orEmpty().forEach { command ->
                sendAndAck(api, token, command, prefs.simSubscriptionId)
            }
        } catch (e: Exception) {
            // A failure anywhere in a pass is only logged; the loop carries on and retries after
            // the next delay.
            Log.e(TAG, "Poll failed", e)
        }
    }

    private fun notifyInvalidToken() {
        // Uses its own notification id, so this alert does not replace the ongoing foreground
        // notification.
        val notification: Notification = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.toast_invalid_token))
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()

        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(ALERT_NOTIFICATION_ID, notification)
    }

    private suspend fun sendAndAck(api: GatewayApi, token: String, command: SmsCommandResponse, defaultSubscriptionId: Int) {
        // A SIM chosen in the command takes precedence over the default from Prefs.
        val selectedSubscriptionId = command.sim_subscription_id ?: defaultSubscriptionId
        try {
            val smsManager = SimUtils.getSmsManager(selectedSubscriptionId)
            // Split the body into the parts SmsManager sends as one multipart message.
            val parts = smsManager.divideMessage(command.body)
            // Tag each part so its sent/delivered callbacks can be matched back to this command.
            val tag = "${command.id}_${System.nanoTime()}"
            // nanoTime in the tag keeps the actions distinct even when the same command id is sent
            // twice, so broadcasts from an earlier send do not count toward this one.
            val sentAction = "$ACTION_SMS_SENT.$tag"
            val deliveredAction = "$ACTION_SMS_DELIVERED.$tag"
            val sentIntents = ArrayList<PendingIntent>().apply {
                // Each part gets its own request code, so the system keeps a separate
                // PendingIntent for each part under the same action, and each part produces its
                // own sent callback.
                repeat(parts.size) { i -> add(makePendingIntent(sentAction, i)) }
            }
            val deliveredIntents = ArrayList<PendingIntent>().apply {
                repeat(parts.size) { i -> add(makePendingIntent(deliveredAction, i)) }
            }

            // Only a provider row written from here on can be this message's row.
            val sentAt = System.currentTimeMillis()
            // For a body split into 3 parts, awaitSendResult waits for 3 sent broadcasts before
            // deciding.
            val sendResult = awaitSendResult(sentAction, expectedCount = parts.size) {
                smsManager.sendMultipartTextMessage(
                    command.to_number, null, parts, sentIntents, deliveredIntents
                )
            }

            when (sendResult) {
                true -> api.ackCommand(token, command.id, AckRequest(status = "sent", sim_subscription_id = selectedSubscriptionId))
                false -> {
                    api.ackCommand(
                        token,
                        command.id,
                        AckRequest(status = "failed", error = "send_failed", sim_subscription_id = selectedSubscriptionId)
                    )
                    // A reported send failure ends here, so no delivery tracking is started.
                    return
                }
                null -> {
                    // Timed out without a local confirmation; assume accepted (best-effort) and continue.
                    Log.w(TAG, "No send confirmation for command ${command.id} within timeout; assuming sent")
                    api.ackCommand(token, command.id, AckRequest(status = "sent", sim_subscription_id = selectedSubscriptionId))
                }
            }

            // The sent callbacks only confirm sending; delivery is tracked through the
            // telephony provider row this message created.
            awaitDeliveryFromProvider(command.to_number, command.body, api, token, command.id, selectedSubscriptionId, sentAt)
        } catch (e: Exception) {
            // Any exception thrown above, including one from an ack call, is reported as failed
            // with the exception message, or "unknown error" when there is none.
            Log.e(TAG, "Failed to send SMS for command ${command.id}", e)
            try {
                api.ackCommand(
                    token,
                    command.id,
                    AckRequest(status = "failed", error = e.message ?: "unknown error", sim_subscription_id = selectedSubscriptionId)
                )
            } catch (ex: Exception) {
                // If the failure ack cannot be sent either, the error is only logged and the loop
                // moves on.
                Log.e(TAG, "Failed to ack failure for command ${command.id}", ex)
            }
        }
    }

    /**
     * FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same action and request code
     * instead of creating a second one, and FLAG_IMMUTABLE stops the system from altering the
     * intent.
     */
    private fun makePendingIntent(action: String, requestCode: Int = 0): PendingIntent {
        val intent = Intent(action)
        return PendingIntent.getBroadcast(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Returns true if every part of the send reported success, false if any reported failure,
     * or null if the modem never called back within [SEND_TIMEOUT_MS] at all (in which case the
     * caller assumes success).
     */
    private suspend fun awaitSendResult(action: String, expectedCount: Int, trigger: () -> Unit): Boolean? =
        withTimeoutOrNull(SEND_TIMEOUT_MS) {
            // The counter and the result flag are local to this call, and the receiver runs on the
            // main thread, so each send keeps its own tally.
            suspendCancellableCoroutine { cont ->
                var remaining = expectedCount
                var allSucceeded = true
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        // A single non-OK part marks the whole send as failed, but the counter
                        // still waits for every part before resuming.
                        if (resultCode != Activity.RESULT_OK) allSucceeded = false
                        remaining -= 1
                        if (remaining <= 0) {
                            try {
                                // Unregistering when the count reaches zero stops late broadcasts
                                // from reaching a continuation that has already resumed. The
                                // isActive check covers a timeout that has already cancelled it.
                                unregisterReceiver(this)
                            } catch (e: Exception) {
                            }
                            if (cont.isActive) cont.resume(allSucceeded)
                        }
                    }
                }
                // The receiver is registered before trigger runs, so no sent broadcast can arrive
                // before it is listening. RECEIVER_NOT_EXPORTED restricts it to broadcasts sent by
                // this app, which includes its own PendingIntents.
                ContextCompat.registerReceiver(this@SmsPollingService, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
                // On timeout, withTimeoutOrNull cancels this continuation, this handler removes
                // the receiver, and the function returns null.
                cont.invokeOnCancellation {
                    try {
                        unregisterReceiver(receiver)
                    } catch (e: Exception) {
                    }
                }
                trigger()
            }
        }

    /**
     * Looks up the SMS this app just sent (by recipient + body, in a row written since [sentAt]) in the
     * Android telephony provider, then waits for its delivery status to update.
     */
    private fun awaitDeliveryFromProvider(toNumber: String, body: String, api: GatewayApi, token: String, commandId: Long, subscriptionId: Int, sentAt: Long) {
        // Tracking runs as a separate child of the service scope, so sendAndAck returns at once
        // and the next command is not held up; onDestroy cancels any tracker still waiting.
        scope.launch {
            // The newest sent row with the same recipient and body, written since the send, is
            // taken as this message's row.
            val rowId = findRecentSentRowId(toNumber, body, sentAt)
            if (rowId == null) {
                Log.w(TAG, "Could not find sent SMS row for command $commandId; skipping delivery tracking")
                return@launch
            }

            // With a 24-hour limit and 15-second checks, a row whose status never settles is read
            // up to about 5,760 times.
            val deadline = System.currentTimeMillis() + DELIVERY_TIMEOUT_MS
            while (System.currentTimeMillis() < deadline) {
                val status = readSentStatus(rowId)
                when {
                    status == STATUS_COMPLETE -> {
                        Log.i(TAG, "Provider confirms delivery for command $commandId")
                        try {
                            api.ackCommand(token, commandId, AckRequest(status = "delivered", sim_subscription_id = subscriptionId))
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to ack delivery for $commandId", e)
                        }
                        return@launch
                    }
                    // Codes from 64 up end tracking without a further ack, since the command was
                    // already acked as sent. Any other value, or a null read, waits and checks
                    // again.
                    status != null && status >= STATUS_FAILED -> {
                        Log.w(TAG, "Provider reports delivery failed for command $commandId (already acked as sent)")
                        return@launch
                    }
                    else -> delay(DELIVERY_POLL_INTERVAL_MS)
                }
            }
            Log.w(TAG, "Gave up waiting for a delivery status for command $commandId")
        }
    }

    /** Returns the provider row _id for the newest sent SMS matching this recipient and body since [sentAfter], or null. */
    private fun findRecentSentRowId(address: String, body: String, sentAfter: Long): Long? {
        return try {
            // The sort clause carries LIMIT 1, so only the newest match is read; if the same text
            // went to the same number twice since sentAt, the later row is taken.
            contentResolver.query(
                Uri.parse("content://sms/sent"),
                arrayOf("_id"),
                "address=? AND body=? AND date>=?",
                arrayOf(address, body, sentAfter.toString()),
                "date DESC LIMIT 1"
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to look up sent SMS row", e)
            null
        }
    }

    /**
     * Returns null when the row is missing, the query returns no cursor, or the query throws; the
     * caller treats null as still pending.
     */
    private fun readSentStatus(rowId: Long): Int? {
        return try {
            contentResolver.query(
                Uri.parse("content://sms/$rowId"),
                arrayOf("status"),
                null, null, null
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read SMS status for row $rowId", e)
            null
        }
    }

    /**
     * Marked ongoing so the user cannot swipe it away while the service runs in the foreground.
     */
    private fun buildNotification(status: String): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(status)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android O; on earlier versions the channel ids
        // passed to the builders go unused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            // The alert channel has high importance and takes the invalid-token text as its name,
            // matching what notifyInvalidToken posts to it.
            val alertChannel = NotificationChannel(
                ALERT_CHANNEL_ID,
                getString(R.string.toast_invalid_token),
                NotificationManager.IMPORTANCE_HIGH
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
            manager.createNotificationChannel(alertChannel)
        }
    }

    /**
     * Returning null means the service cannot be bound and is driven only through start commands.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
