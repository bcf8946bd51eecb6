// Stand-in for com.github.vipulasri.timelineview.TimelineView (library "Timeline-View" by vipulasri,
// not served here): a vertical timeline cell that draws a marker with a line above and below it.
// Only the members the app calls; no custom XML attributes.
package com.github.vipulasri.timelineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class TimelineView extends View {

    // Line types, as the library numbers them
    public static final int NORMAL = 0;
    public static final int BEGIN = 1;
    public static final int END = 2;
    public static final int ONLYONE = 3;

    private Drawable mMarker;
    private boolean mShowStartLine = true;
    private boolean mShowEndLine = true;
    private final int mMarkerSize;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mMarkerSize = Math.round(25 * density);
        mLinePaint.setColor(Color.GRAY);
        mLinePaint.setStrokeWidth(2 * density);
    }

    /** The first row has no line above, the last none below, a single row neither. */
    public static int getTimeLineViewType(int position, int totalSize) {
        if (totalSize == 1) {
            return ONLYONE;
        } else if (position == 0) {
            return BEGIN;
        } else if (position == totalSize - 1) {
            return END;
        }
        return NORMAL;
    }

    public void initLine(int viewType) {
        mShowStartLine = viewType == NORMAL || viewType == END;
        mShowEndLine = viewType == NORMAL || viewType == BEGIN;
        invalidate();
    }

    public void setMarker(Drawable marker) {
        mMarker = marker;
        invalidate();
    }

    public void setMarker(Drawable marker, int color) {
        marker.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        setMarker(marker);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(mMarkerSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(mMarkerSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Marker in the middle, lines from the edges to the marker
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int cx = left + (getWidth() - left - getPaddingRight()) / 2;
        int cy = top + (getHeight() - top - getPaddingBottom()) / 2;
        int half = mMarkerSize / 2;
        if (mShowStartLine) {
            canvas.drawLine(cx, 0, cx, cy - half, mLinePaint);
        }
        if (mShowEndLine) {
            canvas.drawLine(cx, cy + half, cx, getHeight(), mLinePaint);
        }
        if (mMarker != null) {
            mMarker.setBounds(cx - half, cy - half, cx + half, cy + half);
            mMarker.draw(canvas);
        }
    }
}
