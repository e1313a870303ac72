/*
 * Opens the file browser at the view model's stored output folder when the output folder label is
 * tapped.
 */
package com.cydenex.wtools.video

import android.content.Intent
import android.view.View
import com.cydenex.wtools.filebrowser.FileBrowserActivity

class OutFolderClickListener(private val observer: OutFolderObserver) : View.OnClickListener {
    override fun onClick(v: View?) {
        val it = observer.fragment
        val convertTargetDirViewIntent = Intent(it.requireContext(), FileBrowserActivity::class.java)
        // The path is read at click time, so it follows later changes to the stored folder.
        convertTargetDirViewIntent.putExtra(
            "filebrowser.expected_folder_path",
            it.gifOutputViewModel.storedFolder.value!!
        )
        it.startActivity(convertTargetDirViewIntent)
    }
}
