// Stand-in for the OpenVPN for Android library's OpenVpnApi, which no registry serves. The VPN
// engine drives a device, so this only checks the config and reports the states the app handles
// (see core/OpenVPNService.kt); it opens no tunnel.
package de.blinkt.openvpn

import android.content.Context
import android.os.RemoteException
import de.blinkt.openvpn.core.OpenVPNService
import java.io.IOException

object OpenVpnApi {
    /** Throws IOException for a config without a `remote` line; otherwise starts connecting. */
    @JvmStatic
    @Throws(RemoteException::class, IOException::class)
    fun startVpn(context: Context?, inlineConfig: String?, sCountry: String?, userName: String?, pw: String?) {
        inlineConfig.orEmpty().lineSequence().map { it.trim() }.firstOrNull { it.startsWith("remote ") }
            ?: throw IOException("The OpenVPN config has no remote")
        OpenVPNService.connect(context!!.applicationContext)
    }
}
