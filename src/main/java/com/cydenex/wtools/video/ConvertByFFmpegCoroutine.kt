package com.cydenex.wtools.video

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import com.arthenica.mobileffmpeg.FFprobe
import com.cydenex.wtools.R
import com.cydenex.wtools.models.GifItemStruct
import com.cydenex.wtools.models.GifResultItem
import com.cydenex.wtools.models.ProcessingStatus
import com.cydenex.wtools.utils.FileUtils
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Probes the input, builds a palette-based GIF command whose longer side is at most 256, then runs
 * the conversion on threadPoolContext.
 */
suspend fun CoroutineScope.convertByFFmpegCoroutine(
    fragment: VideoToGifFragment,
    useCacheFile: Boolean,
    tmpFile: String,
    context: Context,
    uri: Uri,
    pipeForProbe: String,
    pureFilename: String,
    sessionFolder: String,
    fileName: String,
    pipe: String,
    threadPoolContext: ExecutorCoroutineDispatcher
) {
    // With a cache file, probing waits until writeUriToTmpFile has finished. With a pipe, the probe
    // runs first and deleteProbePipe follows.
    val mediaInfo = if (useCacheFile) {
        withContext(Dispatchers.IO) {
            writeUriToTmpFile(
                coroutineScope = this,
                fragment = fragment,
                tmpFile = tmpFile
            )
        }
        // gather media info from a file
        FFprobe.getMediaInformation(tmpFile)
    } else {
        // gather media info from pipe
        val pipeMediaInfo = FFprobe.getMediaInformation(pipeForProbe)

        withContext(Dispatchers.IO) {
            deleteProbePipe(
                coroutineScope = this,
                fragment = fragment
            )
        }
        pipeMediaInfo
    }

    // obtain video resolution and the scale filter of the first video stream
    var width: Long = 0
    var height: Long = 0
    var vfStringPrefix: String =""
    // Only the first video stream is used. With none, or no media information, width and height
    // stay 0 and no scale filter is added.
    for (stream in mediaInfo?.streams ?: emptyList()) {
        val type = stream?.type
        if (type == null || !type.equals("video")) {
            continue
        }

           // Integer division truncates. 1920x1080 gives 256x144 and 1080x1920 gives 144x256. A
           // side of exactly 256 still takes a scale branch.
           if (Math.max(stream.width, stream.height) < 256) {
                // No scaling needed.
                width = stream.width
                height = stream.height
           } else if (stream.width > stream.height) {
                // Scale the width to 256 maintaining aspect ratio.
                // "-1" lets ffmpeg compute the matching height.
                vfStringPrefix += "scale=256:-1:flags=lanczos,"
                width = 256
                height = 256 * stream.height / stream.width
            } else {
                // Scale the height to 256 maintaining aspect ratio.
                vfStringPrefix += "scale=-1:256:flags=lanczos,"
                width = 256 * stream.width / stream.height
                height = 256
           }

        Log.i(fragment.TAG, "Video width: " + stream.width + ", height:" + stream.height
                + ", newWidth:" + width + ", newHeight:" + height)

        break
    }
        val advancedPanel = fragment.view!!.findViewById<LinearLayout>(R.id.ll_wrap_advanced)
        // A trim is applied only when the advanced panel is visible: "-ss" for a nonzero
        // clipStart, "-t" for a nonzero clipEnd. Start 2.5 and end 7.0 give "-ss 2.5 -t 4.5";
        // start 0 and end 3.0 give "-t 3.0".
        val trimStartTimeString = when {
            advancedPanel.visibility == View.VISIBLE && (fragment.clipStart != null || fragment.clipEnd != null) -> {
                    var trimString = if (fragment.clipStart != null && abs(fragment.clipStart!!) > 0.0001)
                        " -ss ${fragment.clipStart} " else ""
                    if (fragment.clipEnd != null && abs(fragment.clipEnd!!) > 0.0001) {
                        val duration = if (fragment.clipStart != null)
                            fragment.clipEnd!! - fragment.clipStart!!
                        else fragment.clipEnd
                        trimString += " -t $duration "
                    }
                    trimString

            }
            else -> ""
        }


        // An accelerate of 2.0 gives "setpts=0.5*PTS," which doubles the speed. When speed is
        // changed, the fps=10 limit is not applied.
        val speedFilter = fragment.accelerate.let {
            if (it != null && abs(it - 1.0f) > 0.0001) {
                "setpts=${1.0f/it}*PTS,"
            }
            else "fps=10,"
        }
        // the name is placed inside single quotes in the command, so it must not contain one
        val dest_name = "${pureFilename.replace('\'', '_')}.gif"
        // split feeds one copy to palettegen and the other to paletteuse, so the GIF uses a
        // palette built from this video. "-loop 0" makes it repeat forever.
        val cmd = " -vf '" +
                "$speedFilter$vfStringPrefix" +
                "split[s0][s1];[s0]palettegen[p];[s1][p]paletteuse' " +
                "-loop 0 "

        var destPath = sessionFolder + File.separator + dest_name
        // check if there's same name in the destination folder. If so, create a new name
        destPath = FileUtils.getNewNameIfConflict(destPath)

        val gifItem = GifItemStruct(
            dest_name, fragment.getString(R.string.gif_sequence_forward), destPath, width, height
        )
        val currentGifResItem = GifResultItem(
            uri, gifItem
        )
        currentGifResItem.status = ProcessingStatus.ProcessingNotStarted
        currentGifResItem.gifItemStruct.filePath = destPath
        // The title comes from the conflict-resolved path, so it can differ from dest_name.
        currentGifResItem.gifItemStruct.title = destPath.substring(
            destPath.lastIndexOf(File.separator) + 1
        )
        // The item is listed first, and before the stream check, so a failed probe still leaves it
        // in mResList.
        fragment.mResList.add(0,currentGifResItem)

        // media info not available, abort
        if (mediaInfo?.streams?.size ?: 0 <= 0) {
            Log.e(
                fragment.TAG,
                "Convert $fileName to ${destPath} execution failed" +
                        " with mediaInfo.streams.size <= 0."
            )
            withContext(Dispatchers.IO) {
                deleteTmpOrPipe(
                    coroutineScope = this,
                    fragment = fragment
                )
            }
            currentGifResItem.status = ProcessingStatus.ProcessingFailed
            fragment.gifOutputViewModel.resList.postValue(fragment.mResList)
            return
        }
        // "-y" lets ffmpeg overwrite the output. Both paths are single-quoted. The trim comes before
        // the input, so it counts the video's own time, whatever the speed.
        val fullCmd =
            "-y $trimStartTimeString -i '" + (if (useCacheFile) tmpFile else pipe) + "' $cmd" + " '${destPath}'"

            // convert
        Log.i(fragment.TAG, "Current cmd is $fullCmd")
        // The list is published before conversion, so the new item is shown while it runs.
        fragment.gifOutputViewModel.resList.postValue(fragment.mResList)
        val rc = withContext(threadPoolContext) {
            runFfmpegCommand(
                coroutineScope = this,
                fragment = fragment,
                currentGifResItem = currentGifResItem,
                fullCmd = fullCmd
            )
        }
        withContext(Dispatchers.IO) {
            deleteTmpOrPipeAfterConvert(
                coroutineScope = this,
                fragment = fragment
            )
        }
        withContext(Dispatchers.Main) {
            updateGifResult(
                coroutineScope = this,
                fragment = fragment,
                currentGifResItem = currentGifResItem,
                ffmpegRc = rc,
                destPath = destPath
            )
        }

        // The status is read after updateGifResult has run on Main.
        if (currentGifResItem.status == ProcessingStatus.ProcessingSucceeded) {
            withContext(threadPoolContext) {
                createReversedAndCombinedGif(
                    coroutineScope = this,
                    fragment = fragment,
                    destPath = destPath,
                    width = width,
                    height = height
                )
            }
        }

}
