/*
 * Holds the app's root folder name, written with a leading slash.
 */
package com.cydenex.wtools.utils

class ConstStrings {
    companion object {
        const val CydenexRootFolderName: String = "/Cydenex"
    }
}
