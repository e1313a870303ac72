/*
 * Shows the output folder label for each new path, or hides it when no friendly name can be made.
 */
package com.cydenex.wtools.video

import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.cydenex.wtools.R

class OutFolderObserver(val fragment: VideoToGifFragment) : Observer<String>{
    override fun onChanged(path: String?) {
        var friendlyPathName: String? = null
        if (path != null) {
            // Only paths under external storage get a friendly name, with the storage root swapped
            // for a localized name: root /storage/emulated/0 and path /storage/emulated/0/Gifs
            // give that name plus "/Gifs".
            val expectedRootDirPrefixPhysical = Environment.getExternalStorageDirectory().toString()
            if (path.startsWith(expectedRootDirPrefixPhysical)) {
                val suffix = path.removePrefix(expectedRootDirPrefixPhysical)
                friendlyPathName =
                    fragment.getString(R.string.sdcard_root_folder_friendly_name) + suffix
            }
        }

        if (friendlyPathName != null) {
            fragment.view!!.findViewById<TextView>(R.id.textViewViewOutFolder).text =
                fragment.getString(R.string.audio_convert_output_folder, friendlyPathName)
            fragment.view!!.findViewById<TextView>(R.id.textViewViewOutFolder).setOnClickListener(
                OutFolderClickListener(this@OutFolderObserver))
            fragment.view!!.findViewById<TextView>(R.id.textViewViewOutFolder).visibility = View.VISIBLE
        } else {
            fragment.view!!.findViewById<TextView>(R.id.textViewViewOutFolder).visibility = View.GONE
        }
    }
}
