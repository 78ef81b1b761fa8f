/*
 * Image view that shows the content_loading drawable as its loading state, in place of the
 * profile_loading drawable its parent uses.
 */
package com.evnoro.news.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.evnoro.news.R;
import com.evnoro.news.ViewRequests;

public class ContentLoadingResourceImageView extends ResourceImageView {

    public ContentLoadingResourceImageView(Context context) {
        super(context);
    }

    public ContentLoadingResourceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentLoadingResourceImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public synchronized void showLoading() {
        // Uses one drawable as the load target, the placeholder and the error image, so the view
        // looks the same while pending, loaded or failed.
        ViewRequests.getRequest(this)
                .loadInteger(R.drawable.content_loading)
                .placeholderId(R.drawable.content_loading)
                .errorId(R.drawable.content_loading)
                .into(this);
    }
}
