/*
 * Shows the audio results list and, when it can be made readable, the output folder. onViewCreated
 * takes both view models from the host activity, so it shares them with anything else in that
 * activity. It fills the adapter from the current list. It then observes the list, hands every new
 * value to the adapter and redraws. The folder label is shown only when storedFolder lies under
 * the external storage root. Clicking it opens the file browser at that folder. In every other
 * case the label is hidden.
 */
package com.cydenex.wtools.audio

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cydenex.wtools.R
import com.cydenex.wtools.filebrowser.FileBrowserActivity
import com.cydenex.wtools.models.AudioResultMetaData

class AudioOutputFragment : Fragment() {

    private lateinit var audioOutputViewModel: AudioOutputViewModel
    private lateinit var audioPlayViewModel: AudioPlayViewModel
    private lateinit var audioOutputAdapter: AudioOutputAdapter

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.audio_output_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Activity scope means the results and folder set elsewhere in this activity are the same
        // objects read here.
        audioOutputViewModel = ViewModelProviders.of(requireActivity()).get(AudioOutputViewModel::class.java)
        audioPlayViewModel = ViewModelProviders.of(requireActivity()).get(AudioPlayViewModel::class.java)

        audioOutputAdapter = AudioOutputAdapter(
                requireContext(),
                audioOutputViewModel.resList.value!!,
                audioPlayViewModel)

        requireView().findViewById<RecyclerView>(R.id.audioOutputRecyclerView).apply {
            layoutManager = LinearLayoutManager(activity)
        }

        requireView().findViewById<RecyclerView>(R.id.audioOutputRecyclerView).adapter = audioOutputAdapter
        // Tied to viewLifecycleOwner, so the observer goes away with the view. Each change swaps
        // in the whole list and redraws every row.
        audioOutputViewModel.resList.observe(viewLifecycleOwner,
                Observer<ArrayList<AudioResultMetaData>> {
                    audioOutputAdapter.resList = audioOutputViewModel.resList.value!!
                    audioOutputAdapter.notifyDataSetChanged()
                    requireView().findViewById<RecyclerView>(R.id.audioOutputRecyclerView).invalidate()

                })

        var folderName: String? = null
        // Example: with root "/sdroot" and folder "/sdroot/out", folderName becomes the friendly
        // root name plus "/out". A folder outside the root leaves folderName null.
        if (audioOutputViewModel.storedFolder != null) {
            // For human-friendly folder names.
            val externalStorageRootDir = Environment.getExternalStorageDirectory().toString()
            audioOutputViewModel.storedFolder!!.let { folder ->
                if (folder.startsWith(externalStorageRootDir)) {
                    folderName = folder.removePrefix(externalStorageRootDir)
                    folderName = getString(R.string.sdcard_root_folder_friendly_name) + folderName
                }
            }
        }

        folderName?.let {
            requireView().findViewById<TextView>(R.id.textViewViewOutFolder).apply {
                this.text = getString(R.string.audio_convert_output_folder, folderName)
            }
            requireView().findViewById<TextView>(R.id.textViewViewOutFolder)
                    .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(requireContext(), FileBrowserActivity::class.java)
                    // The browser gets the full stored path, not the friendly name shown on the
                    // label.
                    intent.putExtra("filebrowser.expected_folder_path", audioOutputViewModel.storedFolder)
                    startActivity(intent)
                }
            })
        }?:let {requireView().findViewById<TextView>(R.id.textViewViewOutFolder).apply {
            this.visibility = View.GONE
        }}
    }

}
