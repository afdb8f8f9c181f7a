/*
 * Adds equal left and right spacing around every item of the RecyclerView it decorates.
 */
package com.fenroria.vpn.fastsecure.view

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.RecyclerView

/** Gives each ViewPager2 page the given horizontal margin on both sides. */
class HorizontalMarginItemDecoration(context: Context, @DimenRes horizontalMarginInDp: Int) :
    RecyclerView.ItemDecoration() {
    /**
     * getDimension already returns pixels scaled for the screen, and toInt truncates: 12dp at
     * xhdpi (2.0) gives 24px.
     */
    private val horizontalMarginInPx = context.resources.getDimension(horizontalMarginInDp).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.right = horizontalMarginInPx
        outRect.left = horizontalMarginInPx
    }
}
