package com.selvetor.atlas

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selvetor.atlas.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun newDatabaseShowsItsThreeRows() {
        val app = RuntimeEnvironment.getApplication() as WorldClockApp
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_places)
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.city_name).text.toString() }
        assertEquals(listOf("My location", "Mountain View", "Tokyo"), names)
    }
}
