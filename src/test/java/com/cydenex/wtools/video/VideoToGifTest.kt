/*
 * Drives the video-to-GIF screen end to end under Robolectric. It feeds the screen clips from
 * TestMedia and reads the results from the GifOutputViewModel the activity fills. Each step picks
 * input with AudioPitchTest.pick, fills the clip fields with submit and waits until the result
 * list reaches a given size with every item succeeded. A good run writes three GIFs (forward,
 * reversed, combined) to the session folder. All steps share one activity, list and folder, so
 * counts are running totals and reused names gain a numbered suffix, which ties the steps to their
 * order.
 */
package com.cydenex.wtools.video

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.cydenex.wtools.R
import com.cydenex.wtools.TestMedia
import com.cydenex.wtools.audio.AudioPitchTest
import com.cydenex.wtools.filebrowser.FileBrowserActivity
import com.cydenex.wtools.models.ProcessingStatus
import com.cydenex.wtools.utils.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoToGifTest {

    /**
     * The get: target puts the annotation on the property's getter, where JUnit looks for rules;
     * the clips are created in this per-test folder.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var activity: VideoToGifActivity

    /**
     * Every call writes all three fields, so a blank default clears whatever an earlier call left;
     * this is why the speed-only submit below no longer shows the clip error.
     */
    private fun submit(start: String = "", end: String = "", speed: String = "") {
        activity.findViewById<EditText>(R.id.startTime).setText(start)
        activity.findViewById<EditText>(R.id.endTime).setText(end)
        activity.findViewById<EditText>(R.id.accelerationParameter).setText(speed)
        activity.findViewById<Button>(R.id.btn_submit).performClick()
    }

    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility

    @Test
    fun makesTheGifWithItsReversedAndCombinedCopies() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        activity = Robolectric.buildActivity(
            VideoToGifActivity::class.java, Intent().putExtra("FeatureName", "Video to GIF")
        ).setup().get()
        AudioPitchTest.pick(activity, listOf(TestMedia.video(File(folder.root, "clip.mp4"))))
        assertEquals(View.VISIBLE, visibility(R.id.video_input_preview))
        // Asking the provider with the activity gives back the activity's own ViewModel, so
        // resList is the live list the screen fills.
        val results = ViewModelProviders.of(activity).get(GifOutputViewModel::class.java).resList
        // Counts are totals over the whole test, not per run, because items from earlier submits
        // stay in the list.
        fun finished(count: Int) = TestMedia.idleUntil {
            results.value!!.size == count && results.value!!.all { it.status == ProcessingStatus.ProcessingSucceeded }
        }

        submit()
        finished(3)
        val session = File(FileUtils.getSessionFolder())
        val (forward, reversed, combined) = listOf("clip.gif", "clip-reversed.gif", "clip-combined.gif").map { File(session, it) }
        assertEquals(results.value!!.map { it.gifItemStruct.filePath }, listOf(forward, reversed, combined).map { it.path })
        assertEquals("256 192", TestMedia.probe(forward, "stream=width,height"))
        // Reversing keeps the length to within 0.01 s, and joining must double it to within 0.15
        // s, so a 2 s forward GIF needs a combined one of 3.85 to 4.15 s.
        assertEquals(TestMedia.duration(forward), TestMedia.duration(reversed), 0.01)
        assertEquals(2 * TestMedia.duration(forward), TestMedia.duration(combined), 0.15)

        val rows = activity.findViewById<RecyclerView>(R.id.gif_recycler_view)
        TestMedia.idleUntil { rows.childCount == 3 }
        val gif = rows.getChildAt(0).findViewById<ImageView>(R.id.gifImage)
        assertEquals(View.VISIBLE, gif.visibility)
        // This is 256 dp in pixels: 256 at density 1 and 512 at density 2, with toInt dropping any
        // fraction.
        assertEquals((256 * activity.resources.displayMetrics.density).toInt(), gif.layoutParams.width)
        activity.findViewById<TextView>(R.id.textViewViewOutFolder).performClick()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(FileBrowserActivity::class.java.name, browser.component!!.className)
        assertEquals(session.path, browser.getStringExtra("filebrowser.expected_folder_path"))

        // Rejected clip or speed: an error, and nothing starts.
        activity.findViewById<Button>(R.id.btn_advanced_option).performClick()
        submit(start = "1.5", end = "0.5")
        assertEquals(View.VISIBLE, visibility(R.id.lbl_clip_error))
        submit(speed = "20")
        assertEquals(View.GONE, visibility(R.id.lbl_clip_error))
        assertEquals(View.VISIBLE, visibility(R.id.lbl_acceleration_error))
        // After idling, the list still holds three items, so neither rejected submit started a
        // job.
        TestMedia.idleUntil { true }
        assertEquals(3, results.value!!.size)

        // A one second clip at double speed lasts half a second.
        submit(start = "0.2", end = "1.2", speed = "2")
        assertEquals(View.GONE, visibility(R.id.lbl_acceleration_error))
        finished(6)
        // A clip from 0.2 s to 1.2 s lasts 1 s, which at speed 2 gives 0.5 s; the (1) suffix
        // appears because clip.gif already sits in the session folder.
        assertEquals(0.5, TestMedia.duration(File(session, "clip(1).gif")), 0.1)
        assertTrue(File(session, "clip-combined(1).gif").exists())

        // A name with no extension; the start set from the preview (at 0) where decimals take a
        // comma, and an end: the first second alone.
        AudioPitchTest.pick(activity, listOf(TestMedia.video(File(folder.root, "movie"), "-f", "mp4")))
        // German is the default locale only while the button writes the preview position, and the
        // old locale is restored before anything else runs; the expected dot in 0.000 shows the
        // value ignores the default locale's comma.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        activity.findViewById<Button>(R.id.btnSetStartTime).performClick()
        Locale.setDefault(locale)
        val start = activity.findViewById<EditText>(R.id.startTime).text.toString()
        assertEquals("0.000", start)
        submit(start = start, end = "1")
        finished(9)
        assertEquals(1.0, TestMedia.duration(File(session, "movie.gif")), 0.15)

        // A file that is not a video fails.
        AudioPitchTest.pick(activity, listOf(folder.newFile("notes.mp4").apply { writeText("not media") }))
        submit()
        // A file that fails adds one item rather than three, so the total goes from 9 to 10, and
        // that item sits at index 0.
        TestMedia.idleUntil { results.value!!.size == 10 && results.value!![0].status == ProcessingStatus.ProcessingFailed }
    }
}
