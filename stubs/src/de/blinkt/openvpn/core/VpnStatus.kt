// Stand-in for the OpenVPN for Android library's VpnStatus (not served): it only keeps the log
// cache folder that the app hands it.
package de.blinkt.openvpn.core

import java.io.File

object VpnStatus {
    private var logCacheDir: File? = null

    @JvmStatic
    fun initLogCache(cacheDir: File) {
        logCacheDir = cacheDir
    }
}
