package com.evnoro.news.analytics2;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.evnoro.news.elements.model.Article;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import bolts.Task;

/**
 * Loads the category list and the article feeds. Nothing is fetched yet: every load ends with an
 * empty result.
 */
public class AppSetup {

    /** The category objects ("name", "category_id", "color_argb", "sub_categories", "level"). */
    public static JSONArray loadCategories(Activity activity) {
        return new JSONArray();
    }

    public static Task<List<Article>> loadCategoryArticles(List<String> categories, int tabIndex, Context context,
                                                           Activity activity, String category, int limit,
                                                           boolean checkNewOnly) {
        return Task.<List<Article>>forResult(new ArrayList<Article>());
    }

    public static Task<List<Article>> loadSiteArticles(String site, String siteName, int tabIndex, Context context,
                                                       Activity activity, String category, int limit,
                                                       boolean checkNewOnly, boolean refresh) {
        return Task.<List<Article>>forResult(new ArrayList<Article>());
    }

    /** The feed of a tab; activity may be null (background callers). */
    public static Task<List<Article>> fetchArticles(List<String> categories, int tabIndex, Context context,
                                                    Activity activity, String tab, int limit,
                                                    boolean checkNewOnly) {
        return Task.<List<Article>>forResult(new ArrayList<Article>());
    }

    /** The key under which a feed of these categories is stored; "<key>_Time" holds its time. */
    public static String tabKey(List<String> categories) {
        return TextUtils.join("_", categories);
    }
}
