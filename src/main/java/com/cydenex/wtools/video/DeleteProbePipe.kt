/*
 * Deletes the probe pipe file and returns File.delete's success flag.
 */
package com.cydenex.wtools.video

import java.io.File

class DeleteProbePipe(private val parent: ConvertByFFmpegScope) {

    operator fun invoke(): Boolean {
        return File(parent.pipeForProbe).delete()
    }
}
