/*
 * Marks one result item as ongoing and publishes the list, then runs an FFmpeg command to
 * completion and returns its return code.
 */
package com.cydenex.wtools.video

import com.arthenica.mobileffmpeg.FFmpeg
import com.cydenex.wtools.models.GifResultItem
import com.cydenex.wtools.models.ProcessingStatus

class RunFfmpegCommand(
    private val parent: ConvertByFFmpegScope,
    private val gifResultItem: GifResultItem,
    private val cmd: String
) {

    operator fun invoke(): Int {
        gifResultItem.status = ProcessingStatus.ProcessingOnGoing
        // Posting before the blocking execute lets observers show the ongoing state during the
        // run.
        parent.fragment.gifOutputViewModel.resList.postValue(parent.fragment.mResList)
        return FFmpeg.execute(cmd)
    }
}
