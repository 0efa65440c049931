package com.talrinor.objects

/**
 * Shared constants. The broadcast action strings must match exactly on the sending side and the
 * registering receiver.
 */
object Config {

    // Shared Pref file name
    const val SHARED_PREF: String = "ah_firebase"

    // broadcast receiver intent filters
    const val REGISTRATION_COMPLETE: String = "registrationComplete"
    const val PUSH_NOTIFICATION: String = "pushNotification"
    // id to handle the notification in the notification tray
    const val NOTIFICATION_ID: Int = 100
    const val NOTIFICATION_ID_BIG_IMAGE: Int = 101
    /**
     * Android identifies a channel by this id, so changing it creates a new channel and leaves the
     * old one in place.
     */
    const val NOTIFICATION_CHANNEL_ID: String = "fcmRalnerelChannel"
    const val TOPIC_GLOBAL: String = "global"

    // Keys for extras in pendingIntent
    const val EXTRA_PUSH_NOTIFICATION: String = "fromPushNotification"
    const val EXTRA_PUSH_NOTIFICATION_TITLE: String = "pushTitle"
    const val EXTRA_PUSH_NOTIFICATION_MESSAGE: String = "pushMessage"
    const val EXTRA_PUSH_NOTIFICATION_URL: String = "pushUrl"

}
