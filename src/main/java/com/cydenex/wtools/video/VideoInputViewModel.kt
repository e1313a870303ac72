/*
 * VideoUtils.getVideoData posts each new pick here, replacing the whole list.
 */
package com.cydenex.wtools.video

import android.app.Application
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

/**
 * The picked videos, shared by the video screens; uriList starts as an empty list.
 */
class VideoInputViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Non-null from the start, so readers can use !!.
     */
    val uriList = MutableLiveData<ArrayList<Uri>>().apply { value = ArrayList() }

}
