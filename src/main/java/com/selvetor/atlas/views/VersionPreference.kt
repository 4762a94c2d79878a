/*
 * Shows a fixed summary string, set once at construction through the parent's setSummary.
 */
package com.selvetor.atlas.views

import android.content.Context
import android.util.AttributeSet

class VersionPreference(context: Context, attrs: AttributeSet?) :
    CustomSummaryPreference(context,attrs) {

    init {
        summary = "1.8.231201"
    }
}
