/*
 * Turns a file-picker result into the list of picked video URIs and posts it to
 * VideoInputViewModel, replacing what the list held.
 */
package com.cydenex.wtools.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.cydenex.wtools.video.VideoInputViewModel

class VideoUtils {
    companion object {
        /**
         * The video counterpart of AudioUtils.getAudioData: handles only request code 10087 with
         * RESULT_OK and non-null data; anything else leaves the view model untouched.
         */
        fun getVideoData(
            requestCode: Int,
            resultCode: Int,
            data: Intent?,
            OriginTag: String,
            videoInputViewModel: VideoInputViewModel
        ) {
            if (requestCode == 10087 && resultCode == Activity.RESULT_OK && data != null) {
                // A fresh list each time, so earlier picks are dropped rather than merged.
                val resultUriList = arrayListOf<Uri>()
                // A single pick arrives in data.data, several in clipData.
                if (data.data != null) {
                    Log.i(OriginTag, "Uri is " + data.data.toString())
                    resultUriList.add(data.data!!)
                } else if (data.clipData != null) {
                    // Clip items are taken in their given order.
                    for (i in 0 until data.clipData!!.itemCount) {
                        resultUriList.add(data.clipData!!.getItemAt(i).uri)
                    }
                }
                // postValue applies the list later, on the main thread. A result with neither data
                // nor clipData posts an empty list.
                videoInputViewModel.uriList.postValue(resultUriList)
            }
        }
    }
}
