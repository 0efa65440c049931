/*
 * Stores the running Application in a static field during onCreate, before super.onCreate runs,
 * and exposes it as a nullable Context.
 */
package com.talrinor.classes

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDexApplication

class App : MultiDexApplication() {

    companion object {
        var instance: Application? = null
            private set

        val context: Context?
            get() = instance
    }

    override fun onCreate() {
        instance = this
        super.onCreate()
    }
}
