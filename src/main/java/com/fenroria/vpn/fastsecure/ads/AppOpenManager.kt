/*
 * Keeps one AppLovin MAX app-open ad loaded for the whole process and tries to show it each time
 * the app comes to the foreground. The first getInstance call builds the object, registers it with
 * ProcessLifecycleOwner and starts the first load. Each ON_START calls showAdIfReady, which acts
 * only for unpaid users with ads enabled and an initialized SDK: it shows a ready ad or otherwise
 * requests another load. Hidden ads, failed displays and failed loads all lead to a new load, with
 * failed loads retried after a growing delay. Each paid impression is printed and sent to Firebase
 * Analytics as an ad impression event.
 */
package com.fenroria.vpn.fastsecure.ads

import android.content.Context
import android.os.Bundle
import android.os.Handler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd
import com.applovin.sdk.AppLovinSdk
import com.google.firebase.analytics.FirebaseAnalytics
import com.fenroria.vpn.fastsecure.AppSettings
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

class AppOpenManager private constructor(applicationContext: Context) : LifecycleObserver, MaxAdListener,
    MaxAdRevenueListener {

    /**
     * Counts load failures in a row; it sets the retry delay in onAdLoadFailed and resets to zero
     * on a successful load.
     */
    private var retryAttempt = 0
    private lateinit var context: Context
    private var appOpenAd: MaxAppOpenAd? = null

    companion object {
        @Volatile
        private var instance: AppOpenManager? = null

        /**
         * Double-checked locking; only the first caller's application context is ever used, and
         * later context arguments are ignored.
         */
        fun getInstance(context: Context): AppOpenManager {
            return instance ?: synchronized(this) {
                instance ?: AppOpenManager(context.applicationContext).also { instance = it }
            }
        }
    }

    init {
        // If the process has already started, ON_START can arrive during this call, before
        // appOpenAd is assigned; the null check in showAdIfReady then skips it.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        context = applicationContext
        appOpenAd = MaxAppOpenAd("YOUR_APPLOVIN_APP_OPEN_AD_UNIT_ID", applicationContext)
        appOpenAd?.setListener(this)
        appOpenAd?.setRevenueListener(this)
        appOpenAd?.loadAd()
    }

    fun showAdIfReady() {
        if (!AppSettings.isUserPaid && AppSettings.enableAds) {
            // The SDK must be initialized before the ad is shown or loaded here; if it is not, the
            // call does nothing and waits for the next ON_START.
            if (appOpenAd != null && AppLovinSdk.getInstance(context).isInitialized) {
                if (appOpenAd?.isReady == true) {
                    appOpenAd?.showAd("Open app")
                } else {
                    appOpenAd?.loadAd()
                }
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        showAdIfReady()
    }

    override fun onAdLoaded(ad: MaxAd) {
        println("AppLovin Exchange DSP name: " + ad.dspName)
        retryAttempt = 0
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        println("OPEN APP AD - onAdLoadFailed: " + adUnitId + " - " + error.message)
        // A loaded ad resets retryAttempt. Attempts 1, 2 and 3 wait 2, 4 and 8 s; from attempt 6
        // on, every retry waits 64 s.
        retryAttempt++
        // Exponential backoff, capped at 2^6 seconds
        val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(min(6, retryAttempt)).toLong())
        // Handler() uses the looper of the thread that delivers this callback, so the retried load
        // runs on that thread.
        Handler().postDelayed({
            appOpenAd?.loadAd()
        }, delayMillis)
    }

    override fun onAdDisplayed(ad: MaxAd) {

    }

    /**
     * Requests the next ad as soon as this one closes, so one can be ready by the next time the
     * app comes to the foreground.
     */
    override fun onAdHidden(ad: MaxAd) {
        appOpenAd?.loadAd()
    }

    override fun onAdClicked(ad: MaxAd) {

    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        appOpenAd?.loadAd()
    }

    override fun onAdRevenuePaid(impressionData: MaxAd) {
        val revenue = impressionData.revenue // In USD

        val country = AppLovinSdk.getInstance(context).configuration.countryCode // "US" for the United States

        val networkName = impressionData.networkName // Display name of the network that showed the ad (e.g. "AdMob")
        val adUnitId = impressionData.adUnitId // The MAX Ad Unit ID
        val format = impressionData.format // The ad format of the ad (e.g. BANNER, MREC, INTER, REWARDED)
        val placement = impressionData.placement // The placement for this impression
        val networkPlacement = impressionData.networkPlacement // The network placement ID

        println("REVENUE PAID: " + revenue + " USD, Country: " + country +
                ", Network NAME: " + networkName + ", AD-UNIT: " + adUnitId + ", AD-FORMAT: " + format +
                ", AD-PLACEMENT: " + placement + ", NETWORK-PLACEMENT: " + networkPlacement)

        // The event uses Firebase's standard ad-impression parameters, with revenue as a USD
        // value.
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
