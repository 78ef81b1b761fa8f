/*
 * Turns asset and server data into the app's models. Categories come from the bundled
 * categories.json and are also handed to HomeActivity.cacheCategories. Both feed calls go through
 * download, which POSTs via HttpTasksExecutor and parses the reply with toArticles. Only
 * fetchArticles passes a key, so only category feeds are stored in prefs "data" and reused; site
 * feeds are requested on every call. Errors while building the JSON input come back as failed
 * Tasks instead of being thrown.
 */
package com.evnoro.news.analytics2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evnoro.news.HomeActivity;
import com.evnoro.news.elements.model.Article;
import com.evnoro.news.http.HttpTasksExecutor;
import com.evnoro.news.http.JSONResult;
import com.evnoro.news.util.DailyUtils;
import com.evnoro.news.util.ErrorReporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import bolts.Continuation;
import bolts.Task;

/**
 * Loads the category list and the article feeds. A feed is kept in prefs "data" under its
 * tabKey, with the time of its download under "<tabKey>_Time".
 */
public class AppSetup {

    /** The category objects ("name", "category_id", "color_argb", "sub_categories", "level"). */
    public static JSONArray loadCategories(Activity activity) {
        try {
            // Any read or parse failure is reported and yields an empty array, so callers simply
            // see no categories.
            JSONArray categories = DailyUtils.readAssetJson(activity, "categories.json").getJSONArray("categories");
            HomeActivity.cacheCategories(categories.toString(), activity);
            return categories;
        } catch (Exception e) {
            ErrorReporter.report(e, activity);
            return new JSONArray();
        }
    }

    public static Task<List<Article>> loadSiteArticles(String site, String siteName, int tabIndex, Context context,
                                                       Activity activity, String category, int limit,
                                                       boolean checkNewOnly, boolean refresh) {
        JSONObject input = new JSONObject();
        try {
            input.put("site", site);
            input.put("siteName", siteName);
            input.put("category", category);
            input.put("limit", limit);
        } catch (JSONException e) {
            return Task.forError(e);
        }
        // A null key skips the prefs write, so nothing from a site feed is kept.
        return download("/articles/site", input, null, context);
    }

    /**
     * The feed of a tab ("for_you" is the mix of the user's subscriptions); activity may be null
     * (background callers). Unless checkNewOnly, the feed kept from the last download is given
     * when there is one.
     */
    public static Task<List<Article>> fetchArticles(List<String> categories, int tabIndex, Context context,
                                                    Activity activity, String tab, int limit,
                                                    boolean checkNewOnly) {
        // Example: ["sports","tech"] gives key "sports_tech", and its download time goes under
        // "sports_tech_Time".
        String key = tabKey(categories);
        String kept = context.getSharedPreferences("data", Context.MODE_PRIVATE).getString(key, null);
        JSONObject input = new JSONObject();
        try {
            // When checkNewOnly is false and a feed is stored, no request is made and the stored
            // JSON is parsed again. If that text no longer parses, the JSONException lands in the
            // catch below and the task fails; it does not refetch.
            if (!checkNewOnly && kept != null) {
                return Task.forResult(toArticles(new JSONArray(kept)));
            }
            input.put("categories", new JSONArray(categories));
            input.put("user_id", HomeActivity.userId);
            input.put("limit", limit);
        } catch (JSONException e) {
            return Task.forError(e);
        }
        return download("/articles/category", input, key, context);
    }

    /** The key under which a feed of these categories is stored; "<key>_Time" holds its time. */
    public static String tabKey(List<String> categories) {
        // Order matters: ["a","b"] gives "a_b" but ["b","a"] gives "b_a", so the same categories
        // in another order are stored separately.
        return TextUtils.join("_", categories);
    }

    private static Task<List<Article>> download(String url, JSONObject input, final String key, final Context context) {
        return HttpTasksExecutor.request(url, JSONResult.ResultType.OBJECT, context, HttpTasksExecutor.Method.POST, input)
                .onSuccess(new Continuation<JSONResult, List<Article>>() {
                    @Override
                    public List<Article> then(Task<JSONResult> task) throws Exception {
                        // The reply must hold an "articles" array. If it does not, getJSONArray
                        // throws, the task fails and nothing is stored.
                        JSONArray array = task.getResult().jsonObject.getJSONArray("articles");
                        if (key != null) {
                            SharedPreferences.Editor editor = context.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
                            editor.putString(key, array.toString());
                            // Epoch milliseconds, written in the same commit as the feed so the
                            // two stay paired.
                            editor.putLong(key + "_Time", System.currentTimeMillis());
                            editor.commit();
                        }
                        return toArticles(array);
                    }
                });
    }

    private static List<Article> toArticles(JSONArray array) throws JSONException {
        List<Article> articles = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Article article = new Article();
            // id is required: getString throws when it is missing, and a non-numeric id makes
            // Long.parseLong throw below. Either way the whole list fails.
            article.id = o.getString("id");
            // The other fields are optional: a missing string becomes "", a missing int 0, a
            // missing boolean false and a missing object null.
            article.title = o.optString("title");
            article.summary = o.optString("summary");
            article.content = o.optString("content");
            article.url = o.optString("url");
            article.imageUrl = o.optString("imageUrl");
            article.videoUrl = o.optString("videoUrl");
            article.category = o.optString("category");
            article.publisher = o.optString("publisher");
            article.site = o.optString("site");
            article.siteName = o.optString("siteName");
            article.author = o.optString("author");
            article.time = o.optString("time");
            article.tags = new ArrayList<>(DailyUtils.toStringList(o.optJSONArray("tags")));
            article.score = o.optInt("score");
            article.featured = o.optBoolean("featured");
            article.rank = o.optInt("rank");
            article.metadata = o.optJSONObject("metadata");
            article.stableId = Long.parseLong(article.id);
            // the article's place in this list, the page SummaryViewActivity opens at
            article.index = i;
            // Both index and position take the list index i.
            article.position = i;
            articles.add(article);
        }
        return articles;
    }
}
