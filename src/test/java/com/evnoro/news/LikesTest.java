/*
 * Checks in Robolectric that liking an article while nobody is signed in starts LoginActivity and
 * shows the sign-in toast; the BackendRule rule gives the test its backend.
 */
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

    @Test
    public void guestLikeOpensLoginActivity() {
        // Nothing is written to prefs first, unlike ReadingTest's signIn, which stores an authType
        // before liking.
        DailyUtils.toggleLike("1001", new View(activity), null, prefs, activity);

        // getNextStartedActivity takes the first intent this activity started, so the login screen
        // must be the first one launched.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(activity.getString(R.string.sign_in_like_msg), ShadowToast.getTextOfLatestToast());
    }
}
