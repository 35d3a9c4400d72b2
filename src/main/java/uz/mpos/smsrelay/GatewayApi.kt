/*
 * Declares the gateway's REST endpoints for Retrofit and builds a client for them, with Gson
 * mapping the snake_case data classes to JSON field names exactly as written. A device first calls
 * requestOtp and verifyOtp without a token to get device_token, and every other call sends that
 * token. Each method returns Response, so callers read the status code themselves instead of
 * catching HTTP errors. Only transport failures throw.
 */
package uz.mpos.smsrelay

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The gateway server's HTTP API; the calls with a token send it as `Authorization: Token <token>`. */
interface GatewayApi {
    @POST("api/device/request-otp/")
    suspend fun requestOtp(@Body request: RequestOtpRequest): Response<RequestOtpResponse>

    @POST("api/device/verify-otp/")
    suspend fun verifyOtp(@Body request: VerifyOtpRequest): Response<VerifyOtpResponse>

    @POST("api/device/sims/")
    suspend fun reportSims(@Header("Authorization") token: String, @Body request: ReportSimsRequest): Response<Unit>

    @GET("api/sms/pending/")
    suspend fun getPending(@Header("Authorization") token: String): Response<List<SmsCommandResponse>>

    @POST("api/sms/{id}/ack/")
    suspend fun ackCommand(@Header("Authorization") token: String, @Path("id") id: Long, @Body request: AckRequest): Response<Unit>

    @GET("api/sms/history/")
    suspend fun getHistory(
        @Header("Authorization") token: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Response<List<SmsHistoryItem>>

    @POST("api/sms/self-test/")
    suspend fun sendSelfTestSms(@Header("Authorization") token: String, @Body request: SelfTestSmsRequest): Response<Unit>
}

object ApiClient {
    /** The setting that points the app at another server, such as the stand-in on this machine. */
    const val SERVER_URL_PROPERTY = "smsrelay.server.url"

    /**
     * When the system property is set, it wins over the given URL. Retrofit resolves the relative
     * endpoint paths against the base URL, so that URL must end with a slash.
     */
    fun create(baseUrl: String): GatewayApi = Retrofit.Builder()
        .baseUrl(System.getProperty(SERVER_URL_PROPERTY) ?: baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(GatewayApi::class.java)
}

data class RequestOtpRequest(val phone_number: String)

data class RequestOtpResponse(val otp_code: String)

data class VerifyOtpRequest(val phone_number: String, val otp_code: String, val device_model: String)

data class VerifyOtpResponse(val device_token: String)

data class SimReport(val subscription_id: Int, val label: String, val phone_number: String?)

data class ReportSimsRequest(val sims: List<SimReport>, val selected_subscription_id: Int)

/**
 * sim_subscription_id is null when the server names no SIM for the command.
 */
data class SmsCommandResponse(val id: Long, val to_number: String, val body: String, val sim_subscription_id: Int?)

/**
 * Gson leaves out a null error by default, so a success ack serializes as just status and
 * sim_subscription_id.
 */
data class AckRequest(val status: String, val error: String? = null, val sim_subscription_id: Int)

data class SmsHistoryItem(
    val id: Long,
    val to_number: String,
    val body: String,
    val status: String,
    val created_at: String,
    val sim_label: String?,
)

data class SelfTestSmsRequest(val to_number: String, val body: String)
