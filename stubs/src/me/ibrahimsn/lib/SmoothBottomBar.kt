// Stand-in for the SmoothBottomBar library's bar (not served): a plain row whose items are the
// child views given in the layout. Tapping item i highlights it and calls onItemSelect(i).
package me.ibrahimsn.lib

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

class SmoothBottomBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var listener: OnItemSelectedListener? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        for (i in 0 until childCount) {
            getChildAt(i).setOnClickListener {
                setActiveItem(i)
                listener?.onItemSelect(i)
            }
        }
        setActiveItem(0)
    }

    fun setOnItemSelectedListener(listener: OnItemSelectedListener) {
        this.listener = listener
    }

    fun setActiveItem(pos: Int) {
        for (i in 0 until childCount) {
            val item = getChildAt(i)
            item.isSelected = i == pos
            item.setBackgroundColor(if (i == pos) ACTIVE_BACKGROUND else Color.TRANSPARENT)
            (item as? TextView)?.setTextColor(if (i == pos) Color.WHITE else INACTIVE_TEXT)
        }
    }

    private companion object {
        val ACTIVE_BACKGROUND = Color.rgb(0x3B, 0x82, 0xF6)
        val INACTIVE_TEXT = Color.rgb(0xBF, 0xDB, 0xFE)
    }
}
