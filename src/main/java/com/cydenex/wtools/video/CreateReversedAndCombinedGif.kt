package com.cydenex.wtools.video

import kotlin.jvm.internal.Ref

class CreateReversedAndCombinedGif(
    private val parent: ConvertByFFmpegScope,
    private val outFilePath: Ref.ObjectRef<String>,
    private val newWidth: Ref.LongRef,
    private val newHeight: Ref.LongRef
) {

    /**
     * The Refs are read on each call, so values set after construction are used.
     */
    operator fun invoke() {
        parent.fragment.CreateReversedGif(
            outFilePath.element,
            parent.pureFilename,
            parent.sessionFolder,
            newWidth.element,
            newHeight.element
        )
        // Runs after CreateReversedGif returns, with the same path, name, folder and size.
        parent.fragment.CreateCombinedGif(
            outFilePath.element,
            parent.pureFilename,
            parent.sessionFolder,
            newWidth.element,
            newHeight.element
        )
    }
}
