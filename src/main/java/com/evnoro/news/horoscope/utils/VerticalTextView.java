/*
 * Shows its text turned a quarter turn. Measuring swaps the width and height specs and then the
 * measured sizes, and drawing rotates the canvas and paints the text layout directly, so the view
 * is as wide as the text is tall.
 */
package com.evnoro.news.horoscope.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import com.evnoro.news.util.ErrorReporter;

public class VerticalTextView extends android.support.v7.widget.AppCompatTextView {
    final boolean rotateClockwise;

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Bottom vertical gravity is replaced by top and selects counter-clockwise turning; any
        // other gravity is left unchanged and turns clockwise.
        final int gravity = getGravity();
        if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) |
                    Gravity.TOP);
            rotateClockwise = false;
        } else {
            rotateClockwise = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The measured sizes are swapped back, so the view's width becomes the text's height.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            TextPaint textPaint = getPaint();
            textPaint.setColor(getCurrentTextColor());
            textPaint.drawableState = getDrawableState();

            canvas.save();

            // Moving the origin to the right edge before +90 degrees, or to the bottom edge before
            // -90, keeps the turned text inside the view.
            if (rotateClockwise) {
                canvas.translate(getWidth(), 0);
                canvas.rotate(90);
            } else {
                canvas.translate(0, getHeight());
                canvas.rotate(-90);
            }

            try {
                canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.report(e, getContext());
            }
            // The layout is drawn here instead of through super.onDraw, which would draw the text
            // unrotated.
            if (getLayout() != null) {
                getLayout().draw(canvas);
            }
            canvas.restore();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, getContext());
        }
    }
}
