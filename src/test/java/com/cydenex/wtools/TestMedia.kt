/*
 * Runs ffmpeg and ffprobe as host processes from JVM tests. output runs any command and fails the
 * test on a nonzero exit, and the other helpers build inputs from lavfi sources or read values
 * back from finished files. idleUntil pumps Robolectric's main looper while conversions run on
 * other threads.
 */
package com.cydenex.wtools

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/**
 * Test helpers: media made and measured by Debian's ffmpeg and ffprobe, and a main looper run
 * until the background conversions are done.
 */
object TestMedia {

    fun output(vararg command: String): ByteArray {
        // stderr is discarded so that it never needs draining while only stdout is read.
        val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val output = process.inputStream.readAllBytes()
        // The exit code is read only after stdout is fully drained, and the joined command is the
        // failure message.
        assertEquals(command.joinToString(" "), 0, process.waitFor())
        return output
    }

    fun run(vararg command: String) = String(output(*command))

    /** Makes a file with ffmpeg from lavfi sources; args come between the inputs and the output. */
    fun make(file: File, vararg args: String): File {
        // -y overwrites an existing output; -nostdin stops ffmpeg from reading the test's stdin.
        run("ffmpeg", "-nostdin", "-y", *args, file.path)
        return file
    }

    /**
     * Extra args sit after the input, e.g. "-ac", "2" turns the tone stereo, or "-f", "wav" sets
     * the container for a name with no extension.
     */
    fun sine(file: File, frequency: Int = 440, seconds: Int = 2, vararg args: String) = make(
        file, "-f", "lavfi", "-i", "sine=frequency=$frequency:duration=$seconds:sample_rate=44100", *args
    )

    /**
     * A 2 s test pattern with a 440 Hz tone; -shortest ends the file with the shorter stream.
     */
    fun video(file: File, vararg args: String) = make(
        file, "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=25",
        "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-pix_fmt", "yuv420p", "-shortest", *args
    )

    /** ffprobe's values in its order, e.g. probe(f, "stream=codec_name,sample_rate") gives "mp3 22050". */
    fun probe(file: File, entries: String): String =
        run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "default=nw=1:nk=1", file.path)
            .trim().lines().joinToString(" ")

    fun duration(file: File) = probe(file, "format=duration").toDouble()

    /** Frequency of a tone from the zero crossings of its samples. */
    fun frequency(file: File): Double {
        // Decoded to mono 16-bit samples at 44100 per second on stdout, so the sample count
        // converts straight into seconds.
        val bytes = output("ffmpeg", "-nostdin", "-v", "error", "-i", file.path, "-f", "s16le", "-ac", "1", "-ar", "44100", "-")
        val samples = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        var crossings = 0
        for (i in 1 until samples.limit()) {
            if ((samples[i - 1] < 0) != (samples[i] < 0)) crossings++
        }
        // A sine crosses zero twice per cycle: 1 s of 440 Hz gives about 880 crossings, and 880 /
        // 2 / 1.0 = 440.
        return crossings / 2.0 / (samples.limit() / 44100.0)
    }

    /** Runs the main looper until done() holds; the work itself goes on in other threads. */
    fun idleUntil(seconds: Int = 90, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            // The check runs after idling, so even a done() of { true } drains pending main-thread
            // work once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            // Fails only when done() is still false past the deadline; the sleep gives worker
            // threads real time.
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }
}
