/*
 * Tracks one audio conversion result. The source Uri and source tags are fixed, while the output
 * tags, progress, result Uri and status stay mutable.
 */
package com.cydenex.wtools.models

import android.net.Uri

data class AudioResultMetaData(
    val originUri: Uri,
    val originMetaData: AudioMetaData?,
    var fileName: String
) {
    data class CloudMusicConvertStruct(
        var status: ProcessingStatus,
        var fileName: String?,
        var filePath: String?
    )

    var metaData: AudioMetaData? = null
    var progress: Int = 0

    var uri: Uri? = null

    var status: ProcessingStatus = ProcessingStatus.ProcessingNotStarted

    val displayTitle: String? get() {
        return metaData?.title ?: fileName
    }

    val displaySubtitle: String get() {
        // Unlike AudioMetaData, the title sits between artist and album.
        return listOfNotNull(metaData?.artist, metaData?.title, metaData?.album).joinToString(" - ")
    }
}
