/*
 * Plays the audio source held by an activity-scoped AudioPlayViewModel, with a play/pause button,
 * a position seek bar and a vertical volume bar. onViewCreated gets the view model, builds a
 * MediaPlayer in updateAudioUI and starts one background thread that polls the player and passes
 * positions to the main-thread handler. The mp field is shared by that thread, the listeners and
 * the button handlers. It is replaced each time a view is created, and onDestroy releases it and
 * stops the polling.
 */
package com.cydenex.wtools.audio

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.cydenex.wtools.R
import com.cydenex.wtools.widget.VerticalSeekBar

import java.util.concurrent.atomic.AtomicBoolean

class AudioPlayFragment : Fragment() {
    private lateinit var audioPlayViewModel: AudioPlayViewModel
    private lateinit var audioManager: AudioManager
    private var mp: MediaPlayer? = null
    private lateinit var progressThread: Thread
    /**
     * Duration of the current player in milliseconds, or 0 when there is none; it is also used as
     * the position bar's max, so bar progress equals milliseconds.
     */
    private var totalTime = 0
    private val TAG = "AudioConvertFragment"
    /**
     * Starts true and is cleared only in onDestroy; being atomic makes that change visible to the
     * polling thread.
     */
    private val fragmentRunning = AtomicBoolean(true)

    /**
     * Runs on the main looper. A message's what field carries the playback position in
     * milliseconds, which drives the seek bar and the elapsed label; the duration label is
     * refreshed from totalTime each time. While the fragment has no view, a message changes
     * nothing.
     */
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            val value = msg.what
            view?.findViewById<SeekBar>(R.id.positionBar)?.progress = value
            val elapsedTime = createTimeLabel(value)
            view?.findViewById<TextView>(R.id.positionTimeLabel)?.text = elapsedTime
            view?.findViewById<TextView>(R.id.durationTimeLabel)?.text = createTimeLabel(totalTime)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.audio_play_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        audioManager = requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioPlayViewModel =
            ViewModelProviders.of(requireActivity()).get(AudioPlayViewModel::class.java)
        // Needs the view to exist because it uses requireView, so it cannot run from onCreateView;
        // it also drops any player left from an earlier view.
        updateAudioUI()
        // Polls the player every 200 ms and posts its position to the handler, so views are only
        // touched on the main thread. Sends 0 while no player exists. The loop ends once onDestroy
        // clears fragmentRunning. One thread serves the fragment, whichever of its views is shown.
        if (!::progressThread.isInitialized) progressThread = Thread(Runnable {
            while (fragmentRunning.get()) {
                try {
                    val msg = Message()
                    // The background thread reads mp here while the main thread may replace it.
                    msg.what = mp?.currentPosition ?: 0
                    handler.sendMessage(msg)
                    Thread.sleep(200)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })

        // set on-click listener
        requireView().findViewById<ImageButton>(R.id.playBtn).setOnClickListener {
            playBtnClick(it)
        }

        requireView().findViewById<VerticalSeekBar>(R.id.volumeBar)
            .setOnSeekBarChangeListenerWrapper(object :
                VerticalSeekBar.onSeekBarChangeListenerWrapper {
                override fun onSeekBarChange(progress: Int) {
                    // The volume bar's progress divided by 100 gives the volume, so 50 sets both
                    // channels to 0.5.
                    val volume = progress.toFloat() / 100
                    mp?.setVolume(volume, volume)
                }
            })

        requireView().findViewById<SeekBar>(R.id.positionBar)
            .setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // The handler sets progress every 200 ms, which also reaches this listener;
                    // without the check each poll would seek the player to the position it already
                    // reports.
                    if (fromUser) {
                        mp?.seekTo(progress)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }

            })

        // The thread is started only while it is still NEW, so a later view reuses the thread that
        // is already running.
        if (progressThread.state == Thread.State.NEW) progressThread.start()
    }

    /**
     * Formats milliseconds as m:ss, with minutes that do not wrap: 125000 gives 2:05, and 3600000
     * gives 60:00.
     */
    fun createTimeLabel(time: Int): String {
        val min = time / 1000 / 60
        val sec = time / 1000 % 60
        var timeLabel = "$min:"
        if (sec < 10) timeLabel += "0"
        timeLabel += sec
        return timeLabel
    }

    private fun updateAudioUI() {
        try {
            // create returns null when the source cannot be prepared, so the error label below
            // depends on mp rather than only on the catch. A player of an earlier view goes first.
            mp?.release()
            mp = null
            mp = MediaPlayer.create(context, audioPlayViewModel.currentAudioUri.value)
        } catch (e: Exception) {
            Log.d(TAG, "Create MediaPlayer for ${audioPlayViewModel.currentAudioUri} failed, exception: ${e.message}")
            Toast.makeText(context, context?.getString(R.string.audio_can_not_play), Toast.LENGTH_LONG).show()
        }
        if (mp == null) {
            requireView().findViewById<TextView>(R.id.errorMessage).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.errorMessage).visibility = View.INVISIBLE
        }
        // Playback restarts from the start when the end is reached.
        mp?.isLooping = true

        totalTime = mp?.duration ?: 0
        requireView().findViewById<SeekBar>(R.id.positionBar).max = totalTime

        // Gives the new player the bar's current volume, so a player that replaces an earlier one
        // keeps the chosen level.
        var progress = requireView().findViewById<VerticalSeekBar>(R.id.volumeBar).progress
        val volume = progress.toFloat() / 100
        mp?.setVolume(volume, volume)

        mp?.setOnPreparedListener(object: MediaPlayer.OnPreparedListener {
            // The parameter shadows the field, so the check below names the fragment's player
            // explicitly; it shows the error label if that player is null or not playing.
            override fun onPrepared(mp: MediaPlayer) {
                mp.start()
                requireView().findViewById<ImageButton>(R.id.playBtn)
                    .setImageResource(R.drawable.ic_pause_black_24dp)
                if (this@AudioPlayFragment.mp?.isPlaying == false || this@AudioPlayFragment.mp == null) {
                    requireView().findViewById<TextView>(R.id.errorMessage).visibility =
                        View.VISIBLE
                } else {
                    requireView().findViewById<TextView>(R.id.errorMessage).visibility =
                        View.INVISIBLE
                }
            }
        })

        // set text
        requireView().findViewById<TextView>(R.id.audioTitle).text=audioPlayViewModel.audioMetaData?.displayTitle
        requireView().findViewById<TextView>(R.id.audioSubtitle).text=audioPlayViewModel.audioMetaData?.displaySubtitle

        // set image for ImageView
        requireView().findViewById<ImageView>(R.id.musicCoverPicture)
            .setImageBitmap(audioPlayViewModel.audioMetaData?.thumbnail)
    }

    private fun playBtnClick(v: View?) {
        // Does nothing while no player exists; otherwise toggles between pause and play.
        mp?.let {
            if (it.isPlaying) {
                pausePlaying()
            } else {
                startPlaying()
            }
        }
    }

    private fun startPlaying() {
        mp?.start()
        requireView().findViewById<ImageButton>(R.id.playBtn)
            .setImageResource(R.drawable.ic_pause_black_24dp)
    }

    private fun pausePlaying() {
        mp?.pause()
        requireView().findViewById<ImageButton>(R.id.playBtn)
            .setImageResource(R.drawable.ic_play_arrow_black_24dp)
    }

    override fun onDestroy() {
        // The player is released first, then the flag ends the polling loop, then queued messages
        // are dropped so no position reaches the handler after this point.
        mp?.stop()
        mp?.release()
        mp = null
        fragmentRunning.set(false)
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
