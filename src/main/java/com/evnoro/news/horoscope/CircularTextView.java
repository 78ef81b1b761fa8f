package com.evnoro.news.horoscope;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text with a circular progress ring around it, in the text colour, filled clockwise from the top.
 */
public class CircularTextView extends TextView {
    /**
     * 0 draws only the faded ring. setRatio does not clamp the value.
     */
    private float ratio;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();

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
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 4 dp stroke. At density 2 it is 8 px.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        // Half the stroke lies outside the radius, so taking the full stroke off keeps the ring
        // inside the view. Example: a 100 px view with an 8 px stroke gives radius 46, so the
        // outer edge is at 50.
        float radius = (Math.min(getWidth(), getHeight()) - stroke) / 2;
        ringBounds.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        // the unfilled part of the ring is the text colour, faded
        ringPaint.setColor((getCurrentTextColor() & 0x00FFFFFF) | 0x33000000);
        canvas.drawOval(ringBounds, ringPaint);
        ringPaint.setColor(getCurrentTextColor());
        // -90 starts the arc at the top, and a positive sweep runs clockwise. Example: ratio 0.25
        // fills 90 degrees.
        canvas.drawArc(ringBounds, -90, 360 * ratio, false, ringPaint);
        // Drawn last, so the text sits on top of the ring.
        super.onDraw(canvas);
    }
}
