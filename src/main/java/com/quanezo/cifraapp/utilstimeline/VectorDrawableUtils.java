package com.quanezo.cifraapp.utilstimeline;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class VectorDrawableUtils {

    /** The drawable (vector or bitmap) tinted with the colour resource; its own copy, so others are not tinted. */
    public static Drawable getDrawable(Context context, int drawableResId, int colorResId) {
        Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(context, drawableResId)).mutate();
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorResId));
        return drawable;
    }
}
