package com.evnoro.news.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.evnoro.news.widgets.RemoteImageView;

/**
 * Share intents and share bookkeeping.
 */
public class ShareHelper {

    /**
     * Plain-text share of the text followed by the link.
     */
    public static Intent createShareIntent(String text, String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + url);
        return intent;
    }

    /**
     * Share of an article with its image. Not built yet: returns null.
     */
    public static Intent createShareIntentWithImage(String title, String articleId, RemoteImageView articleImage, Context context) {
        return null;
    }

    /**
     * Records that an article was shared. Not recorded yet.
     */
    public static void recordShare(String articleId, Context context) {
    }

    /**
     * Shares the link on a network ("twitter", "whatsapp", "facebook"). Not shared yet.
     */
    public static void share(String url, View view, Activity activity, String network, boolean flag) {
    }

    /**
     * Shares the text and link on a network ("twitter", "whatsapp", "facebook"). Not shared yet.
     */
    public static void share(String url, String text, View view, Activity activity, String network, boolean flag) {
    }
}
