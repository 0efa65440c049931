package com.talrinor

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import updateserver.UpdateServer

/**
 * The app's start, kept out of the test run: `mvn -B -q test -Dtest=Start [-Dlink=URL]`. Runs the
 * update server stand-in on stubs/releases.json, points the app at it, launches MainActivity as the
 * launcher would (or on the link), lets the main looper run and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        val server = UpdateServer(File("stubs/releases.json"))
        System.setProperty("updateBaseUrl", server.baseUrl)
        val link = System.getProperty("link").orEmpty()
        val activity = if (link.isEmpty()) launch() else launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        println("WebView loaded: ${activity.loadedUrl}")
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach {
            println("Dialog: " + texts(it.window!!.decorView).joinToString(" | "))
        }
        server.stop()
    }
}
