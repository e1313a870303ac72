package com.cydenex.wtools.audio

import android.content.Context
import android.graphics.PorterDuff
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.cydenex.wtools.R
import com.cydenex.wtools.utils.AudioUtils

class AudioInputAdapter(
    private val context: Context,
    var uriList: ArrayList<Uri>,
    val audioPlayViewModel: AudioPlayViewModel
) : RecyclerView.Adapter<AudioInputAdapter.AudioInputViewHolder>() {

    companion object {
        private var TAG = "AudioInputAdapter"
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    class AudioInputViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val fullView: View
        val audioName: TextView
        val audioMetadata : TextView
        val audioImage: ImageView
        val playbackState : ImageView
        init {
            fullView = v
            audioName = v.findViewById(R.id.audioName)
            audioMetadata = v.findViewById(R.id.audioMetadata)
            audioImage = v.findViewById(R.id.audioImage)
            playbackState = v.findViewById(R.id.audioItemPlayBtn)
            // Only logs. onBindViewHolder replaces this listener with the navigating one.
            v.setOnClickListener {
                // View position in view group (adapterPosition).
                Log.d(TAG, "Element $adapterPosition clicked.")
            }
        }
    }

    // Usually involves inflating a layout from XML and returning the holder
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AudioInputViewHolder {
        val context = viewGroup.context

        // Inflate the custom layout
        val inflatedView = LayoutInflater.from(context).inflate(R.layout.audio_input_item,
            viewGroup, false)

        return AudioInputViewHolder(inflatedView)
    }

    // Involves populating data into the item through holder
    override fun onBindViewHolder(viewHolder: AudioInputViewHolder, position: Int) {
        // Get the metadata of the audio at this position
        val audio = AudioUtils.getAudioMetaDataFromUri(context, uriList[position])

        viewHolder.audioName.text = audio?.displayTitle

        viewHolder.audioMetadata.text = audio?.displaySubtitle

        val thumbnail = audio?.thumbnail
        if(thumbnail != null) {
            viewHolder.audioImage.setImageBitmap(thumbnail)
        } else {
            // Without a thumbnail, a stock audio icon is shown, tinted gray by the multiply
            // filter.
            viewHolder.audioImage.setImageDrawable(context.getDrawable(R.drawable.ic_audio_black_24dp))
            viewHolder.audioImage.setColorFilter(ContextCompat.getColor(context, R.color.colorGrayDark), PorterDuff.Mode.MULTIPLY)
        }

        // The URI is handed to audioPlayViewModel before navigating, so the play screen can read
        // it. The position used is the one captured at bind time.
        viewHolder.fullView.setOnClickListener{
            audioPlayViewModel.setUri(uriList[position])
            it.findNavController().navigate(R.id.action_AudioInputFragment_to_AudioPlayFragment)
        }
    }

    // The number of items in the data set
    override fun getItemCount(): Int {
        return uriList.size
    }
}
