/*
 * Looks up activity_main's ad frame, bottom bar and pager once, from the inflated LinearLayout
 * root.
 */
package com.fenroria.vpn.fastsecure.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.fenroria.vpn.fastsecure.R
import me.ibrahimsn.lib.SmoothBottomBar

/** View binding of activity_main, written by hand in the form that Android's generator gives. */
class ActivityMainBinding private constructor(val root: LinearLayout) {
    val changeServerAdBlock: FrameLayout = root.findViewById(R.id.change_server_ad_block)
    val mainBottomNav: SmoothBottomBar = root.findViewById(R.id.main_bottom_nav)
    val viewPager: ViewPager = root.findViewById(R.id.view_pager)

    companion object {
        // Inflates with no parent, so nothing is attached and the caller must set root as content.
        // A layout whose root is not a LinearLayout fails the cast.
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as LinearLayout)
    }
}
