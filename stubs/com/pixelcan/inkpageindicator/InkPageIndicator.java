// Stand-in for the InkPageIndicator library (com.pixelcan.inkpageindicator), which no registry serves: a
// row of dots, one per page of the ViewPager's adapter, with the current page's dot filled in. No
// animation, no xml attributes.
package com.pixelcan.inkpageindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class InkPageIndicator extends View implements ViewPager.OnPageChangeListener {
    private static final int PAGE_COLOR = 0x8AFFFFFF;
    private static final int CURRENT_PAGE_COLOR = 0xFFFFFFFF;

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotDiameter;
    private final float gap;
    private ViewPager viewPager;
    private int currentPage;

    public InkPageIndicator(Context context) {
        this(context, null, 0);
    }

    public InkPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InkPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        dotDiameter = 8 * density;
        gap = 12 * density;
        pagePaint.setColor(PAGE_COLOR);
        currentPagePaint.setColor(CURRENT_PAGE_COLOR);
    }

    /**
     * The adapter's page count is read only while measuring and drawing. Unlike the library, no
     * data-set observer goes on the adapter, so a changed page count shows only after the next
     * layout or redraw.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + count * dotDiameter + Math.max(0, count - 1) * gap);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + dotDiameter);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float rowWidth = count * dotDiameter + (count - 1) * gap;
        float innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float left = getPaddingLeft() + (innerWidth - rowWidth) / 2f;
        float radius = dotDiameter / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float cx = left + i * (dotDiameter + gap) + radius;
            canvas.drawCircle(cx, cy, radius, i == currentPage ? currentPagePaint : pagePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
