/*
 * Handles Firebase Cloud Messaging callbacks for the app. A new token is saved under "regId" in
 * the SHARED_PREF file and then sent as a local broadcast with action REGISTRATION_COMPLETE and a
 * "token" extra. An incoming message goes through handlePushMessage, which keeps only messages
 * with a notification payload and takes an optional "url" from the data payload. handleDataMessage
 * then shows an in-app dialog, but only while the app is in the foreground. Exceptions while
 * handling a message are printed and not rethrown.
 */
package com.talrinor.pushservice

import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.talrinor.classes.App
import com.talrinor.objects.Config
import com.talrinor.utils.NotificationUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushNotificationService: FirebaseMessagingService() {
    companion object {
        private val TAG = PushNotificationService::class.java.simpleName
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.from)
        handlePushMessage(remoteMessage)
    }

    /**
     * The token is saved before the broadcast goes out, so a receiver that reads regId on this
     * broadcast finds the new value.
     */
    override fun onNewToken(token: String) {
        // Store updated token.
        storeRegIdInPref(token)
        sendRegistrationToServer(token)

        // Notify UI that registration has completed.
        val registrationComplete = Intent(Config.REGISTRATION_COMPLETE)
        registrationComplete.putExtra("token", token)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(registrationComplete)
    }

    private fun sendRegistrationToServer(token: String?) {
        Log.i(TAG, "sendRegistrationToServer")
    }

    private fun storeRegIdInPref(token: String?) {
        // App.context must already be set, or the !! throws.
        val shareAhFirebasePreference = App.context!!.getSharedPreferences(Config.SHARED_PREF, MODE_PRIVATE)
        val editPreferences = shareAhFirebasePreference.edit()
        editPreferences.putString("regId", token)
        editPreferences.apply()

    }

    private fun handlePushMessage(remoteMessage: RemoteMessage) {
        try {
                val remoteMessageNotification = remoteMessage.notification
                if (remoteMessageNotification == null) {
                    return
                }

                val url = if (remoteMessage.data.isNotEmpty() && remoteMessage.data.containsKey("url")) {
                    remoteMessage.data["url"].toString()
                } else {
                    ""
                }

                handleDataMessage(remoteMessageNotification, url)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleDataMessage(notificationMessage: RemoteMessage.Notification, url: String) {
        try {
            val title = notificationMessage.title
            val message = notificationMessage.body

            // A notification without an image gives null here, and the dialog shows it as empty
            // text.
            val bigImage = notificationMessage.imageUrl?.toString()

            // When the app is in the background, no dialog is shown and the message is not handled
            // further here.
            val isInBackground = NotificationUtils.isAppIsInBackground(applicationContext)

            if (!isInBackground) {
                // Showing notification message dialog on UI
                NotificationUtils().inAppPushNotificationDialog(title, bigImage, message, url)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
