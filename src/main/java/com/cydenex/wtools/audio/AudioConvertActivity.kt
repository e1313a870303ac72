/*
 * Hosts the audio conversion screens under a toolbar titled by its launcher, with the up arrow
 * acting as back. Whenever it resumes without storage read and write permission, it opens
 * PermissionsActivity under request code 10086. It closes itself when that screen answers
 * RESULT_OK.
 */
package com.cydenex.wtools.audio

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.cydenex.wtools.R
import com.cydenex.wtools.home.FeatureAdapter
import com.cydenex.wtools.utils.PermissionsChecker

class AudioConvertActivity : AppCompatActivity() {

    /**
     * The same list is both checked and requested, so the permission screen asks for exactly what
     * was found missing.
     */
    val PERMISSIONS = arrayListOf(
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_convert)
        // Launchers must supply "FeatureName"; without it this throws.
        findViewById<Toolbar>(R.id.toolbar).title = intent.getStringExtra(FeatureAdapter.FEATURE_NAME_EXTRA)!!
        setSupportActionBar(findViewById(R.id.toolbar))
        // Non-null only because the toolbar became the action bar on the line before.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so returning from the permission screen checks again.
        if (PermissionsChecker(this).lacksPermissions(PERMISSIONS)) {
            // 10086 must match the code tested in onActivityResult.
            PermissionsChecker(this).startActivityForResult(this, 10086, PERMISSIONS)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_OK from the permission screen means a permission stays refused.
        if (requestCode == 10086 && resultCode == RESULT_OK) {
            finish()
        }
    }
}
