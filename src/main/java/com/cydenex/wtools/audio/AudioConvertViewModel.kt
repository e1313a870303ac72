/*
 * Holds the state of an audio conversion form in LiveData: the target format, its encoder, bit
 * rate, sample rate and channel choices, plus the chosen input URIs and the results. The option
 * lists depend on each other: the format decides the encoders, the encoder decides the sample
 * rates, and the format decides the channels. The calculate* helpers build each list from the
 * current selection, and the public reCalculate* methods copy that list into the existing LiveData
 * so observers get the update. Callers must change format before encoders and encoder before
 * sample rates, because each list reads the selection above it.
 */
package com.cydenex.wtools.audio

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.arthenica.mobileffmpeg.MediaInformation
import com.cydenex.wtools.R
import com.cydenex.wtools.models.AudioResultMetaData
import java.util.Locale
import kotlin.math.abs

class AudioConvertViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The application context is used only to read localized strings, such as the "default" label
     * that starts several option lists.
     */
    private val context = getApplication<Application>().applicationContext

    private var _formatDestList : MutableLiveData<ArrayList<String>>
    val formatDestList : LiveData<ArrayList<String>>
    private var _formatSrcList : MutableLiveData<ArrayList<String>>
    val formatSrcList : LiveData<ArrayList<String>>
    val format : MutableLiveData<String>
    /**
     * Keys are upper-case format names matching the destination list. A format without a key, such
     * as a source-only format, makes the encoder lookup null.
     */
    private val formatToEncoders : Map<String, ArrayList<String>>
    val encoders : MutableLiveData<ArrayList<String>>
    val encoder : MutableLiveData<String>
    private var _bitRates : MutableLiveData<ArrayList<String>>
    val bitRates : LiveData<ArrayList<String>>
    val bitRate : MutableLiveData<String>

    val defaultSampleRates: ArrayList<String>
    val encoderToSampleRates: Map<String, ArrayList<String>>
    val sampleRates: MutableLiveData<ArrayList<String>>
    val sampleRate: MutableLiveData<String>

    val channels : MutableLiveData<ArrayList<String>>
    val channel : MutableLiveData<String>
    val uriList : MutableLiveData<ArrayList<Uri>>
    val resList : MutableLiveData<ArrayList<AudioResultMetaData>>
    init {
        _formatDestList = MutableLiveData<ArrayList<String>>()
        _formatDestList.value = arrayListOf("MP3",
            "WAV", "FLAC", "AAC", "OGG", "M4A", "M4R",
            "WMA", "OPUS", "AIFF", "MMF", "ALAC", "AMR",
            "EAC3","WV")
        formatDestList = _formatDestList
        _formatSrcList = MutableLiveData<ArrayList<String>>()
        _formatSrcList.value = arrayListOf("MP3",
            "WAV", "FLAC", "AAC", "OGG", "M4A", "M4R",
            "WMA", "OPUS", "AIFF", "MMF", "ALAC", "AMR",
            "EAC3","WV",  "APE", "TTA", "VQF", "XMA" , "MPC", "MP1"
            ,  "MP2")
        formatSrcList = _formatSrcList
        format = MutableLiveData<String>()
        format.value = "MP3"
        formatToEncoders = mapOf(
            "MP3" to arrayListOf("libmp3lame"),
            "WAV" to arrayListOf("pcm_s16le"),
            "FLAC" to arrayListOf("flac"),
            "AAC" to arrayListOf("aac", "libfdk_aac"),
            "OGG" to arrayListOf("flac", "vorbis"),
            "M4A" to arrayListOf("alac", "libfdk_aac", "aac"),
            "M4R" to arrayListOf("aac", "libfdk_aac"),
            "WMA" to arrayListOf("wmav2","wmav1"),
            "OPUS" to arrayListOf("libopus"),
            "AIFF" to arrayListOf("pcm_s16be"),
            "MMF" to arrayListOf("adpcm_yamaha"),
            "ALAC" to arrayListOf("alac"),
            "AMR" to arrayListOf("libopencore_amrnb", "libvo_amrwbenc"),
            "EAC3" to arrayListOf("eac3"),
            "WV" to arrayListOf("wavpack")
            )
        // The init block runs in declaration order, so format and formatToEncoders must be
        // assigned before this call reads them. Otherwise they would still be null here.
        encoders = calculateEncoders()
        encoder = MutableLiveData<String>()
        // The encoder starts as the first encoder for "MP3", which is "libmp3lame". The !! throws
        // if the starting format has no entry.
        encoder.value = encoders.value!![0]
        _bitRates = MutableLiveData<ArrayList<String>>()
        // The localized default label comes first, followed by bit rates from highest to lowest.
        _bitRates.value = arrayListOf(context.resources.getString(R.string.audio_convert_default),
            "256k","160k", "128k", "96k", "80k",
            "64k", "48k")
        bitRates = _bitRates
        bitRate = MutableLiveData<String>()
        bitRate.value = context.resources.getString(R.string.audio_convert_default)

        // These rates are offered for any encoder that has no entry in encoderToSampleRates.
        defaultSampleRates = arrayListOf("48000", "44100", "32000",
            "24000", "22050", "16000", "12000", "11025", "8000")

        // Keys are lower-case encoder names. Only these encoders limit which sample rates can be
        // chosen.
        encoderToSampleRates = mapOf(
            "adpcm_yamaha" to arrayListOf("44100", "22050", "11025", "8000", "4000"),
            "libopus" to arrayListOf("48000", "16000", "12000", "8000"),
            "libshine" to arrayListOf("48000", "44100"),
            "libopencore_amrnb" to arrayListOf("8000"),
            "libvo_amrwbenc" to arrayListOf("16000"),
            "eac3" to arrayListOf("48000", "44100", "32000")
        )
        // This must follow the encoder assignment. With "libmp3lame" there is no entry, so the
        // list is the default label followed by defaultSampleRates.
        sampleRates = calculateSampleRates()
        sampleRate = MutableLiveData<String>()
        sampleRate.value = context.resources.getString(R.string.audio_convert_default)

        // This reads format, so it must come after format is set.
        channels = calculateChannel()
        channel = MutableLiveData<String>()
        channel.value = context.resources.getString(R.string.audio_convert_default)
        uriList = MutableLiveData<ArrayList<Uri>>()
        uriList.value = arrayListOf()
        resList = MutableLiveData<ArrayList<AudioResultMetaData>>()
        resList.value = arrayListOf()
    }

    private fun calculateEncoders() :
            MutableLiveData<ArrayList<String>> {
        val encoders = MutableLiveData<ArrayList<String>>()
        encoders.value = formatToEncoders[format.value]
        return encoders
    }

    /**
     * Only the list is replaced. The encoder selection is left unchanged, so the caller has to
     * pick a valid entry afterwards.
     */
    fun reCalculateEncoders() {
        encoders.value = calculateEncoders().value
    }

    /**
     * Get the default sample rate given all the information from [mediaInfo]
     *
     * Iterate through encoderToSampleRates to find the closest sample rate
     * @return the sample rate closest to the input file with the chosen encoder selected
     * */
    fun getSampleRateWhenDefault(mediaInfo: MediaInformation?): String {
        // The encoder name is lower-cased before the lookup. An encoder without a restricted list
        // leads to the empty string below.
        if (encoderToSampleRates.containsKey(encoder.value!!.lowercase(Locale.getDefault()))) {
            val sampleRateList = encoderToSampleRates[encoder.value!!.lowercase(Locale.getDefault())]!!

            // Only the first stream is inspected. Missing media information, a missing stream or a
            // non-positive rate falls back to the first listed rate.
            if (mediaInfo != null && mediaInfo.streams.size > 0 && mediaInfo.streams[0].sampleRate.toLong() > 0) {
                val inputSampleRate = mediaInfo.streams[0].sampleRate.toLong()
                // With libopus and a 44100 input, the differences are 3900, 28100, 32100 and
                // 36100, so the result is 48000. The strict < means a tie keeps the rate listed
                // earlier.
                var closestSampleRate = sampleRateList[0]
                var minDiffSampleRate = Long.MAX_VALUE

                for (sampleRate in sampleRateList) {
                    // An Int minus a Long gives a Long, so the difference is compared as a Long
                    // against the running minimum.
                    val diffSampleRate = abs(sampleRate.toInt( ) - inputSampleRate)
                    if(diffSampleRate < minDiffSampleRate) {
                        closestSampleRate = sampleRate
                        minDiffSampleRate = diffSampleRate
                    }
                }

                return closestSampleRate
            } else {
                /* Default value: just take the first option */
                return sampleRateList[0]
            }
        } else {
            // An empty result here means no encoder-specific rate applies, for example with
            // libmp3lame.
            return ""
        }
    }

    /**
     * The default label always comes first. Unlike getSampleRateWhenDefault, this looks up
     * encoder.value exactly as it is, without lower-casing it.
     */
    private fun calculateSampleRates(): MutableLiveData<ArrayList<String>> {
        val sampleRates = MutableLiveData<ArrayList<String>>()
        sampleRates.value = arrayListOf()
        sampleRates.value!!.add(context.resources.getString(R.string.audio_convert_default))
        if (encoderToSampleRates.containsKey(encoder.value)) {
            sampleRates.value!!.addAll(encoderToSampleRates[encoder.value]!!)
        } else {
            sampleRates.value!!.addAll(defaultSampleRates)
        }
        return sampleRates
    }

    /**
     * Assigning a new value notifies observers. The encoder must already be updated, because the
     * list is built from it.
     */
    fun reCalculateSampleRates() {
        sampleRates.value = calculateSampleRates().value
    }

    private fun calculateChannel() : MutableLiveData<ArrayList<String>> {
        val channels = MutableLiveData<ArrayList<String>>()

        channels.value = arrayListOf()
        // AMR offers only the mono label, with no default or stereo option. The format is
        // lower-cased with Locale.ROOT, so "AMR" and "amr" both match.
        if (format.value!!.lowercase(Locale.ROOT) == "amr") {
            channels.value!!.add(context.resources.getString(R.string.audio_convert_monotone))
        } else {
            channels.value!!.add(context.resources.getString(R.string.audio_convert_default))
            channels.value!!.add(context.resources.getString(R.string.audio_convert_monotone))
            channels.value!!.add(context.resources.getString(R.string.audio_convert_stereo))
        }
        return channels
    }

    /**
     * Call this after format changes. The channel selection itself is not reset here.
     */
    fun reCalculateChannel() {
        channels.value = calculateChannel().value
    }
}
