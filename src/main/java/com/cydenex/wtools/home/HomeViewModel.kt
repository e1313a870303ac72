/*
 * Builds the fixed catalogue of four features from string and drawable resources and exposes it
 * three ways for the home screen. favFeaturesList is the very same LiveData as the full catalogue.
 * audioFeatureList and videoFeatureList are separate copies, filtered by category once at
 * construction. Properties initialize in declaration order, so context must come before the
 * catalogue, and the catalogue must come before the two filters, whose !! would otherwise throw.
 */
package com.cydenex.wtools.home

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.cydenex.wtools.R
import com.cydenex.wtools.models.Feature

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Taken from the application, so resource strings load from a context that outlives any
     * activity showing these lists.
     */
    private val context: Context = getApplication<Application>().applicationContext

    private val _text = MutableLiveData<String>().apply {
        value = "This is home Fragment"
    }
    val text: LiveData<String> = _text

    private var allFeaturesList = MutableLiveData<ArrayList<Feature>>().apply {
        value = ArrayList()
        value?.add(Feature(Feature.FeatureId.AudioConvert,
            context.getString(R.string.feature_name_audio_convert),
            context.getString(R.string.feature_desc_audio_convert),
            R.drawable.ic_audio_convert, Feature.FeatureCategory.Audio))
        value?.add(Feature(Feature.FeatureId.AudioPitch,
            context.getString(R.string.feature_name_audio_pitch),
            context.getString(R.string.feature_desc_audio_pitch),
            R.drawable.ic_audio_pitch, Feature.FeatureCategory.Audio))
        value?.add(Feature(Feature.FeatureId.VideoToGif,
            context.getString(R.string.feature_name_video_to_sticker),
            context.getString(R.string.feature_desc_video_to_sticker),
            R.drawable.ic_video_to_gif, Feature.FeatureCategory.Video))
        value?.add(Feature(Feature.FeatureId.VideoToAudio,
            context.getString(R.string.feature_name_video_to_audio),
            context.getString(R.string.feature_desc_video_to_audio),
            R.drawable.ic_video_to_audio, Feature.FeatureCategory.Video))
    }

    val favFeaturesList: LiveData<ArrayList<Feature>> = allFeaturesList

    val audioFeatureList: LiveData<ArrayList<Feature>> = MutableLiveData<ArrayList<Feature>>().apply {
        // Yields AudioConvert and AudioPitch in catalogue order. Because this is a new ArrayList,
        // later changes to the catalogue do not reach it.
        value = ArrayList(allFeaturesList.value!!.filter{ it.featureCategory == Feature.FeatureCategory.Audio })
    }

    val videoFeatureList: LiveData<ArrayList<Feature>> = MutableLiveData<ArrayList<Feature>>().apply {
        value = ArrayList(allFeaturesList.value!!.filter{ it.featureCategory == Feature.FeatureCategory.Video })
    }
}
