/*
 * Refreshes the pages beside the newly selected page of a ViewPager whose pages are its own child
 * views, so both neighbours are laid out again after every page change.
 */
package com.selvetor.atlas.activity

import androidx.viewpager.widget.ViewPager

class WidgetDemoPageListener(private val pager: ViewPager) : ViewPager.SimpleOnPageChangeListener() {
    override fun onPageSelected(position: Int) {
        // Reassigning the layout params makes the neighbouring pages lay out again
        if (position > 0) {
            pager.getChildAt(position - 1).layoutParams = pager.getChildAt(position - 1).layoutParams
        }
        // Bounds checks keep the first and last pages from reaching for a missing neighbour.
        if (position < pager.childCount - 1) {
            pager.getChildAt(position + 1).layoutParams = pager.getChildAt(position + 1).layoutParams
        }
    }
}
