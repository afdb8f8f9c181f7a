/*
 * Drives the home screen through the base class helpers and checks what the user sees: choosing a
 * server in the picker, connecting and failing to connect, the disconnect and exit sheets, the
 * live counters, the more-apps pager and the bottom bar. Every test calls start(). The VPN service
 * here opens no tunnel. It reports WAIT at once, AUTH after 500 ms and CONNECTED after 1000 ms as
 * "connectionState" local broadcasts, then sends counters every second, so a wait of 1500 ms
 * reaches past CONNECTED. After a tap, most tests idle the main looper so that posted work and
 * broadcasts land before the assertions.
 */
package com.fenroria.vpn.fastsecure

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.fenroria.vpn.fastsecure.model.Server
import com.fenroria.vpn.fastsecure.view.BottomSheetFragmentCustom
import com.fenroria.vpn.fastsecure.view.ExitBottomSheetFragment
import com.fenroria.vpn.fastsecure.view.activites.ChangeServerActivity
import de.blinkt.openvpn.core.OpenVPNService
import me.ibrahimsn.lib.SmoothBottomBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class HomeTest : AppTestBase() {

    /**
     * True only for VISIBLE, so a view that is INVISIBLE and one that is GONE both count as
     * hidden.
     */
    private fun visible(id: Int) = home<View>(id).visibility == View.VISIBLE

    /**
     * LocalBroadcastManager.sendBroadcast only queues delivery on the main looper. Without the
     * idle() that follows, the receivers would not yet have updated the views when the caller
     * asserts.
     */
    private fun broadcast(intent: Intent) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
        idle()
    }

    /**
     * Covers the whole picker round trip. The server block starts the picker for a result, and the
     * picker lists three countries, the first grouping two servers. Expanding a country turns its
     * arrow to 90 degrees, and tapping a server finishes the picker with a result that the home
     * screen turns into flag, name, ping and address.
     */
    @Test
    fun choosingAServerGroupsTheListByCountryAndShowsTheTappedServer() {
        start()
        home<View>(R.id.server_selection_block).performClick()
        // Taking the request also removes it from the shadow's queue. Its intent is used both to
        // build the picker and to deliver the result back.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ChangeServerActivity::class.java.name, request.intent.component!!.className)

        val picker = Robolectric.buildActivity(ChangeServerActivity::class.java, request.intent).setup().get()
        val countries = picker.findViewById<RecyclerView>(R.id.rcl_country)
        // A RecyclerView only creates view holders once it is measured and laid out; without this
        // pass findViewHolderForAdapterPosition returns null.
        countries.measure(0, 0); countries.layout(0, 0, 720, 2000)
        assertEquals(3, countries.adapter!!.itemCount)
        val unitedStates = countries.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("United States", unitedStates.findViewById<TextView>(R.id.tv_country_name).text)
        assertEquals("Total server: 2", unitedStates.findViewById<TextView>(R.id.tv_ip_address).text)

        unitedStates.performClick()
        assertEquals(90f, unitedStates.findViewById<View>(R.id.server_flag_extend).rotation)
        val servers = unitedStates.findViewById<RecyclerView>(R.id.rcl_server)
        // The rows are laid out again after the expand, so the nested server list gets holders to
        // query.
        countries.measure(0, 0); countries.layout(0, 0, 720, 2000)
        // a refresh rebinds the holder, which keeps its one divider
        countries.adapter!!.notifyDataSetChanged()
        countries.measure(0, 0); countries.layout(0, 0, 720, 2000)
        assertEquals(1, servers.itemDecorationCount)
        // lowest ping first, though the list has it second
        val fastest = servers.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("192.0.2.20", fastest.findViewById<TextView>(R.id.tv_server_ip).text)
        fastest.performClick()

        // The picker finishes itself on the tap. Robolectric does not carry its result to the home
        // activity on its own, so the next line hands over the picker's result code and intent.
        assertTrue(picker.isFinishing)
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idle()
        assertEquals("United States", homeText(R.id.server_flag_name))
        assertEquals("Ping 31 ms", homeText(R.id.server_flag_des))
        assertEquals("192.0.2.20", homeText(R.id.connection_ip))
        assertNotNull(home<ImageView>(R.id.server_flag_image).drawable)
    }

    /**
     * After connect() the service reports CONNECTED, and the screen swaps the connect button block
     * for the two detail blocks.
     */
    @Test
    fun connectingMovesTheScreenToConnected() {
        start()
        connect()
        assertEquals("CONNECTED", OpenVPNService.getStatus())
        assertEquals("Connected", homeText(R.id.connection_text_status))
        assertTrue(visible(R.id.connection_detail_block))
        assertTrue(visible(R.id.after_connection_detail_block))
        assertFalse(visible(R.id.connection_button_block))
        assertEquals("Ping: 92 ms", homeText(R.id.ping_ms))
    }

    /**
     * This config has no line starting with "remote ", so OpenVpnApi.startVpn throws IOException
     * before the service reports anything. The screen answers with the toast, shows the state
     * button again and hides the connecting animation.
     */
    @Test
    fun aServerWhoseConfigCannotStartBringsBackTheConnectButton() {
        start()
        startConnecting(Server("Nowhere", "DE", "198.51.100.9", 40, "client\n"))
        assertEquals("Unable to connect the VPN. Please try connect other server!", ShadowToast.getTextOfLatestToast())
        assertTrue(visible(R.id.btn_vtn_state))
        assertFalse(visible(R.id.animation_view))
    }

    /**
     * There is no assertion: the test passes if destroying the activity and then running 1000 ms
     * of posted work, which covers the service's next one-second counter broadcast, throws
     * nothing.
     */
    @Test
    fun leavingTheHomeScreenBeforeItsFirstStatusSyncIsSafe() {
        start()
        connect()
        controller.pause().stop().destroy()
        idleFor(1000)
    }

    /**
     * single() fails on zero sheets or on two, so after each recreate it proves the sheet came
     * back exactly once. The second half repeats the check for the exit sheet opened by back.
     */
    @Test
    fun theSheetsAreRestoredWhenTheActivityIsRecreated() {
        start()
        connect()
        home<View>(R.id.animation_connected).performClick()
        idle()
        controller.recreate()
        idle()
        val confirm = activity.supportFragmentManager.fragments.filterIsInstance<BottomSheetFragmentCustom>().single()
        confirm.requireView().findViewById<Button>(R.id.info_cancel_btn).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.fragments.none { it is BottomSheetFragmentCustom })

        activity.onBackPressed()
        idle()
        controller.recreate()
        idle()
        val exit = activity.supportFragmentManager.fragments.filterIsInstance<ExitBottomSheetFragment>().single()
        exit.requireView().findViewById<Button>(R.id.quit_dialog_btn).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutANetworkTheConnectButtonToastsAndDoesNotConnect() {
        start()
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network is what the screen reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        chooseServer(GERMANY)
        home<View>(R.id.connection_button_block).performClick()
        // 1500 ms is past the 1000 ms the service needs to reach CONNECTED. Because the service
        // reports WAIT at once when started, a null status afterwards means it was never started.
        idleFor(1500)
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast())
        assertNull(OpenVPNService.getStatus())
    }

    @Test
    fun refusingTheVpnPermissionDoesNotConnect() {
        start()
        // The second argument is the answer to the VPN permission request; RESULT_CANCELED means
        // the user refused.
        startConnecting(GERMANY, Activity.RESULT_CANCELED)
        idleFor(1500)
        assertEquals("For a successful VPN connection, permission must be granted.", ShadowToast.getTextOfLatestToast())
        assertNull(OpenVPNService.getStatus())
    }

    @Test
    fun theCountersShowTheBroadcastDurationAndTraffic() {
        start()
        connect()
        // There is no "state" extra, as in the service's own counters-only updates; the screen
        // copies the three strings as given.
        broadcast(Intent("connectionState").putExtra("duration", "00:01:05")
            .putExtra("byteIn", "1.2 MB").putExtra("byteOut", "300 kB"))
        assertEquals("00:01:05", homeText(R.id.vpn_connection_time))
        assertEquals("1.2 MB", homeText(R.id.download_speed))
        assertEquals("300 kB", homeText(R.id.upload_speed))
    }

    /**
     * Opens the disconnect sheet by tapping the connected animation and returns one of its
     * buttons. single() fails the test if the tap opened no sheet or more than one.
     */
    private fun confirmSheetButton(id: Int): Button {
        home<View>(R.id.animation_connected).performClick()
        idle()
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<BottomSheetFragmentCustom>().single()
        return sheet.requireView().findViewById(id)
    }

    /**
     * Accepting ends with the screen back in its idle layout: the connect block shown and both
     * detail blocks hidden.
     */
    @Test
    fun acceptingTheDisconnectSheetStopsTheVpn() {
        start()
        connect()
        confirmSheetButton(R.id.info_dialog_btn).performClick()
        idle()
        assertEquals("Disconnected", homeText(R.id.connection_text_status))
        assertTrue(visible(R.id.connection_button_block))
        assertFalse(visible(R.id.after_connection_detail_block))
        assertFalse(visible(R.id.connection_detail_block))
    }

    @Test
    fun cancellingTheDisconnectSheetKeepsTheVpnConnected() {
        start()
        connect()
        confirmSheetButton(R.id.info_cancel_btn).performClick()
        idle()
        assertEquals("CONNECTED", OpenVPNService.getStatus())
        assertEquals("Connected", homeText(R.id.connection_text_status))
    }

    /**
     * The choice outlives the activity: after pause, stop and destroy, a fresh start shows the
     * same country and address.
     */
    @Test
    fun theChosenServerIsShownAgainInANewActivity() {
        start()
        chooseServer(GERMANY)
        controller.pause().stop().destroy()
        start()
        assertEquals("Germany", homeText(R.id.server_flag_name))
        assertEquals("198.51.100.7", homeText(R.id.connection_ip))
    }

    @Test
    fun moreAppsShowsTheShippedAppsOnlyForUnpaidUsersWithAds() {
        // Ads are enabled before start(). The pager holds three apps, and the first opens its
        // store page. With isUserPaid set, the block is hidden on the next start.
        AppSettings.enableAds = true
        start()
        assertTrue(visible(R.id.more_app))
        val pager = home<ViewPager2>(R.id.vp2_app)
        assertEquals(3, pager.adapter!!.itemCount)
        // ViewPager2 hosts its pages in an internal RecyclerView, its first child, which is where
        // the page holders live.
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Pocket Notes", page.findViewById<TextView>(R.id.tv_app_name).text)
        page.performClick()
        // The started store intent is read from the application's shadow rather than the
        // activity's.
        assertEquals("https://play.google.com/store/apps/details?id=com.fenroria.notes",
            shadowOf(activity.application).nextStartedActivity.dataString)

        controller.pause().stop().destroy()
        AppSettings.isUserPaid = true
        start()
        assertFalse(visible(R.id.more_app))
    }

    /**
     * The first back shows the exit sheet instead of leaving. Cancel removes the sheet, and a
     * second back with no sheet showing finishes the activity.
     */
    @Test
    fun backOpensTheExitSheetAndASecondBackLeaves() {
        start()
        activity.onBackPressed()
        idle()
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<ExitBottomSheetFragment>().single()
        sheet.requireView().findViewById<Button>(R.id.cancel_btn).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.fragments.none { it is ExitBottomSheetFragment })
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun quitOnTheExitSheetFinishesTheActivity() {
        start()
        activity.onBackPressed()
        idle()
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<ExitBottomSheetFragment>().single()
        sheet.requireView().findViewById<Button>(R.id.quit_dialog_btn).performClick()
        assertTrue(activity.isFinishing)
    }

    /**
     * A tap on the bar calls onItemSelect, which must move the pager. The bar changes isSelected
     * only through setActiveItem, so the last two asserts show that setting the pager directly
     * makes the screen call it.
     */
    @Test
    fun theBottomBarAndThePagerFollowEachOther() {
        start()
        val bar = activity.findViewById<SmoothBottomBar>(R.id.main_bottom_nav)
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        bar.getChildAt(1).performClick()
        assertEquals(1, pager.currentItem)
        pager.currentItem = 0
        assertTrue(bar.getChildAt(0).isSelected)
        assertFalse(bar.getChildAt(1).isSelected)
    }

    @Test
    fun theConnectButtonWithoutAServerOpensTheServerList() {
        start()
        // With no server chosen, the connect button opens the picker instead of connecting.
        home<View>(R.id.connection_button_block).performClick()
        assertEquals(ChangeServerActivity::class.java.name,
            shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun whileRunningWithoutAServerTheButtonsAskToDisconnectFirst() {
        // a VPN already running when no server is chosen (the service reports CONNECTED)
        start()
        broadcast(Intent("connectionState").putExtra("state", "CONNECTED"))
        home<View>(R.id.connection_button_block).performClick()
        assertEquals(activity.getString(R.string.disconnect_first), ShadowToast.getTextOfLatestToast())
        home<View>(R.id.server_selection_block).performClick()
        // The server block is refused too: it starts no activity and repeats the toast.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(activity.getString(R.string.disconnect_first), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tappingConnectWhileConnectingStopsTheVpn() {
        start()
        // Connect is tapped again while the service is still short of CONNECTED. The screen stops
        // it, reports a failed connect and returns to Disconnected with the state button visible.
        startConnecting(GERMANY)
        home<View>(R.id.connection_button_block).performClick()
        idle()
        assertEquals("Unable to connect the VPN. Please try connect other server!", ShadowToast.getTextOfLatestToast())
        assertEquals("Disconnected", homeText(R.id.connection_text_status))
        assertTrue(visible(R.id.btn_vtn_state))
    }

    @Test
    fun eachServiceStateHasItsStatusText() {
        start()
        // NONETWORK and EXITING share WAIT's text. The state is passed as the assert message, so a
        // failure names it.
        val expected = listOf("WAIT" to "Waiting for connect", "AUTH" to "Authenticating server",
            "RECONNECTING" to "Reconnecting...", "NONETWORK" to "Waiting for connect", "EXITING" to "Waiting for connect")
        for ((state, text) in expected) {
            broadcast(Intent("connectionState").putExtra("state", state))
            assertEquals(state, text, homeText(R.id.connection_text_status))
        }
        // The connecting animation is still visible after this run of in-between states.
        assertTrue(visible(R.id.animation_view))
    }
}
