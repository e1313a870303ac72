package com.cydenex.wtools.audio

import android.app.Application
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

/**
 * uriList starts as an empty list, so its value is non-null before anything posts to it.
 */
class AudioInputViewModel(application: Application) : AndroidViewModel(application) {

    //initialize the uriList with an ArrayList<Uri> and instantiate the empty ArrayList
    val uriList = MutableLiveData<ArrayList<Uri>>().apply { value = ArrayList() }

}
