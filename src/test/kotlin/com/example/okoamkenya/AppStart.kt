/*
 * Boots the real MainActivity in a Robolectric activity and writes one PNG of what it draws. The
 * main looper is advanced in steps so that posted work and frames can run. The decor view is then
 * drawn into an ARGB bitmap of its own measured size.
 */
package com.example.okoamkenya

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this host (not part of the test suite; tools/start.sh runs it): launches MainActivity
 * under Robolectric against the backend at okoa.baseUrl, lets it settle and saves a picture of the screen it
 * shows to okoa.screenshot (default target/first-screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Twenty idle steps of 250 ms advance the main looper by 5 seconds of simulated time in
        // total, running main-thread work posted during that span.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("okoa.screenshot") ?: "target/first-screen.png")
        // Creates the output folder first, so a relative default path such as
        // target/first-screen.png works on a fresh checkout.
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("First screen saved to ${file.absolutePath}")
    }
}
