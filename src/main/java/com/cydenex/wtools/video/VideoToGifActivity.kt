/*
 * Shows a screen titled with the feature name from its launching intent, with an up button that
 * acts as back. On each resume it asks a permissions helper whether storage read or write access
 * is missing and, if so, starts a request screen with code 10086. A RESULT_OK reply to that
 * request closes this activity.
 */
package com.cydenex.wtools.video

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.cydenex.wtools.R
import com.cydenex.wtools.home.FeatureAdapter
import com.cydenex.wtools.utils.PermissionsChecker

class VideoToGifActivity : AppCompatActivity() {

    private val TAG: String = "VideoToAudioActivity"
    /**
     * Filled by the init block and passed to both checker calls.
     */
    val PERMISSIONS = ArrayList<String>()


    init {
        PERMISSIONS.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        PERMISSIONS.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun checkPermission() {
        if (PermissionsChecker(this).lacksPermissions(PERMISSIONS)) {
            PermissionsChecker(this).startActivityForResult(this, 10086, PERMISSIONS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_to_gif)
        setSupportActionBar(findViewById(R.id.toolbar))
        // The launcher must supply this extra, or the non-null assertion throws.
        val name: String = intent.getStringExtra(FeatureAdapter.FEATURE_NAME_EXTRA)!!

        findViewById<Toolbar>(R.id.toolbar).title = name

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from the request screen repeats the check.
        checkPermission()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Other request codes and result codes leave the screen open.
        if (requestCode == 10086) {
            if (resultCode == Activity.RESULT_OK) {
                finish()
            }
        }
    }
}
