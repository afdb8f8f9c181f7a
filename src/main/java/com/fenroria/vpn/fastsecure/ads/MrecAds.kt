/*
 * Builds a single MREC banner view sized 300 by 250 dp, adds it to a caller's container and loads
 * it, but only while AppSettings.enableAds is true. A failed load schedules a reload of the same
 * view with exponential backoff, and a successful load resets the attempt counter. Each revenue
 * callback is printed and sent to Firebase Analytics as an ad_impression event valued in USD.
 * createMrecAd must run before any callback fires, since it sets the lateinit view and context
 * those callbacks read.
 */
package com.fenroria.vpn.fastsecure.ads

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.fenroria.vpn.fastsecure.AppSettings
import com.fenroria.vpn.fastsecure.R
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

class MrecAds : MaxAdViewAdListener, MaxAdRevenueListener {

    /**
     * Both are set only inside createMrecAd when ads are enabled; the retry and revenue callbacks
     * read them.
     */
    private lateinit var adView: MaxAdView
    private lateinit var context: Context

    fun createMrecAd(context: Context, adContainer: ViewGroup) {
        if (AppSettings.enableAds) {
            this.context = context
            adView = MaxAdView("YOUR_MREC_AD_UNIT_ID", MaxAdFormat.MREC, context)
            adView.setListener(this)

            // dpToPx scales by screen density, so 300 by 250 dp becomes 600 by 500 px at density
            // 2.0.
            var width = AppLovinSdkUtils.dpToPx(context, 300)
            var height = AppLovinSdkUtils.dpToPx(context, 250)
            adView.layoutParams = FrameLayout.LayoutParams(width, height)


            // Set background or background color for MREC ads to be fully functional (optional)
            adView.setBackgroundColor(context.resources.getColor(R.color.colorPrimaryLightest))
            adContainer.addView(adView)


            // Registered before loadAd, so the first shown impression's revenue reaches
            // onAdRevenuePaid as well.
            adView.setRevenueListener(this)

            // Load the ad
            adView.loadAd()
        }
    }

    /**
     * Counts failures since the last successful load; onAdLoaded resets it and onAdLoadFailed uses
     * it as the backoff exponent.
     */
    private var retryAttempt = 0

    override fun onAdLoaded(maxAd: MaxAd) {
        retryAttempt = 0
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError) {
        println("MREC AD - onAdLoadFailed: ${adUnitId} - ${error.message}")
        retryAttempt++
        // Exponential backoff, capped at 64 seconds
        val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(min(6, retryAttempt)).toLong())
        // The delay is 2 to the power min(6, attempt) seconds: attempt 1 waits 2000 ms, attempt 3
        // waits 8000 ms, and attempt 6 and later wait 64000 ms. The no-argument Handler posts on
        // the calling thread's Looper.
        Handler().postDelayed({ adView.loadAd() }, delayMillis)
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
    }

    override fun onAdClicked(maxAd: MaxAd) {
    }

    override fun onAdHidden(maxAd: MaxAd) {
    }

    override fun onAdExpanded(maxAd: MaxAd) {
    }

    override fun onAdCollapsed(maxAd: MaxAd) {
    }

    /**
     * The country code appears only in the printed line; the Firebase event carries the network,
     * format label, ad unit and revenue.
     */
    override fun onAdRevenuePaid(impressionData: MaxAd) {
        var revanue = impressionData.revenue
        var country = AppLovinSdk.getInstance(context).configuration.countryCode
        var networkName = impressionData.networkName
        var adUnitId = impressionData.adUnitId
        var adFormat = impressionData.format
        var adPlacemet = impressionData.placement
        var networkPlacement = impressionData.networkPlacement
        println("REVENUE PAID: $revanue USD, Country: $country, Network NAME: $networkName, AD-UNIT: $adUnitId, AD-FORMAT: $adFormat, AD-PLACEMENT: $adPlacemet, NETWORK-PLACEMENT: $networkPlacement")
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        // firebase revanue tracking
        // Log an Analytics event for ad impressions
        val impressionParameters = Bundle()
        impressionParameters.putString("ad_platform", "appLovin")
        impressionParameters.putString("ad_source", impressionData.networkName)
        impressionParameters.putString("ad_format", impressionData.format.label)
        impressionParameters.putString("ad_unit_name", impressionData.adUnitId)
        impressionParameters.putDouble("value", revanue)
        impressionParameters.putString("currency", "USD")
        firebaseAnalytics.logEvent("ad_impression", impressionParameters)
    }


    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {


    }

}
