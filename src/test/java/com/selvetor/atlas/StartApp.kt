package com.selvetor.atlas

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import weather2.OpenWeatherProvider
import weatherstub.OpenWeatherStub
import java.io.File

/**
 * The README's start run: WorldClockApp comes up from the manifest, then the launcher activity the
 * manifest names is started as Android would. Prints the texts on screen and saves target/screen.png.
 * Weather goes to the OpenWeather stand-in on 127.0.0.1: the one -Dopenweather.url names, else one started here.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // The host starts its clock at the epoch; the start run shows the real time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        val stub = if (System.getProperty(OpenWeatherProvider.BASE_URL_PROPERTY) != null) null else OpenWeatherStub.start(0)
        stub?.let { System.setProperty(OpenWeatherProvider.BASE_URL_PROPERTY, it.baseUrl) }
        println("Weather from ${System.getProperty(OpenWeatherProvider.BASE_URL_PROPERTY)}")
        val app = RuntimeEnvironment.getApplication() as WorldClockApp
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Started ${app.javaClass.simpleName} -> ${cls.simpleName}")
        printTexts(activity.window.decorView)
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png (${root.width}x${root.height})")
        stub?.let { it.stop(); System.clearProperty(OpenWeatherProvider.BASE_URL_PROPERTY) }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
