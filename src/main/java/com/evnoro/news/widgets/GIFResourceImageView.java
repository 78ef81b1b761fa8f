/*
 * Resource image view that starts showing world_background as soon as it is built. Its loading
 * chain skips transformations.
 */
package com.evnoro.news.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.evnoro.news.R;
import com.evnoro.news.ViewRequests;

public class GIFResourceImageView extends ResourceImageView {
    public GIFResourceImageView(Context context) {
        super(context);
        // Because showLoading is overridden, this class's version runs from each constructor, so
        // the drawable is requested before any caller configures the view.
        showLoading();
    }

    public GIFResourceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        showLoading();
    }

    public GIFResourceImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        showLoading();
    }

    @Override
    public synchronized void showLoading() {
        // Uses world_background for every stage; the extra dontTransform() call is what separates
        // this from the base loading chain.
        ViewRequests.getRequest(this)
                .loadInteger(R.drawable.world_background)
                .placeholderId(R.drawable.world_background)
                .errorId(R.drawable.world_background)
                .dontTransform()
                .into(this);
    }

}
