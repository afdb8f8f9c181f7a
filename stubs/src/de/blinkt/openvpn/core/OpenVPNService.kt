// Stand-in for the OpenVPN for Android library's OpenVPNService (not served). No tunnel: it reports
// WAIT, AUTH, then CONNECTED as "connectionState" local broadcasts, then the connection's counters
// every second, as the library does; OpenVPNThread.stop() reports DISCONNECTED.
package de.blinkt.openvpn.core

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class OpenVPNService {
    companion object {
        private var status: String? = null
        private var context: Context? = null
        private var handler: Handler? = null
        private var connectedAt = 0L

        /** The last state reported, or null. */
        @JvmStatic
        fun getStatus(): String? = status

        @JvmStatic
        fun setDefaultStatus() {
            status = null
        }

        internal fun connect(context: Context) {
            this.context = context
            handler?.removeCallbacksAndMessages(null)
            val handler = Handler(Looper.getMainLooper()).also { handler = it }
            report("WAIT")
            handler.postDelayed({ report("AUTH") }, 500)
            handler.postDelayed({
                connectedAt = SystemClock.elapsedRealtime()
                report("CONNECTED")
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        report(null)
                        handler.postDelayed(this, 1000)
                    }
                }, 1000)
            }, 1000)
        }

        internal fun disconnect() {
            handler?.removeCallbacksAndMessages(null)
            if (context != null) report("DISCONNECTED")
        }

        /** A state change (with the counters), or with state null a counters update alone. */
        private fun report(state: String?) {
            if (state != null) status = state
            val seconds = if (status == "CONNECTED") (SystemClock.elapsedRealtime() - connectedAt) / 1000 else 0
            val intent = Intent("connectionState")
                .putExtra("duration", "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60))
                .putExtra("lastPacketReceive", "0")
                .putExtra("byteIn", "0 B")
                .putExtra("byteOut", "0 B")
            if (state != null) intent.putExtra("state", state)
            LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)
        }
    }
}
