/*
 * Adapts Retrofit's Callback so that subclasses only handle a successful, non-empty body through
 * onSuccess. Network failures, non-2xx status codes and successful responses with a null body all
 * go to UpdateToLatest().onError, with the stored context cast to its listener interface.
 */
package co.za.ralnerel.android_ralnerel_update.network

import android.content.Context
import co.za.ralnerel.android_ralnerel_update.classes.UpdateToLatest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// The context passed in must implement UpdateToLatest.AppVersionCheckerListenerInterface to receive errors
abstract class ApiCallback<T> constructor(c: Context)  : Callback<T> {

    private var context: Context? = null
    private var validateResponse: Boolean = true

    init {
        this.context = c
    }

    abstract fun onSuccess(response: T)

    override fun onFailure(call: Call<T>?, error: Throwable) {
        UpdateToLatest().onError(context as UpdateToLatest.AppVersionCheckerListenerInterface)
    }

    override fun onResponse(call: Call<T>?, response: Response<T>) {
        when (response.isSuccessful) {
            true -> {
                // A 2xx response can still have no body, for example a 204, so that case is
                // reported as an error instead of reaching onSuccess.
                if (response.body() != null) {
                    onSuccess(response.body()!!)
                }
                else {
                    UpdateToLatest().onError(context as UpdateToLatest.AppVersionCheckerListenerInterface)
                }
            }

            false -> {
                UpdateToLatest().onError(context as UpdateToLatest.AppVersionCheckerListenerInterface)
            }
        }
    }
}
