package com.cydenex.wtools.video

import android.content.Context
import android.net.Uri
import com.cydenex.wtools.models.GifResultItem
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * The inputs of one video-to-GIF conversion. It travels in the conversion's coroutine context, so
 * conversions running at once each reach their own through the coroutine scope they are in.
 */
class ConvertByFFmpegScope(
    val fragment: VideoToGifFragment,
    val useCacheFile: Boolean,
    val tmpFile: String,
    val context: Context,
    val uri: Uri,
    val pipeForProbe: String,
    val pureFilename: String,
    val sessionFolder: String,
    val fileName: String,
    val pipe: String
) : AbstractCoroutineContextElement(ConvertByFFmpegScope) {
    companion object Key : CoroutineContext.Key<ConvertByFFmpegScope>
}

private val CoroutineScope.conversion: ConvertByFFmpegScope
    get() = coroutineContext[ConvertByFFmpegScope]!!

/**
 * Converts one video to a GIF (and its reversed and combined copies) through
 * convertByFFmpegCoroutine, with the conversion's inputs in its coroutine context.
 */
suspend fun convertVideoToGif(
    fragment: VideoToGifFragment,
    useCacheFile: Boolean,
    tmpFile: String,
    context: Context,
    uri: Uri,
    pipeForProbe: String,
    pureFilename: String,
    sessionFolder: String,
    fileName: String,
    pipe: String,
    threadPoolContext: ExecutorCoroutineDispatcher
) {
    val scope = ConvertByFFmpegScope(
        fragment, useCacheFile, tmpFile, context, uri, pipeForProbe, pureFilename, sessionFolder, fileName, pipe
    )
    withContext(scope) {
        convertByFFmpegCoroutine(
            fragment, useCacheFile, Ref.ObjectRef<String>().apply { element = tmpFile }, context, uri,
            Ref.ObjectRef<String>().apply { element = pipeForProbe }, pureFilename, sessionFolder, fileName,
            Ref.ObjectRef<String>().apply { element = pipe }, threadPoolContext
        )
    }
}

fun convertByFFmpeg1(coroutineScope: CoroutineScope, fragment: VideoToGifFragment, tmpFile: Ref.ObjectRef<String>) =
    WriteUriToTmpFile(coroutineScope.conversion)()

fun convertByFFmpeg2(coroutineScope: CoroutineScope, fragment: VideoToGifFragment) =
    DeleteProbePipe(coroutineScope.conversion)()

fun convertByFFmpeg3(coroutineScope: CoroutineScope, fragment: VideoToGifFragment) =
    DeleteTmpOrPipe(coroutineScope.conversion)()

fun convertByFFmpegRc(
    coroutineScope: CoroutineScope, fragment: VideoToGifFragment, currentGifResItem: GifResultItem, fullCmd: String
) = RunFfmpegCommand(coroutineScope.conversion, currentGifResItem, fullCmd)()

fun convertByFFmpeg4(coroutineScope: CoroutineScope, fragment: VideoToGifFragment) =
    DeleteTmpOrPipeRetry(coroutineScope.conversion)()

fun convertByFFmpeg5(
    coroutineScope: CoroutineScope, fragment: VideoToGifFragment, currentGifResItem: GifResultItem,
    ffmpegRc: Int, destPath: Ref.ObjectRef<String>
) = UpdateGifResult(coroutineScope.conversion, currentGifResItem, ffmpegRc, destPath)()

fun convertByFFmpeg6(
    coroutineScope: CoroutineScope, fragment: VideoToGifFragment, destPath: Ref.ObjectRef<String>, width: Long, height: Long
) = CreateReversedAndCombinedGif(
    coroutineScope.conversion, destPath,
    Ref.LongRef().apply { element = width }, Ref.LongRef().apply { element = height }
)()
