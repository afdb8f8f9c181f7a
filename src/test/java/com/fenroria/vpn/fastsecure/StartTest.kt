package com.fenroria.vpn.fastsecure

import com.applovin.sdk.AppLovinSdk
import com.fenroria.vpn.fastsecure.ads.AppOpenManager
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Its own class, so that it runs first in its JVM: AppLovin's SDK initializes once a process. */
class StartTest : AppTestBase() {

    @Test
    fun theStartInitialisesAppLovinWhoseCallbackCreatesTheAppOpenManager() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is VPNApplication)
        val instance = AppOpenManager::class.java.getDeclaredField("instance").apply { isAccessible = true }
        waitUntil { AppLovinSdk.getInstance(app).isInitialized && instance.get(null) != null }
        // the mediation debugger is for debuggable builds only
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
