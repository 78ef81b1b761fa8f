package com.evnoro.news.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.bumptech.glide.e_2;
import com.bumptech.glide.request.e;
import com.evnoro.news.ViewRequests;

public class CircularRemoteImageView extends RemoteImageView {

    public CircularRemoteImageView(Context context) {
        super(context);
    }

    public CircularRemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularRemoteImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public synchronized void loadUrl(String url) {
        // Overrides the base loader with a chain that applies e.a() and targets this view, using
        // no placeholder.
        e_2.a(this)
                .a(url)
                .a(e.a())
                .a(this);
    }

    @Override
    public synchronized void loadUrl(String url, Drawable placeHolder) {
        // Placeholder variant; same e.a() option as the single-argument load, applied through the
        // shared request builder.
        ViewRequests.getRequest(this)
                .b(url)
                .a(placeHolder)
                .b(e.a())
                .a(this);
    }
}
