/*
 * A view that paints a hand image stretched over its whole area and then reveals a second bitmap
 * on top by growing a pixel offset a little on each draw. "slide" and "alongY" reveal from the
 * left edge, "alongX" from the bottom and "alongXNeg" from the top. Each onDraw sleeps 52 to 60 ms
 * and calls invalidate(), so the animation advances one step per redraw. A run starts on the first
 * draw after a mode (setAnimation or startAnimation) and a bitmap (setCurrentBitmap, which
 * requests a draw) are both set. At the end, "slide" shows a looping loading image in the
 * container, and the other modes make the revealed bitmap the new hand image.
 */
package com.evnoro.news.horoscope;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evnoro.news.R;
import com.evnoro.news.horoscope.anim.FrameAnimationDrawable;
import com.evnoro.news.horoscope.impl.Point;
import com.evnoro.news.util.ErrorReporter;

import java.io.File;
import java.io.FileInputStream;

public class HandAnimationView extends SurfaceView {

    private boolean animationRunning = false;
    private String currentAnimation;
    private Bitmap bitmap;
    private Bitmap handBitmap;
    private int offset;
    private boolean animationFinished;
    private boolean loadingShown = false;
    private ProgressDialog progressDialog;
    private FrameAnimationDrawable loadingDrawable;
    private ImageView loadingView;
    private RelativeLayout container;

