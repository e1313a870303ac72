/*
 * Describes a listed file or folder, its size in megabytes and its sub-file count.
 */
package com.cydenex.wtools.models

data class FileModel(
    val path: String,
    val fileType: FileType,
    val name: String,
    val sizeInMB: Double,
    val extension: String = "",
    val subFiles: Int = 0
)
