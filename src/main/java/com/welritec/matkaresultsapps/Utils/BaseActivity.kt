/*
 * Gives activities a message bar at the bottom of the screen, red for errors and green for
 * success. Both public helpers pass a colour to one private method. That method adds a padded
 * TextView to the window's content FrameLayout and removes it three seconds later.
 */
package com.welritec.matkaresultsapps.Utils

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

open class BaseActivity : Activity() {

    fun showSnackBarRed(message: String) {
        showSnackBar(message, Color.rgb(198, 40, 40))
    }

    fun showSnackBarGreen(message: String) {
        showSnackBar(message, Color.rgb(46, 125, 50))
    }

    private fun showSnackBar(message: String, color: Int) {
        val content = findViewById<FrameLayout>(android.R.id.content)
        val bar = TextView(this)
        bar.text = message
        bar.setTextColor(Color.WHITE)
        bar.setBackgroundColor(color)
        bar.setPadding(48, 36, 48, 36)
        content.addView(bar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // Each call adds its own bar, which overlaps any earlier one at the bottom, and the posted
        // removal takes away only that bar.
        bar.postDelayed({ content.removeView(bar) }, 3000)
    }
}
