// Stand-in for the SmoothBottomBar library's listener (not served).
package me.ibrahimsn.lib

interface OnItemSelectedListener {
    fun onItemSelect(pos: Int): Boolean
}
