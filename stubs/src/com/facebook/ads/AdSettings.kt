// Stand-in for Meta Audience Network's AdSettings: the served versions lack
// setDataProcessingOptions, the one call the app makes. It keeps the options it is given.
package com.facebook.ads

object AdSettings {
    private var dataProcessingOptions: Array<String> = arrayOf()

    @JvmStatic
    fun setDataProcessingOptions(options: Array<String>) {
        dataProcessingOptions = options
    }
}
