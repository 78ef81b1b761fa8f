/*
 * Remote image view for news items. It center-crops the image and rounds only the left corners by
 * 3dp. It also keeps the parent's setting that caches everything on disk. Only the placeholder
 * variant of loadUrl is overridden, so the single-argument call loads without rounding.
 */
package com.evnoro.news.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.evnoro.news.ViewRequests;
import com.evnoro.news.util.DailyUtils;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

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
        // 3dp in pixels for this screen's density.
        int cornerRadius = DailyUtils.dpToPx(3, getResources());
        // A 0dp margin always converts to 0 pixels, so the rounded corners sit flush with the crop
        // edge.
        int margin = DailyUtils.dpToPx(0, getResources());
        // Crop comes before rounding, so the left corners are cut from the cropped image.
        // DiskCacheStrategy.ALL keeps both the source and the transformed result on disk.
        ViewRequests.getRequest(this)
                .loadString(url)
                .placeholder(placeHolder)
                .transform(new CenterCrop(),
                        new RoundedCornersTransformation(cornerRadius, margin, RoundedCornersTransformation.CornerType.LEFT))
                .cloneRequest()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(this);
    }
}
