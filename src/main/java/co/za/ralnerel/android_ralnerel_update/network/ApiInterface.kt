package co.za.ralnerel.android_ralnerel_update.network

import co.za.ralnerel.android_ralnerel_update.models.CheckVersionResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiInterface {

    /**
     * Asks the update server, relative to Data.baseUrl, for the newest release for regionCode.
     */
    @GET("latestVersion")
    fun checkLatestVersion(@Query("regionCode") regionCode: String): Call<CheckVersionResponse>
}
