package com.evnoro.news.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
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
        // Overrides the base loader with a chain that applies circleCropTransform() and targets
        // this view, using no placeholder.
        Glide.with(this)
                .load(url)
                .apply(RequestOptions.circleCropTransform())
                .into(this);
    }

    @Override
    public synchronized void loadUrl(String url, Drawable placeHolder) {
        // Placeholder variant; same circleCropTransform() option as the single-argument load,
        // applied through the shared request builder.
        ViewRequests.getRequest(this)
                .loadString(url)
                .placeholder(placeHolder)
                .applyRequest(RequestOptions.circleCropTransform())
                .into(this);
    }
}
