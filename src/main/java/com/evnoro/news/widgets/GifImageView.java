/*
 * Image view that routes setImageResource through the shared request builder. This lets a drawable
 * resource, such as a GIF, be loaded by the image library instead of being set directly.
 */
package com.evnoro.news.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.evnoro.news.ViewRequests;

public class GifImageView extends AppCompatImageView {

    /**
     * Holds -1 until setImageResource supplies an id.
     */
    private int resourceId;

    public GifImageView(Context context) {
        super(context);
        resourceId = -1;
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resourceId = -1;
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        resourceId = -1;
    }

    @Override
    public void setImageResource(int resId) {
        // The id is stored before loadGif runs, because loadGif reads it from the field.
        resourceId = resId;
        loadGif();
    }

    public synchronized void loadGif() {
        // The same resource serves as load target, placeholder and error image.
        ViewRequests.getRequest(this)
                .loadInteger(resourceId)
                .placeholderId(resourceId)
                .errorId(resourceId)
                .into(this);
    }
}
