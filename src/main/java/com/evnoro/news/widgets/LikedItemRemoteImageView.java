/*
 * Remote image view for liked items. It center-crops the image and rounds all four corners by 5dp.
 * Only the single-argument loader is overridden; the placeholder variant keeps the parent's
 * untransformed chain.
 */
package com.evnoro.news.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.evnoro.news.R;
import com.evnoro.news.ViewRequests;
import com.evnoro.news.util.DailyUtils;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class LikedItemRemoteImageView extends RemoteImageView {

    private String imageUrl;

    public LikedItemRemoteImageView(Context context) {
        super(context);
    }

    public LikedItemRemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LikedItemRemoteImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public synchronized void loadUrl(String url) {
        this.imageUrl = url;
        // Converts 5dp to pixels for the current screen density, so the rounding stays the same
        // physical size on every screen.
        int cornerRadius = DailyUtils.dpToPx(5, getResources());
        // Crops first, then rounds with zero margin, so the corners are cut from the cropped
        // image. The fixed placeholder shows until the load finishes.
        ViewRequests.getRequest(this)
                .loadString(url)
                .placeholderId(R.drawable.cast_ic_mini_controller_play)
                .transform(new CenterCrop(),
                        new RoundedCornersTransformation(cornerRadius, 0))
                .into(this);
    }
}
