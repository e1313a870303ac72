/*
 * Records the outcome of one FFmpeg run. It turns the return code into the item's status, then
 * hands the item, result list, output path and file name to the shared helper that refreshes the
 * UI.
 */
package com.cydenex.wtools.video

import com.cydenex.wtools.models.GifResultItem
import com.cydenex.wtools.utils.FfmpegUtils
import com.cydenex.wtools.utils.GifUtils

class UpdateGifResult(
    private val parent: ConvertByFFmpegScope,
    private val gifResultItem: GifResultItem,
    private val rc: Int,
    private val outFilePath: String
) {

    operator fun invoke() {
        gifResultItem.status = FfmpegUtils.ffmpegReturnCodeToConvertStatus(rc)
        GifUtils.updateUIWhenFinishOneGif(
            gifResultItem, parent.fragment.gifOutputViewModel, parent.fragment.mResList,
            outFilePath, parent.fileName, parent.fragment.TAG
        )
    }
}
