/*
 * Shows one native ad inside a caller's FrameLayout through a loader created with the
 * constructor's context. When AppSettings.enableAds is true, createNativeAd installs a listener
 * and starts a load. A loaded ad replaces the previous one, whose MaxAd is destroyed first, and a
 * failure retries with exponential backoff capped at 64 seconds. Revenue callbacks are printed and
 * logged to Firebase Analytics as ad_impression events in USD, and destroy releases the held ad
 * and then the loader itself.
 */
package com.fenroria.vpn.fastsecure.ads

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.sdk.AppLovinSdk
import com.google.firebase.analytics.FirebaseAnalytics
import com.fenroria.vpn.fastsecure.AppSettings
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

class NativeMediumAds(private var context: Context) : MaxAdRevenueListener {

    /**
     * Null until the first load succeeds; kept so the next loaded ad or destroy can release it
     * through the loader.
     */
    private var nativeAd: MaxAd? = null
    private var retryAttempt = 0
    /**
     * Built at construction whether ads are enabled or not; loads, retries and destroy all go
     * through this one loader.
     */
    private var nativeAdLoader: MaxNativeAdLoader = MaxNativeAdLoader("YOUR_NATIVE_MEDIUM_AD_UNIT_ID", context)


    /**
     * Destroys the held ad and the loader. The loader then has no listener, so a retry already
     * posted loads for nobody and schedules no other.
     */
    fun destroy() {
        nativeAd?.let { nativeAdLoader.destroy(it) }
        nativeAdLoader.destroy()
    }

    /**
     * Each call sets a new listener, so loaded views go to the container passed most recently.
     */
    fun createNativeAd(nativeAdContainer: FrameLayout) {
        if (AppSettings.enableAds) {

            nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
                override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {

                    // Clean up any pre-existing native ad to prevent memory leaks.
                    retryAttempt = 0
                    if (nativeAd != null) {
                        // This must come before nativeAd is overwritten below, or the old ad could
                        // no longer be destroyed.
                        nativeAdLoader.destroy(nativeAd)
                    }

                    // Save ad for cleanup.
                    nativeAd = ad

                    // Add ad view to view.
                    nativeAdContainer.removeAllViews()
                    // The container was emptied just above, so it now holds only this ad's view.
                    nativeAdContainer.addView(nativeAdView)
                }

                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                    println("NATIVE MEDIUM AD - onNativeAdLoadFailed: ${adUnitId} - ${error.message}")
                    retryAttempt++
                    // Exponential backoff, capped at 64 seconds
                    val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(min(6, retryAttempt)).toLong())

                    // Waits 2^min(6, retryAttempt) seconds: 2000 ms after the first failure, 16000
                    // ms after the fourth, and 64000 ms from the sixth on.
                    Handler().postDelayed({ nativeAdLoader.loadAd() }, delayMillis)
                }

                override fun onNativeAdClicked(ad: MaxAd) {
                }
            })


            nativeAdLoader.setRevenueListener(this)


            nativeAdLoader.loadAd()
        }
    }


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
}
