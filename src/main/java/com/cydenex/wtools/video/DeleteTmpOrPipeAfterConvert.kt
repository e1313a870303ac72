/*
 * Removes the temp copy when the conversion used a cache file, and the pipe otherwise.
 */
package com.cydenex.wtools.video

import java.io.File

class DeleteTmpOrPipeAfterConvert(private val parent: ConvertByFFmpegScope) {

    /**
     * Same choice as DeleteTmpOrPipe; false means the chosen file was not removed.
     */
    operator fun invoke(): Boolean {
        return if (parent.useCacheFile)
            File(parent.tmpFile).delete()
        else
            File(parent.pipe).delete()
    }
}
