/*
 * Builds the Retrofit service for ApiInterface against the base URL from Data, with Gson parsing
 * the JSON.
 */
package co.za.ralnerel.android_ralnerel_update.network

import co.za.ralnerel.android_ralnerel_update.classes.Data
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient{

    private var retrofitApiInterface: ApiInterface? = null

    private val okHttpClientBuilder: OkHttpClient.Builder = OkHttpClient.Builder()

    /**
     * Each read builds a new client and service, so a changed updateBaseUrl property takes effect
     * on the next read.
     */
    val apiInterface: ApiInterface?
        get() {
            val retroFitBuilder = Retrofit.Builder()
            retroFitBuilder.baseUrl(Data.baseUrl)
            retroFitBuilder.client(okHttpClientBuilder.build())
            retroFitBuilder.addConverterFactory(GsonConverterFactory.create())
            val retrofitObject = retroFitBuilder.build()
            retrofitApiInterface = retrofitObject.create(ApiInterface::class.java)

            return retrofitApiInterface
        }

    /**
     * Runs after okHttpClientBuilder's initialiser, so these 45-second timeouts apply to every
     * client the getter builds.
     */
    init {
        okHttpClientBuilder.connectTimeout(45, TimeUnit.SECONDS)
        okHttpClientBuilder.writeTimeout(45, TimeUnit.SECONDS)
        okHttpClientBuilder.readTimeout(45, TimeUnit.SECONDS)
    }

}
