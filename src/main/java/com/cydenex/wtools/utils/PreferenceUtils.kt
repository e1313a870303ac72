/*
 * Stores and reads the show-hidden-files switch in the private settings preferences, under one key
 * shared by both methods.
 */
package com.cydenex.wtools.utils

import android.content.Context

class PreferenceUtils {
    companion object {
        private const val PREFERENCES_NAME = "settings"
        private const val SHOW_HIDDEN_FILES = "show_hidden_files"

        /**
         * Off until the settings switch turns it on.
         */
        fun getShowHiddenFiles(context: Context): Boolean {
            return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean(SHOW_HIDDEN_FILES, false)
        }

        fun setShowHiddenFiles(context: Context, value: Boolean) {
            // apply writes to disk later, but a following get already sees the new value.
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(SHOW_HIDDEN_FILES, value).apply()
        }
    }
}
