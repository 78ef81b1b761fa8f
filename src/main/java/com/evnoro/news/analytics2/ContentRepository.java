package com.evnoro.news.analytics2;

import android.content.Context;

import com.evnoro.news.elements.model.LikedArticle;

import java.util.ArrayList;
import java.util.List;

import bolts.Task;

/**
 * The user's subscriptions and liked articles on the server. Nothing is sent yet, and the liked
 * list is empty.
 */
public class ContentRepository {

    public static void subscribe(String category, long userId, Context context) {
    }

    public static void removeSubscription(String category, long userId, Context context) {
    }

    public static Task<List<LikedArticle>> getLikedArticles(long userId, Context context) {
        return Task.<List<LikedArticle>>forResult(new ArrayList<LikedArticle>());
    }
}
