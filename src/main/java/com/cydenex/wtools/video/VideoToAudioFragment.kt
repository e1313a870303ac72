/*
 * Extracts the audio track from one or more picked videos with FFmpeg and shows progress as files
 * finish. Picked URIs are held in an activity-scoped VideoInputViewModel, whose observer drives
 * the preview and the submit button; submitting starts one coroutine per file on a shared
 * three-thread pool. Each coroutine feeds its input either through a cached copy (for .mov) or
 * through two FFmpeg pipes, probes it, picks stream copy or MP3 re-encoding, and runs FFmpeg.
 * Results are collected in mResList, which is posted to AudioOutputViewModel; its observer here
 * updates the button that leads to the output screen.
 */
package com.cydenex.wtools.video

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController

import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.arthenica.mobileffmpeg.FFprobe
import com.arthenica.mobileffmpeg.MediaInformation
import com.cydenex.wtools.R
import com.cydenex.wtools.audio.AudioOutputViewModel
import com.cydenex.wtools.models.AudioResultMetaData
import com.cydenex.wtools.models.ProcessingStatus
import com.cydenex.wtools.utils.AudioUtils
import com.cydenex.wtools.utils.FfmpegUtils
import com.cydenex.wtools.utils.FileUtils
import com.cydenex.wtools.utils.VideoUtils

import java.io.File
import java.io.FileInputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Widgets are looked up through requireView(), so every UI step runs only after onViewCreated has
 * an attached view.
 */
class VideoToAudioFragment : Fragment() {
    val TAG = "VideoToAudioFragment"
    private lateinit var videoInputViewModel: VideoInputViewModel
    private lateinit var audioOutputViewModel: AudioOutputViewModel
    /**
     * One list shared by all conversion coroutines; the same instance is posted to
     * audioOutputViewModel.resList each time, so entries added or changed later show up on the
     * next post.
     */
    val mResList = ArrayList<AudioResultMetaData>()

    /**
     * Only inflates the layout; wiring the widgets waits for onViewCreated, because requireView()
     * would fail here.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.video_to_audio_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()
    }

    /**
     * Static texts are set first, then both view models are taken from the activity scope, so the
     * output fragment navigated to below sees the same resList and storedFolder.
     */
    private fun initializeUi() {
        initOutputWidgetUI()

        videoInputViewModel =
            ViewModelProviders.of(requireActivity()).get(VideoInputViewModel::class.java)
        audioOutputViewModel =
            ViewModelProviders.of(requireActivity()).get(AudioOutputViewModel::class.java)

        val mediaController = MediaController(this.requireContext())
        requireView().findViewById<VideoView>(R.id.video_input_preview).setMediaController(mediaController)
        requireView().findViewById<VideoView>(R.id.video_input_preview).setOnPreparedListener(PreparedLoopListener)


        // An empty selection hides the preview and disables submit; otherwise the label shows the
        // count and the first URI plays, e.g. picking 3 videos shows 3 and previews it[0].
        videoInputViewModel.uriList.observe(viewLifecycleOwner, Observer {
            if (it.size == 0) {
                requireView().findViewById<TextView>(R.id.lbl_input_info).text = getString(
                    R.string.input_selected_files_none
                )
                requireView().findViewById<VideoView>(R.id.video_input_preview).visibility = View.GONE
                requireView().findViewById<Button>(R.id.btn_submit).isEnabled = false
            } else {
                requireView().findViewById<TextView>(R.id.lbl_input_info).text = getString(
                    R.string.video_input_selected_files_num,
                    it.size
                )
                requireView().findViewById<VideoView>(R.id.video_input_preview).visibility = View.VISIBLE
                requireView().findViewById<VideoView>(R.id.video_input_preview).setVideoURI(it[0])
                requireView().findViewById<VideoView>(R.id.video_input_preview).start()


                requireView().findViewById<Button>(R.id.btn_submit).isEnabled = true
            }
        })

        // The label shows succeeded over total, e.g. 2 successes among 3 entries gives "2/3"; an
        // empty list disables the button.
        audioOutputViewModel.resList.observe(viewLifecycleOwner, Observer {
            if (it.size != 0) {
                val successNum = it.count { elm -> elm.status == ProcessingStatus.ProcessingSucceeded }
                requireView().findViewById<TextView>(R.id.btn_view_converted_files).text =
                    getString(R.string.video_to_audio_extracted_files_num, "$successNum/${it.size}")

                requireView().findViewById<TextView>(R.id.btn_view_converted_files).isEnabled = true
            } else {
                requireView().findViewById<TextView>(R.id.btn_view_converted_files).text =
                    getString(R.string.video_to_audio_extracted_files_none)

                requireView().findViewById<TextView>(R.id.btn_view_converted_files).isEnabled = false
            }
        })

        // Each new pick first clears the current selection; the picked files come back through
        // onActivityResult with request code 10087.
        requireView().findViewById<Button>(R.id.btn_file_picker)
            .setOnClickListener { _ ->
                //initiate the selection of multiple files on click

                videoInputViewModel.uriList.postValue(ArrayList<Uri>())
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "*/*"
                startActivityForResult(intent, 10087)
            }

        // The button is enabled only by the uriList observer after a non-empty list, which the
        // non-null assertions below rely on.
        requireView().findViewById<Button>(R.id.btn_submit)
            .setOnClickListener { _ ->
                Log.i(TAG, "uriList size is ${videoInputViewModel.uriList.value!!.size}")

                asyncConvert(requireContext())
            }

        requireView().findViewById<TextView>(R.id.btn_view_converted_files)
            .setOnClickListener { _ ->
                findNavController().navigate(R.id.action_VideoToAudioFragment_to_AudioOutputFragment)
            }
    }

