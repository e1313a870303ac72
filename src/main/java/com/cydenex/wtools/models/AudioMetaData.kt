package com.cydenex.wtools.models

import android.graphics.Bitmap

data class AudioMetaData(
    val fileName: String?,
    val title: String?,
    val album: String?,
    val artist: String?,
    val duration: Long?,
    val thumbnail: Bitmap?
) {
    /**
     * Returns null only when both title and fileName are null.
     */
    fun getDisplayTitle(): String? {
        return title ?: fileName
    }

    /**
     * Skips null parts, so artist "A" with no album gives "A", and neither gives an empty string.
     */
    fun getDisplaySubtitle(): String {
        return listOfNotNull(artist, album).joinToString(" - ")
    }
}
