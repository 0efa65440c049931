/*
 * Provides a private SharedPreferences file by name and string getters and setters as extensions
 * on it. Callers first get the file from customPreference, then call the extensions on it. Each
 * setter goes through editPreferences, which opens one editor, runs the given puts and saves them
 * with apply.
 */
package com.talrinor.objects

import android.content.Context
import android.content.SharedPreferences

object Preferences {

    fun customPreference(context: Context, name: String): SharedPreferences {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    private inline fun SharedPreferences.editPreferences(operation: (SharedPreferences.Editor) -> Unit) {
        val editPreferences = this.edit()
        operation(editPreferences)
        editPreferences.apply()
    }

    // Variable: Load URL
    private const val LOAD_URL = "loadUrl"
    fun SharedPreferences.getDynamicLink() = this.getString(LOAD_URL, "")
    fun SharedPreferences.setDynamicLink(value: String?) = this.editPreferences { it.putString(LOAD_URL,value) }

    private const val SHOW_NOTIFICATIONS_DIALOG = "true"
    /**
     * When nothing is stored under the key, this returns an empty string rather than null.
     */
    fun SharedPreferences.getShowNotificationsDialog() = this.getString(SHOW_NOTIFICATIONS_DIALOG, "")
    fun SharedPreferences.setShowNotificationsDialog(value: String?) = this.editPreferences { it.putString(SHOW_NOTIFICATIONS_DIALOG, value) }
}