    private fun initOutputWidgetUI() {
        requireView().findViewById<TextView>(R.id.lbl_step_output).text = getString(R.string.step_2)
        requireView().findViewById<Button>(R.id.btn_submit).text = getString(R.string.video_to_audio_start_extracting)
        requireView().findViewById<TextView>(R.id.btn_view_converted_files).text = getString(R.string.video_to_audio_extracted_files_none)
    }

    /**
     * The request code, result code and data are handed on unchanged to VideoUtils.getVideoData
     * together with the input view model.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i(TAG, "requestCode is ${requestCode}")
        VideoUtils.getVideoData(requestCode, resultCode, data, TAG, videoInputViewModel)
    }

    /**
     * Launches one conversion per URI and returns at once, without waiting for any of them.
     */
    private fun asyncConvert (context: Context) {

        // At most three files are probed and converted at once; the other files' coroutines wait
        // for a free thread. The pool's threads end once it has no more work.
        val threadPoolContext = FfmpegUtils.newThreadPoolContext(3, "ThreadPoolForConverting")

        // One new output folder per run; its path is stored before any conversion starts so the
        // output screen can find it.
        val sessionFolder = FileUtils.getSessionFolder()
        audioOutputViewModel.storedFolder = sessionFolder
        File(sessionFolder).mkdirs()

        // A URI whose name cannot be read, or reduces to "." or "..", is skipped without adding a
        // result entry.
        videoInputViewModel.uriList.value!!.forEach { uri ->
            val fullInputFilePath = FileUtils.getFileNameFromUri(context, uri)
                ?.substringAfterLast(File.separatorChar)
                ?.takeUnless { it == "." || it == ".." }
            // The text after the last dot is the extension; a name with no dot has none. The base
            // name falls back to "Untitled" when it is empty, e.g. for ".mp4".
            if (fullInputFilePath != null) {
                //For output filename
                val inputPureFileName = fullInputFilePath.substringBeforeLast(".").ifEmpty { "Untitled" }

                val extName = fullInputFilePath.substringAfterLast(".", "")
                // Example: "Clip.Final.MOV" gives base "Clip.Final" and extension "MOV", which
                // matches case-insensitively and selects the cache-file path; "clip.mp4" uses the
                // pipes.
                if (extName.equals("mov", ignoreCase = true)) {
                    convertByFFmpeg(context, true, uri, threadPoolContext, fullInputFilePath, inputPureFileName, sessionFolder)
                }
                else {
                    convertByFFmpeg(context, false, uri, threadPoolContext, fullInputFilePath, inputPureFileName, sessionFolder)
                }
            }
        }
    }

