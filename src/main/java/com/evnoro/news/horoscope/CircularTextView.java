package com.evnoro.news.horoscope;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text with a circular progress ring; the ring is not drawn yet.
 */
public class CircularTextView extends TextView {
    private float ratio;

    public CircularTextView(Context context) {
        super(context);
    }

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Share of the ring to fill, from 0 to 1.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }
}
