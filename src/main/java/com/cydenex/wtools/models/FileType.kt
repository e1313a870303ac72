/*
 * Classifies a File as FOLDER when it is a directory, otherwise as FILE, which includes paths that
 * don't exist.
 */
package com.cydenex.wtools.models

import java.io.File

enum class FileType {
    FILE,
    FOLDER;

    companion object {
        fun getFileType(file: File) = if (file.isDirectory) {
            FOLDER
        } else {
            FILE
        }
    }
}
