package com.evnoro.news.widgets;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Line under the home toolbar that takes the colour of the current tab: on a tab's first display
 * it grows from the left in the tab's colour, later the whole line fades to it.
 */
public class GradualGrowingLine extends View {

    /**
     * The length of each animation in milliseconds.
     */
    private static final long DURATION = 400;

    private final Paint paint = new Paint();
    private final ArgbEvaluator evaluator = new ArgbEvaluator();
    private ValueAnimator animator;
    // part of the width the line covers; nothing is drawn before the first colour
    private float length;

    public GradualGrowingLine(Context context) {
        super(context);
    }

    public GradualGrowingLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GradualGrowingLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void animateColor(final int color, final boolean grow) {
        // Ending a running animation jumps it to its final frame. A fade then starts from the
        // previous target colour rather than a midway one, so from must be read after this.
        if (animator != null) {
            animator.end();
        }
        final int from = paint.getColor();
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                if (grow) {
                    // A grow sets the colour at once and widens the line from zero. A fade keeps
                    // the current length, so a fade before any grow draws nothing.
                    length = fraction;
                    paint.setColor(color);
                } else {
                    // The colour is blended per channel, alpha included, from the colour at the
                    // start to the target.
                    paint.setColor((Integer) evaluator.evaluate(fraction, from, color));
                }
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // length is a part of the width, from 0 to 1. For example, 1080 px at 0.5 draws 540 px.
        canvas.drawRect(0, 0, getWidth() * length, getHeight(), paint);
    }
}
