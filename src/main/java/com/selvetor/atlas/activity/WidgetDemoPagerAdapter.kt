/*
 * Serves a ViewPager's own existing child views as its pages. Pages are never created, added or
 * removed; the count always follows the pager's current child count.
 */
package com.selvetor.atlas.activity

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

class WidgetDemoPagerAdapter(private val pager: ViewPager) : PagerAdapter() {

    override fun getCount(): Int = pager.childCount

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    /**
     * Returns the child that is already attached without adding it to the container.
     */
    public override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return pager.getChildAt(position)
    }

    public override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // no-op
    }
}
