/*
 * Shows the home grid of features and lets the top BottomNavigationView switch it between the
 * favourite, audio and video lists held by HomeViewModel. onCreateView obtains the view model and
 * inflates the layout. onViewCreated then builds the adapter from the favourites list and wires up
 * the menu. Each menu pick replaces the adapter's list and asks the grid to redraw, so one adapter
 * is kept and only its data changes.
 */
package com.cydenex.wtools.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.cydenex.wtools.R

class HomeFragment : Fragment() {

    private lateinit var homeViewModel: HomeViewModel
    private lateinit var adapter : FeatureAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        homeViewModel =
            ViewModelProviders.of(this).get(HomeViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_home, container, false)
        homeViewModel.text.observe(viewLifecycleOwner, Observer {
        })

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val bottomNavView  = requireView().findViewById<BottomNavigationView>(R.id.home_top_menu)
        // The listener reads adapter only when an item is picked, which is after the assignment
        // below has run, so the lateinit adapter is set by then. Returning true marks the item as
        // selected, and false leaves the selection unchanged.
        bottomNavView.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_home_fav -> {
                    adapter.featuresList = homeViewModel.favFeaturesList.value!!
                    adapter.notifyDataSetChanged()
                    requireView().findViewById<GridView>(R.id.gvFeatures).invalidate()

                    true
                }
                R.id.navigation_home_audio -> {
                    adapter.featuresList = homeViewModel.audioFeatureList.value!!
                    adapter.notifyDataSetChanged()
                    requireView().findViewById<GridView>(R.id.gvFeatures).invalidate()
                    true
                }
                R.id.navigation_home_video -> {
                    adapter.featuresList = homeViewModel.videoFeatureList.value!!
                    adapter.notifyDataSetChanged()
                    requireView().findViewById<GridView>(R.id.gvFeatures).invalidate()
                    true
                }
                else -> false
            }
        }


        // The grid starts on the favourites list, which holds all four features. The !! throws if
        // that LiveData has no value.
        adapter = FeatureAdapter(requireActivity(), homeViewModel.favFeaturesList.value!!)
        val gridView = requireView().findViewById<GridView>(R.id.gvFeatures)
        gridView.adapter = adapter
    }
}
