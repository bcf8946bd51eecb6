package com.quanezo.cifraapp.componentes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swipe can be limited to one direction (see SwipeDirection). Moving pages from
 * code (setCurrentItem) is never limited.
 */
public class CustomSwippingPager extends ViewPager {

    private SwipeDirection direccionPermitida;
    private float xInicial;

    public CustomSwippingPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAllowedSwipeDirection(SwipeDirection direccion) {
        direccionPermitida = direccion;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipePermitido(ev) && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipePermitido(ev) && super.onTouchEvent(ev);
    }

    private boolean swipePermitido(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            xInicial = ev.getX();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && direccionPermitida == SwipeDirection.left) {
            // Finger to the left would show the page on the right
            return ev.getX() - xInicial >= 0;
        }
        return true;
    }
}
