package com.evnoro.news.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.evnoro.news.AnalyticsTracker;
import com.evnoro.news.widgets.RemoteImageView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Share intents and share bookkeeping.
 */
public class ShareHelper {

    private static final String ARTICLE_LINK = "http://www.newsportal.example/newsArticle?id=";

    /**
     * Plain-text share of the text followed by the link (the link alone without a text).
     */
    public static Intent createShareIntent(String text, String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Without a text the link alone is shared, with no empty first line.
        intent.putExtra(Intent.EXTRA_TEXT, text == null ? url : text + "\n" + url);
        return intent;
    }

    /**
     * Share of an article with its image: the image as shown, as a PNG in the cache's "shared"
     * folder (FileProvider), and the title and the article's link as text. Without a drawn image
     * it is the plain-text share.
     */
    public static Intent createShareIntentWithImage(String title, String articleId, RemoteImageView articleImage, Context context) {
        Intent intent = createShareIntent(title, ARTICLE_LINK + articleId, context);
        // createBitmap fails on a zero size, so a view that is not laid out gets the plain-text
        // share.
        if (articleImage.getDrawable() == null || articleImage.getWidth() == 0 || articleImage.getHeight() == 0) {
            return intent;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(articleImage.getWidth(), articleImage.getHeight(), Bitmap.Config.ARGB_8888);
            articleImage.draw(new Canvas(bitmap));
            File dir = new File(context.getCacheDir(), "shared");
            dir.mkdirs();
            // A fixed name, so each share overwrites the last image.
            File file = new File(dir, "article.png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // The authority must match the FileProvider declared for this package, or
            // getUriForFile throws and the text share is used.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            // Switched to an image share only once the file is written. A failure above leaves it
            // as text/plain.
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the content URI without its own storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            // the text share still goes
            ErrorReporter.report(e, context);
        }
        return intent;
    }

    /**
     * Records that an article was shared (an analytics event labelled with the article id).
     */
    public static void recordShare(String articleId, Context context) {
        // The cast needs the application context to be an android.app.Application.
        new AnalyticsTracker().trackEvent((android.app.Application) context.getApplicationContext(), "ClickEvent", "ArticleShare", articleId);
    }

    /**
     * Shares the link on a network ("twitter", "whatsapp", "facebook").
     */
    public static void share(String url, View view, Activity activity, String network, boolean flag) {
        // Without a text, the link alone is shared.
        share(url, null, view, activity, network, flag);
    }

    /**
     * Shares the text and link on a network ("twitter", "whatsapp", "facebook"): straight to the
     * network's app when it is installed, else through the chooser. The view (the button) and the
     * flag (false from every caller) do not change the share.
     */
    public static void share(String url, String text, View view, Activity activity, String network, boolean flag) {
        Intent intent = createShareIntent(text, url, activity);
        // Any network name other than the first two goes to the third network's app.
        intent.setPackage("twitter".equals(network) ? "com.twitter.android"
                : "whatsapp".equals(network) ? "com.whatsapp" : "com.facebook.katana");
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            // The package is cleared before the chooser wraps the intent, so any app can take the
            // share. The network name becomes the chooser's title.
            intent.setPackage(null);
            intent = Intent.createChooser(intent, network);
        }
        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            // Reported, not thrown: a failed share must not crash the screen.
            ErrorReporter.report(e, activity);
        }
    }
}
