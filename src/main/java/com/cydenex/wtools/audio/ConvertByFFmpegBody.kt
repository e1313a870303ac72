/*
 * Converts one audio input with mobile-ffmpeg and reports the result to the fragment's UI. It
 * probes a pipe for media information, streams the source Uri into an FFmpeg pipe on a detached
 * coroutine, builds the command from the view-model settings and runs it on the given thread pool.
 * A run that ends in neither success nor cancel is retried once through a new pipe with the video
 * stream copied. The final return code is mapped to a status on the main thread.
 */
package com.cydenex.wtools.audio

import android.content.Context
import android.net.Uri
import android.util.Log
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.arthenica.mobileffmpeg.FFprobe
import com.cydenex.wtools.models.AudioResultMetaData
import com.cydenex.wtools.models.ProcessingStatus
import com.cydenex.wtools.utils.AudioUtils
import com.cydenex.wtools.utils.FfmpegUtils
import com.cydenex.wtools.utils.FileUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun convertByFFmpegBody(
    fragment: AudioConvertFragment,
    pipeForProbe: String,
    pipe: String,
    outFilePath: String,
    threadPoolContext: ExecutorCoroutineDispatcher,
    audioResultMetaData: AudioResultMetaData,
    context: Context,
    uri: Uri,
    fileName: String
) {
    // The probe result is passed to every getArgs call below.
    val information = FFprobe.getMediaInformation(pipeForProbe)

    // Copy file from input uri to the transcoding pipe
    withContext(Dispatchers.IO) {
        // This scope has no parent, so the enclosing withContext returns without waiting for the
        // copy, and FFmpeg reads the pipe while it is still being written.
        CoroutineScope(Dispatchers.IO).launch {
            FileUtils.writeUriToFile(context, uri, pipe, fragment.TAG)
        }
    }

    // Convert audio file
    val convertArg = arrayOf(
        fragment.getArgs("ab", fragment.audioConvertViewModel.bitRate.value, information),
        fragment.getArgs("ar", fragment.audioConvertViewModel.sampleRate.value, information),
        fragment.getArgs("ac", fragment.audioConvertViewModel.channel.value, information),
        fragment.getArgs("acodec", fragment.audioConvertViewModel.encoder.value, information),
        fragment.getExtraArgs(
            fragment.audioConvertViewModel.format.value!!, fragment.audioConvertViewModel.encoder.value!!
        )
    ).joinToString(" ")
    // -y overwrites an existing output file, and the quotes keep paths with spaces as single
    // arguments.
    var cmd = "-y -i '${pipe}' " + convertArg +
            " '${outFilePath}'"

    Log.i(fragment.TAG, "Current cmd is $cmd")

    fragment.audioOutputViewModel.resList.postValue(fragment.mResList)
    val rc = withContext(threadPoolContext) {
        audioResultMetaData.status = ProcessingStatus.ProcessingOnGoing

        fragment.audioOutputViewModel.resList.postValue(fragment.mResList)
        // Blocks this pool thread until FFmpeg exits.
        var rc = FFmpeg.execute(cmd)

        // Delete pipe after usage
        withContext(Dispatchers.IO) {
            File(pipe).delete()
        }

        // Retry once through a fresh pipe, copying the video stream as is
        if (rc != Config.RETURN_CODE_SUCCESS && rc != Config.RETURN_CODE_CANCEL) {
            // A new pipe is needed because the first one has been read and deleted.
            val pipeTry2: String = Config.registerNewFFmpegPipe(context)
            cmd = "-y -i '${pipeTry2}' " + convertArg +
                    " -vcodec copy '${outFilePath}'"
            Log.i(fragment.TAG, "Update cmd to $cmd")
            CoroutineScope(Dispatchers.IO).launch {
                FileUtils.writeUriToFile(context, uri, pipeTry2, fragment.TAG)
            }
            rc = FFmpeg.execute(cmd)
            withContext(Dispatchers.IO) {
                File(pipeTry2).delete()
            }
        }
        rc
    }

    withContext(Dispatchers.Main) {
        // Cancellation is not logged as a failure.
        if (rc != Config.RETURN_CODE_SUCCESS && rc != Config.RETURN_CODE_CANCEL) {
            Log.e(
                fragment.TAG,
                "Convert ${fileName} to ${outFilePath} execution failed with rc=${rc}."
            )
            Config.printLastCommandOutput(Log.INFO)
        }
        // The UI status comes from the final return code, which is the retry's code when a retry
        // ran.
        AudioUtils.updateUIWhenFinishOne(
            context,
            FfmpegUtils.ffmpegReturnCodeToConvertStatus(rc),
            audioResultMetaData,
            fileName,
            outFilePath,
            fragment.TAG,
            fragment.audioOutputViewModel,
            fragment.mResList
        )
    }
}
