/*
 * Builds a dialog that uses the color-picker dialog theme around a layout inflated from layoutRes,
 * makes its window full width and as tall as its content, and sends view lookups to that layout.
 */
package com.selvetor.atlas.views

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.selvetor.atlas.R

open class ColorPickerDialog(context: Context, layoutRes: Int) :
    AlertDialog(context, R.style.DialogTheme_ColorPicker) {
    private val contentView = LayoutInflater.from(context).inflate(layoutRes, null)

    init {
        setView(contentView)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Searches only the inflated layout and not the rest of the dialog's window.
     */
    override fun <T : View?> findViewById(id: Int): T {
        return contentView.findViewById(id)
    }
}
