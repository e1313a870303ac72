/*
 * Drives the audio converter with real files. It picks a stereo tone and a text file with a .wav
 * name, sets options by tapping option buttons, submits, waits until every result row has
 * finished, and probes the outputs in the session folder. A second test calls the fragment's
 * argument builders directly to see how format and encoder choices change sample rates, channels
 * and extra ffmpeg arguments.
 */
package com.cydenex.wtools.audio

import android.Manifest
import android.content.Intent
import android.widget.Button
import android.widget.GridView
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.NavHostFragment
import com.arthenica.mobileffmpeg.FFprobe
import com.cydenex.wtools.R
import com.cydenex.wtools.TestMedia
import com.cydenex.wtools.models.ProcessingStatus
import com.cydenex.wtools.utils.FileUtils
import com.cydenex.wtools.widget.OptionButton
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AudioConvertTest {

    @get:Rule
    val folder = TemporaryFolder()

    private fun open(): AudioConvertActivity {
        // Granted before setup, so the tool opens without starting the permission screen that
        // PermissionsTest answers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        return Robolectric.buildActivity(
            AudioConvertActivity::class.java, Intent().putExtra("FeatureName", "Audio convert")
        ).setup().get()
    }

    /** Taps the option shown with this text in the grid. */
    private fun choose(activity: AudioConvertActivity, gridId: Int, option: String) {
        // Lets layout run first: the grid has child views only for laid-out options.
        TestMedia.idleUntil { true }
        val grid = activity.findViewById<GridView>(gridId)
        (0 until grid.childCount).map { grid.getChildAt(it) as OptionButton }.single { it.text == option }.performClick()
        // Lets the click's updates settle before the next step reads them.
        TestMedia.idleUntil { true }
    }

    @Test
    fun convertsToTheChosenFormatsAndOptions() {
        val tone = TestMedia.sine(File(folder.root, "tone.wav"), 440, 1, "-ac", "2")
        val activity = open()
        // The text file keeps a .wav name but holds no audio, so its conversion must fail.
        AudioPitchTest.pick(activity, listOf(tone, folder.newFile("notes.wav").apply { writeText("not audio") }))
        val results = ViewModelProviders.of(activity).get(AudioOutputViewModel::class.java).resList
        val session = File(FileUtils.getSessionFolder())

        fun convert(format: String): File {
            activity.findViewById<Button>(R.id.btn_submit).performClick()
            TestMedia.idleUntil {
                // Earlier rows stay in the list and are already finished, so waiting on all rows
                // waits for this submit.
                results.value!!.all { it.status == ProcessingStatus.ProcessingSucceeded || it.status == ProcessingStatus.ProcessingFailed }
            }
            // Each submit appends one row per input in picked order, so the last two rows belong
            // to this run.
            val (toneResult, notesResult) = results.value!!.takeLast(2)
            assertEquals(ProcessingStatus.ProcessingSucceeded, toneResult.status)
            assertEquals(ProcessingStatus.ProcessingFailed, notesResult.status)
            // A failed conversion leaves no output file behind.
            assertFalse(File(session, "notes.$format").exists())
            return File(session, "tone.$format")
        }

        // Shows the bit rate, sample rate and channel grids that are tapped next.
        activity.findViewById<Button>(R.id.btn_advanced_option).performClick()
        choose(activity, R.id.gv_bit_rate_list, "96k")
        choose(activity, R.id.gv_sample_rate_list, "22050")
        choose(activity, R.id.gv_channel_list, "mono")
        // No format was tapped yet, so this first run writes mp3.
        val mp3 = convert("mp3")
        assertEquals("mp3 22050 1", TestMedia.probe(mp3, "stream=codec_name,sample_rate,channels"))
        // Measured bit rate varies, so 96k is accepted within 8000.
        assertEquals(96000.0, TestMedia.probe(mp3, "stream=bit_rate").toDouble(), 8000.0)

        choose(activity, R.id.gv_format_list, "M4R")
        // M4R holds AAC; getExtraArgs below shows it is written with -f ipod.
        assertEquals("aac", TestMedia.probe(convert("m4r"), "stream=codec_name"))

        choose(activity, R.id.gv_format_list, "OPUS")
        // A new format resets the sample rate, so the earlier 22050 no longer holds here.
        assertEquals("48000", TestMedia.probe(convert("opus"), "stream=sample_rate"))
        // Three submits of two files each leave 3 × 2 = 6 rows.
        assertEquals(6, results.value!!.size)
    }

    @Test
    fun argumentsFollowTheChoices() {
        val activity = open()
        // The converter fragment is the first child of the nav host.
        val fragment = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.fragments[0] as AudioConvertFragment
        val viewModel = fragment.audioConvertViewModel
        val info = FFprobe.getMediaInformation(TestMedia.sine(File(folder.root, "a.wav")).path)

        // A concrete choice becomes a flag with its value; "default" adds nothing and leaves the
        // choice to ffmpeg.
        assertEquals("-ab 128k", fragment.getArgs("ab", "128k", info))
        assertEquals("", fragment.getArgs("ab", "default", info))
        assertEquals("-ac 1", fragment.getArgs("ac", "mono", info))
        assertEquals("-ac 2", fragment.getArgs("ac", "stereo", info))
        // A default sample rate is left to ffmpeg, unless the encoder takes only some rates.
        assertEquals("", fragment.getArgs("ar", "default", info))
        choose(activity, R.id.gv_format_list, "EAC3")
        // With EAC3 chosen, "default" turns into an explicit rate.
        assertEquals("-ar 44100", fragment.getArgs("ar", "default", info))
        choose(activity, R.id.gv_format_list, "MMF")
        // MMF offers a fixed list of rates, with "default" first.
        assertEquals(listOf("default", "44100", "22050", "11025", "8000", "4000"), viewModel.sampleRates.value)

        // A new format resets encoder, sample rate and channels; AMR offers mono alone.
        choose(activity, R.id.gv_format_list, "AMR")
        assertEquals("libopencore_amrnb", viewModel.encoder.value)
        assertEquals("mono", viewModel.channel.value)
        // AMR's encoder pins the rate, so "default" becomes -ar 8000.
        assertEquals("-ar 8000", fragment.getArgs("ar", "default", info))
        activity.findViewById<Button>(R.id.btn_advanced_option).performClick()
        choose(activity, R.id.gv_encoder_list, "libvo_amrwbenc")
        // Changing only the encoder narrows the offered rates again.
        assertEquals(listOf("default", "16000"), viewModel.sampleRates.value)

        // Extra args depend on format and encoder together: OGG gets -strict experimental with
        // vorbis but nothing with flac.
        assertEquals("-f ipod", fragment.getExtraArgs("M4R", "aac"))
        assertEquals("-f ipod", fragment.getExtraArgs("ALAC", "alac"))
        assertEquals("-ac 1", fragment.getExtraArgs("MMF", "adpcm_yamaha"))
        assertEquals("-strict experimental", fragment.getExtraArgs("OGG", "vorbis"))
        assertEquals("", fragment.getExtraArgs("OGG", "flac"))
        assertEquals("", fragment.getExtraArgs("MP3", "libmp3lame"))
    }
}
