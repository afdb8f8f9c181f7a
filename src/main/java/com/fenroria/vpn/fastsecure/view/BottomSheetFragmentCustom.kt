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
import com.fenroria.vpn.fastsecure.ads.NativeSmallAds

/**
 * Confirm sheet with a small native ad; the listener hears which button was pressed before the
 * sheet closes. The defaults give the no-argument constructor that the system uses to restore the
 * sheet; a restored sheet has no listener, so its buttons only close it.
 */
class BottomSheetFragmentCustom(
    var hostActivity: Activity? = null,
    var listener: ButtonClick? = null
) : BottomSheetDialogFragment() {

    private var nativeAd: NativeSmallAds? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val d = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // The design_bottom_sheet container only exists once the dialog is shown, so the styling
        // waits for the show listener.
        d.setOnShowListener {
            val bottomSheetInternal = d.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            // Clearing the container background leaves only the inflated layout's own background
            // visible.
            bottomSheetInternal!!.setBackgroundColor(resources.getColor(android.R.color.transparent))

            val behaviour = BottomSheetBehavior.from(bottomSheetInternal)
            // With collapsed skipped, the sheet opens fully and a downward drag hides it instead
            // of stopping at peek height.
            behaviour.skipCollapsed = true
            behaviour.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return d
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.alert_confirm_dialog_layout, container, false)
        val adLayout = view.findViewById<FrameLayout>(R.id.ad_layout)
        val nativeAd = NativeSmallAds(requireContext())
        this.nativeAd = nativeAd
        nativeAd.createNativeAd(adLayout)

        val cancel = view.findViewById<Button>(R.id.info_cancel_btn)
        cancel.setOnClickListener {
            listener?.canceledClick()
            dismiss()
        }

        val accept = view.findViewById<Button>(R.id.info_dialog_btn)
        accept.setOnClickListener {
            listener?.acceptClick()
            dismiss()
        }

        // dialog is already built because onCreateDialog runs first; an outside tap closes the
        // sheet without calling either listener method.
        dialog!!.setCanceledOnTouchOutside(true)

        return view
    }

    // The sheet's ad and its loader end with its view, so no retry outlives a dismissed sheet.
    override fun onDestroyView() {
        nativeAd?.destroy()
        super.onDestroyView()
    }

    interface ButtonClick {
        fun acceptClick()
        fun canceledClick()
    }
}
