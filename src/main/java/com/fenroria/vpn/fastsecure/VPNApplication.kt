/*
 * Runs process-wide startup. It loads Firebase Remote Config and stores its enable_ads flag in
 * AppSettings. Then, only for users that AppSettings does not report as paid, it configures and
 * starts the AppLovin SDK. Remote Config is set up before the paid check, so the ads flag is
 * stored for every user. The AppOpenManager instance is obtained with the application context only
 * once AppLovin has finished initializing.
 */
package com.fenroria.vpn.fastsecure

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import com.applovin.sdk.AppLovinSdk
import com.facebook.ads.AdSettings
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.fenroria.vpn.fastsecure.ads.AppOpenManager

class VPNApplication : Application() {
    var context: Context = this@VPNApplication
    private val TAG="VPNApplication"

    override fun onCreate() {
        super.onCreate()
        initRemoteConfig()
        if(!AppSettings.isUserPaid()) {
            initApplovinSDK(this)
        }
    }

    private fun initRemoteConfig() {
        val remoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            // A one-second minimum interval lets each launch fetch fresh values, and the
            // one-second timeout keeps the fetch from waiting long on a slow network.
            minimumFetchIntervalInSeconds = 1
            fetchTimeoutInSeconds = 1
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val updated = task.result
                    Log.d(TAG, "Config params updated: $updated")
                }
            }
        // fetchAndActivate runs asynchronously, so this read returns the values active at this
        // moment (from an earlier activation or the defaults), not those this fetch brings.
        val enableAds = remoteConfig.getBoolean("enable_ads")
        AppSettings.setEnableAds(enableAds)
        Log.d(TAG, "Enable ADS: $enableAds")
    }

    private fun initApplovinSDK(context: Context) {
        // An empty array declares no data processing options to the Facebook ad settings.
        AdSettings.setDataProcessingOptions(arrayOf<String>())
        AppLovinSdk.getInstance(context).mediationProvider = "max"
        // The mediation debugger is a developer tool: only a debuggable build opens it.
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            AppLovinSdk.getInstance(context).showMediationDebugger()
        }
        AppLovinSdk.getInstance(context).initializeSdk {
            AppOpenManager.getInstance(applicationContext)
        }
    }
}
