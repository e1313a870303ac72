/*
 * Pairs a source Uri with its GIF data and a mutable status that starts as not started.
 */
package com.cydenex.wtools.models

import android.net.Uri

data class GifResultItem(
    val originUri: Uri,
    var gifItemStruct: GifItemStruct
) {
    var status: ProcessingStatus = ProcessingStatus.ProcessingNotStarted
}
