/*
 * Lets the user pick videos, preview the first one in a looping player, optionally set a clip
 * range and a speed factor, and convert each picked file to GIF. The picker result goes through
 * VideoUtils.getVideoData into videoInputViewModel.uriList, whose observer shows or hides the
 * preview and enables or disables submit. Submit first validates the text fields into clipStart,
 * clipEnd and accelerate, then asyncConvert creates a session folder and launches
 * convertVideoToGif once per file on a shared pool. CreateReversedGif and CreateCombinedGif make
 * extra GIFs from a finished GIF, insert result items into mResList and post it to
 * gifOutputViewModel.resList, which drives the result list adapter.
 */
package com.cydenex.wtools.video

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.cydenex.wtools.R
import com.cydenex.wtools.models.GifItemStruct
import com.cydenex.wtools.models.GifResultItem
import com.cydenex.wtools.models.ProcessingStatus
import com.cydenex.wtools.utils.FfmpegUtils
import com.cydenex.wtools.utils.FileUtils
import com.cydenex.wtools.utils.GifUtils
import com.cydenex.wtools.utils.VideoUtils
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.launch

class VideoToGifFragment : Fragment() {

    val TAG = "VideoToGifFragment"
    lateinit var gifOutputViewModel: GifOutputViewModel
    private lateinit var videoInputViewModel: VideoInputViewModel
    private lateinit var gifResultRecyclerViewAdapter: GifResultRecyclerViewAdapter
    /**
     * Result items for the reversed and combined GIFs; postValue hands over this same list object,
     * so the LiveData and the adapter hold it rather than a copy.
     */
    val mResList = ArrayList<GifResultItem>();

