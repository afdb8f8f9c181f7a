/*
 * Runs the main screen, where a ViewPager of fragments and a bottom navigation bar stay in step
 * with each other. It also shows a banner ad to unpaid users, reports the banner's revenue to
 * Firebase Analytics, and handles the back button. onCreate shows an app-open ad if one is ready
 * and inflates the binding. It then calls setupNavigation, which wires the pager and the bar and
 * decides whether createBannerAd runs. The activity acts as the banner's own ad listener and
 * revenue listener. doubleBackToExitPressedOnce is shared between back presses and a delayed
 * reset.
 */
package com.fenroria.vpn.fastsecure.view.activites

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import com.blongho.country_data.World
import com.google.firebase.analytics.FirebaseAnalytics
import com.fenroria.vpn.fastsecure.AppSettings
import com.fenroria.vpn.fastsecure.R
import com.fenroria.vpn.fastsecure.ads.AppOpenManager
import com.fenroria.vpn.fastsecure.ads.IntertitialHelper
import com.fenroria.vpn.fastsecure.databinding.ActivityMainBinding
import com.fenroria.vpn.fastsecure.view.ExitBottomSheetFragment
import com.fenroria.vpn.fastsecure.view.activites.adapter.PagerAdapter
import me.ibrahimsn.lib.OnItemSelectedListener

class MainActivity : AppCompatActivity(), MaxAdViewAdListener, MaxAdRevenueListener {

    private lateinit var binding: ActivityMainBinding
    /**
     * Stays null until createBannerAd runs, and stays null for paid users, since the banner is
     * then never created.
     */
    private var adView: MaxAdView? = null
    /**
     * Set on the first back press and cleared 2000 ms later. A second press inside that window
     * falls through to the normal back handling.
     */
    var doubleBackToExitPressedOnce = false


    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, before any layout exists.
        AppOpenManager.getInstance(this).showAdIfReady()
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must come after binding is assigned, because setupNavigation reads the binding's views.
        setupNavigation()
        World.init(applicationContext);
        IntertitialHelper.getInstance(this)

    }


    private fun setupNavigation() {
        binding.viewPager.adapter = PagerAdapter(supportFragmentManager)
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // Keeps the bar's highlight matching swipes. The page index is used directly as the
            // nav item index.
            override fun onPageSelected(position: Int) {
                binding.mainBottomNav.setActiveItem(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })
        // Keeps up to three pages on each side of the current one alive instead of releasing them.
        binding.viewPager.offscreenPageLimit = 3
        binding.mainBottomNav.setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelect(pos: Int): Boolean {
                // Returning true accepts the tap. The smooth scroll then fires onPageSelected,
                // which sets the same bar item again.
                binding.viewPager.setCurrentItem(pos, true)
                return true
            }

        })
        // Paid users get the ad container hidden and no MaxAdView is built.
        if (!AppSettings.isUserPaid()) {
            binding.changeServerAdBlock.visibility = View.VISIBLE
            createBannerAd(binding.changeServerAdBlock)
        } else {
            binding.changeServerAdBlock.visibility = View.GONE
        }
    }


    fun createBannerAd(bannerView: ViewGroup) {
        adView = MaxAdView("YOUR_AD_UNIT_ID", this)
        adView?.setListener(this)
        // The banner fills the container's width, with a fixed height taken from a dimension
        // resource.
        val heightPx = resources.getDimensionPixelSize(R.dimen.banner_height)
        val adWidth = ViewGroup.LayoutParams.MATCH_PARENT
        adView?.setLayoutParams(FrameLayout.LayoutParams(adWidth, heightPx))
        adView?.setBackgroundColor(resources.getColor(R.color.colorPrimaryLightest))
        bannerView.addView(adView)
        // The revenue listener is attached before loadAd, so the first paid impression is reported
        // too.
        adView?.setRevenueListener(this)
        adView?.loadAd()
    }

    override fun onAdLoaded(ad: MaxAd) {
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
    }

    override fun onAdDisplayed(ad: MaxAd) {
    }

    override fun onAdHidden(ad: MaxAd) {
    }

    override fun onAdClicked(ad: MaxAd) {

    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
    }

    override fun onAdExpanded(ad: MaxAd) {
    }

    override fun onAdCollapsed(ad: MaxAd) {

    }

    /**
     * Called for each paid impression. It prints the details to stdout, then logs a Firebase
     * ad_impression event carrying the source network, format, unit and value.
     */
    override fun onAdRevenuePaid(impressionData: MaxAd) {
        val revenue = impressionData.revenue  // In USD

        val countryCode = AppLovinSdk.getInstance(this).configuration.countryCode  // "US" for the United States

        val networkName = impressionData.networkName  // Display name of the network that showed the ad (e.g. "AdColony")
        val adUnitId = impressionData.adUnitId  // The MAX Ad Unit ID

        val placement = impressionData.placement  // The placement this ad's postbacks are tied to

        System.out.println("REVENUE PAID: $revenue USD, Country: $countryCode, Network NAME: $networkName, AD-UNIT: $adUnitId, AD-FORMAT: ${impressionData.format}, AD-PLACEMENT: $placement, NETWORK-PLACEMENT: ${impressionData.networkPlacement}")

        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString("ad_platform", "appLovin")
        bundle.putString("ad_source", impressionData.networkName)
        bundle.putString("ad_format", impressionData.format.label)
        bundle.putString("ad_unit_name", impressionData.adUnitId)
        // The revenue is a USD amount, matched by the fixed "USD" currency below.
        bundle.putDouble("value", revenue)
        bundle.putString("currency", "USD")
        firebaseAnalytics.logEvent("ad_impression", bundle)
    }

    override fun onBackPressed() {
        exitApp()
    }

    /**
     * Example: a press at 0 s shows the exit sheet and sets the flag. A press at 1.5 s calls
     * super.onBackPressed. A press at 2.5 s shows the sheet again, because the flag has been
     * reset.
     */
    private fun exitApp() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }
        this.doubleBackToExitPressedOnce = true
        val backPressedSheet = ExitBottomSheetFragment(this)
        backPressedSheet.show(supportFragmentManager, backPressedSheet.tag)
        // The no-argument Handler uses the current thread's looper, which here is the main thread.
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }

}
