/*
 * Gathers audio conversion choices and input files, then converts each file with ffmpeg. Five
 * option grids show lists held in AudioConvertViewModel and write the tapped choice back. Picked
 * files come through the system picker and onActivityResult into AudioInputViewModel, whose list
 * enables submit. On submit, asyncConvert makes a session folder and records an
 * AudioResultMetaData for each file. It then copies each input into a probe pipe on an IO
 * coroutine and runs convertByFFmpegBody on a pool of three threads, handing it this fragment.
 * getArgs and getExtraArgs turn choices into ffmpeg argument text.
 */
package com.cydenex.wtools.audio

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.doOnNextLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.MediaInformation
import com.cydenex.wtools.R
import com.cydenex.wtools.models.AudioResultMetaData
import com.cydenex.wtools.models.ProcessingStatus
import com.cydenex.wtools.utils.AudioUtils
import com.cydenex.wtools.utils.FfmpegUtils
import com.cydenex.wtools.utils.FileUtils
import com.cydenex.wtools.utils.setGridViewHeightBasedOnChildren
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AudioConvertFragment : Fragment() {
    /**
     * Used as the log tag, and also passed to AudioUtils.getAudioData and
     * FileUtils.writeUriToFile.
     */
    val TAG = "AudioConvertFragment"

    /**
     * All three view models come from the activity, so the input and output screens reached by
     * navigation see the same lists. They are set in initializeUi and throw if read earlier.
     */
    lateinit var audioConvertViewModel: AudioConvertViewModel
    private lateinit var audioInputViewModel: AudioInputViewModel
    lateinit var audioOutputViewModel: AudioOutputViewModel

    /**
     * Each submit appends one result per readable input. The same list is handed to
     * AudioUtils.getAudioData on every activity result.
     */
    val mResList = ArrayList<AudioResultMetaData>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.audio_convert_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()
    }

    /**
     * Needs the view, so it runs from onViewCreated; its observers are tied to viewLifecycleOwner
     * and stop with the view.
     */
    private fun initializeUi() {
        audioConvertViewModel =
            ViewModelProviders.of(requireActivity()).get(AudioConvertViewModel::class.java)
        audioInputViewModel =
            ViewModelProviders.of(requireActivity()).get(AudioInputViewModel::class.java)
        audioOutputViewModel =
            ViewModelProviders.of(requireActivity()).get(AudioOutputViewModel::class.java)

        audioInputViewModel.uriList.observe(viewLifecycleOwner, Observer {
            // With no input files, submit and the selected-files link stay disabled.
            requireView().findViewById<TextView>(R.id.btn_view_selected_files).apply {
                text = if (it.size == 0) getString(R.string.input_selected_files_none)
                else getString(R.string.input_selected_files_num, it.size)
                isEnabled = it.size != 0
            }
            requireView().findViewById<Button>(R.id.btn_submit).isEnabled = it.size != 0
        })

        audioOutputViewModel.resList.observe(viewLifecycleOwner, Observer {
            // Shows succeeded over total, for example "2/5".
            val finishedSize = it.count { ele -> ele.status == ProcessingStatus.ProcessingSucceeded }
            requireView().findViewById<TextView>(R.id.btn_view_converted_files).apply {
                text = if (it.size == 0) getString(R.string.audio_convert_converted_files_none)
                else getString(R.string.audio_convert_converted_files_num, "$finishedSize/${it.size}")
                isEnabled = it.size != 0
            }
        })

        val viewModel = audioConvertViewModel
        // A new format brings its own encoders, sample rates and channels, each reset to its first
        // entry.
        initOptionGrid(R.id.gv_format_list, viewModel.formatDestList, viewModel.format) {
            // Each reCalculate call must come before its list is read. The encoder is set before
            // sample rates are rebuilt, so the rates follow the new encoder. Every rebuilt list
            // must hold at least one entry, or the [0] read throws.
            viewModel.reCalculateEncoders()
            viewModel.encoder.value = viewModel.encoders.value!![0]
            viewModel.reCalculateSampleRates()
            viewModel.sampleRate.value = viewModel.sampleRates.value!![0]
            viewModel.reCalculateChannel()
            viewModel.channel.value = viewModel.channels.value!![0]
        }
        // Sample rates depend on the encoder, so picking one rebuilds that list.
        initOptionGrid(R.id.gv_encoder_list, viewModel.encoders, viewModel.encoder) {
            viewModel.reCalculateSampleRates()
        }
        initOptionGrid(R.id.gv_bit_rate_list, viewModel.bitRates, viewModel.bitRate) {}
        initOptionGrid(R.id.gv_sample_rate_list, viewModel.sampleRates, viewModel.sampleRate) {}
        initOptionGrid(R.id.gv_channel_list, viewModel.channels, viewModel.channel) {}

        // Toggles the advanced section; the button text then names the opposite action, hide while
        // shown and show while hidden.
        requireView().findViewById<Button>(R.id.btn_advanced_option).setOnClickListener {
            val advanced = requireView().findViewById<LinearLayout>(R.id.ll_wrap_advanced)
            val show = advanced.visibility == View.GONE
            (it as Button).text = getString(
                if (show) R.string.audio_convert_hide_advanced_option
                else R.string.audio_convert_show_advanced_option
            )
            advanced.visibility = if (show) View.VISIBLE else View.GONE
        }

        requireView().findViewById<TextView>(R.id.btn_view_selected_files).setOnClickListener {
            findNavController().navigate(R.id.action_AudioConvertFragment_to_AudioInputFragment)
        }

        requireView().findViewById<Button>(R.id.btn_file_picker).setOnClickListener {
            // The picked files come back in onActivityResult under request code 10087.
            audioInputViewModel.uriList.postValue(ArrayList<Uri>())
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            // Any MIME type, only openable content, several files allowed.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "*/*"
            startActivityForResult(intent, 10087)
        }

        requireView().findViewById<Button>(R.id.btn_submit).setOnClickListener {
            Log.i(TAG, "uriList size is ${audioInputViewModel.uriList.value!!.size}")
            asyncConvert(requireContext())
        }

        requireView().findViewById<TextView>(R.id.btn_view_converted_files).setOnClickListener {
            findNavController().navigate(R.id.action_AudioConvertFragment_to_AudioOutputFragment)
        }
    }

    /**
     * Shows the options as OptionButtons with the current choice selected, again whenever the list
     * or the choice changes; a tap stores the choice, then runs onSelect.
     */
    private fun initOptionGrid(
        gridId: Int,
        options: LiveData<ArrayList<String>>,
        option: MutableLiveData<String>,
        onSelect: () -> Unit
    ) {
        val grid = requireView().findViewById<GridView>(gridId)
        // Typed Any so that one observer serves both the option list and the choice. Both must
        // already hold values, since either one firing reads the other with !!.
        val showOptions = Observer<Any> {
            // A tap sets option.value, which runs this observer again on the main thread. The grid
            // is redrawn with the new selection before onSelect runs.
            grid.adapter = ButtonAdapter(requireContext(), options.value!!, option.value!!) { select ->
                option.value = select
                onSelect()
            }
            // A grid knows its column width once it has been laid out showing, so a hidden one
            // waits until it shows.
            grid.doOnNextLayout { grid.post { grid.setGridViewHeightBasedOnChildren() } }
        }
        // LiveData hands each new observer its current value, so the grid is drawn as soon as it
        // is observed.
        options.observe(viewLifecycleOwner, showOptions)
        option.observe(viewLifecycleOwner, showOptions)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i(TAG, "requestCode is ${requestCode}")
        // Every result, whatever its request code, is passed on with both view models and
        // mResList.
        AudioUtils.getAudioData(
            requestCode, resultCode, data,
            TAG, audioInputViewModel, audioOutputViewModel, mResList
        )
    }

    private fun asyncConvert(context: Context) {
        // At most three files are converted at the same time; the pool's threads end once it has
        // no more work.
        val threadPoolContext = FfmpegUtils.newThreadPoolContext(3, "ThreadPoolForConverting")
        // A fresh session folder for each submit, also recorded as storedFolder on the output view
        // model.
        val sessionFolder = FileUtils.getSessionFolder()
        audioOutputViewModel.storedFolder = sessionFolder
        File(sessionFolder).mkdirs()
        // The format label, lowercased, becomes the extension; for example, MP3 gives mp3.
        val extension = audioConvertViewModel.format.value!!.lowercase(Locale.getDefault())
        for (uri: Uri in audioInputViewModel.uriList.value!!) {
            // Inputs whose file name cannot be read are skipped and get no result entry.
            FileUtils.getFileNameFromUri(context, uri)?.let {
                // Drops only the last extension: song.flac gives song, and a.b.wav gives a.b. A
                // name without a dot stays whole, and .flac gives an empty name, which becomes
                // Untitled.
                val baseName = it.substringBeforeLast(".").ifEmpty { "Untitled" }
                // The new file holds the name, so a later input with the same name gets another.
                val outFilePath =
                    FileUtils.getNewNameIfConflict(sessionFolder + File.separator + "$baseName.$extension")
                        .also { path -> File(path).createNewFile() }
                // The stored output name is the part of the path after its last separator, for
                // example song.mp3.
                val audioResultMetaData = AudioResultMetaData(
                    uri, AudioUtils.getAudioMetaDataFromUri(context, uri),
                    outFilePath.substring(outFilePath.lastIndexOf(File.separator) + 1)
                )
                mResList.add(audioResultMetaData)

                // convertByFFmpegBody probes pipeForProbe before it feeds pipe itself.
                val pipeForProbe = Config.registerNewFFmpegPipe(context)
                val pipe = Config.registerNewFFmpegPipe(context)
                // The copy runs on its own IO coroutine, apart from the pool, so it does not wait
                // for a pool thread.
                CoroutineScope(Dispatchers.IO).launch {
                    FileUtils.writeUriToFile(context, uri, pipeForProbe, TAG)
                }
                // The last argument, it, is the input's file name from getFileNameFromUri.
                CoroutineScope(threadPoolContext).launch {
                    convertByFFmpegBody(
                        this@AudioConvertFragment, pipeForProbe, pipe, outFilePath,
                        threadPoolContext, audioResultMetaData, context, uri, it
                    )
                    // Only the probe pipe is deleted here, and only after convertByFFmpegBody
                    // returns.
                    File(pipeForProbe).delete()
                }
            }
        }
    }

    /**
     * "-<key> <value>" for a chosen value. The "default" label gives nothing, except for "ar",
     * which then takes the encoder's sample rate closest to the input's, if it has a list.
     */
    fun getArgs(key: String, value: String?, mediaInfo: MediaInformation?): String {
        // Labels are compared with the current string resources. For example, getArgs("ab",
        // "128k", info) gives "-ab 128k", the stereo label under "ac" gives "-ac 2", and the
        // default label under "ab" gives an empty string.
        val arg = when (value) {
            null -> ""
            getString(R.string.audio_convert_default) ->
                if (key == "ar") audioConvertViewModel.getSampleRateWhenDefault(mediaInfo) else ""
            getString(R.string.audio_convert_monotone) -> "1"
            getString(R.string.audio_convert_stereo) -> "2"
            else -> value
        }
        // An empty value drops the key as well, so no bare -key reaches the command. The same
        // holds when getSampleRateWhenDefault returns an empty string.
        return if (arg == "") "" else "-$key $arg"
    }

    /**
     * What ffmpeg needs beyond the chosen options to write this format with this encoder: a muxer
     * for extensions it doesn't know, the single channel that MMF holds, and the flag of an
     * experimental encoder. It comes last, so it overrides the chosen channels.
     */
    fun getExtraArgs(format: String, encoder: String): String {
        // The first match wins, so format checks beat the encoder: MMF with vorbis gives only -ac
        // 1, and M4R with any encoder gives -f ipod.
        return when {
            format == "M4R" || format == "ALAC" -> "-f ipod"
            format == "MMF" -> "-ac 1"
            encoder == "vorbis" -> "-strict experimental"
            else -> ""
        }
    }
}
