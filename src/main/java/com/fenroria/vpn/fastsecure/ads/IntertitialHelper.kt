package com.fenroria.vpn.fastsecure.ads

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinSdk
import com.google.firebase.analytics.FirebaseAnalytics
import com.fenroria.vpn.fastsecure.AppSettings

/**
 * Singleton that keeps the Activity of the getInstance call that built it. Once that Activity is
 * destroyed, the next call builds a new one for its own Activity and destroys the old ad.
 */
class IntertitialHelper private constructor(private val context: Activity) : MaxAdRevenueListener {



    companion object {
        @Volatile
        private var instance: IntertitialHelper? = null

        fun getInstance(context: Activity): IntertitialHelper {
            return instance?.takeUnless { it.context.isDestroyed } ?: synchronized(this) {
                instance?.takeUnless { it.context.isDestroyed } ?: IntertitialHelper(context).also {
                    instance?.interstitialAd?.destroy()
                    instance = it
                }
            }
        }
    }

    private var interstitialAd: MaxInterstitialAd = MaxInterstitialAd("YOUR_APPLOVIN_INTERSTITIAL_AD_UNIT_ID", context)
    private var retryAttempt = 0
    /**
     * Tracks readiness locally: true after a load, false after a display, a failed display or a
     * failed load.
     * showInterstitial checks this flag rather than asking the SDK.
     */
    private var isAdLoaded = false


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
                // The displayed ad cannot be reused, so a new one is requested as soon as it
                // closes.
                interstitialAd.loadAd()
            }

            override fun onAdClicked(ad: MaxAd?) {

            }

            override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
                // The failed ad cannot be shown again, so a new one is requested.
                isAdLoaded = false
                interstitialAd.loadAd()
            }

            override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
                isAdLoaded = false
                println("INTERTITIAL AD - onAdLoadFailed: ${adUnitId} - ${error?.message}")
                retryAttempt++
                Handler().postDelayed({
                    interstitialAd.loadAd()
                }, 3000)
            }

        })
        interstitialAd.setRevenueListener(this)
        // Preloads at construction so the first showInterstitial call can find an ad ready.
        interstitialAd.loadAd()
    }

    fun showInterstitial() {
        // The caller gets no result; whether an ad appeared depends only on this flag and the
        // settings.
        if (isAdLoaded && !AppSettings.isUserPaid && AppSettings.enableAds) {
            interstitialAd.showAd()
        } else {
            // Also reached for paid users or when ads are disabled, so loads still happen in those
            // cases.
            interstitialAd.loadAd()
        }
    }

    override fun onAdRevenuePaid(impressionData: MaxAd) {
        val revenue = impressionData.revenue // In USD

        val country =
            AppLovinSdk.getInstance(context).configuration.countryCode // "US" for the United States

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

        // Same Firebase ad_impression reporting as the app-open ad, with value in USD.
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
