/*
 * Opens the file browser on a temporary folder and reads each row's two text lines through the
 * adapter. Files show their size in MB and their extension, and folders show how many entries they
 * hold. A dot file appears only once the show-hidden preference is on.
 */
package com.cydenex.wtools.filebrowser

import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import com.cydenex.wtools.R
import com.cydenex.wtools.utils.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileBrowserActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    private fun rows(list: ListView) = (0 until list.adapter.count).map {
        // A null convertView builds each row fresh, including rows that are not on screen.
        val row = list.adapter.getView(it, null, list)
        row.findViewById<TextView>(android.R.id.text1).text.toString() + " | " +
                row.findViewById<TextView>(android.R.id.text2).text
    }

    private fun open(): ListView {
        val intent = Intent().putExtra("filebrowser.expected_folder_path", folder.root.path)
        return Robolectric.buildActivity(FileBrowserActivity::class.java, intent).setup().get()
            .findViewById(R.id.lv_files)
    }

    @Test
    fun listsTheFolderAndEntersSubFolders() {
        // 1572864 bytes is 1.5 × 1048576, shown as "1.50 MB".
        folder.newFile("song.mp3").writeBytes(ByteArray(1572864))
        folder.newFile(".hidden").writeText("x")
        val sub = folder.newFolder("sub")
        File(sub, "a.gif").writeText("a")
        File(sub, "b.gif").writeText("b")

        val list = open()
        // The dot file is left out while the preference is off.
        assertEquals(listOf("song.mp3 | 1.50 MB mp3", "sub | 2 files"), rows(list))

        // Position 1 is the folder; clicking it lists its entries in the same list view.
        list.performItemClick(null, 1, 0)
        // One-byte files round down to "0.00 MB".
        assertEquals(listOf("a.gif | 0.00 MB gif", "b.gif | 0.00 MB gif"), rows(list))

        PreferenceUtils.setShowHiddenFiles(RuntimeEnvironment.getApplication(), true)
        // The preference takes effect in a newly opened browser; for ".hidden" the text after the
        // dot shows as its type.
        assertEquals(".hidden | 0.00 MB hidden", rows(open())[0])
    }
}
