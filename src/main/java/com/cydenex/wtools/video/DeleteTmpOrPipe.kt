package com.cydenex.wtools.video

import java.io.File

class DeleteTmpOrPipe(private val parent: ConvertByFFmpegScope) {

    // Removes whichever input was used: the cached copy or the named pipe.
    operator fun invoke(): Boolean {
        // Only the path chosen by useCacheFile is deleted; the other stays.
        return if (parent.useCacheFile)
            File(parent.tmpFile).delete()
        else
            File(parent.pipe).delete()
    }
}
