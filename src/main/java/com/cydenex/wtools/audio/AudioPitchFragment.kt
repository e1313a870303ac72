/*
 * Lets the user pick audio files, choose a pitch shift from a grid, and convert each file with
 * FFmpeg into a new session folder, reporting progress through view models shared across the
 * activity. Picked URIs come back through onActivityResult into AudioUtils.getAudioData, and the
 * uriList observer then enables submit. Submit runs asyncConvert, which names one output file per
 * URI, appends a record to mResList and hands it to convertByFFmpeg. That method streams the input
 * through FFmpeg pipes on a small thread pool and reports each final status through
 * AudioUtils.updateUIWhenFinishOne. mResList is the list passed to the AudioUtils helpers and
 * reposted to resList, so those helpers and this fragment share the same records.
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
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS
import com.arthenica.mobileffmpeg.FFmpeg
import com.arthenica.mobileffmpeg.FFprobe
import com.cydenex.wtools.R
import com.cydenex.wtools.models.AudioResultMetaData
import com.cydenex.wtools.models.ProcessingStatus
import com.cydenex.wtools.utils.AudioUtils
import com.cydenex.wtools.utils.FfmpegUtils
import com.cydenex.wtools.utils.FileUtils
import com.cydenex.wtools.utils.setGridViewHeightBasedOnChildren
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AudioPitchFragment : Fragment() {
    val TAG = "AudioPitchFragment"

    /**
     * These view models are scoped to the activity, so their values are shared with the input and
     * output screens this fragment navigates to.
     */
    private lateinit var audioPitchViewModel: AudioPitchViewModel
    private lateinit var audioInputViewModel: AudioInputViewModel
    private lateinit var audioOutputViewModel: AudioOutputViewModel

    private lateinit var pitchAdapter: ButtonAdapter

    /**
     * Holds one record per output file started from this fragment; its records are changed in
     * place and the list is reposted to resList after changes.
     */
    val mResList = ArrayList<AudioResultMetaData>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.audio_pitch_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()
    }

    /**
     * This must run after the view exists because every widget lookup uses requireView(), which is
     * why it is called from onViewCreated.
     */
    private fun initializeUi() {
        audioPitchViewModel = ViewModelProviders.of(requireActivity()).get(
            AudioPitchViewModel::class.java
        )

        audioInputViewModel =
            ViewModelProviders.of(requireActivity()).get(AudioInputViewModel::class.java)

        audioOutputViewModel =
            ViewModelProviders.of(requireActivity()).get(AudioOutputViewModel::class.java)

        initOutputWidgetUI()

        // Set up observes
        audioInputViewModel.uriList.observe(viewLifecycleOwner, Observer {
            // With nothing selected, submit is disabled, so asyncConvert never starts on an empty
            // list through the button.
            if (it.size == 0) {
                requireView().findViewById<TextView>(R.id.btn_view_selected_files).apply {
                    text = getString(R.string.input_selected_files_none)
                    isEnabled = false
                }

                requireView().findViewById<Button>(R.id.btn_submit).apply {
                    isEnabled = false
                }
            } else {
                requireView().findViewById<TextView>(R.id.btn_view_selected_files).apply {
                    text = getString(R.string.input_selected_files_num, it.size)
                    isEnabled = true
                }

                requireView().findViewById<Button>(R.id.btn_submit).apply {
                    isEnabled = true
                }
            }
        })

        audioOutputViewModel.resList.observe(viewLifecycleOwner, Observer {
            if (it.size != 0) {
                // The label counts only succeeded records against the total, so 2 succeeded out of
                // 5 shows "2/5", with failed and running files counted only in the total.
                val finishedSize = it.filter { ele ->
                    ele.status == ProcessingStatus.ProcessingSucceeded
                }.size
                requireView().findViewById<TextView>(R.id.btn_view_converted_files).apply {
                    text = getString(
                        R.string.audio_pitch_tuned_files_num,
                        "$finishedSize/${it.size}"
                    )
                    isEnabled = true
                }
            } else {
                requireView().findViewById<TextView>(R.id.btn_view_converted_files).apply {
                    text = getString(R.string.audio_pitch_tuned_files_none)
                    isEnabled = false
                }
            }
        })

        // Both pitchList and pitch must already hold values here, or the non-null assertions
        // throw. A tap posts the new pitch, which conversions read when they build names and
        // filters.
        pitchAdapter = ButtonAdapter(
            requireContext(),
            audioPitchViewModel.pitchList.value!!,
            audioPitchViewModel.pitch.value!!
        ) { select ->
            audioPitchViewModel.pitch.postValue(select)
        }
        requireView().findViewById<GridView>(R.id.gv_pitch_list).adapter = pitchAdapter
        // Sizing is posted so that it runs after the grid has been laid out with its adapter.
        requireView().findViewById<GridView>(R.id.gv_pitch_list).post {
            requireView().findViewById<GridView>(R.id.gv_pitch_list).setGridViewHeightBasedOnChildren()
        }

        requireView().findViewById<TextView>(R.id.btn_view_selected_files).setOnClickListener {
            findNavController().navigate(R.id.action_AudioPitchFragment_to_AudioInputFragment)
        }

        requireView().findViewById<Button>(R.id.btn_file_picker).setOnClickListener {
            // The current selection is cleared before the picker opens, so a new pick replaces the
            // old list instead of adding to it.
            audioInputViewModel.uriList.postValue(ArrayList<Uri>())
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "*/*"
            // The request code reaches onActivityResult, which passes it with the result to
            // AudioUtils.getAudioData.
            startActivityForResult(intent, 10087)
        }

        requireView().findViewById<Button>(R.id.btn_submit).setOnClickListener {
            // This assumes uriList holds a value; the button is only enabled by the observer once
            // the list is non-empty.
            Log.i(TAG, "uriList size is ${audioInputViewModel.uriList.value!!.size}")
            asyncConvert(requireContext())
        }

        requireView().findViewById<TextView>(R.id.btn_view_converted_files).setOnClickListener {
            findNavController().navigate(R.id.action_AudioPitchFragment_to_AudioOutputFragment)
        }
    }

    /**
     * The output widgets are shared layout pieces, so their texts are set to the pitch wording
     * here before any observer updates them.
     */
    private fun initOutputWidgetUI() {
        requireView().findViewById<TextView>(R.id.lbl_step_output).apply {
            text = getString(R.string.step_3)
        }
        requireView().findViewById<Button>(R.id.btn_submit).apply {
            text = getString(R.string.audio_pitch_start_tuning_pitch)
        }
        requireView().findViewById<TextView>(R.id.btn_view_converted_files).apply {
            text = getString(R.string.audio_pitch_tuned_files_none)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i(TAG, "requestCode is ${requestCode}")
        AudioUtils.getAudioData(
            requestCode, resultCode, data,
            TAG, audioInputViewModel, audioOutputViewModel, mResList
        )
    }

    private fun asyncConvert(context: Context) {
        // At most three files are probed and converted at the same time. Each submit creates its
        // own pool, whose threads end once it has no more work.
        val threadPoolContext = FfmpegUtils.newThreadPoolContext(3, "ThreadPoolForConverting")
        // Every submit writes into a fresh session folder, and the output view model keeps its
        // path.
        val sessionFolder = FileUtils.getSessionFolder()
        audioOutputViewModel.storedFolder = sessionFolder
        File(sessionFolder).mkdirs()
        for (uri: Uri in audioInputViewModel.uriList.value!!) {
            // A URI whose file name cannot be resolved is skipped, with no record and no
            // conversion.
            FileUtils.getFileNameFromUri(context, uri)?.let {
                // The name is split at the last dot. For example, "a.b.MP3" gives base "a.b" and
                // suffix "MP3"; a name with no dot is all base, with an empty suffix.
                var baseName = it.substringBeforeLast(".")
                val suffix = it.substringAfterLast(".", "")
                // A name such as ".mp3" has an empty base and becomes "Untitled".
                if (baseName == "") {
                    baseName = "Untitled"
                }
                // The pitch is appended to the base, so "song.MP3" with pitch -2 becomes
                // "song-2.mp3".
                val fileName =
                    baseName + "${audioPitchViewModel.pitch.value!!}." + suffix.lowercase(
                        Locale.getDefault()
                    )
                // The new file holds the name, so a later input with the same name gets another.
                val outFilePath =
                    FileUtils.getNewNameIfConflict(sessionFolder + File.separator + fileName)
                        .also { path -> File(path).createNewFile() }

                // The record starts with the planned name, which is then replaced by the name
                // actually chosen after conflict handling.
                var audioResultMetaData = AudioResultMetaData(uri, AudioUtils.getAudioMetaDataFromUri(context, uri), fileName)
                audioResultMetaData.apply {
                    this.status = ProcessingStatus.ProcessingNotStarted
                    this.fileName = outFilePath.substring(outFilePath.lastIndexOf(File.separator) + 1)
                }
                mResList.add(audioResultMetaData)

                // This returns at once; all probing and converting happens in coroutines, so the
                // loop starts every file without waiting.
                convertByFFmpeg(context, uri, threadPoolContext, audioResultMetaData, it, outFilePath)
            }
        }
    }

    /**
     * Probing and converting each read the input once, so two separate pipes are registered and
     * filled by writers running alongside the readers.
     */
    private fun convertByFFmpeg(
        context: Context,
        uri: Uri,
        threadPoolContext: ExecutorCoroutineDispatcher,
        audioResultMetaData: AudioResultMetaData,
        fileName: String,
        outFilePath: String
    ) {
        val filePathInMediaProbe = Config.registerNewFFmpegPipe(context)
        val filePath = Config.registerNewFFmpegPipe(context)
        Log.i(
            TAG,
            "File path is $filePath, File name is $fileName"
        )
        // Each write can only progress as FFprobe or FFmpeg reads the matching pipe, so writers
        // run on IO while the readers run on the pool.
        CoroutineScope(Dispatchers.IO).launch {
            FileUtils.writeUriToFile(context, uri, filePathInMediaProbe, TAG)
            FileUtils.writeUriToFile(context, uri, filePath, TAG)
        }

        CoroutineScope(threadPoolContext).launch {
            val mediaInfo = FFprobe.getMediaInformation(filePathInMediaProbe)
            // Try to delete media probe file for space.
            withContext(Dispatchers.IO) {
                File(filePathInMediaProbe).delete()
            }

            // With no media information or no streams the file is marked failed and no FFmpeg
            // run starts; the second pipe is opened and dropped so that its writer ends.
            if ((mediaInfo?.streams?.size ?: 0) <= 0) {
                Log.e(
                    TAG,
                    "Convert $fileName to $outFilePath execution failed with mediaInfo.streams.size <= 0."
                )
                AudioUtils.updateUIWhenFinishOne(
                    context, ProcessingStatus.ProcessingFailed,
                    audioResultMetaData, fileName, outFilePath, TAG,
                    audioOutputViewModel, mResList
                )
                withContext(Dispatchers.IO) {
                    FileInputStream(filePath).close()
                    File(filePath).delete()
                }
                return@launch
            }

            // The highest sample rate among the streams is used, so streams at 44100 and 48000
            // give 48000; streams with no rate are ignored and the value stays 0 if none has one.
            var sampleRate = 0L
            for (stream in mediaInfo.streams) {
                if (stream?.sampleRate != null && stream!!.sampleRate!!.toLong() > sampleRate) {
                    sampleRate = stream!!.sampleRate!!.toLong()
                }
            }

            //  charFreq = rootFreq * 1.059463^steps
            val steps = audioPitchViewModel.pitch.value!!.toInt()
            // For 2 steps, charFreq is about 1.122462 and speed about 0.890899. asetrate raises
            // both pitch and speed by charFreq, aresample returns to the original rate, and atempo
            // slows playback back to the original length.
            val charFreq = 1.059463.pow(steps.toDouble())
            val speed = 1 / charFreq
            val audioFilter = "asetrate=$sampleRate*$charFreq,aresample=" + sampleRate + ",atempo=" + speed
            // "-y" lets FFmpeg overwrite the empty placeholder file created in asyncConvert.
            var cmd = arrayOf("-y", "-i", filePath, "-af", audioFilter, outFilePath)

            Log.i(
                TAG,
                "Current cmd is ${cmd.joinToString(" ")}"
            )
            audioOutputViewModel.resList.postValue(mResList)
            val rc = withContext(threadPoolContext) {
                // The status is changed on the shared record in place, then the same list is
                // reposted so observers recount it.
                audioResultMetaData.status = ProcessingStatus.ProcessingOnGoing
                audioOutputViewModel.resList.postValue(mResList)
                var rc = FFmpeg.execute(cmd)

                // Try to delete input pipe file for space.
                withContext(Dispatchers.IO) {
                    File(filePath).delete()
                }

                // A cancelled run is treated like success here and is not retried; only other
                // failures get a second attempt.
                if (rc != RETURN_CODE_SUCCESS && rc != RETURN_CODE_CANCEL) {
                    // Retry once through a new pipe, copying the video stream as is.
                    val pipeTry2 = Config.registerNewFFmpegPipe(context)
                    cmd =
                        arrayOf("-y", "-i", pipeTry2, "-af", audioFilter, "-vcodec", "copy", outFilePath)
                    Log.i(TAG, "Update cmd to ${cmd.joinToString(" ")}")
                    CoroutineScope(Dispatchers.IO).launch {
                        FileUtils.writeUriToFile(context, uri, pipeTry2, TAG)
                    }
                    rc = FFmpeg.execute(cmd)

                    // Try to delete input pipe file for space.
                    withContext(Dispatchers.IO) {
                        File(pipeTry2).delete()
                    }
                }

                rc
            }
            // The final report runs on the main thread; on failure the last FFmpeg output is
            // logged before the status is recorded.
            withContext(Dispatchers.Main) {
                if (rc != RETURN_CODE_SUCCESS && rc != RETURN_CODE_CANCEL) {
                    Log.e(
                        TAG,
                        "Convert $fileName to $outFilePath execution failed with rc=$rc."
                    )
                    Config.printLastCommandOutput(Log.INFO)
                }
                // The return code is mapped to a processing status, so success, cancel and failure
                // each reach the output list.
                AudioUtils.updateUIWhenFinishOne(
                    context, FfmpegUtils.ffmpegReturnCodeToConvertStatus(rc),
                    audioResultMetaData, fileName, outFilePath, TAG,
                    audioOutputViewModel, mResList
                )
            }
        }
    }
}
