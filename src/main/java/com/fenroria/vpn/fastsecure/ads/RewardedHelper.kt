package com.fenroria.vpn.fastsecure.ads

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * One rewarded ad for the whole process. It is created only through getInstance, which also starts
 * the first load.
 */
class RewardedHelper private constructor(private val context: Activity) : MaxAdRevenueListener {

    private var retryAttempt = 0.0
    private var listener: RewardedCallback? = null
    private val rewardedAd: MaxRewardedAd = MaxRewardedAd.getInstance("YOUR_REWARDED_AD_UNIT_ID", context)

    init {
        rewardedAd.setListener(object : MaxRewardedAdListener {
            override fun onAdLoaded(maxAd: MaxAd) {
                retryAttempt = 0.0
            }

            override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
                // The preload may fail before any listener has been set, and a listener that has
                // had its outcome is not told again.
                listener?.canceled()
                listener = null
                // Retries every 3000 ms with no cap or growth; the delay does not depend on
                // retryAttempt.
                retryAttempt++
                Handler().postDelayed({ rewardedAd.loadAd() }, 3000)

            }

            override fun onAdDisplayed(maxAd: MaxAd) {


            }

            // Preloads the next ad once the current one closes, so a later showRewarded can find
            // it ready. A caller still waiting here closed the ad before earning the reward.
            override fun onAdHidden(maxAd: MaxAd) {
                rewardedAd.loadAd()
                listener?.canceled()
                listener = null
            }

            override fun onAdClicked(maxAd: MaxAd) {

            }


            @Deprecated("Deprecated in Java")
            override fun onRewardedVideoStarted(maxAd: MaxAd) {
            }

            @Deprecated("Deprecated in Java")
            override fun onRewardedVideoCompleted(maxAd: MaxAd) {
            }

            override fun onUserRewarded(maxAd: MaxAd, maxReward: MaxReward) {
                listener?.onRewarded()
                listener = null
            }

            // Starts a fresh load for the next attempt, then tells the caller that no reward will
            // come.
            override fun onAdDisplayFailed(maxAd: MaxAd?, error: MaxError?) {
                rewardedAd.loadAd()
                listener?.canceled()
                listener = null
            }
        })
        rewardedAd.setRevenueListener(this)
    }


    companion object {
        @Volatile
        private var instance: RewardedHelper? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists. The
         * check inside synchronized makes sure only one instance, and one initial load, is ever
         * created. The Activity from the first call is the one kept until it is destroyed; the
         * next call then builds a new one for its own Activity.
         */
        fun getInstance(context: Activity): RewardedHelper =
            instance?.takeUnless { it.context.isDestroyed } ?: synchronized(this) {
                instance?.takeUnless { it.context.isDestroyed } ?: RewardedHelper(context).also {
                    instance = it

                    it.rewardedAd.loadAd()
                }
            }
    }


    /**
     * Stores the listener before showing, so the ad callbacks reach this caller once. If no ad is
     * ready, it cancels at once without starting a load.
     */
    fun showRewarded(listener: RewardedCallback) {
        this.listener = listener
        if (rewardedAd.isReady) {
            rewardedAd.showAd()
        } else {
            this.listener = null
            listener.canceled()
        }
    }


    /**
     * Reports paid revenue to Firebase as an ad_impression event, with the value in USD.
     */
    override fun onAdRevenuePaid(impressionData: MaxAd) {
        val revanue = impressionData.revenue
        val country = AppLovinSdk.getInstance(context).configuration.countryCode
        val networkName = impressionData.networkName
        val adUnitId = impressionData.adUnitId
        val adFormat = impressionData.format
        val adPlacemet = impressionData.placement
        val networkPlacement = impressionData.networkPlacement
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
