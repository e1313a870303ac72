/*
 * Checks permissions against the current grants and starts PermissionsActivity to ask for them.
 * The answer arrives in the calling activity's onActivityResult.
 */
package com.cydenex.wtools.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

class PermissionsChecker(private val context: Context) {

    /**
     * True when any of the permissions is not granted.
     */
    fun lacksPermissions(permissions: ArrayList<String>): Boolean {
        // An empty list gives false, since any finds no match.
        return permissions.any {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Starts PermissionsActivity, which asks the system for the permissions and answers the
     * caller under requestCode.
     */
    fun startActivityForResult(activity: Activity, requestCode: Int, permissions: ArrayList<String>) {
        val intent = Intent(activity, PermissionsActivity::class.java)
        intent.putStringArrayListExtra(PermissionsActivity.PERMISSIONS_EXTRA, permissions)
        // The result comes back to activity itself, not to a fragment, under requestCode.
        activity.startActivityForResult(intent, requestCode)
    }
}
