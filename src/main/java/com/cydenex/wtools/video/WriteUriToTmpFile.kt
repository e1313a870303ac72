/*
 * Copies the content behind the scope's URI into its temporary file. createNewFile makes sure the
 * file exists and leaves an existing file untouched.
 */
package com.cydenex.wtools.video

import com.cydenex.wtools.utils.FileUtils
import java.io.File

class WriteUriToTmpFile(private val parent: ConvertByFFmpegScope) {

    operator fun invoke() {
        File(parent.tmpFile).createNewFile()
        FileUtils.writeUriToFile(parent.context, parent.uri, parent.tmpFile, parent.fragment.TAG)
    }
}
