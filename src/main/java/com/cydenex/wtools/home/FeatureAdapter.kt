/*
 * Supplies the home grid with one row per Feature in featuresList, filling each row's image, name
 * and description from that Feature. Tapping a row launches the activity that matches the
 * feature's id. HomeFragment swaps featuresList and then calls notifyDataSetChanged, so getCount
 * and getView always read whichever list is current. The launched activity gets the feature name
 * and id under the two extra keys declared in the companion.
 */
package com.cydenex.wtools.home

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.cydenex.wtools.R
import com.cydenex.wtools.audio.AudioConvertActivity
import com.cydenex.wtools.audio.AudioPitchActivity
import com.cydenex.wtools.models.Feature
import com.cydenex.wtools.video.VideoToAudioActivity
import com.cydenex.wtools.video.VideoToGifActivity

class FeatureAdapter(context: Context, var featuresList: ArrayList<Feature>) : BaseAdapter() {

    /**
     * Held as nullable but dereferenced with !! in getView and in the click handler, so setting it
     * to null makes the next row build or tap throw.
     */
    var context: Context? = context

    companion object {
        /**
         * The started activity must use these keys to read the feature name and id back from its
         * intent.
         */
        const val FEATURE_NAME_EXTRA : String = "FeatureName"
        const val FEATURE_ID_EXTRA : String = "FeatureId"
    }

    override fun getCount(): Int {
        return featuresList.size
    }

    override fun getItem(position: Int): Any {
        return featuresList[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are only positions, so the same id points to a different feature after featuresList
        // is replaced.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val feature = featuresList[position]
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view = inflater.inflate(R.layout.feature_entry, null)

        val featureImage = view.findViewById<ImageView>(R.id.featureImage)
        featureImage.setImageResource(feature.image)

        val featureName = view.findViewById<TextView>(R.id.featureName)
        featureName.text = feature.name

        val featureDesc = view.findViewById<TextView>(R.id.featureDescription)
        featureDesc.text = feature.descrption

        view.setOnClickListener {

            // Block repeated taps for a short moment
            it.isEnabled = false
            // Handler() binds to the looper of the thread handling the click, so the view is
            // re-enabled there half a second later.
            Handler().postDelayed({it.isEnabled = true}, 500)


            // Any id not listed here opens AudioConvertActivity.
            val featureActivity = when (feature.featureId) {
                Feature.FeatureId.AudioConvert -> AudioConvertActivity::class.java
                Feature.FeatureId.AudioPitch -> AudioPitchActivity::class.java
                Feature.FeatureId.VideoToGif -> VideoToGifActivity::class.java
                Feature.FeatureId.VideoToAudio -> VideoToAudioActivity::class.java
                else -> AudioConvertActivity::class.java
            }

            val intent = Intent(context!!, featureActivity)
            intent.putExtra(FEATURE_NAME_EXTRA, feature.name)
            intent.putExtra(FEATURE_ID_EXTRA, feature.featureId)
            context!!.startActivity(intent)
        }

        return view
    }

}
