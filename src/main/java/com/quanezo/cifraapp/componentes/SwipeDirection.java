package com.quanezo.cifraapp.componentes;

/**
 * Swipe a CustomSwippingPager allows: left = only towards the page on the left (back).
 */
public enum SwipeDirection {
    left
}
