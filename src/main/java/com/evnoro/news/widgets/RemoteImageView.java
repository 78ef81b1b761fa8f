/*
 * Base view for images loaded from a URL. Both loaders request the image untransformed and cache
 * everything on disk. They differ only in where the placeholder comes from. Subclasses override
 * one or both loaders to add cropping or rounding.
 */
package com.evnoro.news.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evnoro.news.R;
import com.evnoro.news.ViewRequests;

public class RemoteImageView extends AppCompatImageView {

    public RemoteImageView(Context context) {
        super(context);
    }

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RemoteImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Uses a fixed placeholder drawable. Synchronized on the view, so two load calls on one view
     * never build their chains at the same time.
     */
    public synchronized void loadUrl(String url) {
        ViewRequests.getRequest(this)
                .loadString(url)
                .placeholderId(R.drawable.cast_ic_mini_controller_play)
                .dontTransform()
                .cloneRequest()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(this);
    }

    /**
     * Same chain as the single-argument loader, but the caller supplies the placeholder drawable.
     */
    public synchronized void loadUrl(String url, Drawable placeHolder) {
        ViewRequests.getRequest(this)
                .loadString(url)
                .placeholder(placeHolder)
                .dontTransform()
                .cloneRequest()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(this);
    }
}
