package com.quanezo.cifraapp.modeltimeline;

/** Direction of the Timeline list. */
public enum Orientation {
    VERTICAL, HORIZONTAL
}
