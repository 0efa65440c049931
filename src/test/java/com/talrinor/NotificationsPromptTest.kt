/*
 * Checks the prompt that asks the user to turn notifications on. It shows at launch only while the
 * system reports notifications off and no answer is stored. Each button stores ENABLED or DISABLED
 * in User_data and closes the prompt, and the go button also opens the app's system settings page.
 */
package com.talrinor

import android.app.NotificationManager
import android.provider.Settings
import android.view.View
import com.talrinor.dialogs.EnableNotificationsDialog
import com.talrinor.objects.Preferences
import com.talrinor.objects.Preferences.getShowNotificationsDialog
import com.talrinor.view.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsPromptTest {

    private val application = RuntimeEnvironment.getApplication()

    private fun notificationsEnabled(enabled: Boolean) =
        shadowOf(application.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(enabled)

    private fun MainActivity.prompt() =
        supportFragmentManager.findFragmentByTag("NotificationsDialog") as EnableNotificationsDialog?

    private fun answer(button: Int): MainActivity {
        // Notifications must be off before launch, or no prompt appears to be answered.
        notificationsEnabled(false)
        val activity = launch()
        activity.prompt()!!.requireView().findViewById<View>(button).performClick()
        idle()
        assertNull(activity.prompt())
        return activity
    }

    private fun storedAnswer() = Preferences.customPreference(application, "User_data").getShowNotificationsDialog()

    @Test
    fun goStoresEnabledAndOpensAppSettings() {
        val activity = answer(R.id.notificationGo)
        assertEquals("ENABLED", storedAnswer())
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings page is addressed by a package URI built from the application id.
        assertEquals("package:com.talrinor", settings.dataString)
        // Notifications are still off here, so only the stored answer keeps the prompt away.
        assertNull(launch().prompt())
    }

    @Test
    fun cancelStoresDisabledAndIsNotAskedAgain() {
        answer(R.id.notificationCancel)
        assertEquals("DISABLED", storedAnswer())
        assertNull(launch().prompt())
    }

    @Test
    fun askedOnlyWhileNotificationsAreOff() {
        notificationsEnabled(true)
        // Nothing has been answered in this test, so the system setting alone decides whether the
        // prompt shows.
        assertNull(launch().prompt())
        notificationsEnabled(false)
        assertNotNull(launch().prompt())
    }
}
