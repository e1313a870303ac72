/*
 * Each tool, opened without storage permissions, starts a permission screen for a result. Each
 * test runs that screen, answers its system request as granted or denied, and returns the screen's
 * result code to the tool. A refusal must close every tool; a grant must keep the tool open with
 * both permissions held.
 */
package com.cydenex.wtools.utils

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.cydenex.wtools.audio.AudioConvertActivity
import com.cydenex.wtools.audio.AudioPitchActivity
import com.cydenex.wtools.video.VideoToAudioActivity
import com.cydenex.wtools.video.VideoToGifActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {

    private val permissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /** Opens the tool, answers its permission screen as the user did and returns the tool. */
    private fun openAndAnswer(tool: Class<out Activity>, grant: Boolean): Activity {
        // No permissions are granted beforehand, so setup starts the permission request.
        val activity = Robolectric.buildActivity(tool, Intent().putExtra("FeatureName", "tool")).setup().get()
        val request = shadowOf(activity).nextStartedActivityForResult
        // All four tools must use the same request code.
        assertEquals(10086, request.requestCode)

        val screen = Robolectric.buildActivity(PermissionsActivity::class.java, request.intent).setup().get()
        // The screen asks the system for both permissions, in this order.
        assertEquals(permissions.toList(), shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
        // The grant is also made at the application, because the later check reads the real
        // permission state, not the callback's answer.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        screen.onRequestPermissionsResult(0, permissions, intArrayOf(result, result))
        // The screen closes itself after either answer.
        assertTrue(screen.isFinishing)

        // Hands the screen's result code back to the tool with no data intent.
        shadowOf(activity).receiveResult(request.intent, shadowOf(screen).resultCode, null)
        return activity
    }

    @Test
    fun refusedPermissionClosesEachTool() {
        for (tool in listOf(
            AudioConvertActivity::class.java, AudioPitchActivity::class.java,
            VideoToGifActivity::class.java, VideoToAudioActivity::class.java
        )) {
            assertTrue(tool.name, openAndAnswer(tool, grant = false).isFinishing)
        }
    }

    @Test
    fun grantedPermissionKeepsTheToolOpen() {
        val activity = openAndAnswer(AudioPitchActivity::class.java, grant = true)
        assertFalse(activity.isFinishing)
        // With both granted, the checker reports nothing lacking.
        assertFalse(PermissionsChecker(activity).lacksPermissions(ArrayList(permissions.toList())))
    }
}
