/*
 * Drives the pitch tool from file picking to playback. Four inputs go in: two tones, a text file
 * and a WAV with no extension. The test views the selection, raises pitch five semitones and
 * measures the tuned outputs. It then checks the results screen: the folder link, failed rows, a
 * rebound row, the volume bar, and the player's view being detached and attached. The companion
 * pick helper is shared with the other tool tests.
 */
package com.cydenex.wtools.audio

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.cydenex.wtools.R
import com.cydenex.wtools.TestMedia
import com.cydenex.wtools.filebrowser.FileBrowserActivity
import com.cydenex.wtools.models.ProcessingStatus
import com.cydenex.wtools.utils.FileUtils
import com.cydenex.wtools.widget.OptionButton
import com.cydenex.wtools.widget.VerticalSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AudioPitchTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun tunesPickedFilesAndPlaysTheResults() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // Order matters: result rows and later index lookups follow this list.
        val inputs = listOf(
            TestMedia.sine(File(folder.root, "low.wav"), 440),
            TestMedia.sine(File(folder.root, "high.mp3"), 880),
            folder.newFile("notes.txt").apply { writeText("not audio") },
            TestMedia.sine(File(folder.root, "memo"), 440, 2, "-f", "wav")
        )
        val controller = Robolectric.buildActivity(
            AudioPitchActivity::class.java, Intent().putExtra("FeatureName", "Audio pitch")
        ).setup()
        val activity = controller.get()
        pick(activity, inputs)
        // The count includes the text file: picking does not filter by type.
        assertEquals("4 files selected", activity.findViewById<TextView>(R.id.btn_view_selected_files).text)

        // The selected files are listed, and one opens in the player.
        activity.findViewById<TextView>(R.id.btn_view_selected_files).performClick()
        // Waits until all four input rows are laid out.
        TestMedia.idleUntil { activity.findViewById<RecyclerView>(R.id.AudioInputRecyclerView)?.childCount == 4 }
        val inputRows = activity.findViewById<RecyclerView>(R.id.AudioInputRecyclerView)
        assertEquals("high.mp3", inputRows.getChildAt(1).findViewById<TextView>(R.id.audioName).text)
        inputRows.getChildAt(1).performClick()
        TestMedia.idleUntil { activity.findViewById<TextView>(R.id.audioTitle) != null }
        assertEquals("high.mp3", activity.findViewById<TextView>(R.id.audioTitle).text)
        // Two steps back, from the player to the list and from the list to the pitch options.
        activity.onBackPressed()
        activity.onBackPressed()
        TestMedia.idleUntil { activity.findViewById<GridView>(R.id.gv_pitch_list) != null }

        val grid = activity.findViewById<GridView>(R.id.gv_pitch_list)
        val buttons = (0 until grid.childCount).map { grid.getChildAt(it) as OptionButton }
        // +3 is the step selected when the tool opens.
        assertTrue(buttons.single { it.text == "+3" }.isOptionSelected())
        buttons.single { it.text == "+5" }.performClick()
        TestMedia.idleUntil { true }
        // Selection is single: tapping +5 clears +3.
        assertEquals(listOf("+5"), buttons.filter { it.isOptionSelected() }.map { it.text })

        activity.findViewById<Button>(R.id.btn_submit).performClick()
        val results = ViewModelProviders.of(activity).get(AudioOutputViewModel::class.java).resList
        TestMedia.idleUntil {
            results.value!!.size == 4 && results.value!!.all {
                it.status == ProcessingStatus.ProcessingSucceeded || it.status == ProcessingStatus.ProcessingFailed
            }
        }
        val session = File(FileUtils.getSessionFolder())
        // The step goes before the extension and the extension is kept: low.wav becomes low+5.wav.
        for ((index, name) in listOf("low+5.wav", "high+5.mp3").withIndex()) {
            assertEquals(ProcessingStatus.ProcessingSucceeded, results.value!![index].status)
            val output = File(session, name)
            // Changing pitch keeps the length within 0.1 s.
            assertEquals(TestMedia.duration(inputs[index]), TestMedia.duration(output), 0.1)
            // Five semitones up is 2^(5/12) ≈ 1.335, so 440 Hz should read about 587 Hz and 880 Hz
            // about 1175 Hz, within 2%.
            val raised = listOf(440, 880)[index] * Math.pow(2.0, 5 / 12.0)
            assertEquals(raised, TestMedia.frequency(output), raised * 0.02)
        }
        assertEquals(ProcessingStatus.ProcessingFailed, results.value!![2].status)
        assertFalse(File(session, "notes+5.txt").exists())
        // A name with no extension names no output format: the file is listed as failed.
        assertEquals("memo+5.", results.value!![3].fileName)
        assertEquals(ProcessingStatus.ProcessingFailed, results.value!![3].status)
        // Two of the four inputs were tuned.
        assertEquals("Tuned files: 2/4", activity.findViewById<TextView>(R.id.btn_view_converted_files).text)

        // The results: the folder label opens the browser, a failed row can't play, a tuned one plays.
        activity.findViewById<TextView>(R.id.btn_view_converted_files).performClick()
        TestMedia.idleUntil { activity.findViewById<RecyclerView>(R.id.audioOutputRecyclerView)?.childCount == 4 }
        val folderLabel = activity.findViewById<TextView>(R.id.textViewViewOutFolder)
        assertEquals("Output folder: Internal storage/Cydenex/${session.name}", folderLabel.text)
        folderLabel.performClick()
        // Tapping the label starts the file browser with the session path as its expected folder.
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(FileBrowserActivity::class.java.name, browser.component!!.className)
        assertEquals(session.path, browser.getStringExtra("filebrowser.expected_folder_path"))

        val rows = activity.findViewById<RecyclerView>(R.id.audioOutputRecyclerView)
        // Row 2 holds the failed text file, so a tap only shows a toast.
        rows.getChildAt(2).performClick()
        assertEquals("This file can't be played", ShadowToast.getTextOfLatestToast())
        // A row that showed a tuned file, bound again to a failed one, hides its play controls.
        val recycled = rows.getChildViewHolder(rows.getChildAt(1)) as AudioOutputAdapter.AudioOutputViewHolder
        (rows.adapter as AudioOutputAdapter).bindViewHolder(recycled, 2)
        // GONE, not just INVISIBLE: the play controls take no space.
        assertEquals(View.GONE, recycled.audioItemPlayBtn.visibility)

        // Robolectric's player shadow needs media info for a source; this gives every source 2000
        // ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        rows.getChildAt(0).performClick()
        TestMedia.idleUntil { activity.findViewById<TextView>(R.id.audioTitle) != null }
        // The tap navigated to the player screen rather than showing a toast.
        assertEquals(R.id.AudioPlayFragment, activity.findNavController(R.id.nav_host_fragment).currentDestination!!.id)
        assertEquals("low+5.wav", activity.findViewById<TextView>(R.id.audioTitle).text)
        // An invisible error message shows that playback started without error.
        assertEquals(View.INVISIBLE, activity.findViewById<TextView>(R.id.errorMessage).visibility)

        // Touching the volume bar half way up sets the player to half volume.
        val volumeBar = activity.findViewById<VerticalSeekBar>(R.id.volumeBar)
        // With the default max of 100, a touch at half the height gives 100 - 50 = 50.
        volumeBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, volumeBar.height / 2f, 0))
        assertEquals(50, volumeBar.progress)
        val playFragment = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments[0]
        // Reads the play fragment's private fields by reflection.
        fun field(name: String) = AudioPlayFragment::class.java.getDeclaredField(name).apply { isAccessible = true }.get(playFragment)
        val player = field("mp") as MediaPlayer
        // Progress 50 of 100 becomes a volume of 0.5.
        assertEquals(0.5f, shadowOf(player).leftVolume, 0.01f)

        // The player's view is destroyed and made again: its ticks meanwhile find no view, the old
        // player is released, and the one polling thread goes on.
        val progressThread = field("progressThread")
        // detach destroys the fragment's view but keeps the fragment and its fields.
        playFragment.parentFragmentManager.beginTransaction().detach(playFragment).commitNow()
        val end = System.currentTimeMillis() + 500
        // Half a second of real time passes, so polling ticks run while there is no view.
        TestMedia.idleUntil { System.currentTimeMillis() > end }
        playFragment.parentFragmentManager.beginTransaction().attach(playFragment).commitNow()
        // The old player has reached the END state, which release leaves it in.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        // Attaching again reuses the same polling thread object.
        assertSame(progressThread, field("progressThread"))
        // Takes the activity through the rest of its lifecycle so that its teardown runs within
        // the test.
        controller.pause().stop().destroy()
    }

    companion object {
        /** Taps the file picker and answers it with the files, as the system picker does. */
        fun pick(activity: Activity, files: List<File>) {
            activity.findViewById<Button>(R.id.btn_file_picker).performClick()
            // The pending request is taken so that the reply goes to its request code.
            val request = shadowOf(activity).nextStartedActivityForResult
            // The first file starts the clip and the others are added as items, the way a
            // multi-file picker replies; an empty list throws here.
            val clip = ClipData.newRawUri("files", Uri.fromFile(files[0]))
            files.drop(1).forEach { clip.addItem(ClipData.Item(Uri.fromFile(it))) }
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
            TestMedia.idleUntil { true }
        }
    }
}
