package com.quanezo.cifraapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that only takes a gesture from its children when it is a one-finger, mostly vertical
 * drag. Pinch zoom and sideways panning stay with the child (the message WebViews).
 */
public class ScrollViewSinBloqueoDeEventosHijos extends ScrollView {

    private float xInicial;
    private float yInicial;

    public ScrollViewSinBloqueoDeEventosHijos(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                xInicial = ev.getX();
                yInicial = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getPointerCount() > 1
                        || Math.abs(ev.getX() - xInicial) > Math.abs(ev.getY() - yInicial)) {
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
