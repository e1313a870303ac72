/*
 * Checks that the hidden-files switch survives restarts. Every call to openSettings builds a new
 * MainActivity, so a state that carries over must come from stored settings, not from the old
 * view. Each tap flips the stored value, and the next open reads it back.
 */
package com.cydenex.wtools.settings

import android.os.Looper
import android.widget.Switch
import com.cydenex.wtools.MainActivity
import com.cydenex.wtools.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private fun openSettings(): Switch {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        shadowOf(Looper.getMainLooper()).idle()
        return activity.findViewById(R.id.switch_show_hidden_files)
    }

    @Test
    fun hiddenFilesSwitchIsKeptAcrossRestarts() {
        val switch = openSettings()
        assertFalse(switch.isChecked)
        // Turns the setting on in the first activity.
        switch.performClick()

        assertTrue(openSettings().isChecked)
        // Turns it off in another new activity; the next open must read off.
        openSettings().performClick()
        assertFalse(openSettings().isChecked)
    }
}
