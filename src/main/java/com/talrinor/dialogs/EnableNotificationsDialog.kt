/*
 * Shows a dialog asking the user to turn on notifications and saves the answer as ENABLED or
 * DISABLED in the "User_data" preference store. The store is opened in onCreateView, so it is
 * ready by the time onViewCreated wires the two buttons. The go button saves first, then opens
 * this app's system details settings page, then dismisses. The cancel button only saves and
 * dismisses.
 */
package com.talrinor.dialogs

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment

import com.talrinor.R
import com.talrinor.objects.Preferences
import com.talrinor.objects.Preferences.setShowNotificationsDialog

class EnableNotificationsDialog : DialogFragment() {

    private var userPreferences: SharedPreferences? = null

    companion object {

        const val TAG = "NotificationsDialog"

        fun newInstance(): EnableNotificationsDialog {
            return EnableNotificationsDialog()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val context = requireContext()
        // userPreferences stays null until this runs; the click handlers use safe calls, so a null
        // store just skips saving.
        userPreferences = Preferences.customPreference(context, "User_data")
        return inflater.inflate(R.layout.dialog_enable_notifications, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Back presses and outside taps cannot close it, so one of the two buttons must be used.
        dialog?.setCancelable(false)
        dialog?.window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
        )
        // The background is inset by 50 pixels on the left and right, leaving side margins around
        // the dialog.
        dialog?.window?.setBackgroundDrawable(InsetDrawable(
                ColorDrawable(Color.parseColor("#CC000000")),
                50, 0, 50, 0
        ))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatButton>(R.id.notificationGo).setOnClickListener {
            // The enum's name string is what is stored, so any reader must compare against that
            // text.
            userPreferences?.setShowNotificationsDialog(NotificationsDialogTypes.ENABLED.toString())

            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // A package URI built from this app's package name makes the settings screen open on
            // this app's own details page.
            val uri = Uri.fromParts("package", requireActivity().packageName, null)
            intent.data = uri
            startActivity(intent)

            // dismissAllowingStateLoss still commits if the activity has already saved its state,
            // which can happen as the settings screen comes up.
            dismissAllowingStateLoss()
        }

        requireView().findViewById<AppCompatButton>(R.id.notificationCancel).setOnClickListener {
            // Declining is saved too, so the stored value tells a caller the question was answered
            // either way.
            userPreferences?.setShowNotificationsDialog(NotificationsDialogTypes.DISABLED.toString())

            dismissAllowingStateLoss()
        }
    }
}
