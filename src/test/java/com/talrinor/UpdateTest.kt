/*
 * Checks the in-app updater against an UpdateServer that serves one release read from a JSON file;
 * the app reads the server's address from the updateBaseUrl system property. A newer version
 * brings a prompt, which has a cancel button unless the update is forced. The same version, a
 * server error or a failed request brings no prompt. Downloading first needs storage permission,
 * then saves the APK under filesDir, shows progress and starts the installer through a content
 * URI.
 */
package com.talrinor

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import co.za.ralnerel.android_ralnerel_update.classes.UpdateToLatest
import com.talrinor.view.ui.MainActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import updateserver.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val defaultBaseUrl = System.getProperty("updateBaseUrl")
    private var server: UpdateServer? = null
    /**
     * 1572864 bytes is 1.5 × 1048576, which the progress dialog shows as 1.50 MB.
     */
    private val apk = ByteArray(1572864) { (it % 251).toByte() }

    @After
    fun stopServer() {
        server?.stop()
        System.setProperty("updateBaseUrl", defaultBaseUrl)
    }

    /** Serves one release of the app and points the app at the update server. */
    private fun release(version: String, forced: Boolean = false, name: String = "talrinor-$version.apk") {
        // regionCode matches the application id the app asks about, and appIdentifier becomes the
        // saved file's name; the APK is written beside releases.json under the name that appUrl
        // gives.
        val releases = folder.newFile("releases.json")
        releases.writeText("""[{"appUpdaterId": "7", "appType": "android", "regionCode": "com.talrinor", "isDeleted": false,
            "appIdentifier": "$name", "appVersion": "$version", "appUrl": "talrinor.apk", "forceUpdate": $forced}]""")
        File(folder.root, "talrinor.apk").writeBytes(apk)
        server = UpdateServer(releases)
        System.setProperty("updateBaseUrl", server!!.baseUrl)
    }

    private fun prompt(): AlertDialog? {
        // The version check answers off the main thread, so the looper is run for up to five
        // seconds; where no prompt is expected, this waits the full time.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun newerVersionShowsDownloadPromptWithCancel() {
        // The tests treat 4 as the installed version, so 5 counts as newer.
        release("5")
        val activity = launch()
        val prompt = prompt()!!
        assertEquals(View.VISIBLE, prompt.findViewById<View>(R.id.downloadCancel).visibility)
        prompt.findViewById<View>(R.id.downloadCancel).performClick()
        idle()
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertEquals("https://www.talrinor.example/?appType=android", activity.loadedUrl)
    }

    @Test
    fun forcedUpdateHasNoCancel() {
        release("5", forced = true)
        launch()
        assertEquals(View.GONE, prompt()!!.findViewById<View>(R.id.downloadCancel).visibility)
    }

    @Test
    fun sameVersionGoesOnWithoutPrompt() {
        release("4")
        val activity = launch()
        var noUpdate = false
        // Called directly with a listener, so the test can wait for onNoUpdate rather than only
        // see that no prompt came.
        UpdateToLatest().checkLatestVersion(activity, BuildConfig.APPLICATION_ID, object : UpdateToLatest.AppVersionCheckerListenerInterface {
            override fun onNoUpdate() {
                noUpdate = true
            }
        })
        assertTrue(idleUntil { noUpdate })
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun serverErrorOrFailedRequestShowsNoPrompt() {
        release("5")
        // A path the server does not serve gives an error response; stopping the server afterwards
        // makes the request itself fail.
        System.setProperty("updateBaseUrl", server!!.baseUrl + "missing/")
        launch()
        assertNull(prompt())
        server!!.stop()
        System.setProperty("updateBaseUrl", server!!.baseUrl)
        launch()
        assertNull(prompt())
    }

    private fun download(granted: Boolean): MainActivity {
        val activity = launch()
        // Permissions are granted before the tap, so the tap either starts the download or asks
        // for them.
        if (granted) {
            shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        prompt()!!.findViewById<View>(R.id.downloadLatest).performClick()
        idle()
        return activity
    }

    @Test
    fun downloadAsksForStoragePermission() {
        release("5")
        val activity = download(granted = false)
        val request = shadowOf(activity).lastRequestedPermission
        // The request uses code 666 and asks for write before read.
        assertEquals(666, request.requestCode)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions.toList())
    }

    @Test
    fun downloadShowsProgressSavesApkAndStartsInstaller() {
        release("5")
        val activity = download(granted = true)
        val progress: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        var installer: Intent? = null
        assertTrue(idleUntil { shadowOf(activity).nextStartedActivity?.also { installer = it } != null })
        idle()
        // The final ratio and percent stay set after the progress dialog is dismissed.
        assertEquals("1.50 MB / 1.50 MB", progress.findViewById<TextView>(R.id.progressRatio).text.toString())
        assertEquals("100%", progress.findViewById<TextView>(R.id.downloadPercent).text.toString())
        assertFalse(progress.isShowing)

        // The APK lands in Vendor_<version> under filesDir and is named by appIdentifier.
        assertArrayEquals(apk, File(activity.filesDir, "Vendor_5/talrinor-5.apk").readBytes())
        assertEquals(Intent.ACTION_VIEW, installer!!.action)
        // The installer gets a content URI under the provider's updates path rather than a file
        // path, with read permission granted.
        assertEquals("content://com.talrinor.provider/updates/Vendor_5/talrinor-5.apk", installer!!.dataString)
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        assertTrue(installer!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun apkNameLeavingItsFolderIsRefused() {
        // An appIdentifier with ../ would put the file outside Vendor_5; the name is refused, so
        // no file is written there and no installer starts.
        release("5", name = "../talrinor-5.apk")
        val activity = download(granted = true)
        assertFalse(idleUntil { shadowOf(activity).nextStartedActivity != null })
        assertFalse(File(activity.filesDir, "talrinor-5.apk").exists())
        // The failed download closes its progress dialog and says so.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
    }
}
