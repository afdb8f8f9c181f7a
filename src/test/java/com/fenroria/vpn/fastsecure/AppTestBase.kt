/*
 * Gives each test the same start. Process-wide flags are reset before each test, and start builds
 * and idles MainActivity. Helpers find views in the Home and IP tabs and drive server choice, the
 * VPN permission and connecting through Robolectric's shadows.
 */
package com.fenroria.vpn.fastsecure

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.fenroria.vpn.fastsecure.model.Server
import com.fenroria.vpn.fastsecure.view.activites.MainActivity
import com.fenroria.vpn.fastsecure.view.fragments.home.HomeFragment
import com.fenroria.vpn.fastsecure.view.fragments.ip.IpFragment
import de.blinkt.openvpn.core.OpenVPNService
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Starts MainActivity as the app does and reaches its tabs' views. */
@RunWith(AppRunner::class)
abstract class AppTestBase {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun resetProcessState() {
        // AppSettings fields are static and outlive a test, so each test begins unpaid with ads
        // off and OpenVPNService's status at its default.
        AppSettings.isUserPaid = false
        AppSettings.enableAds = false
        OpenVPNService.setDefaultStatus()
    }

    fun start(): MainActivity {
        // setup runs create, start, postCreate, resume and visible; idle then drains what those
        // steps posted.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** For work on other threads (HTTP, the SDKs) that posts back to the main thread. */
    fun waitUntil(condition: () -> Boolean) {
        // Up to 200 rounds of idle, check and a 50 ms sleep, about 10 seconds of real time, before
        // failing.
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    /**
     * Takes the first fragment of that type that the activity's manager holds; if there is none,
     * first throws NoSuchElementException.
     */
    inline fun <reified F : Fragment> fragment(): F =
        activity.supportFragmentManager.fragments.filterIsInstance<F>().first()

    fun <T : View> home(id: Int): T = fragment<HomeFragment>().requireView().findViewById(id)

    fun <T : View> ip(id: Int): T = fragment<IpFragment>().requireView().findViewById(id)

    fun homeText(id: Int) = home<TextView>(id).text.toString()

    fun ipText(id: Int) = ip<TextView>(id).text.toString()

    /** What the server list hands back when a server is tapped. */
    fun chooseServer(server: Server) {
        home<View>(R.id.server_selection_block).performClick()
        // Tapping the server block is expected to start an activity for result. Its result is
        // faked with the given Server under the extra key that ChangeServerActivity uses.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("serverextra", server))
        idle()
    }

    /** Taps connect and answers the VPN permission that VpnService.prepare asks for. */
    fun startConnecting(server: Server, permissionResult: Int = Activity.RESULT_OK) {
        chooseServer(server)
        home<View>(R.id.connection_button_block).performClick()
        // The next activity started for result is taken as the VPN permission request;
        // permissionResult lets a test deny it.
        val permission = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(permission.intent, permissionResult, null)
        idle()
    }

    fun connect(server: Server = GERMANY) {
        startConnecting(server)
        // Gives the connection 1.5 seconds of looper time to advance after the permission is
        // granted.
        idleFor(1500)
    }

    companion object {
        val GERMANY = Server("Germany", "DE", "198.51.100.7", 92, "client\nremote 198.51.100.7 1194\n")
    }
}
