// Stand-in for the worldCountryData library's World (not served): the flag of a country is the
// drawable flag_<code> (plain placeholder images in stubs/res), flag_unknown for any other code.
package com.blongho.country_data

import android.content.Context

object World {
    private lateinit var context: Context

    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext
    }

    @JvmStatic
    fun getFlagOf(countryCode: String?): Int {
        val flag = "flag_" + countryCode.orEmpty().lowercase()
        return context.resources.getIdentifier(flag, "drawable", context.packageName).takeIf { it != 0 }
            ?: context.resources.getIdentifier("flag_unknown", "drawable", context.packageName)
    }
}
