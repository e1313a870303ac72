/*
 * Gives a GridView inside a scrolling parent a fixed height, taken from its measured items.
 */
package com.cydenex.wtools.utils

import android.view.View
import android.widget.GridView

/**
 * Sets the grid's height so that all its rows show, as a grid in a scrolling screen only shows
 * its first row otherwise. Every row is taken as high as the highest item.
 */
fun GridView.setGridViewHeightBasedOnChildren() {
    val gridAdapter = adapter ?: return
    var itemHeight = 0
    for (position in 0 until gridAdapter.count) {
        // A null convertView makes the adapter build each item anew; columnWidth is only known
        // after the grid's own layout.
        val item = gridAdapter.getView(position, null, this)
        item.measure(
            View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        itemHeight = maxOf(itemHeight, item.measuredHeight)
    }
    // Rounds up: 7 items in 3 columns give 3 rows.
    val rows = (gridAdapter.count + numColumns - 1) / numColumns
    // For example, 3 rows of 40 px with 8 px spacing give 136 px plus padding.
    layoutParams.height = rows * itemHeight + maxOf(rows - 1, 0) * verticalSpacing + paddingTop + paddingBottom
    requestLayout()
}
