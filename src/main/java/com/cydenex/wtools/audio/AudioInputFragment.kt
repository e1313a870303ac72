/*
 * Shows the audio Uris held in the activity-wide AudioInputViewModel as a list on screen. After
 * the layout is inflated, onViewCreated fetches that ViewModel and AudioPlayViewModel from the
 * activity, builds an AudioInputAdapter around the current list and wires it to the RecyclerView.
 * An observer then hands every new list value to the adapter and redraws the rows.
 */
package com.cydenex.wtools.audio

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cydenex.wtools.R

class AudioInputFragment : Fragment() {

    //create the shared ViewModel
    private lateinit var audioInputViewModel: AudioInputViewModel
    private lateinit var audioPlayViewModel: AudioPlayViewModel

    //adapter for the input list
    private lateinit var audioInputAdapter: AudioInputAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.audio_input_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoping to requireActivity() means any fragment of the same activity that asks for these
        // classes gets these same instances.
        audioInputViewModel = ViewModelProviders.of(requireActivity()).get(AudioInputViewModel::class.java)
        audioPlayViewModel = ViewModelProviders.of(requireActivity()).get(AudioPlayViewModel::class.java)

        // The !! relies on AudioInputViewModel seeding uriList with an empty ArrayList, so the
        // value is never null on first read.
        audioInputAdapter = AudioInputAdapter(requireContext(), audioInputViewModel.uriList.value!!,audioPlayViewModel)
        // Tied to viewLifecycleOwner, the observer is removed when this view is destroyed. It also
        // receives the current value once the view is started.
        audioInputViewModel.uriList.observe(viewLifecycleOwner, Observer {

            audioInputAdapter.uriList = audioInputViewModel.uriList.value!!
            // notifyDataSetChanged re-binds every visible row, since the whole list may have
            // changed.
            audioInputAdapter.notifyDataSetChanged()
            requireView().findViewById<RecyclerView>(R.id.AudioInputRecyclerView).invalidate()


        })

        //set the AudioInputAdapter and assign it to the RecyclerView in this Fragment
        requireView().findViewById<RecyclerView>(R.id.AudioInputRecyclerView).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.AudioInputRecyclerView).adapter = audioInputAdapter

    }
}
