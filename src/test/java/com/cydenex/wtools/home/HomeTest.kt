/*
 * Opens the main activity with storage granted and checks that each top tab filters the feature
 * grid. The favourites tab comes last and leaves all four tools in the grid. Each tile is then
 * clicked, and the test checks that it starts the expected tool, whose toolbar title is that
 * feature's name.
 */
package com.cydenex.wtools.home

import android.Manifest
import android.os.Looper
import android.widget.GridView
import androidx.appcompat.widget.Toolbar
import com.cydenex.wtools.MainActivity
import com.cydenex.wtools.R
import com.cydenex.wtools.audio.AudioConvertActivity
import com.cydenex.wtools.audio.AudioPitchActivity
import com.cydenex.wtools.models.Feature
import com.cydenex.wtools.video.VideoToAudioActivity
import com.cydenex.wtools.video.VideoToGifActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Test
    fun tabsFilterTheGridAndEachTileOpensItsTool() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = activity.findViewById<GridView>(R.id.gvFeatures)
        val tabs = activity.findViewById<BottomNavigationView>(R.id.home_top_menu)
        // Audio and video each show two tools; favourites shows all four.
        for ((tab, count) in listOf(
            R.id.navigation_home_audio to 2, R.id.navigation_home_video to 2, R.id.navigation_home_fav to 4
        )) {
            tabs.selectedItemId = tab
            assertEquals(count, grid.adapter.count)
        }

        // Listed in the order the favourites grid shows them, since that tab is still selected.
        val tools = listOf(
            AudioConvertActivity::class.java, AudioPitchActivity::class.java,
            VideoToGifActivity::class.java, VideoToAudioActivity::class.java
        )
        for ((position, tool) in tools.withIndex()) {
            // A tile built with no convertView handles the click itself, not through the
            // GridView's item click.
            grid.adapter.getView(position, null, grid).performClick()
            // nextStartedActivity removes the intent it returns, so each pass sees only its own
            // tile's start.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(tool.name, intent.component!!.className)
            // The started intent is passed on, so the tool gets the same extras the home screen
            // sent.
            val opened = Robolectric.buildActivity(tool, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val name = (grid.adapter.getItem(position) as Feature).name
            assertEquals(name, opened.findViewById<Toolbar>(R.id.toolbar).title)
        }
    }
}
