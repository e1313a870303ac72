/*
 * Holds one audio file's tags and derives display text from them.
 */
package com.cydenex.wtools.models

import android.graphics.Bitmap

data class AudioMetaData(
    val fileName: String?,
    val title: String? = null,
    val album: String? = null,
    val artist: String? = null,
    val duration: Long? = null,
    val thumbnail: Bitmap? = null
) {
    val displayTitle: String? get() {
        return title ?: fileName
    }

    /**
     * Skips null parts, so artist "A" with no album gives "A", and neither gives an empty string.
     */
    val displaySubtitle: String get() {
        return listOfNotNull(artist, album).joinToString(" - ")
    }
}
