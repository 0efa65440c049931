package com.talrinor

import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.talrinor.view.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Creates the manifest's content providers, as Android does when it starts the app and Robolectric does not. */
@Suppress("UNCHECKED_CAST")
fun startProviders() {
    val application = RuntimeEnvironment.getApplication()
    // A new process forgets the paths FileProvider cached; Robolectric keeps them across tests.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    application.packageManager.getPackageInfo(application.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
        Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
    }
}

/** Launches MainActivity with [intent], as the launcher does by default, and runs its main looper. */
fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MainActivity {
    startProviders()
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    idle()
    return activity
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds, for five seconds at most. */
fun idleUntil(done: () -> Boolean): Boolean {
    repeat(100) {
        idle()
        if (done()) return true
        Thread.sleep(50)
    }
    return false
}

val MainActivity.webView: WebView get() = findViewById<WebView>(R.id.mainView)!!

val MainActivity.loadedUrl: String? get() = shadowOf(webView).lastLoadedUrl
