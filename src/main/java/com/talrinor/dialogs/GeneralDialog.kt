package com.talrinor.dialogs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment

import com.talrinor.R

import kotlin.system.exitProcess

class GeneralDialog : DialogFragment() {

    private var isNetwork = false
    private var onYesListener: View.OnClickListener? = null
    private var onNoListener: View.OnClickListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_general, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are not saved with the dialog: one recreated without its caller's listeners closes.
        if (savedInstanceState != null && requireArguments().getBoolean(KEY_HAS_LISTENERS)) {
            dismissAllowingStateLoss()
        }
        setupView(view)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // isNetwork is re-read from arguments on attach so recreation restores it.
        arguments?.run {
            isNetwork = getBoolean(KEY_IS_NETWORK)
        }
    }

    private fun setupView(view: View) {

        view.findViewById<AppCompatTextView>(R.id.updateAvailable).text =
                arguments?.getString(KEY_TITLE)
        view.findViewById<AppCompatTextView>(R.id.updateDescription).text =
                arguments?.getString(KEY_DESCRIPTION)
        requireView().findViewById<AppCompatButton>(R.id.downloadLatest).text =
                arguments?.getString(KEY_POSITIVE)
        requireView().findViewById<AppCompatButton>(R.id.downloadCancel).text =
                arguments?.getString(KEY_NEGATIVE)

        // Listeners come from this dialog's newInstance call, not from the arguments bundle.
        if (onYesListener != null) {
            view.findViewById<AppCompatButton>(R.id.downloadLatest).setOnClickListener(onYesListener)
        } else {
            // With no yes listener, the positive button finishes every activity in this task's
            // affinity.
            view.findViewById<AppCompatButton>(R.id.downloadLatest).setOnClickListener {
                activity?.finishAffinity()
                dismissAllowingStateLoss()
            }
        }

        if (onNoListener != null) {
            view.findViewById<AppCompatButton>(R.id.downloadCancel).setOnClickListener(onNoListener)
        } else {

            // With no cancel listener, a network dialog ends the whole process with status -1,
            // while any other dialog just closes.
            if (isNetwork) {
                view.findViewById<AppCompatButton>(R.id.downloadCancel).setOnClickListener {
                    exitProcess(-1)
                }
            } else {
                view.findViewById<AppCompatButton>(R.id.downloadCancel).setOnClickListener {
                    dismissAllowingStateLoss()
                }
            }
        }
    }


    companion object {

        const val TAG = "GeneralDialog"

        /**
         * Bundle keys
         */
        private const val KEY_TITLE = "KEY_TITLE"
        /**
         * The description is stored under "KEY_SUBTITLE", so always read it through this constant.
         */
        private const val KEY_DESCRIPTION = "KEY_SUBTITLE"
        private const val KEY_POSITIVE = "KEY_POSITIVE"
        private const val KEY_NEGATIVE = "KEY_NEGATIVE"
        private const val KEY_IS_NETWORK = "KEY_IS_NETWORK"
        private const val KEY_HAS_LISTENERS = "KEY_HAS_LISTENERS"

        /** GeneralDialog dialog Function
         * @param title GeneralDialog title
         * @param description GeneralDialog description
         * @param yesClickListener GeneralDialog - Contains the "yes" onClickListener
         * NOTE: IF YOU DON'T WANT TO ADD YOUR OWN LISTENER, PUT NULL VALUE
         * @param noClickListener GeneralDialog - Contains the "no" onClickListener
         * NOTE: IF YOU DON'T WANT TO ADD YOUR OWN LISTENER, PUT NULL VALUE
         * @param isNetwork Check if network error is occurring
         */
        fun newInstance(
                title: String,
                description: String,
                positiveBtn: String,
                negativeBtn: String,
                isNetwork: Boolean,
                yesClickListener: View.OnClickListener? = null,
                noClickListener: View.OnClickListener? = null
        ): GeneralDialog {

            val args = Bundle()
            args.putString(KEY_TITLE, title)
            args.putString(KEY_DESCRIPTION, description)
            args.putString(KEY_POSITIVE, positiveBtn)
            args.putString(KEY_NEGATIVE, negativeBtn)
            args.putBoolean(KEY_IS_NETWORK, isNetwork)
            args.putBoolean(KEY_HAS_LISTENERS, yesClickListener != null || noClickListener != null)

            val fragment = GeneralDialog()
            fragment.onYesListener = yesClickListener
            fragment.onNoListener = noClickListener
            fragment.arguments = args
            return fragment
        }
    }
}
