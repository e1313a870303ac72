/*
 * Turns a folder's entries into FileModels and shows them in a two-line list. Each row has the
 * name above either a folder's entry count or a file's size and extension. Tapping a folder
 * rebuilds the list in place through showFolder, so no earlier folder is kept and back leaves the
 * screen.
 */
package com.cydenex.wtools.filebrowser

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.cydenex.wtools.R
import com.cydenex.wtools.models.FileModel
import com.cydenex.wtools.models.FileType
import com.cydenex.wtools.utils.PreferenceUtils

import java.io.File

/**
 * Lists the folder given as "filebrowser.expected_folder_path"; tapping a folder lists that
 * folder. Names starting with "." show only while the hidden-files setting is on.
 */
class FileBrowserActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_browser)
        // The folder path extra is required; the !! throws without it.
        showFolder(intent.getStringExtra("filebrowser.expected_folder_path")!!)
    }

    private fun showFolder(folderPath: String) {
        val showHiddenFiles = PreferenceUtils.getShowHiddenFiles(this)
        // An unreadable path or a plain file makes listFiles return null, which gives an empty
        // list. Sorting uses plain string order, so B comes before a.
        val fileModels = (File(folderPath).listFiles() ?: arrayOf())
            .filter { showHiddenFiles || !it.name.startsWith(".") }
            .sortedBy { it.name }
            .map {
                if (FileType.getFileType(it) == FileType.FOLDER) {
                    // Folders carry no size; an unreadable folder counts 0 entries.
                    FileModel(it.path, FileType.FOLDER, it.name, 0.0, subFiles = it.listFiles()?.size ?: 0)
                } else {
                    // Bytes to MB: 1572864 bytes gives 1.5.
                    FileModel(it.path, FileType.FILE, it.name, it.length() / 1024.0 / 1024.0, it.extension)
                }
            }

        val listView = findViewById<ListView>(R.id.lv_files)
        listView.adapter = object : ArrayAdapter<FileModel>(
            this, android.R.layout.simple_list_item_2, android.R.id.text1, fileModels
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // The base view fills text1 from toString, and this code then overwrites it with
                // the name.
                val view = super.getView(position, convertView, parent)
                val fileModel = fileModels[position]
                view.findViewById<TextView>(android.R.id.text1).text = fileModel.name
                view.findViewById<TextView>(android.R.id.text2).text =
                    if (fileModel.fileType == FileType.FOLDER) {
                        getString(R.string.file_browser_folder_info, fileModel.subFiles)
                    } else {
                        getString(R.string.file_browser_file_info, fileModel.sizeInMB, fileModel.extension)
                    }
                return view
            }
        }
        // Taps on files do nothing.
        listView.setOnItemClickListener { _, _, position, _ ->
            if (fileModels[position].fileType == FileType.FOLDER) {
                showFolder(fileModels[position].path)
            }
        }
    }
}
