/*
 * Makes two GIFs for one output path. It runs the fragment's reversed-GIF step and then its
 * combined-GIF step, passing both the same base name, session folder and target size.
 */
package com.cydenex.wtools.video

class CreateReversedAndCombinedGif(
    private val parent: ConvertByFFmpegScope,
    private val outFilePath: String,
    private val newWidth: Long,
    private val newHeight: Long
) {

    operator fun invoke() {
        parent.fragment.CreateReversedGif(
            outFilePath,
            parent.pureFilename,
            parent.sessionFolder,
            newWidth,
            newHeight
        )
        // Runs only after the reversed step returns, with identical arguments.
        parent.fragment.CreateCombinedGif(
            outFilePath,
            parent.pureFilename,
            parent.sessionFolder,
            newWidth,
            newHeight
        )
    }
}
