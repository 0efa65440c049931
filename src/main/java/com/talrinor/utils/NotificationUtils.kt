/*
 * Shows a push message as an in-app dialog over the activity held in GetContext.context, and
 * detects whether the app is in the foreground. inAppPushNotificationDialog checks the foreground
 * state again through Utils, then shows PushNotificationDialog through that activity's
 * supportFragmentManager under PushNotificationDialog.TAG. The companion isAppIsInBackground runs
 * the same check as Utils.isAppIsInBackground and is the one PushNotificationService calls first.
 */
package com.talrinor.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import com.talrinor.classes.GetContext
import com.talrinor.dialogs.PushNotificationDialog

class NotificationUtils {
    fun inAppPushNotificationDialog(title: String?, imageUrl: String? = null, description: String?, linkUrl: String? = null) {
        // Returns early when the activity is finishing or destroyed. GetContext.context must be
        // non-null.
        if (GetContext.context!!.isFinishing || GetContext.context!!.isDestroyed) {
            return
        }

        if (!Utils().isAppIsInBackground(GetContext.context!!)) {
            // A null argument reaches the dialog as empty text.
            val inAppPushNotificationDialog = PushNotificationDialog.newInstance(
                title.orEmpty(),
                imageUrl.orEmpty(),
                description.orEmpty(),
                linkUrl.orEmpty(),
            )

            // GetContext.context must give a supportFragmentManager, or the !! throws.
            inAppPushNotificationDialog.show(GetContext.context?.supportFragmentManager!!, PushNotificationDialog.TAG)
        }
    }
    companion object {

        /**
         * Above API 20, the app counts as in the foreground when any process with
         * IMPORTANCE_FOREGROUND lists this package. Otherwise the check compares the package of
         * the most recent task's top activity. Example: a foreground process with pkgList
         * ["com.other", this package] gives false.
         */
        fun isAppIsInBackground(context: Context): Boolean {
            var isInBackground = true
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as  ActivityManager
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                for (processInfo in activityManager.runningAppProcesses) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (activeProcess in processInfo.pkgList) {
                            if (activeProcess == context.packageName) {
                                isInBackground = false
                            }
                        }
                    }
                }
            } else {
                val taskInfo = if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
                    activityManager.appTasks[0].taskInfo.topActivity!!
                else
                    activityManager.getRunningTasks(1)[0].topActivity!!
                if (taskInfo.packageName == context.packageName) {
                    isInBackground = false
                }
            }
            return isInBackground
        }
    }


    /**
     * Declares a callback that receives a URL when a button is clicked.
     */
    interface OnButtonClickListenerInterface {
        fun onButtonClick(url: String)
    }
}
