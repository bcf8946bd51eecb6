// Stand-in for com.androidpagecontrol.PageControl (library "Android-PageControl" by ksoichiro, not
// served here): a row of page dots for a ViewPager, the current one larger and darker.
package com.androidpagecontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class PageControl extends View {

    private ViewPager mViewPager;
    private int mPosition;
    private final float mIndicatorSize;
    private final float mCurrentIndicatorSize;
    private final float mIndicatorDistance;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            mPosition = position;
            invalidate();
        }
    };

    public PageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mIndicatorSize = 8 * density;
        mCurrentIndicatorSize = 10 * density;
        mIndicatorDistance = 8 * density;
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(mPageListener);
        mPosition = viewPager.getCurrentItem();
        invalidate();
    }

    /** Selects the dot and moves the pager to that page. */
    public void setPosition(int position) {
        mPosition = position;
        mViewPager.setCurrentItem(position);
        invalidate();
    }

    private int getPageCount() {
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    private float getDotX(int index) {
        float total = getPageCount() * (mIndicatorSize + mIndicatorDistance) - mIndicatorDistance;
        float start = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2;
        return start + index * (mIndicatorSize + mIndicatorDistance) + mIndicatorSize / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize(Math.round(mCurrentIndicatorSize + mIndicatorDistance * 2)
                + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < getPageCount(); i++) {
            boolean current = i == mPosition;
            mPaint.setColor(current ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(getDotX(i), cy, (current ? mCurrentIndicatorSize : mIndicatorSize) / 2, mPaint);
        }
    }
}
