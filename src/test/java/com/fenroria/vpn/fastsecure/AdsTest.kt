/*
 * Checks ad behaviour end to end in the running app. Unpaid users with ads on get ad views in
 * their slots, and failed loads are retried. Rewarded and interstitial shows give one outcome per
 * caller. Paid users see no ad slots and are rewarded without an ad.
 */
package com.fenroria.vpn.fastsecure

import android.view.View
import android.widget.FrameLayout
import com.applovin.mediation.ads.MaxAdView
import com.fenroria.vpn.fastsecure.ads.IntertitialRewardHelper
import com.fenroria.vpn.fastsecure.ads.RewardedCallback
import com.fenroria.vpn.fastsecure.ads.RewardedHelper
import com.fenroria.vpn.fastsecure.view.BottomSheetFragmentCustom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class AdsTest : AppTestBase() {

    @Test
    fun unpaidUsersWithAdsGetTheAdSlotsAndPaidUsersNone() {
        val printed = ByteArrayOutputStream()
        val stdout = System.out
        // Ad callbacks are observed through their printed log lines, so System.out is captured
        // here and restored in finally.
        System.setOut(PrintStream(printed, true))
        try {
            AppSettings.enableAds = true
            start()
            // With ads on and an unpaid user, both ad frames hold a MaxAdView after start.
            assertTrue(activity.findViewById<FrameLayout>(R.id.change_server_ad_block).getChildAt(0) is MaxAdView)
            assertTrue(ip<FrameLayout>(R.id.ad_block).getChildAt(0) is MaxAdView)
            assertEquals(View.VISIBLE, home<View>(R.id.ad_block).visibility)
            connect()
            home<View>(R.id.animation_connected).performClick()
            idle()
            val sheet = activity.supportFragmentManager.fragments.filterIsInstance<BottomSheetFragmentCustom>().single()
            // Connecting and then tapping the connected animation must open exactly one bottom
            // sheet, and its ad layout must be visible.
            assertEquals(View.VISIBLE, sheet.requireView().findViewById<View>(R.id.ad_layout).visibility)

            // offline every load fails, and each failure schedules its retry
            val mrecFailed = "MREC AD - onAdLoadFailed"
            waitUntil { mrecFailed in printed.toString() && "NATIVE SMALL AD - onNativeAdLoadFailed" in printed.toString() }
            // Splitting on the marker gives one more piece than its count: two failures so far
            // give 3. A larger size after 65 seconds of looper time therefore proves a retry ran.
            val failures = printed.toString().split(mrecFailed).size
            idleFor(65_000)
            waitUntil { printed.toString().split(mrecFailed).size > failures }
        } finally {
            System.setOut(stdout)
        }

        // The second half starts a fresh activity as a paid user; the ad slots and more-apps block
        // must all be GONE.
        controller.pause().stop().destroy()
        AppSettings.isUserPaid = true
        start()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.change_server_ad_block).visibility)
        assertEquals(View.GONE, home<View>(R.id.ad_block).visibility)
        assertEquals(View.GONE, home<View>(R.id.more_app).visibility)
        assertEquals(View.GONE, ip<View>(R.id.ad_block).visibility)
    }

    @Test
    fun eachRewardedShowHasOneOutcomeAndPaidUsersAreRewardedWithoutAnAd() {
        val printed = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(printed, true))
        val outcomes = mutableListOf<String>()
        val callback = object : RewardedCallback {
            override fun canceled() { outcomes += "canceled" }
            override fun onRewarded() { outcomes += "rewarded" }
        }
        try {
            AppSettings.enableAds = true
            start()
            // offline no ad is ready: each caller is canceled at once, and the failing retries tell it nothing more
            RewardedHelper.getInstance(activity).showRewarded(callback)
            IntertitialRewardHelper.getInstance(activity).showInterstitial(callback)
            fun failures() = printed.toString().split("INTERTITIAL AD - onAdLoadFailed").size
            // Each of three 3-second rounds must add an interstitial load failure, yet the outcome
            // list stays at one cancel per caller.
            repeat(3) {
                val before = failures()
                idleFor(3000)
                waitUntil { failures() > before }
            }
            assertEquals(listOf("canceled", "canceled"), outcomes)
        } finally {
            System.setOut(stdout)
        }

        AppSettings.isUserPaid = true
        IntertitialRewardHelper.getInstance(activity).showInterstitial(callback)
        // A paid user is rewarded at once by the same helper.
        assertEquals("rewarded", outcomes.last())
    }
}
