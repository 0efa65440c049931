/*
 * Requests the latest version record for a region code and hands the parsed response to the
 * completion callback, which runs only on a successful response with a body.
 */
package co.za.ralnerel.android_ralnerel_update.apiclasses

import android.app.Activity
import co.za.ralnerel.android_ralnerel_update.models.CheckVersionResponse
import co.za.ralnerel.android_ralnerel_update.network.ApiCallback
import co.za.ralnerel.android_ralnerel_update.network.ApiClient

class LatestVersion(var activity: Activity?)  {

    fun checkLatestVersion (regionCode: String, completion : (response: CheckVersionResponse) -> Unit) {
    val network = ApiClient().apiInterface!!
        val request = network.checkLatestVersion(regionCode)
        // Throws if activity is null; failures are reported through this activity, not through
        // completion.
        request.enqueue(object : ApiCallback<CheckVersionResponse>(activity!!) {
            override fun onSuccess(response: CheckVersionResponse) {
                completion(response)
            }
        })
    }
}