    /**
     * The hand file is decoded at half resolution, with no density scaling, into a mutable bitmap.
     * If reading fails, handBitmap stays null and the view simply draws without it.
     */
    public HandAnimationView(Context context, File handBitmapFile, RelativeLayout container) {
        super(context);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inSampleSize = 2;
            options.inMutable = true;

            FileInputStream fis = new FileInputStream(handBitmapFile.getAbsolutePath());
            try {
                handBitmap = BitmapFactory.decodeStream(fis, null, options);
            } finally {
                // Closed in finally so the stream is released even when decoding throws.
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, context);
        }
        // SurfaceView skips onDraw by default; clearing this flag is what lets the animation loop
        // run at all.
        setWillNotDraw(false);
        this.container = container;
    }


    public void setCurrentBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void showLoading() {
        try {
            // The loading frames come from a raw resource and loop until hidden.
            loadingDrawable = new FrameAnimationDrawable(getResources().openRawResource(R.drawable.loading));
            loadingDrawable.setOneShot(false);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            loadingView = new ImageView(getContext().getApplicationContext());
            loadingView.setLayoutParams(layoutParams);
            loadingView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            loadingView.setImageDrawable(loadingDrawable);
            // The image is added to the container given to the constructor and centred in it;
            // every call adds a new view.
            container.addView(loadingView);
            loadingDrawable.start();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, getContext());
        }

        // The flag is set even if building the view failed above.
        loadingShown = true;
        // A background thread waits 15 s, then posts hideLoading to the UI thread if loading is
        // still showing, so the spinner cannot stay up forever.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(15000);
                    if (loadingShown) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    ErrorReporter.report(e, getContext());
                }
            }
        }).start();
    }


    /**
     * Hides the view rather than removing it. If showLoading never ran, loadingView is null; the
     * resulting exception is reported and the flag is still cleared.
     */
    public void hideLoading() {
        try {
            loadingView.setVisibility(View.GONE);
        } catch (Exception e) {
            ErrorReporter.report(e, getContext());
        }
        loadingShown = false;
    }

    /**
     * Does not invalidate; the new image appears on the next draw. The TRIGGER_UPLOAD broadcast is
     * sent only in "alongY" mode with a non-null bitmap.
     */
    public void setHandBitmap(Bitmap bitmap) {
        handBitmap = bitmap;
        if (getCurrentAnimation() != null && getCurrentAnimation().equals("alongY") && handBitmap != null) {
            try {
                Intent intent = new Intent("android.intent.action.TRIGGER_UPLOAD");
                getContext().sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.report(e, getContext());
            }
        }
    }

    public Bitmap getHandBitmap() {
        return handBitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Restarts the reveal from zero under the same lock used by setAnimationRunning.
     */
    public void setAnimation(String type) {
        synchronized (this) {
            animationRunning = true;
            currentAnimation = type;
            offset = 0;
            animationFinished = false;
        }
    }

    /**
     * Starts partly revealed: with handSize 0.25 on a 1080 px wide screen, offset begins at 270
     * px. Unlike setAnimation, this is not synchronized.
     */
    public void startAnimation(String type, double handSize) {
        animationRunning = true;
        currentAnimation = type;
        offset = (int) (handSize * getScreenSize(getContext()).getX());
        animationFinished = false;
    }

    public boolean isAnimationRunning() {
        return animationRunning;
    }

    public void setAnimationRunning(boolean animationRunning) {
        synchronized (this) {
            this.animationRunning = animationRunning;
        }
    }

    public String getCurrentAnimation() {
        return currentAnimation;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Point screenSize = getScreenSize(getContext());
        Paint paint = new Paint();
        // The hand image is scaled to fill the whole view regardless of its aspect ratio.
        if (handBitmap != null) {
            Rect from = new Rect(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(handBitmap, null, from, paint);
        }
        if (currentAnimation != null) {
            // animationRunning is true only during a draw, or from a start call until the next
            // draw ends, because it is cleared again at the bottom of every draw.
            setAnimationRunning(true);
            if (currentAnimation != null && (currentAnimation.equals("slide") || currentAnimation.equals("alongY")) && bitmap != null) {
                // The source width shrinks in step with the revealed width. With a bitmap 2000 px
                // wide, a view 1000 px wide and offset 250, source columns 0 to 500 are drawn into
                // view columns 0 to 250.
                Rect from = new Rect(0, 0, bitmap.getWidth() * offset / getWidth(), bitmap.getHeight());
                Rect to = new Rect(0, 0, offset, getHeight());
                canvas.drawBitmap(bitmap, from, to, paint);
                try {
                    if (currentAnimation.equals("alongY")) {
                        // These sleeps run on the UI thread and set the frame pace.
                        Thread.sleep(57);
                    } else {
                        Thread.sleep(60);
                    }
                } catch (InterruptedException e) {
                    ErrorReporter.report(e, getContext());
                    e.printStackTrace();
                }
                // Step size depends on screen width: on a 1080 px screen, "slide" moves 10 px a
                // frame (1080/101) and "alongY" 13 px (1080/82). Once the next step would pass the
                // edge, offset snaps to the full width for one more frame. Only the frame after
                // that, with no invalidate(), runs the completion action, once.
                if (offset + screenSize.getX() / (currentAnimation.equals("slide") ? 97 : 82) < getWidth()) {
                    if (currentAnimation.equals("slide")) {
                        offset += screenSize.getX() / 101;
                    } else {
                        offset += screenSize.getX() / 82;
                    }
                    invalidate();
                } else if (offset != getWidth()) {
                    offset = getWidth();
                    invalidate();
                } else if (!animationFinished) {
                    animationFinished = true;
                    if (currentAnimation.equals("slide")) {
                        showLoading();
                    }
                    if (currentAnimation.equals("alongY")) {
                        setHandBitmap(bitmap);
                    }
                }
            } else if(currentAnimation.equals("alongX") && bitmap != null) {
                // Starting either vertical reveal dismisses any loading image left over from a
                // "slide" run.
                if (loadingShown) {
                    hideLoading();
                }
                // Reveals from the bottom up. With a view 1600 px high, offset 400 and a bitmap
                // 800 px high, bitmap rows 600 to 800 fill view rows 1200 to 1600.
                Rect from = new Rect(0, bitmap.getHeight() - bitmap.getHeight() * offset / getHeight(), bitmap.getWidth(), bitmap.getHeight());
                Rect to = new Rect(0, getHeight() - offset, getWidth(), getHeight());
                canvas.drawBitmap(bitmap, from, to, paint);
                try {
                    Thread.sleep(52);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    ErrorReporter.report(e, getContext());
                }
                // The vertical step is still derived from screen width: 1080/82 gives 13 px per
                // frame.
                if (offset + screenSize.getX() / 82 < getHeight()) {
                    offset += screenSize.getX() / 82;
                    invalidate();
                } else if (offset < getHeight()) {
                    // Unlike "slide", completion runs on the same frame that reaches full height.
                    // Later draws find offset equal to the height and do nothing more, so
                    // setHandBitmap runs once.
                    offset = getHeight();
                    invalidate();
                    setHandBitmap(bitmap);
                }
            } else if(currentAnimation.equals("alongXNeg") && bitmap != null) {
                if (loadingShown) {
                    hideLoading();
                }
                // Mirror of "alongX": reveals from the top down, scaling the source height by
                // offset over the view height.
                Rect from = new Rect(0, 0, bitmap.getWidth(), offset * bitmap.getHeight() / getHeight());
                Rect to = new Rect(0, 0, getWidth(), offset);
                canvas.drawBitmap(bitmap, from, to, paint);
                try {
                    Thread.sleep(52);
                } catch (InterruptedException e) {
                    ErrorReporter.report(e, getContext());
                    e.printStackTrace();
                }
                if (offset + screenSize.getX() / 82 < getHeight()) {
                    offset += screenSize.getX() / 82;
                    invalidate();
                } else if (offset < getHeight()) {
                    offset = getHeight();
                    invalidate();
                    setHandBitmap(bitmap);
                }
            }
        }
        setAnimationRunning(false);
    }

    /**
     * Returns the default display's size in pixels, converted to the package's own Point type.
     */
    private Point getScreenSize(Context context) {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        android.graphics.Point point = new android.graphics.Point();
        display.getSize(point);
        return new Point(point.x, point.y);
    }

}
