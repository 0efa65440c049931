/*
 * Launches the app as the launcher would and checks its first screen: the home page opens with the
 * appType=android query, the notification channel exists, mixed content is never allowed, and the
 * loader follows page events.
 */
package com.talrinor

import android.app.NotificationManager
import android.view.View
import android.webkit.WebSettings
import androidx.constraintlayout.widget.ConstraintLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun launcherOpensHomePageWithLoader() {
        val activity = launch()
        assertEquals("https://www.talrinor.example/?appType=android", activity.loadedUrl)
        val manager = activity.getSystemService(NotificationManager::class.java)
        assertNotNull(manager.getNotificationChannel("goldfishkaNotification"))
        // A secure page loads no plain HTTP content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.settings.mixedContentMode)

        val loader = activity.findViewById<ConstraintLayout>(R.id.loaderBackground)
        val client = shadowOf(activity.webView).webViewClient
        // Robolectric's WebView loads nothing and calls no client by itself, so the test fires the
        // page-start and page-finish events by hand to see the loader show and then hide.
        client.onPageStarted(activity.webView, activity.loadedUrl, null)
        assertEquals(View.VISIBLE, loader.visibility)
        client.onPageFinished(activity.webView, activity.loadedUrl!!)
        assertEquals(View.GONE, loader.visibility)
    }
}
