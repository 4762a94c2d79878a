/*
 * Shows a preference with a custom row layout and puts its summary into that layout's own text
 * view: setSummary stores the text and asks for a rebind, and onBindViewHolder copies the stored
 * text into the view.
 */
package com.selvetor.atlas.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.selvetor.atlas.R

open class CustomSummaryPreference(context: Context, attrs: AttributeSet?) :
    Preference(context, attrs) {
    private var summaryText: CharSequence? = null

    init {
        layoutResource = R.layout.pref_view_horizontal_summary
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        (holder.findViewById(R.id.text_custom_summary) as TextView)
            .text = summaryText
    }

    /**
     * The parent's setSummary is not called, so the text is kept only in summaryText.
     */
    override fun setSummary(summary: CharSequence?) {
        summaryText = summary
        notifyChanged()
    }
}
