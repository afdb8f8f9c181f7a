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
 * Same load, retry and Activity scheme as IntertitialHelper, but reports the outcome of each
 * showInterstitial call once to its RewardedCallback.
 */
class IntertitialRewardHelper private constructor(private val context: Activity) : MaxAdRevenueListener {

    companion object {
        @Volatile
        private var instance: IntertitialRewardHelper? = null

        fun getInstance(context: Activity): IntertitialRewardHelper {
            return instance?.takeUnless { it.context.isDestroyed } ?: synchronized(this) {
                instance?.takeUnless { it.context.isDestroyed } ?: IntertitialRewardHelper(context).also {
                    instance?.interstitialAd?.destroy()
                    instance = it
                }
            }
        }
    }

    private var interstitialAd: MaxInterstitialAd = MaxInterstitialAd("YOUR_APPLOVIN_INTERSTITIAL_AD_UNIT_ID", context)
    private var retryAttempt = 0
    private var isAdLoaded = false
    /**
     * Holds only the most recent caller's callback until its outcome is delivered; every
     * showInterstitial call replaces it.
     */
    private var listener: RewardedCallback? = null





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
                listener?.onRewarded()
                listener = null
            }

            override fun onAdClicked(ad: MaxAd?) {

            }

            override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
                // Reached only after showInterstitial has set listener, since that is the only
                // place showAd is called. The failed ad cannot be shown again, so a new one is
                // requested.
                isAdLoaded = false
                interstitialAd.loadAd()
                listener?.canceled()
                listener = null
            }

            // A failed load cancels a callback whose outcome is still pending; one that already
            // had its outcome is not told again.
            override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
                // The initial load can fail before any caller has registered a listener
                listener?.canceled()
                listener = null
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
            // With no ad to show, paid users and disabled ads get the reward at once, and a caller
            // whose ad is not loaded yet is canceled; a load still starts for a later call.
            this.listener = null
            if (AppSettings.isUserPaid || !AppSettings.enableAds) listener.onRewarded() else listener.canceled()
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
