package com.fenroria.vpn.fastsecure

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * RobolectricTestRunner that creates the manifest's <provider>s as Android does: after the Application is attached and
 * before its onCreate, higher android:initOrder first (AppLovinInitProvider 101, FirebaseInitProvider 100,
 * androidx.startup's InitializationProvider 0). Robolectric 4.18 has that code (AndroidTestEnvironment
 * .installContentProviders) but leaves it off, and nothing public turns it on; its setter is public on the sandbox's
 * AndroidTestEnvironment, so this calls it. Works whatever the Application class is (a final one included).
 *
 * Every test gets a new Application, but library singletons live in the sandbox's class loader for the whole run, so
 * before each test this also drops the ones that would otherwise keep the previous test's Application and skip this
 * one's provider work: FirebaseApp's instances, androidx.startup's AppInitializer (it would not run
 * ProcessLifecycleInitializer again) and ProcessLifecycleOwner's counters and observers; and the app's own ad
 * singletons, so that each test starts as a new process would. AppLovin's SDK is not reset: a kept, initialized
 * instance never calls a second initializeSdk back, so the start's test runs first in its own JVM (reuseForks).
 */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val env = (sandbox as AndroidSandbox).testEnvironment
        env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
        resetLibrarySingletons(sandbox.robolectricClassLoader)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    private fun resetLibrarySingletons(cl: ClassLoader) {
        fun cls(name: String): Class<*>? = try { Class.forName(name, true, cl) } catch (e: ClassNotFoundException) { null }
        fun set(owner: Any?, c: Class<*>, field: String, value: Any?) =
            c.getDeclaredField(field).apply { isAccessible = true }.set(owner, value)

        cls("com.google.firebase.FirebaseApp")?.getMethod("clearInstancesForTest")?.invoke(null)
        for (name in listOf("AppOpenManager", "IntertitialHelper", "IntertitialRewardHelper", "RewardedHelper")) {
            cls("com.fenroria.vpn.fastsecure.ads.$name")?.let { set(null, it, "instance", null) }
        }
        cls("androidx.startup.AppInitializer")?.let { set(null, it, "sInstance", null) }
        cls("androidx.lifecycle.LifecycleDispatcher")?.let {
            (it.getDeclaredField("initialized").apply { isAccessible = true }.get(null) as java.util.concurrent.atomic.AtomicBoolean).set(false)
        }
        cls("androidx.lifecycle.ProcessLifecycleOwner")?.let { c ->
            val owner = c.getDeclaredField("newInstance").apply { isAccessible = true }.get(null)
            set(owner, c, "startedCounter", 0)
            set(owner, c, "resumedCounter", 0)
            set(owner, c, "pauseSent", true)
            set(owner, c, "stopSent", true)
            val registryClass = cls("androidx.lifecycle.LifecycleRegistry")!!
            val ownerType = cls("androidx.lifecycle.LifecycleOwner")!!
            set(owner, c, "registry", registryClass.getConstructor(ownerType).newInstance(owner))
        }
    }
}
