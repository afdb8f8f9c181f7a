// Stand-in for the OpenVPN for Android library's OpenVPNThread (not served): stop() ends the
// stand-in connection of OpenVPNService.kt, which reports DISCONNECTED.
package de.blinkt.openvpn.core

class OpenVPNThread {
    companion object {
        @JvmStatic
        fun stop() {
            OpenVPNService.disconnect()
        }
    }
}
