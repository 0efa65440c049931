/*
 * Checks which page MainActivity opens for each way it can be started: an app link, a tapped push
 * carrying pushUrl, a dynamic link with its target in the link parameter, and a dynamic link
 * stored earlier. Every opened URL gains appType=android, joined with ? or & depending on whether
 * the URL already has a query.
 */
package com.talrinor

import android.content.Intent
import android.net.Uri
import com.talrinor.objects.Preferences
import com.talrinor.objects.Preferences.getDynamicLink
import com.talrinor.objects.Preferences.setDynamicLink
import com.talrinor.view.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LinkTest {

    @Test
    fun appLinkOpensItsPage() {
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.talrinor.example/sports/live")))
        assertEquals("https://www.talrinor.example/sports/live?appType=android", activity.loadedUrl)
    }

    @Test
    fun tappedPushOpensItsLink() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("fromPushNotification", true)
            .putExtra("pushUrl", "https://www.talrinor.example/news?id=3")
        // The push URL already has a query, so appType is joined with & instead of ?.
        assertEquals("https://www.talrinor.example/news?id=3&appType=android", launch(intent).loadedUrl)
    }

    @Test
    fun pendingDynamicLinkIsOpenedAndStored() {
        val link = Uri.encode("https://www.talrinor.example/offer?id=7")
        // The target is encoded so that its own query stays inside the link parameter; it is
        // opened and also saved, with appType added, in the User_data preferences.
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://links.talrinor.example/?link=$link")))
        assertEquals("https://www.talrinor.example/offer?id=7&appType=android", activity.loadedUrl)
        assertEquals("https://www.talrinor.example/offer?id=7&appType=android",
            Preferences.customPreference(activity, "User_data").getDynamicLink())

        val plain = Uri.encode("https://www.talrinor.example/offer")
        assertEquals("https://www.talrinor.example/offer?appType=android",
            launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://links.talrinor.example/?link=$plain"))).loadedUrl)
    }

    @Test
    fun storedDynamicLinkOpensWhenStartedWithoutAction() {
        val application = RuntimeEnvironment.getApplication()
        // An intent with no action falls back to the link stored in User_data, which is opened
        // exactly as stored.
        Preferences.customPreference(application, "User_data").setDynamicLink("https://www.talrinor.example/vip?appType=android")
        assertEquals("https://www.talrinor.example/vip?appType=android",
            launch(Intent(application, MainActivity::class.java)).loadedUrl)
    }
}
