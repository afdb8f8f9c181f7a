package com.fenroria.vpn.fastsecure.ads

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.fenroria.vpn.fastsecure.AppSettings

/**
 * Same load and retry scheme as IntertitialHelper, but reports each outcome to a RewardedCallback.
 */
class IntertitialRewardHelper private constructor(private val context: Activity) : MaxAdRevenueListener {

    companion object {
        @Volatile
        private var instance: IntertitialRewardHelper? = null

        fun getInstance(context: Activity): IntertitialRewardHelper {
            return instance ?: synchronized(this) {
                instance ?: IntertitialRewardHelper(context).also { instance = it }
            }
        }
    }

    private var interstitialAd: MaxInterstitialAd = MaxInterstitialAd("YOUR_APPLOVIN_INTERSTITIAL_AD_UNIT_ID", context)
    private var retryAttempt = 0
    private var isAdLoaded = false
    /**
     * Holds only the most recent caller's callback; every showInterstitial call replaces it.
     */
    private lateinit var listener: RewardedCallback





    init {
        interstitialAd.setListener(object : MaxAdListener {
            override fun onAdLoaded(ad: MaxAd?) {
                isAdLoaded = true
                retryAttempt = 0
            }

            override fun onAdDisplayed(ad: MaxAd?) {
                isAdLoaded = false
            }

            override fun onAdHidden(ad: MaxAd?) {
                interstitialAd.loadAd()
                // The reward is delivered only after the ad is dismissed, and after the next load
                // has been started.
                listener.onRewarded()
            }

            override fun onAdClicked(ad: MaxAd?) {

            }

            override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
                // Reached only after showInterstitial has set listener, since that is the only
                // place showAd is called.
                listener.canceled()
            }

            // Any failed load, including one started from showInterstitial's else branch, cancels
            // the current callback. A load that succeeds there fires no callback.
            override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
                // The initial load can fail before any caller has registered a listener
                if (::listener.isInitialized) {
                    listener.canceled()
                }
                isAdLoaded = false
                println("INTERTITIAL AD - onAdLoadFailed: ${adUnitId} - ${error?.message}")
                retryAttempt++
                Handler().postDelayed({
                    interstitialAd.loadAd()
                }, 3000)
            }

        })
        interstitialAd.setRevenueListener(this)
        interstitialAd.loadAd()
    }

    fun showInterstitial(listener: RewardedCallback) {
        // Set before showing, so the display and dismiss callbacks reach this caller.
        this.listener = listener
        if (isAdLoaded && !AppSettings.isUserPaid && AppSettings.enableAds) {
            interstitialAd.showAd()
        } else {
            // Paid users and disabled ads end up here, so no reward fires unless a later ad is
            // shown.
            interstitialAd.loadAd()
        }
    }

    override fun onAdRevenuePaid(impressionData: MaxAd) {
        val revenue = impressionData.revenue // In USD

        val country =
            com.applovin.sdk.AppLovinSdk.getInstance(context).configuration.countryCode // "US" for the United States

        val networkName =
            impressionData.networkName // Display name of the network that showed the ad (e.g. "AdMob")
        val adUnitId = impressionData.adUnitId // The MAX Ad Unit ID
        val format =
            impressionData.format // The ad format of the ad (e.g. BANNER, MREC, INTER, REWARDED)
        val placement = impressionData.placement // The placement for this impression
        val networkPlacement = impressionData.networkPlacement // The network placement ID

        println(
            "REVENUE PAID: " + revenue + " USD, Country: " + country +
                    ", Network NAME: " + networkName + ", AD-UNIT: " + adUnitId + ", AD-FORMAT: " + format +
                    ", AD-PLACEMENT: " + placement + ", NETWORK-PLACEMENT: " + networkPlacement
        )

        // Same Firebase ad_impression reporting as the other ad helpers, with value in USD.
        val analytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.AD_PLATFORM, "appLovin")
        bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, impressionData.networkName)
        bundle.putString(FirebaseAnalytics.Param.AD_FORMAT, impressionData.format.label)
        bundle.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, impressionData.adUnitId)
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, revenue)
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD")
        analytics.logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, bundle)
    }
}
