package com.evnoro.news.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.bumptech.glide.load.engine.h;
import com.bumptech.glide.load.resource.bitmap.g;
import com.evnoro.news.ViewRequests;
import com.evnoro.news.util.DailyUtils;

public class NewsItemRemoteImageView extends RemoteImageView {
    private String imageUrl;

    public NewsItemRemoteImageView(Context context) {
        super(context);
    }

    public NewsItemRemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewsItemRemoteImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public synchronized void loadUrl(String url, Drawable placeHolder) {
        this.imageUrl = url;
        // 3 dp radius applied to the left corners only; the margin is 0 dp, so 0 px at any
        // density.
        int cornerRadius = DailyUtils.dpToPx(3, getResources());
        int margin = DailyUtils.dpToPx(0, getResources());
        ViewRequests.getRequest(this)
                .b(url)
                .a(placeHolder)
                .a(new g(),
                        new RoundedCornersTransformation(getContext(), cornerRadius, margin, RoundedCornersTransformation.CornerType.LEFT))
                .d()
                .a(h.a)
                .a(this);
    }
}
