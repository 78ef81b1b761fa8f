package com.evnoro.news.tagging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import com.evnoro.news.BackendRule;
import com.evnoro.news.HomeActivity;
import com.evnoro.news.util.DailyUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TagCacheTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final SharedPreferences prefs = activity.getSharedPreferences("data", 0);
    // the cache takes each key once per process, so keys run on from test to test
    private static int calls;

    /** Records one tag from one source and waits until the cache has stored the change. */
    private void record(String tag, String source) throws Exception {
        record(Collections.singletonList(tag), source);
    }

    private void record(List<String> tags, String source) throws Exception {
        // The stored string before the call; a record counts as done only once this changes.
        final String before = prefs.getString("TAGS_MAP_KEY" + HomeActivity.userId, null);
        TagCache.recordTags(prefs, "tag-cache-test-" + calls++, tags, source, activity);
        // String.valueOf lets a missing entry (null) be compared as text; a record that leaves the
        // stored map unchanged keeps this waiting.
        BackendRule.waitFor(() -> !String.valueOf(before).equals(String.valueOf(prefs.getString("TAGS_MAP_KEY" + HomeActivity.userId, null))));
    }

    @After
    public void emptyTheCache() {
        // the cache lives in statics, kept from test to test
        TagCache.resetAll();
    }

    @Test
    public void aFullCacheDropsALeastCountedTagNotOneCountedAgain() throws Exception {
        DailyUtils.addUser(activity).waitForCompletion();
        // Empties the cache again after addUser, so only the tags recorded below are counted.
        TagCache.resetAll();
        List<String> others = new ArrayList<>();
        // 249 tags plus "frequent" fill the cache to 250, so "newcomer" is the 251st.
        for (int i = 0; i < 249; i++) {
            others.add("othertag" + i);
        }
        // After the second round, each of these tags is counted 2.
        record(others, "view");
        record(others, "view");
        record("frequent", "view");         // the least counted tag, for now
        record("frequent", "view");
        record("frequent", "view");         // 3, more than any other
        record("newcomer", "view");         // the 251st tag: one tag counted 2 goes

        Map<String, TagAttributes> stored = (Map<String, TagAttributes>) DailyUtils.deserialize(prefs.getString("TAGS_MAP_KEY" + HomeActivity.userId, null));
        // The cache stays at 250: dropping one tag made room for "newcomer".
        assertEquals(250, stored.size());
        assertTrue(stored.containsKey("frequent"));
        assertTrue(stored.containsKey("newcomer"));
    }

    @Test
    public void uploadsNewLikedOrSharedTagsAtOnceLikedOrSharedAtTwoViewedOnlyAtThree() throws Exception {
        DailyUtils.addUser(activity).waitForCompletion();

        // The quoted form counts as the same tag as "viewedonly", as the counts of the next lines
        // assume.
        record("\"viewedonly\"", "view");  // new from a view: kept back
        record("viewedonly", "view");      // 2, views only: kept back
        record("likedfirst", "like");      // new from a like: uploaded
        record("likedfirst", "view");      // 2 with a like: uploaded
        record("likedfirst", "view");      // 3 with a like: kept back
        record("sharedlater", "view");     // new from a view: kept back
        record("sharedlater", "share");    // 2 with a share: uploaded
        record("viewedonly", "view");      // 3, views only: uploaded

        // Three distinct tags upload: likedfirst twice, and sharedlater and viewedonly once each.
        BackendRule.waitFor(() -> backend.server.getUser(HomeActivity.userId).getJSONObject("tags").length() == 3);
        // Gives a late or extra upload time to arrive, so the exact counts below would catch it.
        Thread.sleep(500);
        assertEquals("{\"likedfirst\":2,\"sharedlater\":1,\"viewedonly\":1}",
                backend.server.getUser(HomeActivity.userId).getJSONObject("tags").toString());
    }
}
