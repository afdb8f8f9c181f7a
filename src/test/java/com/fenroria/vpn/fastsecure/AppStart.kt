/*
 * Runs the app once and reports what shows. It points the IP lookup base URL at a local
 * IpApiServer and builds MainActivity through its full lifecycle. After 3 seconds of main-looper
 * time it prints the visible texts and saves a PNG of the window.
 */
package com.fenroria.vpn.fastsecure

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenroria.vpn.fastsecure.view.activites.MainActivity
import ipapi.IpApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start (README): Robolectric plays Android's part. AppRunner creates the manifest's providers, then
 * VPNApplication, then this starts MainActivity against the IP service stand-in on localhost, prints the
 * main screen's visible texts and writes its screenshot to target/screenshots/main.png.
 */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        // use closes the local server when the block ends, even if a step throws.
        IpApiServer().use { ipApi ->
            AppSettings.ipApiBaseUrl = ipApi.baseUrl
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Robolectric's main looper is paused, so idleFor runs the tasks due within 3 seconds
            // of simulated time, including results posted back by lookups.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            val screen = activity.window.decorView
            println("Main screen:")
            visibleTexts(screen).forEach { println("  $it") }
            // Drawn at the decor view's laid-out size, which is 720x1280 for the configured
            // 360x640dp at xhdpi.
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            val png = File("target/screenshots/main.png").apply { parentFile!!.mkdirs() }
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${png.absolutePath}")
        }
    }

    /**
     * Walks depth-first in child order. isShown drops views hidden by themselves or by an
     * ancestor, and getGlobalVisibleRect drops TextViews with no visible area.
     */
    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> if (view.getGlobalVisibleRect(Rect())) listOf(view.text.toString()) else emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
