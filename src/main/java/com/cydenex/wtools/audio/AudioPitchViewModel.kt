/*
 * Holds the pitch choices and the selected pitch for the pitch screen, plus a folder path.
 */
package com.cydenex.wtools.audio

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class AudioPitchViewModel(application: Application) : AndroidViewModel(application) {

    private val context = getApplication<Application>().applicationContext

    // TODO: These parameters are hard coded.
    private val _pitchList = MutableLiveData<ArrayList<String>>().apply {
        // Twenty signed steps from -10 to +10, with zero left out. The default "+3" below is one
        // of them.
        value = arrayListOf("-10", "-9", "-8", "-7", "-6", "-5", "-4", "-3", "-2",
                "-1", "+1", "+2", "+3", "+4", "+5", "+6", "+7", "+8", "+9", "+10")
    }


    val pitchList: LiveData<java.util.ArrayList<String>> = _pitchList
    val pitch = MutableLiveData<String>().apply { value = "+3" }
    var storedFolder: String? = null
}
