package com.cydenex.wtools.utils

import com.cydenex.wtools.models.ProcessingStatus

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
                0 -> {
                    // execution completed successfully
                    return ProcessingStatus.ProcessingSucceeded
                }
                255 -> {
                    // execution cancelled by user
                    return ProcessingStatus.ProcessingCanceled
                }
                else -> {
                    // execution failed
                    return ProcessingStatus.ProcessingFailed
                }
            }
        }
    }
}
