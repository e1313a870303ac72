/*
 * Supplies one OptionButton per string in optionsList and keeps one selection among them. A click
 * deselects every child of the parent view, selects the clicked button and passes its text to
 * updateFunction. The first selection comes from curOption.
 */
package com.cydenex.wtools.audio

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children

import com.cydenex.wtools.widget.OptionButton

import java.util.ArrayList

class ButtonAdapter(
    var context: Context,
    var optionsList: ArrayList<String>,
    var curOption: String,
    private val updateFunction: (String) -> Unit
) : BaseAdapter() {

    override fun getCount(): Int {
        return optionsList.size
    }

    override fun getItem(position: Int): Any {
        return optionsList[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var option = optionsList[position]
        // A new button is built on every call and convertView is never reused.
        var button = OptionButton(context)
        button.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        button.text = option
        button.setOnClickListener {
            val parent = parent ?: throw NullPointerException()
            // Each child is cast to OptionButton, so the parent must hold only these buttons.
            parent.children.forEach {
                (it as OptionButton).deselectOption()
            }
            button.selectOption()
            updateFunction(option)
        }

        // The match ignores case, so "MP3" selects the "mp3" option.
        if (option.equals(curOption, true)) {
            button.selectOption()
        }
        return button
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
