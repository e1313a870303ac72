package com.cydenex.wtools.video

import android.media.MediaPlayer

/**
 * Makes every prepared media player loop its playback.
 */
object PreparedLoopListener: MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer?) {
        mp!!.isLooping = true
    }
}
