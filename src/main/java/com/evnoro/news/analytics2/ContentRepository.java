/*
 * Sends the user's subscription changes and liked-article queries to the backend as POST requests
 * through HttpTasksExecutor. Subscribe and unsubscribe share one helper that differs only by
 * endpoint and returns nothing, so their callers get no result or error. getLikedArticles returns
 * a bolts Task that parses the reply's "articles" array into LikedArticle objects.
 */
package com.evnoro.news.analytics2;

import android.content.Context;

import com.evnoro.news.elements.model.LikedArticle;
import com.evnoro.news.http.HttpTasksExecutor;
import com.evnoro.news.http.JSONResult;
import com.evnoro.news.util.ErrorReporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import bolts.Continuation;
import bolts.Task;

/**
 * The user's subscriptions and liked articles on the server.
 */
public class ContentRepository {

    public static void subscribe(String category, long userId, Context context) {
        updateSubscription("/users/subscribe", category, userId, context);
    }

    public static void removeSubscription(String category, long userId, Context context) {
        updateSubscription("/users/unsubscribe", category, userId, context);
    }

    // No need to wait for the server call to return
    private static void updateSubscription(String url, String category, long userId, Context context) {
        try {
            JSONObject input = new JSONObject();
            input.put("user_id", userId);
            input.put("category", category);
            // The returned task is not kept, so a request that fails surfaces nowhere in this
            // method. Only a JSONException from building the input reaches ErrorReporter.
            HttpTasksExecutor.request(url, JSONResult.ResultType.OBJECT, context, HttpTasksExecutor.Method.POST, input);
        } catch (JSONException e) {
            ErrorReporter.report(e, context);
        }
    }

    public static Task<List<LikedArticle>> getLikedArticles(long userId, Context context) {
        JSONObject input = new JSONObject();
        try {
            input.put("user_id", userId);
        } catch (JSONException e) {
            // An input error becomes a failed task, so callers handle it through the same task as
            // a request failure.
            return Task.forError(e);
        }
        return HttpTasksExecutor.request("/likes/user/articles", JSONResult.ResultType.OBJECT, context, HttpTasksExecutor.Method.POST, input)
                .onSuccess(new Continuation<JSONResult, List<LikedArticle>>() {
                    @Override
                    public List<LikedArticle> then(Task<JSONResult> task) throws Exception {
                        // newest like first, as the server sends them
                        JSONArray array = task.getResult().jsonObject.getJSONArray("articles");
                        List<LikedArticle> articles = new ArrayList<>();
                        // Items keep the order in which they arrive. An empty array gives an empty
                        // list.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject o = array.getJSONObject(i);
                            LikedArticle article = new LikedArticle();
                            // id is mandatory: a missing id makes getString throw, which fails the
                            // whole task. The other fields default to "" when absent.
                            article.id = o.getString("id");
                            article.title = o.optString("title");
                            article.imageUrl = o.optString("imageUrl");
                            article.time = o.optString("time");
                            article.siteName = o.optString("siteName");
                            article.url = o.optString("url");
                            article.publisher = o.optString("publisher");
                            articles.add(article);
                        }
                        return articles;
                    }
                });
    }
}
