/*
 * Holds helpers for permission checks, URL building and foreground detection. getFullUrl keeps a
 * valid URL as given and appends anything else to the goldfishka_website string resource. Both
 * results then pass through addHttpsToUrl, so the returned URL uses https. isAppIsInBackground
 * runs the same check as the companion method in NotificationUtils.
 */
package com.talrinor.utils

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.URLUtil
import androidx.core.app.ActivityCompat
import com.talrinor.R

class Utils {
    /**
     * Returns true only if every listed permission is granted. With no permissions passed, it
     * returns true.
     */
    fun hasPermissions(context: Context, vararg permissions: String) = permissions.all {
        ActivityCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    fun getFullUrl(context: Context, url: String): String {
        return if(URLUtil.isValidUrl(url)) {
            addHttpsToUrl(url)
        } else {
            addHttpsToUrl(context.getString(R.string.goldfishka_website) + url)
        }
    }

    private fun addHttpsToUrl(url: String): String {
        return when {
            url.contains("http://") -> {
                url.replace("http://", "https://")
            }
            !url.contains("https://") -> {
                "https://$url"
            }
            else -> {
                url
            }
        }
    }

    /**
     * Starts from true and becomes false only when a foreground process or the top task belongs to
     * this package.
     */
    fun isAppIsInBackground(context: Context): Boolean {
        var isInBackground = true
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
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
