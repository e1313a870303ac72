/*
 * Starts the app on the navigation host in activity_main and ties the bottom navigation bar to its
 * controller, so a tapped item opens its destination and the highlighted item follows navigation.
 */
package com.cydenex.wtools

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController

import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * The app's start: the home grid and the settings behind a bottom navigation bar.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The cast throws unless the layout holds a NavHostFragment under nav_host_fragment.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        findViewById<BottomNavigationView>(R.id.nav_view).setupWithNavController(navHostFragment.navController)
    }
}
