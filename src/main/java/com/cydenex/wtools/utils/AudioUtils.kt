/*
 * Reads tags and cover art from audio uris, turns an activity result into the list of input uris,
 * and records how each ffmpeg conversion ended. getAudioData clears the shared result list and
 * posts it with the new uris. updateUIWhenFinishOne later changes one entry in that same list and
 * posts the list again, so observers of the output view model see each item finish.
 */
package com.cydenex.wtools.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.MediaInformation
import com.cydenex.wtools.audio.AudioInputViewModel
import com.cydenex.wtools.audio.AudioOutputViewModel
import com.cydenex.wtools.models.AudioMetaData
import com.cydenex.wtools.models.AudioResultMetaData
import com.cydenex.wtools.models.ProcessingStatus
import java.io.File

class AudioUtils {
    companion object {
        /**
         * Keys are upper-case format names, and each list holds the ffmpeg encoder names offered
         * for that format. Several formats share an encoder.
         */
        private val formatToEncoders: Map<String, ArrayList<String>> = mapOf(
            "MP3" to arrayListOf("libmp3lame"),
            "WAV" to arrayListOf("pcm_s16le"),
            "FLAC" to arrayListOf("flac"),
            "AAC" to arrayListOf("aac", "libfdk_aac"),
            "OGG" to arrayListOf("flac", "vorbis"),
            "M4A" to arrayListOf("alac", "libfdk_aac", "aac"),
            "M4R" to arrayListOf("aac", "libfdk_aac"),
            "WMA" to arrayListOf("wmav2", "wmav1"),
            "OPUS" to arrayListOf("libopus"),
            "AIFF" to arrayListOf("pcm_s16be"),
            "MMF" to arrayListOf("adpcm_yamaha"),
            "ALAC" to arrayListOf("alac"),
            "AMR" to arrayListOf("libopencore_amrnb", "libvo_amrwbenc"),
            "EAC3" to arrayListOf("eac3"),
            "WV" to arrayListOf("wavpack"),
        )

        /**
         * Maps an ffmpeg codec name to a lower-case extension and is read only through
         * getFormatByEncoder. Two encoders may share one extension, as libmp3lame and libshine
         * both give mp3.
         */
        private val encoderToFormat: Map<String, String> = mapOf(
            "libmp3lame" to "mp3",
            "libshine" to "mp3",
            "pcm_s16le" to "wav",
            "flac" to "flac",
            "aac" to "aac",
            "libfdk_aac" to "aac",
            "vorbis" to "ogg",
            "alac" to "m4a",
            "wmav1" to "wma",
            "wmav2" to "wma",
            "libopus" to "opus",
            "pcm_s16be" to "aiff",
            "alac" to "alac",
            "libopencore_amrnb" to "amr",
            "libvo_amrwbenc" to "amr",
            "eac3" to "eac3",
            "wavpack" to "wv",
        )

        /**
         * If the uri cannot be opened, only fileName is filled and the other fields keep the
         * AudioMetaData defaults. The retriever is released either way.
         */
        fun getAudioMetaDataFromUri(context: Context, uri: Uri): AudioMetaData {
            // The retriever holds native resources, so both return paths release it. The error
            // path does so before building its result, and the normal path after every field has
            // been read.
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, uri)
            } catch (e: Exception) {
                retriever.release()
                return AudioMetaData(
                    fileName = FileUtils.getFileNameFromUri(context, uri)
                )
            }
            val embeddedPicture = retriever.embeddedPicture
            // Cover art is decoded only when the file embeds a picture, and decodeByteArray
            // returns null for bytes it cannot decode, so thumbnail may be null either way.
            val bmp = if (embeddedPicture != null) {
                BitmapFactory.decodeByteArray(embeddedPicture, 0, embeddedPicture.size)
            } else {
                null
            }
            // Duration arrives as a millisecond string and is parsed to Long. It stays null when
            // the key is missing, as do title, album and artist.
            return AudioMetaData(
                fileName = FileUtils.getFileNameFromUri(context, uri),
                title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong(),
                thumbnail = bmp
            ).also { retriever.release() }
        }

        /**
         * Acts only on a result with request code 10087, RESULT_OK and non-null data. Anything
         * else leaves resList and both view models untouched.
         */
        fun getAudioData(
            requestCode: Int,
            resultCode: Int,
            data: Intent?,
            OriginTag: String,
            audioInputViewModel: AudioInputViewModel,
            audioOutputViewModel: AudioOutputViewModel,
            // cleared and re-posted as the output list
            resList: ArrayList<AudioResultMetaData>
        ) {
            val resultUriList = arrayListOf<Uri>()
            if (requestCode == 10087 && resultCode == Activity.RESULT_OK && data != null) {
                // A single uri in data.data wins, and clipData is read only when data.data is
                // null. If neither is set, an empty uri list is still posted.
                if (data.data != null) {
                    Log.i(OriginTag, "Uri is " + data.data.toString())
                    resultUriList.add(data.data!!)
                } else if (data.clipData != null) {
                    for (i in 0 until data.clipData!!.itemCount) {
                        resultUriList.add(data.clipData!!.getItemAt(i).uri)
                    }
                }
                // Clearing before posting keeps results of the previous selection out of the
                // output list, and postValue lets this run on any thread.
                resList.clear()
                audioInputViewModel.uriList.postValue(resultUriList)
                audioOutputViewModel.resList.postValue(resList)
            }
        }

        /**
         * resList must be the list that contains audioResultMetaData, or re-posting it shows
         * observers no change.
         */
        fun updateUIWhenFinishOne(
            context: Context,
            status: ProcessingStatus, audioResultMetaData: AudioResultMetaData,
            fileName: String, outFilePath: String?, OriginTag: String,
            audioOutputViewModel: AudioOutputViewModel,
            resList: ArrayList<AudioResultMetaData>
        ) {
            audioResultMetaData.status = status
            when (status) {
                ProcessingStatus.ProcessingSucceeded -> {
                    // Success requires a non-null outFilePath, since File rejects null. The entry
                    // then points at the output file and its metadata is re-read from it, so the
                    // list shows the converted file's tags and duration.
                    val dstUri = Uri.fromFile(File(outFilePath))
                    val dstMetaData = getAudioMetaDataFromUri(context, dstUri)
                    // update data
                    audioResultMetaData.uri = dstUri
                    audioResultMetaData.metaData = dstMetaData
                    audioOutputViewModel.resList.postValue(resList)
                    // show result
                    Log.i(
                        OriginTag,
                        "Convert ${fileName} to ${outFilePath} execution completed successfully."
                    )
                }
                ProcessingStatus.ProcessingCanceled -> {
                    audioOutputViewModel.resList.postValue(resList)
                    // A canceled run may leave a partial file, so the output path is removed if it
                    // exists.
                    FileUtils.deleteFileIfExist(outFilePath)
                    Log.i(
                        OriginTag,
                        "Convert ${fileName} to ${outFilePath} execution cancelled by user."
                    )
                }
                else -> {
                    // Every other status, including ProcessingFailed, takes this path: the list is
                    // posted and any output file is removed.
                    audioOutputViewModel.resList.postValue(resList)
                    FileUtils.deleteFileIfExist(outFilePath)
                    // show result
                    Log.e(
                        OriginTag,
                        "Convert ${fileName} to ${outFilePath} execution failed with status ${status}."
                    )
                    // Writes ffmpeg's last command output to the log at INFO level, beside the
                    // error line.
                    Config.printLastCommandOutput(Log.INFO)
                }
            }
        }

        /**
         * Returns the extension for a known encoder and an empty string otherwise. For example,
         * vorbis gives ogg and an unknown name gives an empty string.
         */
        fun getFormatByEncoder(encoder: String): String {
            return if (encoderToFormat.containsKey(encoder)) {
                encoderToFormat[encoder] ?: ""
            } else ""
        }

        /**
         * Returns the codec of the first non-null stream whose type is audio and skips any other
         * streams. No streams, or no audio stream, gives an empty string.
         */
        fun getEncoderFromMediaInfo(mediaInfo: MediaInformation): String {
            if (mediaInfo.streams.size > 0) {
                for (stream in mediaInfo.streams) {
                    if (stream != null) {
                        if (stream.type != null && stream.type == "audio") {
                            return stream.codec
                        }
                    }
                }
            }
            return ""
        }
    }
}
