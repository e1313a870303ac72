/*
 * Holds the GIF results and their output folder for every screen that obtains this view model from
 * the same owner.
 */
package com.cydenex.wtools.video

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.cydenex.wtools.models.GifResultItem

class GifOutputViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Starts as an empty list so readers using !! never see null.
     */
    val resList = MutableLiveData<ArrayList<GifResultItem>>().apply { value = ArrayList() }

    /**
     * Holds no value until something sets it.
     */
    val storedFolder = MutableLiveData<String>()
}
