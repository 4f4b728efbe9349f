/*
 * Shows a non-cancelable dialog built from the loading layout, with one line of text set through
 * setMessage. The message is kept in a field, so a value set before the view exists is applied in
 * onViewCreated, while later calls write straight to the TextView. Both dismissByTag and dismiss
 * use the path that allows state loss.
 */
package com.team.visuall2.util

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.team.visuall2.R

class LoadingWithTextDialog : DialogFragment() {

    /**
     * Holds the last message so it can be copied into textView once the view exists.
     */
    private var message: String? = null
    private var textView: TextView? = null

    companion object {
        @JvmStatic
        fun newInstance(): LoadingWithTextDialog = LoadingWithTextDialog()

        /**
         * Does nothing if no fragment has that tag or the one found is not a DialogFragment.
         */
        @JvmStatic
        fun dismissByTag(fragmentManager: FragmentManager, tag: String) {
            (fragmentManager.findFragmentByTag(tag) as? DialogFragment)
                ?.dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), R.style.DialogTheme)
        isCancelable = false
        // pastikan background transparan
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_loading_with_text, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        textView = view.findViewById(R.id.text)
        // terapkan message bila sudah di-set sebelum view dibuat
        message?.let { textView?.text = it }
    }

    /**
     * Returns this dialog for chaining; before the view is created textView is null, so only the
     * field changes.
     */
    fun setMessage(message: String) = apply {
        this.message = message
        textView?.text = message
    }

    /**
     * Routes plain dismiss calls through dismissAllowingStateLoss, so they don't throw after the
     * host's state is saved.
     */
    override fun dismiss() {
        super.dismissAllowingStateLoss()
    }
}
