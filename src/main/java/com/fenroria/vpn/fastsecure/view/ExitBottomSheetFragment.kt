/*
 * Builds the quit sheet in two steps. onCreateDialog decides how the sheet opens once shown, and
 * onCreateView inflates the layout and wires the two buttons. Neither step keeps state beyond the
 * host reference.
 */
package com.fenroria.vpn.fastsecure.view

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fenroria.vpn.fastsecure.R

/**
 * Quit prompt: accept finishes the host activity, while cancel only closes the sheet. The defaults
 * give the no-argument constructor that the system uses to restore the sheet; a restored sheet
 * finishes the activity it is shown in.
 */
class ExitBottomSheetFragment(var hostActivity: Activity? = null) : BottomSheetDialogFragment() {


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast holds because BottomSheetDialogFragment creates a BottomSheetDialog here.
        val d = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        d.setOnShowListener {
            val bottomSheetInternal = d.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            // Runs inside the show listener, after the dialog has its content; clearing the
            // container's background leaves only the inflated layout's own background visible.
            bottomSheetInternal!!.setBackgroundColor(resources.getColor(android.R.color.transparent))
            val behaviour = BottomSheetBehavior.from(bottomSheetInternal)

            // With collapsing skipped and the state set to expanded, the sheet opens at full
            // height, and dragging it down hides it instead of stopping at a collapsed height.
            behaviour.skipCollapsed = true
            behaviour.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return d
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.exit_bottom_sheet, container, false)

        val cancel = view.findViewById<Button>(R.id.cancel_btn)
        val accept = view.findViewById<Button>(R.id.quit_dialog_btn)

        // Accept finishes the activity without dismissing first, so the sheet goes away with its
        // activity; after a restore hostActivity is null and requireActivity supplies the
        // activity.
        accept.setOnClickListener {
            (hostActivity ?: requireActivity()).finish()
        }

        cancel.setOnClickListener {
            dismiss()
        }

        // A tap outside the sheet closes it, just as the cancel button does.
        dialog!!.setCanceledOnTouchOutside(true)

        return view
    }

}
