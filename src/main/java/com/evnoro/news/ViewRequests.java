/*
 * Gets Glide's request manager for a view and casts it to AppRequestManager.
 */
package com.evnoro.news;

import android.view.View;

import com.bumptech.glide.Glide;

public final class ViewRequests {
    public static AppRequestManager getRequest(View view) {
        return (AppRequestManager) Glide.with(view);
    }
}
