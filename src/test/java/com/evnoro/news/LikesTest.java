package com.evnoro.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.evnoro.news.util.DailyUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LikesTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final SharedPreferences prefs = activity.getSharedPreferences("data", 0);

    private int likes() throws Exception {
        return backend.server.getUser(HomeActivity.userId).getJSONArray("liked_articles").length();
    }

    @Test
    public void signedInLikeReachesTheBackendAndASecondToggleRemovesIt() throws Exception {
        DailyUtils.addUser(activity).waitForCompletion();
        prefs.edit().putString("authType", "google").commit();
        View likeButton = new View(activity);

        DailyUtils.toggleLike("1001", likeButton, null, prefs, activity);
        BackendRule.waitFor(() -> likes() == 1);
        assertEquals("1001", backend.server.getUser(HomeActivity.userId).getJSONArray("liked_articles").get(0));

        DailyUtils.toggleLike("1001", likeButton, null, prefs, activity);
        BackendRule.waitFor(() -> likes() == 0);
    }

    @Test
    public void guestLikeOpensLoginActivity() {
        DailyUtils.toggleLike("1001", new View(activity), null, prefs, activity);

        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(activity.getString(R.string.sign_in_like_msg), ShadowToast.getTextOfLatestToast());
    }
}
