/*
 * Checks how MainActivity's WebView and its clients handle user and page events: the back key,
 * GeneralDialog prompts, links that leave the site, load errors with and without a network, SSL
 * errors, file inputs and full-screen video. Each test gets a fresh activity, because JUnit builds
 * a new instance per test and launch() runs in a field initializer. The WebViewClient and
 * WebChromeClient are read from the WebView's shadow and called directly, since Robolectric loads
 * no pages.
 */
package com.talrinor

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import com.talrinor.dialogs.GeneralDialog
import com.talrinor.view.ui.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class WebViewTest {

    private val activity = launch()
    private val client = shadowOf(activity.webView).webViewClient
    private val chrome = shadowOf(activity.webView).webChromeClient

    /**
     * Down and up are both sent so that the activity sees a whole key press; posted work, such as
     * showing a dialog, then runs.
     */
    private fun pressBack() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
    }

    /**
     * The exit prompt is found by its GeneralDialog tag; null means it is not showing.
     */
    private fun exitDialog() = activity.supportFragmentManager.findFragmentByTag("GeneralDialog") as GeneralDialog?

    private fun click(view: View, id: Int) {
        view.findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun backGoesBackThenAsksBeforeLeaving() {
        // While the page has history, back navigates the WebView once and shows no dialog.
        shadowOf(activity.webView).setCanGoBack(true)
        pressBack()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertNull(exitDialog())

        shadowOf(activity.webView).setCanGoBack(false)
        pressBack()
        val dialog = exitDialog()!!.requireView()
        // The exit prompt reuses the update dialog's layout, so its title, message, Yes and No
        // land in the updateAvailable, updateDescription, downloadLatest and downloadCancel views.
        assertEquals(listOf("Exit", "Do you want to leave Talrinor?", "Yes", "No"),
            listOf(R.id.updateAvailable, R.id.updateDescription, R.id.downloadLatest, R.id.downloadCancel)
                .map { dialog.findViewById<TextView>(it).text.toString() })
        // No closes the prompt and keeps the activity; Yes, below, finishes it.
        click(dialog, R.id.downloadCancel)
        assertNull(exitDialog())
        assertFalse(activity.isFinishing)

        pressBack()
        click(exitDialog()!!.requireView(), R.id.downloadLatest)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun eachDialogKeepsItsOwnButtonsAndOneRecreatedWithoutThemCloses() {
        // The activity is built here rather than through launch(), so the providers must be
        // started by hand first.
        startProviders()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val clicked = mutableListOf<String>()
        for (name in listOf("first", "second")) {
            // Each dialog gets its own click action; tapping Yes on the first must run only the
            // first's action, not one that is shared with or overwritten by the second.
            GeneralDialog.newInstance(name, "", "Yes", "No", false, { clicked += name })
                .show(controller.get().supportFragmentManager, name)
        }
        idle()
        click(controller.get().supportFragmentManager.findFragmentByTag("first")!!.requireView(), R.id.downloadLatest)
        assertEquals(listOf("first"), clicked)

        // After recreation the restored dialog has no click actions, and the test expects it to
        // close itself rather than show buttons that do nothing.
        controller.recreate()
        idle()
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("first"))
    }

    private fun opens(url: String): Intent? {
        // true means the WebView does not load the URL itself; the intent that the activity
        // started instead, if any, is returned.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, url))
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun outsideLinksOpenInTheirOwnApps() {
        // Links to other hosts, including other subdomains, and mailto links each open in an app
        // through ACTION_VIEW with the same URL.
        for (url in listOf("https://www.instagram.com/talrinor", "https://news.talrinor.example/blog/1", "mailto:help@talrinor.example")) {
            val intent = opens(url)!!
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        // Only the app's own host stays in the WebView, and it starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://www.talrinor.example/sports"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // A device with no app for the link keeps the page.
        shadowOf(activity.application).checkActivities(true)
        // With activity checking on, Robolectric throws ActivityNotFoundException when nothing
        // handles an intent; the link is still reported as handled, so the page is kept.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tel:+27110000000"))
    }

    @Test
    fun whatsAppLinksShareTheirTextOrOpenAsLinks() {
        // The text parameter is decoded and shared straight to the com.whatsapp package with
        // ACTION_SEND.
        val url = "https://api.whatsapp.com/send?text=Join%20me%20on%20Talrinor"
        val share = opens(url)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("com.whatsapp", share.`package`)
        assertEquals("Join me on Talrinor", share.getStringExtra(Intent.EXTRA_TEXT))

        // Without WhatsApp, a browser takes the link.
        shadowOf(activity.application).checkActivities(true)
        // A browser that takes https VIEW intents is registered so that the fallback has somewhere
        // to go.
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        val view = opens(url)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(url, view.dataString)
    }

    private fun online(online: Boolean) {
        // Online means validated internet over Wi-Fi; offline is a capability set with nothing in
        // it, set on the active network.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }
        val manager = activity.getSystemService(ConnectivityManager::class.java)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    private val errorLayout get() = activity.findViewById<View>(R.id.errorLayout)!!

    @Test
    fun lostConnectionShowsErrorScreenWhoseRetryReloadsAndExitLeaves() {
        online(true)
        // A timeout while online shows the error screen.
        client.onReceivedError(activity.webView, WebViewClient.ERROR_TIMEOUT, "net::ERR_TIMED_OUT", "https://www.talrinor.example/live")
        assertEquals(View.VISIBLE, errorLayout.visibility)
        click(errorLayout, R.id.errorRetry)
        // Retry loads the URL that failed, not the home page.
        assertEquals("https://www.talrinor.example/live", activity.loadedUrl)
        // Two seconds of looper time are run before the error screen is expected to be gone.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(2))
        assertEquals(View.GONE, errorLayout.visibility)

        client.onReceivedError(activity.webView, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_ABORTED", "https://www.talrinor.example/live")
        // A second error shows the screen again, and its exit button finishes the activity.
        click(errorLayout, R.id.errorExit)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun offlinePageReloadsWhenNetworkReturns() {
        online(false)
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED", "https://www.talrinor.example/live")
        // Retry does nothing while offline: the screen stays, the retry button hides and no reload
        // runs.
        click(errorLayout, R.id.errorRetry)
        assertEquals(View.VISIBLE, errorLayout.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.networkRetry).visibility)
        assertEquals(0, shadowOf(activity.webView).reloadInvocations)

        online(true)
        // Once connectivity reports online, the page reloads once with no tap.
        assertTrue(idleUntil { shadowOf(activity.webView).reloadInvocations == 1 })
    }

    @Test
    fun otherErrorsKeepThePageAndSslErrorsCancel() {
        online(true)
        // ERROR_UNKNOWN is not treated as a lost connection, so the page stays.
        client.onReceivedError(activity.webView, WebViewClient.ERROR_UNKNOWN, "net::ERR_ABORTED", "https://www.talrinor.example/")
        assertEquals(View.GONE, errorLayout.visibility)

        var cancelled = false
        // The handler is cancelled, here with a null SslError.
        client.onReceivedSslError(activity.webView, object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }, null)
        assertTrue(cancelled)
    }

    /**
     * File chooser parameters for a single open of any type, with no capture.
     */
    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun fileInputAsksPermissionsThenReturnsTheChosenFile() {
        val received = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { received += it }
        val permissions = listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        // Without the storage and camera permissions, the chooser is refused and the three
        // permissions are requested; the test also expects an activity started for result with
        // code 666.
        assertFalse(chrome.onShowFileChooser(activity.webView, callback, params))
        assertEquals(permissions, shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(666, shadowOf(activity).nextStartedActivityForResult.requestCode)

        shadowOf(activity.application).grantPermissions(*permissions.toTypedArray())
        // With the permissions granted, the chooser is shown and the page's callback is kept for
        // the result.
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser's main choice is a document picker limited to PDF and word-processing files;
        // the camera and the gallery picker are offered as extra choices.
        val documents = (chooser.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?)!!
        assertEquals(Intent.ACTION_GET_CONTENT, documents.action)
        assertEquals("*/*", documents.type)
        assertEquals(listOf("application/pdf", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
            documents.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_PICK),
            chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { (it as Intent).action })
        val file = Uri.parse("content://com.example.documents/report.pdf")
        // A chosen file's URI is passed to the page's callback once.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), received.single()!!.toList())

        chrome.onShowFileChooser(activity.webView, callback, params)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(2, received.size)
        // A cancelled chooser answers the page with null, so its file input can be used again.
        assertNull(received[1])

        // A photo from the camera comes back with no URI; the page is still answered.
        chrome.onShowFileChooser(activity.webView, callback, params)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        // The third answer shows the page is answered even when the result carries no data.
        assertEquals(3, received.size)
    }

    @Test
    fun fullScreenVideoCoversTheScreenUntilItEnds() {
        val video = View(activity)
        var ended = false
        chrome.onShowCustomView(video) { ended = true }
        // The video view is added to the window's decor view, a FrameLayout, so it covers the
        // whole screen.
        assertEquals(activity.window.decorView as FrameLayout, video.parent)
        chrome.onHideCustomView()
        assertNull(video.parent)
        // Hiding the video removes the view and calls the callback that was given to
        // onShowCustomView.
        assertTrue(ended)
        assertNotNull(chrome.defaultVideoPoster)
    }
}
