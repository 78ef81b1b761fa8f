package com.evnoro.news.elements;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The full article screen. Callers pass "articleID", "url", "publisher", "imageUrl", "title" and
 * optionally "tags", "notification", "notificationId"; nothing is shown yet.
 */
public class NewsContentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
