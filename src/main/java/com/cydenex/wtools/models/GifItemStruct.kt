/*
 * Holds a GIF's display text, file path and dimensions, which default to zero.
 */
package com.cydenex.wtools.models

class GifItemStruct(
    var title: String,
    var subtitle: String,
    var filePath: String,
    var width: Long = 0,
    var height: Long = 0
)
