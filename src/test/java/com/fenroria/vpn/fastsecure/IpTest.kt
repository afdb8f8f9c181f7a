/*
 * Checks the IP tab against a local HTTP server that answers ip-api style JSON lookups from a
 * fixed table of address ranges. The server's base URL is put into AppSettings before each test,
 * so the app queries it, and the server is closed afterwards. The tab fills its first block with
 * the device's own address and its VPN block with the connected server's address. Lookups complete
 * asynchronously, so assertions wait with waitUntil.
 */
package com.fenroria.vpn.fastsecure

import android.view.View
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.fenroria.vpn.fastsecure.view.fragments.ip.IpFragment
import com.fenroria.vpn.fastsecure.view.fragments.ip.IpFragmentViewModel
import de.blinkt.openvpn.core.OpenVPNThread
import ipapi.IpApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test

class IpTest : AppTestBase() {
    private lateinit var ipApi: IpApiServer

    /**
     * This runs before start(), so the lookup address is already set when the tab first loads.
     */
    @Before
    fun startIpService() {
        ipApi = IpApiServer()
        AppSettings.ipApiBaseUrl = ipApi.baseUrl
    }

    @After
    fun stopIpService() = ipApi.close()

    private fun visibility(id: Int) = ip<View>(id).visibility

    @Test
    fun theIpTabShowsThePublicAddress() {
        start()
        // A request to /json with no address is looked up by the caller's own address, which on
        // this local server is loopback.
        waitUntil { ipText(R.id.old_ip) == "IP Address: 127.0.0.1" }
        assertEquals("ISP: Loopback Interface", ipText(R.id.old_isp))
        assertEquals("This machine", ipText(R.id.old_country_name))
        // the service gives no org for this range: the short AS name stands in
        assertEquals("Org name: Loopback Interface", ipText(R.id.old_org))
        assertNotNull(ip<ImageView>(R.id.server_flag_image).drawable)
        assertEquals(View.GONE, visibility(R.id.ln_loading))
    }

    @Test
    fun theVpnBlockShowsTheConnectedServerUntilDisconnected() {
        start()
        connect()
        waitUntil { ipText(R.id.new_ip) == "IP Address: 198.51.100.7" }
        assertEquals("ISP: BEISPIEL-NETZ", ipText(R.id.new_isp))
        assertEquals("Frankfurt - Germany", ipText(R.id.new_country_name))
        assertEquals("Org name: Beispiel Rechenzentrum", ipText(R.id.new_org))
        assertNotNull(ip<ImageView>(R.id.new_flag_image).drawable)
        assertEquals(View.VISIBLE, visibility(R.id.ln_vpn))

        // Stopping makes the service report DISCONNECTED, after which the VPN block hides.
        OpenVPNThread.stop()
        waitUntil { visibility(R.id.ln_vpn) == View.GONE }
    }

    /**
     * ViewModelProvider keyed by the fragment returns the same view model the fragment itself
     * uses.
     */
    private fun loading() = ViewModelProvider(fragment<IpFragment>())[IpFragmentViewModel::class.java].loading

    @Test
    fun withTheServiceDownTheLoadingBlockHidesAndTheLabelsStay() {
        // The server is closed before start(), so every lookup fails. The test shows that a failed
        // lookup still ends loading and leaves the labels at their resource text.
        ipApi.close()
        start()
        waitUntil { loading().value == false }
        assertEquals(View.GONE, visibility(R.id.ln_loading))
        assertEquals(activity.getString(R.string.IP_address), ipText(R.id.old_ip))
    }
}
