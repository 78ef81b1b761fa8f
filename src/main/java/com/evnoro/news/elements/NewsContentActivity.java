package com.evnoro.news.elements;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evnoro.news.R;
import com.evnoro.news.util.DailyUtils;

/**
 * The full article screen: the page at "url" in a WebView, the publisher as title. Callers also
 * pass "articleID", "imageUrl", "title", optionally "tags", and from the news notification
 * "notification" and "notificationId".
 */
public class NewsContentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, so the layout inflates with it.
        DailyUtils.applyTheme(getSharedPreferences("data", Context.MODE_PRIVATE), this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_content);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_news_content));
        getSupportActionBar().setTitle(getIntent().getStringExtra("publisher"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The notification's "Read" action does not close the notification by itself.
        if (getIntent().getBooleanExtra("notification", false)) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(getIntent().getIntExtra("notificationId", 0));
        }

        WebView webView = (WebView) findViewById(R.id.news_content_webview);
        // Article pages are shown with their scripts running.
        webView.getSettings().setJavaScriptEnabled(true);
        // links open inside this screen
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts as Back, so it returns to whichever screen opened the article.
        onBackPressed();
        return true;
    }
}
