package com.quanezo.cifraapp.componentes;

/**
 * Swipes a CustomSwippingPager allows: left = only towards the page on the left (back),
 * right = only towards the page on the right (forward).
 */
public enum SwipeDirection {
    all, left, right, none
}