    /**
     * Two input modes: with useCacheFile the URI is copied into the cache folder and that file is
     * both probed and converted; otherwise two pipes each receive a full copy of the URI, one for
     * FFprobe and one for FFmpeg. Only the paths of the chosen mode are filled; the others stay
     * empty.
     */
    private fun convertByFFmpeg (context: Context, useCacheFile: Boolean, uri: Uri, threadPoolContext: ExecutorCoroutineDispatcher, fileName: String, pureFilename: String, sessionFolder: String) {

        var fileInCacheFolderPath = ""
        var fileForProbe = ""
        var filePathForFFmpeg = ""

        if (useCacheFile) {
            val cacheFolder = FileUtils.getCacheFolder(context)
            File(cacheFolder).mkdirs()

            fileInCacheFolderPath = cacheFolder + File.separator + fileName
            // A same-named file already in the cache gets a new name rather than being
            // overwritten.
            fileInCacheFolderPath = FileUtils.getNewNameIfConflict(fileInCacheFolderPath)

            Log.i(TAG, "File path is ${fileInCacheFolderPath}, File name is ${fileName}")
        }
        else {
            // The stream is read twice, so it needs two pipes; each is written with its own full
            // copy of the input.
            fileForProbe = Config.registerNewFFmpegPipe(context)
            filePathForFFmpeg = Config.registerNewFFmpegPipe(context)
            Log.i(TAG, "File path is ${filePathForFFmpeg}, File name is ${fileName}")

            // Feed the input into both pipes: one for probing, one for converting
            CoroutineScope(Dispatchers.IO).launch {

                // Written in the same order as they are read below: the probe pipe first, then the
                // conversion pipe.
                FileUtils.writeUriToFile(context, uri, fileForProbe, TAG)
                FileUtils.writeUriToFile(context, uri, filePathForFFmpeg, TAG)

            }
        }

        CoroutineScope(threadPoolContext).launch {
            val mediaInfo: MediaInformation?
            if (useCacheFile) {
                // The copy is written completely before probing starts, on the IO dispatcher
                // rather than a pool thread.
                withContext(Dispatchers.IO) {
                    File(fileInCacheFolderPath).createNewFile()
                    FileUtils.writeUriToFile(context, uri, fileInCacheFolderPath, TAG)
                }

                mediaInfo = FFprobe.getMediaInformation(fileInCacheFolderPath)
            }
            else {
                // After probing, the probe pipe is no longer needed and is deleted.
                mediaInfo = FFprobe.getMediaInformation(fileForProbe)

                withContext(Dispatchers.IO) {
                    File(fileForProbe).delete()
                }
            }

            // Missing media information gives an empty encoder and so an empty format, which
            // selects MP3 re-encoding below.
            val encoder = mediaInfo?.let { AudioUtils.getEncoderFromMediaInfo(it) } ?: ""
            val audioFormat = AudioUtils.getFormatByEncoder(encoder)

            Log.i(TAG, "Encoder is ${encoder}, Format is ${audioFormat}")

            //Information gathered

            //start to convert the file

            val format = if (audioFormat == "") " -f mp3 -vn " else " -vn -acodec copy "
            // A known format keeps the stream as it is under that extension; e.g. a format of
            // "m4a" gives "name.m4a" with "-acodec copy", while "" gives "name.mp3" with "-f mp3".
            val extName = if (audioFormat == "") "mp3" else audioFormat
            val outputName = "${pureFilename}.${extName}"
            var outputFilePath = sessionFolder + File.separator + outputName
            // The new file holds the name, so an input converted at the same time gets another.
            outputFilePath = synchronized(this@VideoToAudioFragment) {
                FileUtils.getNewNameIfConflict(outputFilePath).also { File(it).createNewFile() }
            }



            val currentAudioResult = AudioResultMetaData(uri, AudioUtils.getAudioMetaDataFromUri(context, uri), outputName)
            currentAudioResult.status = ProcessingStatus.ProcessingNotStarted
            // Takes the name actually reserved above, which can differ from outputName after a
            // conflict rename.
            currentAudioResult.fileName = outputFilePath.substring(outputFilePath.lastIndexOf(File.separator)+1) //in case rename to (1)
            // Added on the main thread, where the list is read, one conversion at a time.
            withContext(Dispatchers.Main) { mResList.add(currentAudioResult) }
            // With no media information or no streams the temporary input is deleted here before
            // returning, because the cleanup after FFmpeg is never reached; a pipe is opened and
            // dropped first, so that its writer ends.
            if ((mediaInfo?.streams?.size ?: 0) <= 0) {
                Log.e(TAG, "Convert $fileName to $outputFilePath execution failed with mediaInfo.streams.size <= 0.")
                AudioUtils.updateUIWhenFinishOne(context, ProcessingStatus.ProcessingFailed, currentAudioResult, fileName, outputFilePath, TAG, audioOutputViewModel, mResList)
                //the file getting streams failed

                withContext (Dispatchers.IO) {
                    //Delete those files from the cache folder
                    if (useCacheFile) {
                        File(fileInCacheFolderPath).delete()
                    }
                    else {
                        FileInputStream(filePathForFFmpeg).close()
                        File(filePathForFFmpeg).delete()
                    }
                }

                return@launch
            }

            val fileNameToFFmpegToConvert = if (useCacheFile) fileInCacheFolderPath else filePathForFFmpeg
            // Only logged; FFmpeg is run with cmdArgs, where e.g. " -vn -acodec copy " trimmed and
            // split gives "-vn", "-acodec", "copy".
            val cmd = "-y -i '" + fileNameToFFmpegToConvert + "' " + format + " '" + outputFilePath + "'"
            // Passed as separate arguments so quotes or spaces in file names stay intact
            val cmdArgs = arrayOf("-y", "-i", fileNameToFFmpegToConvert) + format.trim().split(" ") + outputFilePath

            Log.i(TAG, "Current cmd is ${cmd}")

            // Posts the entry in its not-started state before conversion begins.
            audioOutputViewModel.resList.postValue(mResList)
            // Runs on the same three-thread pool; rc is FFmpeg's return code, used below for the
            // status.
            val rc = withContext(threadPoolContext) {
                //This is where the extracting of video to audio is happening
                //It is running on another thread from threadPoolContext
                currentAudioResult.status = ProcessingStatus.ProcessingOnGoing
                audioOutputViewModel.resList.postValue(mResList)
                FFmpeg.execute(cmdArgs)
            }

            // The temporary input is removed whatever rc is.
            withContext (Dispatchers.IO) {
                //Delete those files from the cache folder

                if (useCacheFile) {
                    File(fileInCacheFolderPath).delete()
                }
                else {
                    File(filePathForFFmpeg).delete()
                }
            }

            withContext (Dispatchers.Main) {
                // A cancelled run is not logged as an error; both success and cancel still go
                // through the status mapping.
                if (rc != Config.RETURN_CODE_SUCCESS &&
                    rc != Config.RETURN_CODE_CANCEL){
                    Log.e(TAG, "Convert $fileName to $outputFilePath execution failed with rc=$rc.")
                    Config.printLastCommandOutput(Log.INFO)
                }

                val status = FfmpegUtils.ffmpegReturnCodeToConvertStatus(rc)
                // Reports this file's final status with the shared result list and the output view
                // model.
                AudioUtils.updateUIWhenFinishOne(context, status, currentAudioResult, fileName, outputFilePath, TAG, audioOutputViewModel, mResList)
            }



        }
    }
}
