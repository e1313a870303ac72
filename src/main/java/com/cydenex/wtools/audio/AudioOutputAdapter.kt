/*
 * Turns a list of AudioResultMetaData into rows showing a file name, a thumbnail or fallback icon,
 * and a status line whose icon, tint and text follow the item's ProcessingStatus. Each created row
 * gets its own looping spinner drawable, shown only while processing is ongoing. Tapping a row
 * whose uri is set stores that Uri in the shared AudioPlayViewModel and then navigates to the play
 * screen; a row without a uri shows a toast instead. resList is a public var, and getItemCount
 * reads its size on each call.
 */
package com.cydenex.wtools.audio

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.cydenex.wtools.R
import com.cydenex.wtools.models.AudioResultMetaData
import com.cydenex.wtools.models.ProcessingStatus

/**
 * context supplies the drawables, colors, strings and toasts used while binding, while
 * audioPlayViewModel receives the Uri of a tapped item.
 */
class AudioOutputAdapter(
    private val context: Context,
    var resList: ArrayList<AudioResultMetaData>,
    val audioPlayViewModel: AudioPlayViewModel
) : RecyclerView.Adapter<AudioOutputAdapter.AudioOutputViewHolder>() {


    companion object {
        //for debug
        private var TAG = "AudioOutputAdapter"
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AudioOutputViewHolder {

        // attachToRoot is false because RecyclerView attaches the row itself.
        val inflatedView = LayoutInflater.from(viewGroup.context).inflate(R.layout.audio_output_item, viewGroup, false)

        //initialize the loading drawable
        val loadingDrawable =
            AnimatedVectorDrawableCompat.create(context, R.drawable.loading_72dp)


        //set the drawable to the image
        inflatedView.findViewById<ImageView>(R.id.convertingSpinner).setImageDrawable(loadingDrawable)


        // create can return null when the resource cannot be loaded, so both the loop setup and
        // the start are guarded.
        if (loadingDrawable!=null) {

            //loop the drawable
            loadingDrawable.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                override fun onAnimationEnd(drawable: Drawable?) {
                    // Posting to the view defers the restart until after the end callback has
                    // returned, so each finished run starts again and the spinner loops.
                    inflatedView.post { loadingDrawable.start() } //restart the animation once it ends
                }
            })
        }

        if (loadingDrawable!=null) {

            //start the drawable
            loadingDrawable.start()
        }

        return AudioOutputViewHolder(inflatedView)
    }

    override fun onBindViewHolder(viewHolder: AudioOutputViewHolder, position: Int) {

        // metaData may be null; the safe call below then falls back to the generic audio icon. The
        // smart cast works because metaData is a local val.
        val metaData = resList[position].metaData

        viewHolder.audioName.text = resList[position].fileName
        if (metaData?.thumbnail != null) {
            viewHolder.audioImage.setImageBitmap(metaData.thumbnail)
        } else {
            viewHolder.audioImage.setImageDrawable(context.getDrawable(R.drawable.ic_audio_black_24dp))
        }

        // Rows are recycled, so the spinner is set explicitly in both branches; it is visible only
        // for ProcessingOnGoing.
        if (resList[position].status != ProcessingStatus.ProcessingOnGoing) {
            viewHolder.loadingImage.visibility = View.GONE
        } else {
            viewHolder.loadingImage.visibility = View.VISIBLE
        }
        // A reused row may have shown a succeeded item, whose play controls are hidden again here.
        viewHolder.audioItemPlayBtn.visibility = View.GONE
        viewHolder.audioItemPlayBtnCircle.visibility = View.GONE


        // show the processing state of the item
        when (resList[position].status) {
            // Each status branch sets the start icon, tints it and sets the status text.
            ProcessingStatus.ProcessingOnGoing   -> {
                viewHolder.audioMetadata.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_hourglass_empty_black_24dp,
                    0,
                    0,
                    0
                )
                // Passing 0 leaves top, end and bottom empty, so the ?. skips those null slots and
                // only the start icon is tinted.
                viewHolder.audioMetadata.compoundDrawables.forEach { it?.setTint(context.getColor(R.color.colorInfoLight))}
                viewHolder.audioMetadata.text = context.getString(R.string.audio_convert_converting)
            }
            ProcessingStatus.ProcessingSucceeded -> {
                viewHolder.audioMetadata.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_done_black_24dp,
                    0,
                    0,
                    0
                )
                viewHolder.audioMetadata.compoundDrawables.forEach { it?.setTint(context.getColor(R.color.colorSuccessLight))}
                viewHolder.audioMetadata.text = resList[position].displaySubtitle
                // Falls back to the generic succeeded text when the subtitle leaves the line
                // empty.
                if (viewHolder.audioMetadata.text == null || viewHolder.audioMetadata.text == "") {
                    viewHolder.audioMetadata.text = context.getString(R.string.audio_convert_succeeded)
                }
                // Only a succeeded item shows the play controls.
                viewHolder.audioItemPlayBtn.visibility = View.VISIBLE
                viewHolder.audioItemPlayBtnCircle.visibility = View.VISIBLE
            }
            ProcessingStatus.ProcessingCanceled   -> {
                viewHolder.audioMetadata.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_cancel_black_24dp,
                    0,
                    0,
                    0
                )
                viewHolder.audioMetadata.compoundDrawables.forEach { it?.setTint(context.getColor(R.color.colorWarningLight))}
                viewHolder.audioMetadata.text = context.getString(R.string.audio_convert_canceled)
            }
            ProcessingStatus.ProcessingFailed     -> {
                viewHolder.audioMetadata.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_error_outline_black_24dp,
                    0,
                    0,
                    0
                )
                viewHolder.audioMetadata.compoundDrawables.forEach { it?.setTint(context.getColor(R.color.colorDangerLight))}
                viewHolder.audioMetadata.text = context.getString(R.string.audio_convert_failed)
            }
            else                                  -> viewHolder.audioMetadata.text = context.getString(R.string.audio_convert_failed)
        }

        //open the player for this item if clicked
        viewHolder.fullView.setOnClickListener {
            // An item with no uri cannot be played, so the user gets a toast and stays on this
            // list.
            if (resList[position].uri != null) {
                // The Uri is set before navigating, so audioPlayViewModel already holds it when
                // the destination opens.
                audioPlayViewModel.setUri(resList[position].uri!!)
                // findNavController walks up from the clicked view to the NavController that hosts
                // this list.
                it.findNavController().navigate(R.id.action_AudioOutputFragment_to_AudioPlayFragment)
            } else {

                Toast.makeText(context,
                    context.getString(R.string.audio_can_not_play),
                    Toast.LENGTH_LONG).show()
            }

        }
    }

    override fun getItemCount(): Int {
        return resList.size

    }

    /**
     * Looks up each child view once per holder, so binding does not search the layout again.
     */
    class AudioOutputViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        val fullView: View = v
        val audioName: TextView = v.findViewById(R.id.audioName)
        val audioMetadata: TextView = v.findViewById(R.id.audioMetadata)
        val audioImage: AppCompatImageView = v.findViewById(R.id.audioImage)
        val loadingImage: ImageView =  v.findViewById(R.id.convertingSpinner)
        val audioItemPlayBtn: ImageView = v.findViewById(R.id.audioItemPlayBtn)
        val audioItemPlayBtnCircle: ImageView = v.findViewById(R.id.audioItemPlayBtnCircle)

        /**
         * This uses the same id as audioItemPlayBtn, so both fields refer to one ImageView.
         */
        val playbackState: ImageView = v.findViewById(R.id.audioItemPlayBtn)

        init {

            //for debug purposes
            v.setOnClickListener {
                // adapterPosition is read at click time and is NO_POSITION (-1) when the holder is
                // not bound.
                Log.d(AudioOutputAdapter.TAG, "Element $adapterPosition clicked.")
            }

        }
    }

}
