/*
 * Holds the Uri chosen for playback and its metadata at activity scope, so the play fragment reads
 * what setUri stored.
 */
package com.cydenex.wtools.audio

import android.app.Application
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.cydenex.wtools.models.AudioMetaData
import com.cydenex.wtools.utils.AudioUtils

class AudioPlayViewModel(application: Application) : AndroidViewModel(application) {
    var currentAudioUri = MutableLiveData<Uri>()
    var audioMetaData: AudioMetaData? = null

    fun setUri(uri: Uri) {
        // postValue delivers the Uri asynchronously, while the metadata is set at once on the
        // calling thread.
        currentAudioUri.postValue(uri)
        audioMetaData = AudioUtils.getAudioMetaDataFromUri(getApplication(), uri)
    }

}
