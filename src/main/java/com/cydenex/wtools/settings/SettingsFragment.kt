/*
 * Shows the settings screen and keeps its show-hidden-files switch in step with the stored
 * preference. onCreateView inflates the layout, and onViewCreated reads the switch's state from
 * PreferenceUtils before any listener exists, so each later toggle is saved back and logged.
 */
package com.cydenex.wtools.settings

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import androidx.fragment.app.Fragment
import com.cydenex.wtools.R
import com.cydenex.wtools.utils.PreferenceUtils

class SettingsFragment : Fragment() {

    private var TAG = "SettingsFragment"
    private lateinit var settingsViewModel: SettingsViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Show hidden files
        requireView().findViewById<Switch>(R.id.switch_show_hidden_files).isChecked = PreferenceUtils.getShowHiddenFiles(requireContext())
        // The listener is attached only after the initial isChecked is set, so loading the stored
        // value neither writes it back nor logs it.
        requireView().findViewById<Switch>(R.id.switch_show_hidden_files).setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            PreferenceUtils.setShowHiddenFiles(requireContext(), isChecked)
            Log.i(TAG, "isChecked: $isChecked")
        }
    }
}
