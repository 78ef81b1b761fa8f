package com.evnoro.news.tagging;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.SharedPreferences;

import com.evnoro.news.BackendRule;
import com.evnoro.news.HomeActivity;
import com.evnoro.news.util.DailyUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TagCacheTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final SharedPreferences prefs = activity.getSharedPreferences("data", 0);
    private int calls;

    /** Records one tag from one source and waits until the cache has stored the change. */
    private void record(String tag, String source) throws Exception {
        final String before = prefs.getString("TAGS_MAP_KEY" + HomeActivity.userId, null);
        TagCache.recordTags(prefs, "tag-cache-test-" + calls++, Collections.singletonList(tag), source, activity);
        BackendRule.waitFor(() -> !String.valueOf(before).equals(String.valueOf(prefs.getString("TAGS_MAP_KEY" + HomeActivity.userId, null))));
    }

    @Test
    public void uploadsNewLikedOrSharedTagsAtOnceLikedOrSharedAtTwoViewedOnlyAtThree() throws Exception {
        DailyUtils.addUser(activity).waitForCompletion();

        record("\"viewedonly\"", "view");  // new from a view: kept back
        record("viewedonly", "view");      // 2, views only: kept back
        record("likedfirst", "like");      // new from a like: uploaded
        record("likedfirst", "view");      // 2 with a like: uploaded
        record("likedfirst", "view");      // 3 with a like: kept back
        record("sharedlater", "view");     // new from a view: kept back
        record("sharedlater", "share");    // 2 with a share: uploaded
        record("viewedonly", "view");      // 3, views only: uploaded

        BackendRule.waitFor(() -> backend.server.getUser(HomeActivity.userId).getJSONObject("tags").length() == 3);
        Thread.sleep(500);
        assertEquals("{\"likedfirst\":2,\"sharedlater\":1,\"viewedonly\":1}",
                backend.server.getUser(HomeActivity.userId).getJSONObject("tags").toString());
    }
}
