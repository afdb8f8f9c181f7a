/*
 * Shows the reward sheet. onCreateDialog makes it open fully expanded, and onCreateView inflates
 * the layout, starts a medium native ad in ad_layout and wires both buttons. onDestroyView tears
 * that ad down, with the nativeAd field carrying it from view creation to view destruction.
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
import com.fenroria.vpn.fastsecure.ads.NativeMediumAds

/**
 * Same flow as BottomSheetFragmentCustom, using the reward layout and a medium native ad; it
 * reuses that class's ButtonClick, and a restored sheet likewise has no listener.
 */
class RewardBottomSheet(
    var hostActivity: Activity? = null,
    var listener: BottomSheetFragmentCustom.ButtonClick? = null
) : BottomSheetDialogFragment() {

    /**
     * Null until the first view is created; each new view replaces it after the previous view's
     * onDestroyView has destroyed the older ad.
     */
    private var nativeAd: NativeMediumAds? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val d = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        d.setOnShowListener {
            val bottomSheetInternal = d.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            bottomSheetInternal!!.setBackgroundColor(resources.getColor(android.R.color.transparent))

            val behaviour = BottomSheetBehavior.from(bottomSheetInternal)
            behaviour.skipCollapsed = true
            behaviour.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return d
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.alert_reward_dialog_layout, container, false)
        val adLayout = view.findViewById<FrameLayout>(R.id.ad_layout)
        val nativeAd = NativeMediumAds(requireContext())
        // Assigned before createNativeAd, so the field already holds the ad while it loads.
        this.nativeAd = nativeAd
        nativeAd.createNativeAd(adLayout)

        val cancel = view.findViewById<Button>(R.id.info_cancel_btn)
        // The listener runs before dismiss, so its code still sees the sheet attached; with no
        // listener only the dismiss happens.
        cancel.setOnClickListener {
            listener?.canceledClick()
            dismiss()
        }

        val accept = view.findViewById<Button>(R.id.info_dialog_btn)
        accept.setOnClickListener {
            listener?.acceptClick()
            dismiss()
        }

        // A tap outside closes the sheet without calling either listener method, unlike both
        // buttons.
        dialog!!.setCanceledOnTouchOutside(true)

        return view
    }

    override fun onDestroyView() {
        // The ad is destroyed before super, while the view is still in place.
        nativeAd?.destroy()
        super.onDestroyView()
    }
}
