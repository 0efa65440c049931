/*
 * Builds a non-cancelable push notification dialog from four Bundle strings stored by newInstance
 * and read back in setupView once the view is inflated. The image loads through Picasso, and the
 * title fallback comes from the shared GetContext activity. The link button sets
 * MainActivity.appPushUrl.value to the URL converted by Utils.getFullUrl, then dismisses. A bell
 * icon rocks through rotation values 0, 8, 0, 8, 0 degrees in 600 ms per run; repeatCount 15 gives
 * 16 runs, about 9.6 seconds.
 */
package com.talrinor.dialogs

import android.animation.ObjectAnimator
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment

import com.talrinor.R
import com.talrinor.classes.GetContext
import com.talrinor.utils.Utils
import com.talrinor.view.ui.MainActivity
import com.squareup.picasso.Picasso

/**
 *   Dialog that shows a push notification: title, optional image, description and a link button.
 *   All arguments use Android Bundle
 *
 *   It takes 4 parameters
 *
 *       title (falls back to the app name when empty)
 *       image (hidden when empty)
 *       description (the dialog is dismissed when empty)
 *       url
 */


class PushNotificationDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_push_notification, container, false)
    }

    override fun onStart() {
        super.onStart()
        // No back press or outside tap closes it; in this code, only the link button or an empty
        // description dismisses it.
        dialog?.setCancelable(false)
        dialog?.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Centered vertically; the width is already full and the height wraps the content.
        dialog?.window?.setGravity(Gravity.CENTER)
        // The background is inset 50 pixels on the left and right, giving the dialog side margins.
        dialog?.window?.setBackgroundDrawable(InsetDrawable(
                ColorDrawable(Color.parseColor("#CC000000")),
                50, 0, 50, 0
        ))
    }

    /**
     * setupView needs the inflated view, so it runs here rather than in onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView(view)
    }

    private fun setupView(view: View) {

        // Set title
        val title: String? = if (arguments?.getString(PUSH_TITLE).isNullOrEmpty()) GetContext.context?.getString(R.string.app_name) else arguments?.getString(PUSH_TITLE)
        // If the argument is empty and GetContext holds no activity, title is null and the text
        // view shows nothing.
        view.findViewById<AppCompatTextView>(R.id.notification_title).text = title

        // Set Image
        if (arguments?.getString(PUSH_IMAGE).isNullOrEmpty()) {
            view.findViewById<AppCompatImageView>(R.id.notification_image).visibility = View.GONE
        } else {
            // Picasso loads asynchronously; the view is made visible immediately and fills in once
            // the image arrives.
            Picasso.get().load(arguments?.getString(PUSH_IMAGE)).into(view.findViewById<AppCompatImageView>(R.id.notification_image))
            view.findViewById<AppCompatImageView>(R.id.notification_image).visibility = View.VISIBLE
        }

        // Set Description
        if (arguments?.getString(PUSH_DESCRIPTION).isNullOrEmpty()) {
            view.findViewById<AppCompatTextView>(R.id.notification_body).visibility = View.GONE
            // This only requests dismissal: the rest of setupView still runs, wiring the button
            // and starting the animation.
            dismissAllowingStateLoss();
        } else {
            view.findViewById<AppCompatTextView>(R.id.notification_body).text = arguments?.getString(
                PUSH_DESCRIPTION
            )
            view.findViewById<AppCompatTextView>(R.id.notification_body).visibility = View.VISIBLE

        }

        view.findViewById<AppCompatButton>(R.id.notification_open_link).setOnClickListener {
            // Requires GetContext.context to be set when the button is tapped; a null value throws
            // at this point.
            MainActivity.appPushUrl.value =
                    Utils().getFullUrl(GetContext.context!!, arguments?.getString(PUSH_URL).toString())
            dismissAllowingStateLoss()
        }

        // Create the animation object to animate "bell" image.
        val animation: ObjectAnimator = ObjectAnimator.ofFloat(
            view.findViewById<AppCompatImageView>(R.id.notification_bell),
            "rotation",
            0f,
            8f,
            0f,
            8f,
            0f
        )

// Set the number of repetitions
        animation.repeatCount = 15

// Set the duration of the animation
        animation.duration = 600 // milliseconds

// Start the animation
        animation.start()

    }

    companion object {
        const val TAG = "PushNotificationDialog"

        /**
         * Bundle keys
         */
        private const val PUSH_TITLE = "PUSH_TITLE"
        private const val PUSH_IMAGE = "PUSH_IMAGE"
        private const val PUSH_DESCRIPTION = "PUSH_DESCRIPTION"
        private const val PUSH_URL = "PUSH_URL"

        /**
         * Values are stored unchanged; the emptiness checks happen later in setupView, so empty
         * strings are valid input here.
         */
        fun newInstance(
                title: String,
                image: String,
                description: String,
                url: String,
        ): PushNotificationDialog {

            // Arguments are restored with the fragment, so setupView sees the same values after
            // the dialog is recreated.
            val args = Bundle()
            args.putString(PUSH_TITLE, title)
            args.putString(PUSH_IMAGE, image)
            args.putString(PUSH_DESCRIPTION, description)
            args.putString(PUSH_URL, url)

            val fragment = PushNotificationDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
