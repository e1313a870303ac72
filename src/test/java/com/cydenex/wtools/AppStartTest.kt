/*
 * Starts the app through its launch intent, the way a launcher does. It checks that the home grid
 * lists four features, then switches the bottom navigation to settings and checks that the
 * hidden-files switch exists. Feature names and the switch state are printed, not asserted.
 */
package com.cydenex.wtools

import android.content.Intent
import android.os.Looper
import android.widget.GridView
import android.widget.Switch
import org.robolectric.RuntimeEnvironment
import com.cydenex.wtools.models.Feature
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherStartsOnHomeGridAndReachesSettings() {
        val context = RuntimeEnvironment.getApplication()
        // The !! fails the test if the package declares no launcher entry.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Runs work posted to the main thread during setup before any view is looked up.
        shadowOf(Looper.getMainLooper()).idle()

        val grid = activity.findViewById<GridView>(R.id.gvFeatures)
        assertEquals(4, grid.adapter.count)
        println("Home grid: " + (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as Feature).name })

        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        // The tab change is also applied through the main looper, so it must run before the
        // settings view exists.
        shadowOf(Looper.getMainLooper()).idle()
        val switch = activity.findViewById<Switch>(R.id.switch_show_hidden_files)
        assertNotNull(switch)
        println("Settings: \"${switch.text}\" is ${if (switch.isChecked) "on" else "off"}")
    }
}
