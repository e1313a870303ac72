/*
 * Android view model for settings that holds the application context, which outlives any single
 * activity.
 */
package com.cydenex.wtools.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel

internal class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val context = getApplication<Application>().applicationContext
}
