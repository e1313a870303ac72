/*
 * Runs one permission request for a caller and reports back whether everything was granted,
 * judging by the real grant state rather than the dialog's answers.
 */
package com.cydenex.wtools.utils

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

/**
 * Requests the permissions of its intent from the system. It answers RESULT_OK when one of them
 * stays refused, which closes the caller, and RESULT_CANCELED once all are granted.
 */
class PermissionsActivity : AppCompatActivity() {

    companion object {
        const val PERMISSIONS_EXTRA: String = "permissions.requested"
    }

    /**
     * Read from the intent on each use; a missing extra throws.
     */
    private val permissions: ArrayList<String>
        get() = intent.getStringArrayListExtra(PERMISSIONS_EXTRA)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated screen keeps waiting for the request already shown.
        if (savedInstanceState == null) {
            // Request code 0 is never checked in the result.
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 0)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Checks the permissions again rather than reading grantResults, so permissions granted
        // before the request count as well.
        setResult(if (PermissionsChecker(this).lacksPermissions(this.permissions)) RESULT_OK else RESULT_CANCELED)
        finish()
    }
}
