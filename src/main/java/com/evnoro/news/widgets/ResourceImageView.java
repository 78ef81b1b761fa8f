/*
 * Image view for local drawable resources. Its default loading state shows profile_loading, and
 * subclasses override showLoading to show a different drawable.
 */
package com.evnoro.news.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.evnoro.news.R;
import com.evnoro.news.ViewRequests;

public class ResourceImageView extends AppCompatImageView {

    public ResourceImageView(Context context) {
        super(context);
    }

    public ResourceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResourceImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Shows profile_loading as load target, placeholder and error image, so a failed load looks
     * the same as a pending one.
     */
    public synchronized void showLoading() {
        ViewRequests.getRequest(this)
                .loadInteger(R.drawable.profile_loading)
                .placeholderId(R.drawable.profile_loading)
                .errorId(R.drawable.profile_loading)
                .into(this);
    }
}
