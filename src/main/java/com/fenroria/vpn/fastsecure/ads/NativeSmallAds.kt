/*
 * Loads a native ad into a caller's FrameLayout using one loader made from the constructor's
 * context, and keeps the loaded MaxAd so it can be released later. When ads are enabled,
 * createNativeAd registers a listener and starts a load. On success the older ad is destroyed and
 * the container's views are swapped; on failure another load is posted after an exponential delay.
 * Paid impressions are printed and reported to Firebase Analytics in USD, and destroy frees the
 * kept ad before the loader.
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

class NativeSmallAds(private val context: Context) : MaxAdRevenueListener {
    /**
     * Holds the last loaded ad, null before any load succeeds; the next load or destroy hands it
     * back to the loader.
     */
    private var nativeAd: MaxAd? = null
    private var retryAttempt = 0
    /**
     * One loader for the object's whole life, created even when ads are disabled; destroy ends it.
     */
    private var nativeAdLoader: MaxNativeAdLoader = MaxNativeAdLoader("YOUR_NATIVE_SMALL_AD_UNIT_ID", context)

    /**
     * Destroys the held ad and the loader. The loader then has no listener, so a retry already
     * posted loads for nobody and schedules no other.
     */
    fun destroy() {
        nativeAd?.let { nativeAdLoader.destroy(it) }
        nativeAdLoader.destroy()
    }

    /**
     * Calling this again swaps in a new listener bound to the new container and starts another
     * load.
     */
    fun createNativeAd(nativeAdContainer: FrameLayout) {
        if (AppSettings.enableAds) {
            nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {

                override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {

                    // Clean up any pre-existing native ad to prevent memory leaks.
                    retryAttempt = 0
                    // Releases the old ad while nativeAd still points to it, before the assignment
                    // below.
                    if (nativeAd != null) {
                        nativeAdLoader.destroy(nativeAd)
                    }

                    // Save ad for cleanup.
                    nativeAd = ad

                    // Add ad view to view.
                    nativeAdContainer.removeAllViews()
                    nativeAdContainer.addView(nativeAdView)
                }

                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                    println("NATIVE SMALL AD - onNativeAdLoadFailed: ${adUnitId} - ${error.message}")
                    // The counter rises on each failure and resets on success, so the delay grows
                    // only across consecutive failures.
                    retryAttempt++
                    // Exponential backoff, capped at 64 seconds
                    val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(min(6, retryAttempt)).toLong())

                    // Delay is 2^min(6, attempt) seconds, for example 4000 ms on the second
                    // failure and 32000 ms on the fifth, capped at 64000 ms.
                    Handler().postDelayed({ nativeAdLoader.loadAd() }, delayMillis)
                }

                override fun onNativeAdClicked(ad: MaxAd) {}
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
