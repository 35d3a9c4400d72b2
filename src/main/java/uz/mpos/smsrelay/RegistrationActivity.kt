package uz.mpos.smsrelay

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Telephony
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uz.mpos.smsrelay.databinding.ActivityRegistrationBinding

/**
 * Registration screen:
 *
 * 1. Ask for the permissions the service needs (SMS, phone state, phone numbers,
 *    and notifications on Android 13+).
 * 2. Detect the SIM cards whose phone numbers are known.
 * 3. If there is at least one, let the user pick one; otherwise show the
 *    "no number" group.
 * 4. Request an OTP from the backend, send it to the selected number by SMS
 *    from that same SIM, and wait for it to arrive so it can be submitted
 *    automatically.
 * 5. Verify the code to obtain a device token and save it.
 */
class RegistrationActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRegistrationBinding
    private lateinit var prefs: Prefs

    /** The SIM slot the user picked on the number-selection screen. */
    private var selectedSimIndex = 0
    private var simOptions: List<SimNumberOption> = emptyList()
    private var selectedOption: SimNumberOption? = null

    /** The code returned by the backend; an incoming SMS is only auto-submitted if it carries this code. */
    private var expectedOtpCode: String? = null

    /** Listens for the self-sent OTP SMS while registration is waiting for it. */
    private var smsWaitReceiver: BroadcastReceiver? = null

    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRegistrationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = Prefs(this)

        binding.registerButton.setOnClickListener { onRegisterClicked() }
        binding.verifyButton.setOnClickListener { onVerifyClicked() }
        binding.resendButton.setOnClickListener { onRegisterClicked() }

        requestPermissionsThenDetect()
    }

    override fun onDestroy() {
        unregisterSmsWaitReceiver()
        scope.cancel()
        super.onDestroy()
    }

    private fun requiredPermissions(): Array<String> {
        val list = mutableListOf(
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        return list.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
    }

    private fun requestPermissionsThenDetect() {
        val missing = requiredPermissions()
        if (missing.isEmpty()) detectSims() else ActivityCompat.requestPermissions(this, missing, PERMISSION_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            detectSims()
        }
    }

    private fun detectSims() {
        binding.detectingText.text = getString(R.string.detecting_sim_number)
        val detected = SimUtils.listSimsWithKnownNumber(this)
        simOptions = detected
        binding.detectingText.visibility = View.GONE
        if (detected.isEmpty()) {
            // No SIM with a known phone number.
            binding.noNumberGroup.visibility = View.VISIBLE
            binding.readyGroup.visibility = View.GONE
        } else {
            binding.readyGroup.visibility = View.VISIBLE
            binding.noNumberGroup.visibility = View.GONE
            val adapter = ArrayAdapter(
                this,
                android.R.layout.simple_list_item_1,
                detected.map { it.label },
            )
            binding.simNumberSpinner.setAdapter(adapter)
            selectedSimIndex = 0
            binding.simNumberSpinner.setText(detected[0].label, false)
            binding.simNumberSpinner.setOnItemClickListener { _, _, position, _ ->
                selectedSimIndex = position
            }
        }
    }

    /**
     * Starts registration using the SIM slot the user selected in the number spinner.
     */
    private fun onRegisterClicked() {
        val option = simOptions.getOrNull(selectedSimIndex) ?: return
        selectedOption = option
        AlertDialog.Builder(this)
            .setTitle(R.string.dialog_confirm_title)
            .setMessage(getString(R.string.dialog_confirm_self_sms, option.phoneNumber))
            .setPositiveButton(R.string.action_yes) { _, _ -> startOtpFlow(option) }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun startOtpFlow(option: SimNumberOption) {
        binding.registrationStatusText.setText(R.string.sending_code)
        scope.launch {
            try {
                val api = ApiClient.create("https://sms.gateway.example/")
                val response = withContext(Dispatchers.IO) {
                    api.requestOtp(RequestOtpRequest(option.phoneNumber))
                }
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    expectedOtpCode = body.otp_code
                    // Listen before sending so the self-sent SMS isn't missed.
                    registerSmsWaitReceiver()
                    sendSelfSms(option, body.otp_code)
                    binding.readyGroup.visibility = View.GONE
                    binding.verifyGroup.visibility = View.VISIBLE
                    binding.sentToText.text = getString(R.string.code_sent_to, option.phoneNumber)
                    binding.registrationStatusText.text = ""
                } else {
                    binding.registrationStatusText.text =
                        getString(R.string.toast_server_error, response.code())
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to request OTP", e)
                binding.registrationStatusText.setText(R.string.toast_connect_failed)
            }
        }
    }


    private fun sendSelfSms(option: SimNumberOption, code: String) {
        val smsManager = SimUtils.getSmsManager(option.subscriptionId)
        smsManager.sendTextMessage(
            option.phoneNumber,
            null,
            getString(R.string.otp_sms_body, code),
            null,
            null
        )
    }


    private fun registerSmsWaitReceiver() {
        unregisterSmsWaitReceiver()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
                val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
                val body = messages.joinToString("") { it.messageBody.orEmpty() }
                val code = Regex("""\b(\d{6})\b""").find(body)?.groupValues?.get(1) ?: return
                if (code == expectedOtpCode) {
                    binding.otpInput.setText(code)
                    onVerifyClicked()
                }
            }
        }
        smsWaitReceiver = receiver
        registerReceiver(receiver, IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION))
    }

    private fun unregisterSmsWaitReceiver() {
        smsWaitReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (e: IllegalArgumentException) {
                // Already unregistered; ignore.
            }
        }
        smsWaitReceiver = null
    }

    private fun onVerifyClicked() {
        val option = selectedOption ?: return
        val code = binding.otpInput.text.toString().trim()
        if (code.length != 6) {
            binding.registrationStatusText.setText(R.string.enter_6_digit_code)
            return
        }
        binding.registrationStatusText.setText(R.string.checking)
        scope.launch {
            try {
                val api = ApiClient.create("https://sms.gateway.example/")
                val response = withContext(Dispatchers.IO) {
                    api.verifyOtp(VerifyOtpRequest(option.phoneNumber, code, Build.MODEL))
                }
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    unregisterSmsWaitReceiver()
                    prefs.serverUrl = "https://sms.gateway.example/"
                    prefs.deviceToken = body.device_token
                    prefs.simSubscriptionId = option.subscriptionId
                    startActivity(Intent(this@RegistrationActivity, MainActivity::class.java))
                    finish()
                } else {
                    binding.registrationStatusText.setText(R.string.invalid_code)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to verify OTP", e)
                binding.registrationStatusText.setText(R.string.toast_connect_failed)
            }
        }
    }

    companion object {
        private const val TAG = "RegistrationActivity"
        private const val PERMISSION_REQUEST_CODE = 2001
    }
}
