/*
 * Each bind reads the result item's status to choose the icon, tint and text, and shows the GIF
 * only for succeeded items. resList is read directly, so replacing it or changing its items needs
 * a notify call on this adapter before rows update.
 */
package com.cydenex.wtools.video

import android.content.Context
import android.graphics.ImageDecoder
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cydenex.wtools.R
import com.cydenex.wtools.models.GifResultItem
import com.cydenex.wtools.models.ProcessingStatus

import java.io.File

/**
 * Lists the GIF results with their status, as AudioOutputAdapter does for audio, and shows each
 * succeeded GIF at its own width and height.
 */
class GifResultRecyclerViewAdapter(
    private val context: Context,
    var resList: ArrayList<GifResultItem>
) : RecyclerView.Adapter<GifResultRecyclerViewAdapter.GifResultViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): GifResultViewHolder {
        // RecyclerView attaches the row itself, hence false.
        return GifResultViewHolder(
            LayoutInflater.from(viewGroup.context).inflate(R.layout.gif_result_item, viewGroup, false)
        )
    }

    /**
     * Holders are reused, so every view changed here must be set on each path, as the image
     * visibility below is.
     */
    override fun onBindViewHolder(viewHolder: GifResultViewHolder, position: Int) {
        val gifItemStruct = resList[position].gifItemStruct
        viewHolder.gifTitle.text = gifItemStruct.title
        viewHolder.gifSubtitle.text = gifItemStruct.subtitle

        // Statuses not listed fall through to the failure text without an icon.
        val (icon, color, text) = when (resList[position].status) {
            ProcessingStatus.ProcessingOnGoing -> Triple(
                R.drawable.ic_hourglass_empty_black_24dp, R.color.colorInfoLight, R.string.audio_convert_converting)
            ProcessingStatus.ProcessingSucceeded -> Triple(
                R.drawable.ic_done_black_24dp, R.color.colorSuccessLight, R.string.audio_convert_succeeded)
            ProcessingStatus.ProcessingCanceled -> Triple(
                R.drawable.ic_cancel_black_24dp, R.color.colorWarningLight, R.string.audio_convert_canceled)
            ProcessingStatus.ProcessingFailed -> Triple(
                R.drawable.ic_error_outline_black_24dp, R.color.colorDangerLight, R.string.audio_convert_failed)
            else -> Triple(0, R.color.colorDangerLight, R.string.audio_convert_failed)
        }
        // The icon goes on the left; 0 clears it for an unknown status.
        viewHolder.gifStatus.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
        // Tints every compound drawable present and skips empty sides.
        viewHolder.gifStatus.compoundDrawables.forEach { it?.setTint(context.getColor(color)) }
        viewHolder.gifStatus.text = context.getString(text)

        // Other statuses hide the image, so a reused holder shows no earlier GIF.
        if (resList[position].status == ProcessingStatus.ProcessingSucceeded) {
            // The stored size is treated as dp: 200 at density 2.75 gives 550 px.
            val density = context.resources.displayMetrics.density
            viewHolder.gifImage.layoutParams.width = (gifItemStruct.width * density).toInt()
            viewHolder.gifImage.layoutParams.height = (gifItemStruct.height * density).toInt()
            // Animated where the platform decodes GIFs as animations, its first frame otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // ImageDecoder exists from API 28 on; here it decodes the file on every bind.
                val gif = ImageDecoder.decodeDrawable(ImageDecoder.createSource(File(gifItemStruct.filePath)))
                viewHolder.gifImage.setImageDrawable(gif)
                (gif as? Animatable)?.start()
            } else {
                viewHolder.gifImage.setImageURI(Uri.fromFile(File(gifItemStruct.filePath)))
            }
            viewHolder.gifImage.visibility = View.VISIBLE
        } else {
            viewHolder.gifImage.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return resList.size
    }

    class GifResultViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * Views are looked up once per holder and reused across binds.
         */
        val gifTitle: TextView = v.findViewById(R.id.gifTitle)
        val gifSubtitle: TextView = v.findViewById(R.id.gifSubtitle)
        val gifStatus: TextView = v.findViewById(R.id.gifStatus)
        val gifImage: ImageView = v.findViewById(R.id.gifImage)
    }
}
