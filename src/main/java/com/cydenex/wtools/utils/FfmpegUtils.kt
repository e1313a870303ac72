package com.cydenex.wtools.utils

import com.arthenica.mobileffmpeg.Config
import com.cydenex.wtools.models.ProcessingStatus
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

class FfmpegUtils {
    companion object {
        /**
         * ffmpeg command execution complete callback function
         * @param rc return code from ffmpeg
         *          0: success
         *          255: cancel
         *          others: failed
         * @return ProcessingStatus
         */
        fun ffmpegReturnCodeToConvertStatus(rc: Int): ProcessingStatus {
            // Only 0 and 255 are special; every other code, negatives included, maps to
            // ProcessingFailed, which updateUIWhenFinishOne logs with the last command output.
            when (rc) {
                Config.RETURN_CODE_SUCCESS -> {
                    // execution completed successfully
                    return ProcessingStatus.ProcessingSucceeded
                }
                Config.RETURN_CODE_CANCEL -> {
                    // execution cancelled by user
                    return ProcessingStatus.ProcessingCanceled
                }
                else -> {
                    // execution failed
                    return ProcessingStatus.ProcessingFailed
                }
            }
        }

        /**
         * A pool of nThreads threads for conversions, like newFixedThreadPoolContext, except that
         * a thread ends after a second without work: a pool that is done holds no thread.
         */
        fun newThreadPoolContext(nThreads: Int, name: String): ExecutorCoroutineDispatcher =
            ThreadPoolExecutor(nThreads, nThreads, 1, TimeUnit.SECONDS, LinkedBlockingQueue()) { runnable ->
                Thread(runnable, name).apply { isDaemon = true }
            }.apply { allowCoreThreadTimeOut(true) }.asCoroutineDispatcher()
    }
}
