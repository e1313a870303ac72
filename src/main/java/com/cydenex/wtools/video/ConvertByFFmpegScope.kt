/*
 * Carries the inputs of one video-to-GIF conversion in the coroutine context. convertVideoToGif
 * puts a ConvertByFFmpegScope into the context and runs convertByFFmpegCoroutine inside it. The
 * top-level wrappers below pull that element out of any scope within it, hand it to a helper class
 * and invoke that helper at once. The wrappers therefore work only from coroutines running inside
 * that context.
 */
package com.cydenex.wtools.video

import android.content.Context
import android.net.Uri
import com.cydenex.wtools.models.GifResultItem
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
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
    /**
     * Serves both as the key given to the element and as the key for looking it up.
     */
    companion object Key : CoroutineContext.Key<ConvertByFFmpegScope>
}

/**
 * Throws a NullPointerException when called from a scope that carries no ConvertByFFmpegScope.
 */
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
    // withContext adds the element without changing the dispatcher, and coroutines started inside
    // inherit it. It returns once convertByFFmpegCoroutine and any children of this scope finish.
    withContext(scope) {
        convertByFFmpegCoroutine(
            fragment, useCacheFile, tmpFile, context, uri,
            pipeForProbe, pureFilename, sessionFolder, fileName,
            pipe, threadPoolContext
        )
    }
}

/**
 * Each wrapper builds its helper from the element in coroutineScope's context and returns whatever
 * the helper's invoke returns.
 */
fun writeUriToTmpFile(coroutineScope: CoroutineScope, fragment: VideoToGifFragment, tmpFile: String) =
    WriteUriToTmpFile(coroutineScope.conversion)()

fun deleteProbePipe(coroutineScope: CoroutineScope, fragment: VideoToGifFragment) =
    DeleteProbePipe(coroutineScope.conversion)()

fun deleteTmpOrPipe(coroutineScope: CoroutineScope, fragment: VideoToGifFragment) =
    DeleteTmpOrPipe(coroutineScope.conversion)()

/**
 * The result item and command are passed on unchanged, together with the element.
 */
fun runFfmpegCommand(
    coroutineScope: CoroutineScope, fragment: VideoToGifFragment, currentGifResItem: GifResultItem, fullCmd: String
) = RunFfmpegCommand(coroutineScope.conversion, currentGifResItem, fullCmd)()

fun deleteTmpOrPipeAfterConvert(coroutineScope: CoroutineScope, fragment: VideoToGifFragment) =
    DeleteTmpOrPipeAfterConvert(coroutineScope.conversion)()

fun updateGifResult(
    coroutineScope: CoroutineScope, fragment: VideoToGifFragment, currentGifResItem: GifResultItem,
    ffmpegRc: Int, destPath: String
) = UpdateGifResult(coroutineScope.conversion, currentGifResItem, ffmpegRc, destPath)()

fun createReversedAndCombinedGif(
    coroutineScope: CoroutineScope, fragment: VideoToGifFragment, destPath: String, width: Long, height: Long
) = CreateReversedAndCombinedGif(coroutineScope.conversion, destPath, width, height)()
