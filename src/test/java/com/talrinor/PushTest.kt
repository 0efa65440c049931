/*
 * Drives PushNotificationService and MainActivity the way Firebase messaging would and checks the
 * in-app dialog that a push opens. A received message reaches the open activity and shows a dialog
 * with its title, body and image. A launch intent with push extras shows the same dialog, and a
 * new token is saved and broadcast locally. A message needs a body for a dialog to appear, and a
 * relative url opens under the home site.
 */
package com.talrinor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.lifecycle.MutableLiveData
import com.google.firebase.messaging.RemoteMessage
import com.talrinor.dialogs.PushNotificationDialog
import com.talrinor.pushservice.PushNotificationService
import com.talrinor.utils.Utils
import com.talrinor.view.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushTest {

    @After
    fun forgetPushUrl() {
        // appPushUrl belongs to the class rather than to one activity, so a fresh LiveData stops
        // one test's push link from reaching the next test's activity.
        MainActivity.appPushUrl = MutableLiveData()
    }

    private fun receive(title: String?, body: String?, image: String? = null, url: String? = null) {
        val bundle = Bundle()
        // gcm.n.e set to 1 marks the bundle as carrying a notification, so
        // RemoteMessage.getNotification() is non-null only when a title or a body is given.
        if (body != null || title != null) bundle.putString("gcm.n.e", "1")
        title?.let { bundle.putString("gcm.notification.title", it) }
        body?.let { bundle.putString("gcm.notification.body", it) }
        image?.let { bundle.putString("gcm.notification.image", it) }
        url?.let { bundle.putString("url", it) }
        // onMessageReceived is called directly; idling the main looper then lets posted work, such
        // as showing the dialog, run.
        Robolectric.setupService(PushNotificationService::class.java).onMessageReceived(RemoteMessage(bundle))
        idle()
    }

    private fun MainActivity.pushDialog() =
        supportFragmentManager.findFragmentByTag("PushNotificationDialog") as PushNotificationDialog?

    private fun PushNotificationDialog.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    private fun PushNotificationDialog.imageVisibility() = requireView().findViewById<View>(R.id.notification_image).visibility

    @Test
    fun pushWhileOpenShowsDialogAndItsLinkOpens() {
        val activity = launch()
        receive("Weekend offer", "Double points all weekend", "http://127.0.0.1:1/offer.png", "promotions")
        val dialog = activity.pushDialog()!!
        assertEquals(true, dialog.dialog?.isShowing)
        assertEquals("Weekend offer", dialog.text(R.id.notification_title))
        assertEquals("Double points all weekend", dialog.text(R.id.notification_body))
        // A non-empty image URL makes the image view visible; a missing or empty one leaves it
        // gone, as the next tests show.
        assertEquals(View.VISIBLE, dialog.imageVisibility())

        dialog.requireView().findViewById<View>(R.id.notification_open_link).performClick()
        idle()
        // The url "promotions" is relative, so it opens as a path on the home site with appType
        // added, and the dialog closes.
        assertEquals("https://www.talrinor.example/promotions?appType=android", activity.loadedUrl)
        assertNull(activity.pushDialog())
    }

    @Test
    fun emptyTitleFallsBackToAppNameWithoutImage() {
        val activity = launch()
        receive("", "Results are in")
        val dialog = activity.pushDialog()!!
        // An empty title is replaced by the app name.
        assertEquals("Talrinor", dialog.text(R.id.notification_title))
        assertEquals(View.GONE, dialog.imageVisibility())
    }

    @Test
    fun noDialogWithoutNotificationOrBody() {
        val activity = launch()
        receive(null, null, url = "promotions")
        assertNull(activity.pushDialog())
        // A title without a body still shows no dialog.
        receive("Only a title", null)
        assertNull(activity.pushDialog())
    }

    @Test
    fun launchWithPushExtrasShowsDialog() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("url", "https://www.talrinor.example/cup")
            .putExtra("title", "Cup final")
            .putExtra("image", "")
            .putExtra("description", "Kick-off at eight")
        val dialog = launch(intent).pushDialog()!!
        assertEquals("Cup final", dialog.text(R.id.notification_title))
        assertEquals("Kick-off at eight", dialog.text(R.id.notification_body))
        assertEquals(View.GONE, dialog.imageVisibility())
    }

    @Test
    fun newTokenIsStoredAndBroadcast() {
        val received = mutableListOf<String?>()
        val application = RuntimeEnvironment.getApplication()
        LocalBroadcastManager.getInstance(application).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received += intent.getStringExtra("token")
            }
        }, IntentFilter("registrationComplete"))
        Robolectric.setupService(PushNotificationService::class.java).onNewToken("token-42")
        idle()
        // The token is saved in the ah_firebase preferences under regId and sent once on the
        // registrationComplete local broadcast.
        assertEquals("token-42", application.getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).getString("regId", null))
        assertEquals(listOf("token-42"), received)
    }

    @Test
    fun fullUrlsBecomeHttps() {
        val context = RuntimeEnvironment.getApplication()
        // http is rewritten to https, and an https URL is kept as it is.
        assertEquals("https://www.talrinor.example/a", Utils().getFullUrl(context, "http://www.talrinor.example/a"))
        assertEquals("https://www.talrinor.example/b", Utils().getFullUrl(context, "https://www.talrinor.example/b"))
    }
}
