/*
 * A button that switches between a default look and a success look while tracking whether it is
 * selected. Every constructor calls initVars, which captures both backgrounds and starts in the
 * unselected default state. selectOption and deselectOption change the background, text color and
 * flag together, and isOptionSelected reports the flag.
 */
package com.cydenex.wtools.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.widget.Button
import androidx.appcompat.widget.AppCompatButton
import com.cydenex.wtools.R

class OptionButton : AppCompatButton {

    constructor(context: Context) : super(context) {
        initVars(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initVars(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        initVars(context)
    }

    /**
     * Fetched once per instance in initVars and reused on every toggle.
     */
    private lateinit var backgroundDefault: Drawable
    private lateinit var backgroundSuccess: Drawable

    private var isOptionBtnSelected: Boolean = false


    /**
     * Must run before selectOption or deselectOption, because those read the lateinit backgrounds.
     */
    private fun initVars(context: Context) {
        // Take the backgrounds from buttons themed with the default and success styles
        backgroundDefault = Button(ContextThemeWrapper(context, R.style.DefaultButton)).background
        backgroundSuccess = Button(ContextThemeWrapper(context, R.style.SuccessButton)).background

        background = backgroundDefault

        isOptionBtnSelected = false

        setTextColor(context.getColor(R.color.colorButtonDefaultText))
    }

    fun selectOption() {
        // Repeated calls do nothing, so the look changes only on a real transition.
        if (!isOptionBtnSelected) {
            background = backgroundSuccess

            isOptionBtnSelected = true

            setTextColor(context.getColor(R.color.colorSuccessText))
        }
    }

    fun deselectOption() {
        // Mirrors selectOption and restores the colors set in initVars.
        if (isOptionBtnSelected) {
            background = backgroundDefault

            isOptionBtnSelected = false

            setTextColor(context.getColor(R.color.colorButtonDefaultText))
        }
    }

    fun isOptionSelected(): Boolean {
        return isOptionBtnSelected
    }

}
