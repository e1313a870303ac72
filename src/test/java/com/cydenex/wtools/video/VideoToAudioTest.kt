/*
 * Extracts the audio track from five picked inputs: MP4, MOV and AVI clips, a text file with an
 * .mp4 name, and a Matroska file with no extension. After all results finish, the test checks each
 * output's name, codec and length, that no copy is left in the cache, and that the converting
 * pool's threads end. It then plays one result.
 */
package com.cydenex.wtools.video

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.cydenex.wtools.R
import com.cydenex.wtools.TestMedia
import com.cydenex.wtools.audio.AudioOutputViewModel
import com.cydenex.wtools.audio.AudioPitchTest
import com.cydenex.wtools.models.ProcessingStatus
import com.cydenex.wtools.utils.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoToAudioTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun extractsTheAudioOfEachVideo() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // MP4 and AVI stream through pipes, so the MP4's index goes first; the MOV goes through a file.
        val inputs = listOf(
            TestMedia.video(File(folder.root, "clip.mp4"), "-c:a", "aac", "-movflags", "+faststart"),
            TestMedia.video(File(folder.root, "phone.mov"), "-c:a", "aac"),
            TestMedia.video(File(folder.root, "old.avi"), "-c:a", "libmp3lame"),
            folder.newFile("notes.mp4").apply { writeText("not media") },
            TestMedia.video(File(folder.root, "camera"), "-c:a", "aac", "-f", "matroska")
        )
        val controller = Robolectric.buildActivity(
            VideoToAudioActivity::class.java, Intent().putExtra("FeatureName", "Video to audio")
        ).setup()
        val activity = controller.get()
        AudioPitchTest.pick(activity, inputs)
        // All five inputs count, including the text file.
        assertEquals("5 videos selected", activity.findViewById<TextView>(R.id.lbl_input_info).text)

        activity.findViewById<Button>(R.id.btn_submit).performClick()
        val results = ViewModelProviders.of(activity).get(AudioOutputViewModel::class.java).resList
        TestMedia.idleUntil {
            results.value!!.size == 5 && results.value!!.all {
                it.status == ProcessingStatus.ProcessingSucceeded || it.status == ProcessingStatus.ProcessingFailed
            }
        }
        // Rows are keyed by output name; the five names differ, so none overwrite each other.
        val status = results.value!!.associate { it.fileName to it.status }
        assertEquals(ProcessingStatus.ProcessingFailed, status["notes.mp3"])
        val session = File(FileUtils.getSessionFolder())
        // Output names take the audio codec's extension: clip.mp4 becomes clip.aac and old.avi
        // becomes old.mp3.
        for ((name, codec) in listOf("clip.aac" to "aac", "phone.aac" to "aac", "old.mp3" to "mp3", "camera.aac" to "aac")) {
            assertEquals(name, ProcessingStatus.ProcessingSucceeded, status[name])
            assertEquals(codec, TestMedia.probe(File(session, name), "stream=codec_name"))
            // The 2 s source comes back within 0.15 s.
            assertEquals(2.0, TestMedia.duration(File(session, name)), 0.15)
        }
        assertFalse(File(session, "notes.mp3").exists())
        // The MOV's working copy in the cache folder is gone once extraction ends.
        assertFalse(File(FileUtils.getCacheFolder(activity), "phone.mov").exists())
        // The submit's pool ends its threads once its conversions are done.
        TestMedia.idleUntil(10) { Thread.getAllStackTraces().keys.none { it.name.startsWith("ThreadPoolForConverting") } }
        // Four of the five extractions succeeded.
        assertEquals("Extracted files: 4/5", activity.findViewById<TextView>(R.id.btn_view_converted_files).text)

        // A succeeded one plays.
        activity.findViewById<TextView>(R.id.btn_view_converted_files).performClick()
        // Waits on the adapter's item count: not all five rows need to be laid out.
        TestMedia.idleUntil { activity.findViewById<RecyclerView>(R.id.audioOutputRecyclerView)?.adapter?.itemCount == 5 }
        val rows = activity.findViewById<RecyclerView>(R.id.audioOutputRecyclerView)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        // The row is found by name and scrolled into view, because only laid-out rows have view
        // holders.
        val clip = results.value!!.indexOfFirst { it.fileName == "clip.aac" }
        rows.scrollToPosition(clip)
        TestMedia.idleUntil { rows.findViewHolderForAdapterPosition(clip) != null }
        rows.findViewHolderForAdapterPosition(clip)!!.itemView.performClick()
        TestMedia.idleUntil { activity.findViewById<TextView>(R.id.audioTitle) != null }
        assertEquals(R.id.AudioPlayFragment, activity.findNavController(R.id.nav_host_fragment).currentDestination!!.id)
        assertEquals("clip.aac", activity.findViewById<TextView>(R.id.audioTitle).text)
        // An invisible error message shows that playback started without error.
        assertEquals(View.INVISIBLE, activity.findViewById<TextView>(R.id.errorMessage).visibility)
        // Takes the activity through the rest of its lifecycle so that its teardown runs within
        // the test.
        controller.pause().stop().destroy()
    }
}
