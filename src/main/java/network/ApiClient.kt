package network

import app.campaign.PreferencesManager
import net.pelrevex.display4.ConstantsSecure
import net.pelrevex.display4.core.TheApp
import net.pelrevex.display4.io.ReplaceDeviceResponse
import net.pelrevex.display4.io.RequestCodeEnrol
import net.pelrevex.display4.io.RequestSendPushToDevice
import net.pelrevex.display4.io.RequestUpdateEnrollment
import net.pelrevex.display4.io.ResponseBase
import net.pelrevex.display4.io.ResponseBaseService
import net.pelrevex.display4.io.ResponseCodeEnrol
import net.pelrevex.display4.io.SwapDeviceSchedulerRequest
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Retrofit client of the enrolment API, on the backend's base URL (ConstantsSecure). The swap call
 * takes its full URL, since its host may be one the backend hands out.
 */
object ApiClient {

    interface Service {
        @POST
        suspend fun swapDeviceScheduler(@Url url: String, @Body body: SwapDeviceSchedulerRequest): ReplaceDeviceResponse

        /** The locations, fixtures and positions an enrolment code gives access to. */
        @POST("codeEnrol")
        suspend fun codeEnrol(@Body body: RequestCodeEnrol): ResponseCodeEnrol

        /** Writes the devices of the sent location at the server. */
        @POST("updateEnrollment")
        suspend fun updateEnrollment(@Body body: RequestUpdateEnrollment): ResponseBase

        /** Has the server push a message to another device. */
        @POST("sendPushToDevice")
        suspend fun sendPushToDevice(@Body body: RequestSendPushToDevice): ResponseBaseService
    }

    private var retrofitService: Service? = null
    private var retrofitBaseUrl: String? = null

    /** The service on the current base URL, built again when the backend setting changes. */
    @JvmStatic
    @Synchronized
    fun getService(): Service {
        val baseUrl = ConstantsSecure.getBaseUrl(PreferencesManager.getInstance().getEnvironment(TheApp.getContext()))
        if (retrofitService == null || baseUrl != retrofitBaseUrl) {
            retrofitService = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Service::class.java)
            retrofitBaseUrl = baseUrl
        }
        return retrofitService!!
    }
}