    /**
     * Clip bounds in seconds, parsed from the start and end fields; null means that bound was not
     * given or the advanced panel was hidden at submit.
     */
    var clipStart: Float? = null
    var clipEnd: Float? = null
    /**
     * Speed factor, either null or within roughly 0.1 to 10 after
     * checkAndSetAccelerationParameters has accepted it.
     */
    var accelerate: Float? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.video_to_gif_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeUi()
    }

    private fun initializeUi() {
        // Both view models are scoped to the activity, so their LiveData outlives this fragment's
        // view and is the same instance for any other fragment of that activity.
        videoInputViewModel =
            ViewModelProviders.of(requireActivity()).get(VideoInputViewModel::class.java)
        gifOutputViewModel =
            ViewModelProviders.of(requireActivity()).get(GifOutputViewModel::class.java)

        //Initialize the player view for preview
        val mc = MediaController(requireContext())
        requireView().findViewById<VideoView>(R.id.video_input_preview).setMediaController(mc)
        //Loop the preview once it is prepared
        requireView().findViewById<VideoView>(R.id.video_input_preview)
            .setOnPreparedListener(PreparedLoopListener)

        //when clicking the file selection button border, trigger file selecting
        requireView().findViewById<Button>(R.id.btn_file_picker)
            .setOnClickListener {
                // Clearing the list first makes the observer hide the preview and disable submit
                // until the picker result posts a new list.
                videoInputViewModel.uriList.postValue(arrayListOf())
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "*/*"
                // onActivityResult hands this request code, the result code and the data to
                // VideoUtils.getVideoData.
                startActivityForResult(intent, 10087)
            }

        //Monitor the videoInputViewModel
        videoInputViewModel.uriList.observe(viewLifecycleOwner, Observer {
            // Empty list: nothing to preview or convert. Otherwise only the first URI is
            // previewed, though asyncConvert converts every URI in the list.
            if (it.size == 0) {
                requireView().findViewById<VideoView>(R.id.video_input_preview).visibility =
                    View.GONE
                requireView().findViewById<Button>(R.id.btn_submit).isEnabled = false
            } else {
                requireView().findViewById<VideoView>(R.id.video_input_preview).visibility =
                    View.VISIBLE

                requireView().findViewById<VideoView>(R.id.video_input_preview).setVideoURI(it[0])
                requireView().findViewById<VideoView>(R.id.video_input_preview).start()

                requireView().findViewById<Button>(R.id.btn_submit).isEnabled = true
            }
        })

        //Initialize the resultRecyclerViewAdapter
        gifResultRecyclerViewAdapter = GifResultRecyclerViewAdapter(
            requireContext(),
            gifOutputViewModel.resList.value!!
        )
        // Swaps in the current list and redraws every row. value!! means a null posted to resList
        // would throw here.
        gifOutputViewModel.resList.observe(viewLifecycleOwner, Observer {
            gifResultRecyclerViewAdapter.resList = gifOutputViewModel.resList.value!!
            gifResultRecyclerViewAdapter.notifyDataSetChanged()
            requireView().findViewById<RecyclerView>(R.id.gif_recycler_view).invalidate()
        })
        requireView().findViewById<RecyclerView>(R.id.gif_recycler_view).layoutManager =
            LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.gif_recycler_view).adapter =
            gifResultRecyclerViewAdapter

        requireView().findViewById<Button>(R.id.btn_submit).setOnClickListener {
            //Log the number of selected files
            Log.i(TAG, "uriList size is ${videoInputViewModel.uriList.value!!.size}" )

            // Validation fills clipStart, clipEnd and accelerate; conversion starts only when all
            // checks pass.
            if(checkAndSetParameters()){
                asyncConvert(requireContext())
            }
        }

        // Fires after asyncConvert posts the session folder of a new batch.
        gifOutputViewModel.storedFolder.observe(viewLifecycleOwner, OutFolderObserver(this))

        requireView().findViewById<Button>(R.id.btn_advanced_option)
            .setOnClickListener {
                // Panel visibility matters beyond looks, because checkAndSetClipParameters ignores
                // the clip fields whenever this panel is hidden.
                if (requireView().findViewById<LinearLayout>(R.id.ll_wrap_advanced).visibility == View.GONE) {
                    requireView().findViewById<Button>(R.id.btn_advanced_option).text =
                        this.getString(R.string.audio_convert_hide_advanced_option)
                    requireView().findViewById<LinearLayout>(R.id.ll_wrap_advanced).visibility =
                        View.VISIBLE
                } else {
                    requireView().findViewById<Button>(R.id.btn_advanced_option).text =
                        this.getString(R.string.audio_convert_show_advanced_option)
                    requireView().findViewById<LinearLayout>(R.id.ll_wrap_advanced).visibility =
                        View.GONE
                }
            }

        // Writes the current playback position in the "%.3f" seconds form that
        // checkAndSetClipParameters parses back with toFloatOrNull.
        requireView().findViewById<Button>(R.id.btnSetStartTime).setOnClickListener {
            requireView().findViewById<EditText>(R.id.startTime).setText(
                getCurrentPositionStrFromVideoView(requireView().findViewById<VideoView>(R.id.video_input_preview))
            )
        }

        requireView().findViewById<Button>(R.id.btnSetEndTime).setOnClickListener {
            requireView().findViewById<EditText>(R.id.endTime).setText(
                getCurrentPositionStrFromVideoView(requireView().findViewById<VideoView>(R.id.video_input_preview))
            )
        }
    }

    private fun getCurrentPositionStrFromVideoView(videoView: VideoView): String {
        val currentPosition = videoView.currentPosition.toFloat()
        // Milliseconds to seconds with three decimals, e.g. 12345 ms gives "12.345", with a point
        // whatever the locale, as the clip fields are read.
        return String.format(Locale.ROOT, "%.3f", currentPosition / 1000)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i(TAG, "requestCode is $requestCode")
        VideoUtils.getVideoData(requestCode, resultCode, data, TAG, videoInputViewModel)
    }

    /**
     * Both bounds are reset first, so values from an earlier submit never carry over. A blank
     * field leaves its bound null, an unparseable one shows the error and returns false, and equal
     * bounds pass. For example, start "5" and end "2.5" fail because 5 > 2.5.
     */
    private fun checkAndSetClipParameters(): Boolean {
        clipStart = null
        clipEnd = null
        requireView().findViewById<TextView>(R.id.lbl_clip_error).visibility = View.GONE

        // With the panel hidden, both bounds stay null even if the fields hold text.
        if (requireView().findViewById<LinearLayout>(R.id.ll_wrap_advanced).visibility != View.VISIBLE) {
            return true
        }


        val clipStartStr = requireView().findViewById<EditText>(R.id.startTime).text.toString()

        if (!clipStartStr.isBlank()) {
            clipStart = clipStartStr.toFloatOrNull()
            if (clipStart == null) {
                requireView().findViewById<TextView>(R.id.lbl_clip_error).visibility = View.VISIBLE
                // Returns before the end field is read, so clipEnd stays null in this case.
                return false
            }
        }

        val clipEndStr = requireView().findViewById<EditText>(R.id.endTime).text.toString()

        if (!clipEndStr.isBlank()) {
            clipEnd = clipEndStr.toFloatOrNull()
            if (clipEnd == null) {
                requireView().findViewById<TextView>(R.id.lbl_clip_error).visibility = View.VISIBLE
                return false
            }
        }

        if (clipStart != null && clipEnd != null) {
            if (clipStart!! > clipEnd!!) {
                requireView().findViewById<TextView>(R.id.lbl_clip_error).visibility = View.VISIBLE
                return false
            }
        }

        return true
    }

    /**
     * Unlike the clip fields, this field is read whether or not the advanced panel is visible.
     */
    private fun checkAndSetAccelerationParameters(): Boolean {
        accelerate = null
        requireView().findViewById<TextView>(R.id.lbl_acceleration_error).visibility = View.GONE


        val accelerationStr = requireView().findViewById<EditText>(R.id.accelerationParameter).text.toString()

        if (accelerationStr.isBlank()) {
            return true
        } else {
            accelerate = accelerationStr.toFloatOrNull()
            if (accelerate == null) {
                requireView().findViewById<TextView>(R.id.lbl_acceleration_error).visibility =
                    View.VISIBLE
                return false
            } else if (accelerate!! < 0.099f || accelerate!! > 10.001f) {
                accelerate = null
                requireView().findViewById<TextView>(R.id.lbl_acceleration_error).visibility =
                    View.VISIBLE
                return false
            }
        }

        return true
    }

    private fun checkAndSetParameters(): Boolean {
        // The && short-circuits: if the clip check fails, the acceleration field is not validated,
        // and accelerate and its error label keep their state from the previous submit.
        return checkAndSetClipParameters() && checkAndSetAccelerationParameters()
    }

    private fun asyncConvert(context: Context) {
        //Manage ThreadPool for convert operation
        // Each submit creates its own pool, whose threads end once it has no more work. At most
        // three files of that batch convert at the same time.
        val threadPoolContext = FfmpegUtils.newThreadPoolContext(3, "ThreadPoolForConverting")

        // The folder is posted for the observer and then created on disk. Every file of this batch
        // writes into it.
        val sessionFolder = FileUtils.getSessionFolder()
        gifOutputViewModel.storedFolder.postValue(sessionFolder)
        File(sessionFolder).mkdirs()
        // Submit is only enabled for a non-empty list, which the !! relies on. URIs whose file
        // name cannot be resolved are skipped without any message.
        videoInputViewModel.uriList.value!!.forEach { uri ->
            val fileName = FileUtils.getFileNameFromUri(context, uri)
            if (fileName != null) {
                // A name like ".mp4" has an empty base, which becomes "Untitled". A name with no
                // dot is all base.
                val pureFilename = fileName.substringBeforeLast(".")
                    .let { if (it == "") "Untitled" else it }

                // useCacheFile is always true from here, so convertByFFmpeg never takes its pipe
                // branch on this path.
                this.convertByFFmpeg(
                    context,
                    true,
                    uri,
                    threadPoolContext,
                    fileName,
                    pureFilename,
                    sessionFolder
                )
            }
        }
    }

    /**
     * Prepares the input for one file and launches its conversion on the pool. With useCacheFile
     * it only computes a cache path, via getNewNameIfConflict, and leaves both pipe strings empty.
     * Otherwise it registers two FFmpeg pipes, each fed with a full copy of the URI by its own IO
     * coroutine, and leaves filePath empty. It returns at once; convertVideoToGif runs later on
     * threadPoolContext and receives the fragment itself.
     */
    private fun convertByFFmpeg(
        context: Context,
        useCacheFile: Boolean,
        uri: Uri,
        threadPoolContext: ExecutorCoroutineDispatcher,
        fileName: String,
        pureFilename: String,
        sessionFolder: String
    ) {
        var filePath = ""
        var pipeForProbe = ""
        var pipe = ""
        if (useCacheFile) {
            val cacheFolder = FileUtils.getCacheFolder(context)
            File(cacheFolder).mkdirs()
            filePath = cacheFolder + File.separator + fileName
            filePath = FileUtils.getNewNameIfConflict(filePath)
            Log.i(TAG, "File path is $filePath, File name is $fileName")
        } else {
            // Two pipes are needed because a pipe can be read only once, and the probe and the
            // conversion each need the whole stream.
            pipeForProbe = Config.registerNewFFmpegPipe(context)
            pipe = Config.registerNewFFmpegPipe(context)
            Log.i(TAG, "File path is $pipe, File name is $fileName")

            //Use coroutine to write to file, it will continue and read from pipe even if pipe has not been filled first
            CoroutineScope(Dispatchers.IO).launch {
                FileUtils.writeUriToFile(context, uri, pipeForProbe, TAG)
            }
            CoroutineScope(Dispatchers.IO).launch {
                FileUtils.writeUriToFile(context, uri, pipe, TAG)
            }
        }

        // Each file gets its own coroutine, so up to the pool size of files run at the same time
        // while asyncConvert returns immediately.
        CoroutineScope(threadPoolContext).launch {
            convertVideoToGif(
                this@VideoToGifFragment,
                useCacheFile,
                filePath,
                context,
                uri,
                pipeForProbe,
                pureFilename,
                sessionFolder,
                fileName,
                pipe,
                threadPoolContext
            )
        }
    }

    /**
     * Writes "<pureFilename>-<reversed suffix>.gif" into the session folder by running FFmpeg's
     * reverse filter over the source GIF, then sets the item status from the return code and
     * updates the UI. FFmpeg.execute blocks until FFmpeg exits, so this must run off the main
     * thread. The cmd string is only logged; the real run passes an argument array, so quotes or
     * spaces in paths need no escaping.
     */
    fun CreateReversedGif(
        originGifPath: String,
        pureFilename: String,
        sessionFolder: String,
        newWidth: Long,
        newHeight: Long
    ) {
        val titleSuffix = this.getString(R.string.gif_sequence_reversed)
        val title = pureFilename + "-" + titleSuffix + ".gif"
        val filePath = sessionFolder + File.separator + title
        val filePathConfirmed = FileUtils.getNewNameIfConflict(filePath)

        //Generate cmd
        var cmd = "-y"
        cmd += " -i '" + originGifPath + "'"
        cmd += " -vf reverse"
        cmd += " '" + filePathConfirmed + "'"
        Log.i(TAG, "Current cmd for reversed gif is $cmd")

        //Generate private gifItemStruct for gifResultItem 1
        val uri = Uri.fromFile(File(originGifPath))
        val privateGifItemStruct = GifItemStruct(
            title,
            titleSuffix,
            filePathConfirmed,
            newWidth,
            newHeight
        )
        val gifResultItem = GifResultItem(uri, privateGifItemStruct)
        gifResultItem.status = ProcessingStatus.ProcessingNotStarted
        gifResultItem.gifItemStruct.filePath = filePathConfirmed
        // The title follows the final file name, so a name changed by getNewNameIfConflict shows
        // up in the list.
        gifResultItem.gifItemStruct.title = filePathConfirmed.substring(
            filePathConfirmed.lastIndexOf(File.separator) + 1
        )
        // With an empty list the item goes to index 0; otherwise it goes to index 1, just after
        // the first entry. For example, with 3 items it becomes the second.
        mResList.add(if (mResList.size < 1) 0 else 1, gifResultItem)
        // The item is posted as on-going before FFmpeg runs, so the list shows it while the
        // reverse is in progress.
        gifResultItem.status = ProcessingStatus.ProcessingOnGoing
        gifOutputViewModel.resList.postValue(mResList)

        val rc = FFmpeg.execute(arrayOf("-y", "-i", originGifPath, "-vf", "reverse", filePathConfirmed))
        gifResultItem.status = FfmpegUtils.ffmpegReturnCodeToConvertStatus(rc)

        GifUtils.updateUIWhenFinishOneGif(
            gifResultItem, gifOutputViewModel, mResList,
            filePathConfirmed, title, TAG
        )
    }

    /**
     * Builds a forward-then-backward GIF in three blocking FFmpeg runs. The first copies the
     * source with -loop -1, which disables looping. The second reverses that copy. The third joins
     * both through the concat protocol with -loop 0, which loops forever. Each step runs only if
     * the previous one returned success, and temp files are deleted whatever the outcome.
     */
    fun CreateCombinedGif(
        originGifPath: String,
        pureFilename: String,
        sessionFolder: String,
        newWidth: Long,
        newHeight: Long
    ) {
        //Generate two gif file's name
        val titleSuffix = this.getString(R.string.gif_sequence_combined)
        val title = pureFilename + "-" + titleSuffix + ".gif"
        val filePath = sessionFolder + File.separator + title
        val filePathConfirmed = FileUtils.getNewNameIfConflict(filePath)

        //Several processes, there will be temp file
        val filePathTemp1 = sessionFolder + File.separator + title + "t1.gif"
        // Temp names are appended to the full title, so a title T.gif gives T.gift1.gif and
        // T.gift2.gif in the session folder.
        val filePathTemp1Confirmed = FileUtils.getNewNameIfConflict(filePathTemp1)
        val filePathTemp2 = sessionFolder + File.separator + title + "t2.gif"
        val filePathTemp2Confirmed = FileUtils.getNewNameIfConflict(filePathTemp2)

        //Generate cmd
        var cmd1 = "-y"
        cmd1 += " -i '" + originGifPath + "'"
        cmd1 += " -loop -1"
        cmd1 += " '" + filePathTemp1Confirmed + "'"

        var cmd2 = "-y"
        cmd2 += " -i '" + filePathTemp1Confirmed + "'"
        cmd2 += " -vf reverse"
        cmd2 += " '" + filePathTemp2Confirmed + "'"

        var cmd3 = "-y"
        cmd3 += " -i 'concat:" + filePathTemp1Confirmed + "|" + filePathTemp2Confirmed + "'"
        cmd3 += " -loop 0"
        cmd3 += " '" + filePathConfirmed + "'"

        Log.i(TAG, "Current cmd1 for combined gif is $cmd1")
        Log.i(TAG, "Current cmd2 for combined gif is $cmd2")
        Log.i(TAG, "Current cmd3 for combined gif is $cmd3")
        var rc = FFmpeg.execute(arrayOf("-y", "-i", originGifPath, "-loop", "-1", filePathTemp1Confirmed))
        if (rc == Config.RETURN_CODE_SUCCESS) {
            rc = FFmpeg.execute(arrayOf("-y", "-i", filePathTemp1Confirmed, "-vf", "reverse", filePathTemp2Confirmed))
        }
        // rc3 holds the concat result, or the first failing code when an earlier step failed. That
        // value sets the item status.
        var rc3 = if (rc == Config.RETURN_CODE_SUCCESS) {
            FFmpeg.execute(
                arrayOf(
                    "-y", "-i", "concat:" + filePathTemp1Confirmed + "|" + filePathTemp2Confirmed,
                    "-loop", "0", filePathConfirmed
                )
            )
        } else {
            rc
        }

        //Remove temp file
        FileUtils.deleteFileIfExist(filePathTemp1Confirmed)
        // Deletion happens before the result item exists, so only the final GIF is left on disk.
        FileUtils.deleteFileIfExist(filePathTemp2Confirmed)

        //Generate private gifItemStruct for gifResultItem 2
        val uri = Uri.fromFile(File(originGifPath))
        val privateGifItemStruct = GifItemStruct(
            title,
            titleSuffix,
            filePathConfirmed,
            newWidth,
            newHeight
        )
        val gifResultItem = GifResultItem(uri, privateGifItemStruct)
        gifResultItem.status = ProcessingStatus.ProcessingNotStarted
        gifResultItem.gifItemStruct.filePath = filePathConfirmed
        gifResultItem.gifItemStruct.title = filePathConfirmed.substring(
            filePathConfirmed.lastIndexOf(File.separator) + 1
        )
        // With fewer than 2 items the entry goes to index 0; otherwise it goes to index 2. With
        // fewer than 2 items this index would be out of range, which the check avoids.
        mResList.add(if (mResList.size < 2) 0 else 2, gifResultItem)
        gifResultItem.status = ProcessingStatus.ProcessingOnGoing
        // Unlike the reversed GIF, this item is posted only after all FFmpeg steps have finished,
        // so it never appears in the list as in progress.
        gifOutputViewModel.resList.postValue(mResList)

        //Set convert status
        gifResultItem.status = FfmpegUtils.ffmpegReturnCodeToConvertStatus(rc3)

        //update UI
        GifUtils.updateUIWhenFinishOneGif(
            gifResultItem, gifOutputViewModel, mResList,
            filePathConfirmed, title, TAG
        )
    }
}
