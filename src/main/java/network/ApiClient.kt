package network

import net.pelrevex.display4.io.ReplaceDeviceResponse
import net.pelrevex.display4.io.SwapDeviceSchedulerRequest
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Retrofit client of the enrolment API. Every call takes its full URL, since the host depends on
 * the environment and on the host the backend hands out.
 */
object ApiClient {

    interface Service {
        @POST
        suspend fun swapDeviceScheduler(@Url url: String, @Body body: SwapDeviceSchedulerRequest): ReplaceDeviceResponse
    }

    private val retrofitService: Service by lazy {
        Retrofit.Builder()
            // Only a placeholder: each call passes an absolute @Url.
            .baseUrl("http://localhost/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(Service::class.java)
    }

    @JvmStatic
    fun getService(): Service = retrofitService
}
