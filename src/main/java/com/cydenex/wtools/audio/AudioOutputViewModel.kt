/*
 * Keeps the audio result list and the output folder path for a whole activity.
 */
package com.cydenex.wtools.audio

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.cydenex.wtools.models.AudioResultMetaData

class AudioOutputViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Starts as an empty list, so readers may dereference value at once.
     */
    val resList = MutableLiveData<ArrayList<AudioResultMetaData>>().apply { value = ArrayList() }

    var storedFolder: String? = null

}
