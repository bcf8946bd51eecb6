package com.quanezo.cifraapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose height follows its rows: it is measured with no height limit, so
 * inside a ScrollView it shows every row (expanded or not) instead of scrolling by itself.
 */
public class ExpandableListConAjusteDeAltura extends ExpandableListView {

    public ExpandableListConAjusteDeAltura(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Largest size an AT_MOST spec can carry: the list measures all its rows
        int alturaSinLimite = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, alturaSinLimite);
    }
}
