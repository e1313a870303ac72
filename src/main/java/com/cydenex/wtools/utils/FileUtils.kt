package com.cydenex.wtools.utils

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.util.Log

import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FileUtils {
    companion object {
        fun getSessionFolder() : String {
            val dirPath = Environment.getExternalStorageDirectory().toString() + ConstStrings.CydenexRootFolderName
            // One folder per calendar day, named yyyyMMdd in the default locale, under Cydenex on
            // external storage. The directory is not created here.
            val dayFolderName = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
            return dirPath + File.separator + dayFolderName
        }

        fun getCacheFolder(context: Context) : String {
            val dirPath = context.cacheDir.toString()
            // Same daily yyyyMMdd folder, but under the app cache directory. It is not created
            // here either.
            val dayFolderName = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
            return dirPath + File.separator + dayFolderName
        }

        /**
         *  get new file name if name exist.(xxx.png -> xxx(1).png; then xxx(2).png, up to xxx(99).png)
         * */
        fun getNewNameIfConflict(name: String) : String {
            var newName = name
            // The extension starts at the last dot of the file's own name; with no dot there, the
            // number goes at the end (xxx -> xxx(1)).
            val dot = newName.lastIndexOf(".").takeIf { it > newName.lastIndexOf(File.separator) } ?: newName.length
            val tmpPrefix = newName.substring(0, dot)
            val postfix = newName.substring(dot)
            var iter = 1
            // Each try replaces the previous suffix instead of stacking it: a.png, then a(1).png,
            // then a(2).png. After a(99).png the loop stops and returns that name even if the file
            // exists.
            while (File(newName).exists() && iter < 100) {
                newName = tmpPrefix + "(${iter})" + postfix
                iter += 1
            }
            return newName
        }

        fun deleteFileIfExist(filePath: String?) {
            if (filePath == null) {
                return
            }

            val file = File(filePath)

            if (file.exists()) {
                file.delete()
            }
        }

        fun writeUriToFileInternal(context: Context, uri: Uri, pipe: String) {
            val stream = context.contentResolver.openInputStream(uri)

            // Both streams are closed however the copy ends.
            stream?.use {
                DataOutputStream(FileOutputStream(pipe)).use { fos ->
                var size : Int
                val buffer = ByteArray(65536)
                do {
                    // A read of 0 bytes writes nothing; only -1 ends the copy.
                    size = stream.read(buffer)
                    if (size > 0)
                        fos.write(buffer, 0, size)
                } while (size != -1)
                fos.flush()
                }
            }
        }

        fun writeUriToFile(context: Context, uri: Uri, pipe: String, OriginTAG: String) {
            try {
                writeUriToFileInternal(context, uri, pipe)
            } catch (e: Exception) {
                Log.e(OriginTAG, "Something wrong when write ${pipe}. exception: ${e.message}")
            }
        }

        fun getFileNameFromUri(context: Context, uri: Uri) : String? {
            // Without a cursor, the last path segment is used, so /x/y/song.mp3 gives song.mp3.
            val cursor = context.contentResolver.query(uri, null, null, null, null) ?: return uri.path?.let {
                it.substring(
                    it.lastIndexOf(File.separator) + 1)
            }
            var result: String? = null
            // An empty cursor yields null.
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
            }
            cursor.close()
            return result
        }

        fun getPathFromUri(context: Context, uri: Uri) : String? {
            val resolver = context.contentResolver
            val cursor = resolver.query(uri, null, null, null , null)
            // without a cursor, the uri path is used as is
            if (cursor == null) {
                return uri.path
            }

            var ret: String? = null

            // copy the content into a cache file named after its display name; the cursor and
            // both streams are closed however the copy ends
            cursor.use {
            if (cursor.moveToFirst()) {
                // Taking .name drops any directory parts the provider puts in the display name.
                val name = File(cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)).toString()).name
                val tmpDir = context.cacheDir.path + File.separator + "TmpAudio"
                val tmpDirFile = File(tmpDir)
                tmpDirFile.mkdirs()
                var resPath = tmpDir + File.separator + name
                resPath = getNewNameIfConflict(resPath)
                // A name such as ".." resolves outside TmpAudio. Then nothing is opened and null
                // is returned.
                val insideTmpDir = File(resPath).canonicalFile.parentFile == tmpDirFile.canonicalFile
                var stream = if (insideTmpDir) resolver.openInputStream(uri) else null

                if (stream != null) stream.use {
                    File(resPath).createNewFile()
                    DataOutputStream(FileOutputStream(resPath)).use { fos ->
                    var buffer = ByteArray(65536)
                    var size = stream.read(buffer)
                        while(size != -1) {
                            fos.write(buffer, 0, size)
                            size = stream.read(buffer)
                        }
                    fos.flush()
                    }
                    // A path is returned only after the full copy; otherwise the result stays
                    // null.
                    ret = resPath
                }
            }
            }
            return ret
        }
    }
}
