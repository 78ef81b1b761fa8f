package com.evnoro.news.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Line under the home toolbar that takes the colour of the current tab.
 */
public class GradualGrowingLine extends View {

    public GradualGrowingLine(Context context) {
        super(context);
    }

    public GradualGrowingLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GradualGrowingLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void animateColor(int color, boolean animate) {
    }
}
