/*
 * Reports how one GIF conversion ended: it logs the item's status and deletes the output file
 * unless the conversion succeeded. It then posts the whole result list to the view model's
 * LiveData.
 */
package com.cydenex.wtools.utils

import android.util.Log

import com.arthenica.mobileffmpeg.Config
import com.cydenex.wtools.models.GifResultItem
import com.cydenex.wtools.models.ProcessingStatus
import com.cydenex.wtools.video.GifOutputViewModel

import java.util.ArrayList

class GifUtils {
    companion object {
        fun updateUIWhenFinishOneGif(
            gifResultItem: GifResultItem,
            gifOutputViewModel: GifOutputViewModel,
            resList: ArrayList<GifResultItem>,
            outFilePath: String,
            fileName: String,
            OriginTag: String
        ) {
            when (gifResultItem.status) {
                ProcessingStatus.ProcessingSucceeded -> {
                    Log.i(OriginTag, "Convert $fileName to $outFilePath execution completed successfully.")
                }

                ProcessingStatus.ProcessingCanceled -> {
                    // Safe to call when nothing was written, because deleteFileIfExist checks that
                    // the file exists first.
                    FileUtils.deleteFileIfExist(outFilePath)
                    Log.i(
                        OriginTag,
                        "Convert $fileName to $outFilePath execution cancelled by user."
                    )
                }

                else -> {
                    // Any status other than succeeded or canceled is treated as a failure, and the
                    // FFmpeg output of the last command is logged at info level.
                    FileUtils.deleteFileIfExist(outFilePath)
                    Log.e(
                        OriginTag,
                        "Convert $fileName to $outFilePath execution failed with status " +
                                "${gifResultItem.status}."
                    )
                    Config.printLastCommandOutput(Log.INFO)
                }
            }

            // postValue may be called from a background thread, and the list is posted whatever
            // the status.
            gifOutputViewModel.resList.postValue(resList)
        }
    }
}
