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

    private SwipeDirection direccionPermitida = SwipeDirection.all;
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
        if (direccionPermitida == SwipeDirection.all) {
            return true;
        }
        if (direccionPermitida == SwipeDirection.none) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            xInicial = ev.getX();
            return true;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float desplazamiento = ev.getX() - xInicial;
            // Finger to the right shows the left page, finger to the left the right page
            if (desplazamiento > 0 && direccionPermitida == SwipeDirection.right) {
                return false;
            }
            if (desplazamiento < 0 && direccionPermitida == SwipeDirection.left) {
                return false;
            }
        }
        return true;
    }
}
