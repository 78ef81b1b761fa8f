/*
 * Walks a new user through the first run under Robolectric against the replacement backend: Home
 * sends the user to the launch screen, the guest button registers the user and opens the topic
 * picker, picks subscribe topics, and continue leads on to Home. Robolectric only records started
 * activities, so each helper builds the next screen from the recorded intent, and waitFor runs the
 * main looper until backend work shows. One test stops the backend to check that a failed
 * registration keeps the launch screen.
 */
package com.evnoro.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * The app's data prefs, read to find the registered user id and the initialised flag.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);

    /** A new user starts the app: the launch screen. */
    private LoginActivityLaunch startApp() {
        // With no stored user, Home starts the launch screen instead of showing tabs.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivityLaunch.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivityLaunch.class, next).setup().get();
    }

    private TopicsLaunchActivity continueAsGuest() throws Exception {
        final LoginActivityLaunch launch = startApp();
        launch.findViewById(R.id.guest_button).performClick();
        // Registration is asynchronous; the launch screen finishes once the backend has answered.
        BackendRule.waitFor(() -> launch.isFinishing());
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(TopicsLaunchActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(TopicsLaunchActivity.class, next).setup().get();
    }

    private static List<String> shownTopics(TopicsLaunchActivity topics) {
        // The fragment's root view is the grid itself.
        RecyclerView grid = (RecyclerView) topics.getSupportFragmentManager().findFragmentById(R.id.topics_launch_fragment).getView();
        List<String> names = new ArrayList<>();
        // Only laid-out children are read, so the names are those currently shown.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.topic_name)).getText().toString());
        }
        return names;
    }

    private static void pick(TopicsLaunchActivity topics, String name) {
        RecyclerView grid = (RecyclerView) topics.getSupportFragmentManager().findFragmentById(R.id.topics_launch_fragment).getView();
        // indexOf gives -1 for a name not shown, and getChildAt(-1) returns null, so the click
        // then throws NullPointerException.
        grid.getChildAt(shownTopics(topics).indexOf(name)).performClick();
    }

    @Test
    public void newUserContinuesAsGuestToTheTopicPicker() throws Exception {
        TopicsLaunchActivity topics = continueAsGuest();

        long userId = prefs.getLong("userID", -1);
        assertNotNull(backend.server.getUser(userId));
        assertTrue(prefs.getBoolean("initialised", false));
        // The picker lists 8 topics for a user with no subscriptions.
        assertEquals(8, shownTopics(topics).size());
        assertTrue(shownTopics(topics).contains("SPORTS"));
    }

    @Test
    public void pickedTopicsAreSubscribedAndLeaveTheGrid() throws Exception {
        final TopicsLaunchActivity topics = continueAsGuest();
        final long userId = prefs.getLong("userID", -1);

        pick(topics, "SPORTS");
        // Each pick is awaited before the next, so the backend list keeps the order sports, world.
        BackendRule.waitFor(() -> backend.server.getUser(userId).getJSONArray("category_subscriptions").length() == 1);
        pick(topics, "WORLD");
        BackendRule.waitFor(() -> backend.server.getUser(userId).getJSONArray("category_subscriptions").length() == 2);
        // Picked topics leave the grid: 8 - 2 = 6.
        BackendRule.waitFor(() -> shownTopics(topics).size() == 6);

        assertEquals("[\"sports\",\"world\"]", backend.server.getUser(userId).getJSONArray("category_subscriptions").toString());
        // The same list is stored locally as a JSON array, under a key built from the user id.
        assertEquals("[\"sports\",\"world\"]", prefs.getString("CategorySubscriptions_" + userId, null));
        assertFalse(shownTopics(topics).contains("SPORTS"));
        assertFalse(shownTopics(topics).contains("WORLD"));
    }

    @Test
    public void continueOpensHome() throws Exception {
        TopicsLaunchActivity topics = continueAsGuest();

        topics.findViewById(R.id.continue_button_topics).performClick();

        assertEquals(HomeActivity.class.getName(), shadowOf(topics).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signingInOpensTheTopicPicker() throws Exception {
        final LoginActivityLaunch launch = startApp();

        ((SignInButton) launch.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        // Sign-in goes through the backend like the guest path and finishes the launch screen on
        // success.
        BackendRule.waitFor(() -> launch.isFinishing());

        assertEquals(TopicsLaunchActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        // The backend marks this user as signed in rather than as a guest.
        assertTrue(backend.server.getUser(prefs.getLong("userID", -1)).getBoolean("signed_in_user"));
        assertTrue(prefs.getBoolean("initialised", false));
    }

    @Test
    public void failingBackendKeepsTheLaunchScreen() throws Exception {
        LoginActivityLaunch launch = startApp();
        // Stopping the server before the click makes the registration request fail.
        backend.server.stop();

        launch.findViewById(R.id.guest_button).performClick();
        // The failure is reported with a toast; the wait ends once any toast appears.
        BackendRule.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(launch.getString(R.string.unable_to_connect_net), ShadowToast.getTextOfLatestToast());
        assertFalse(launch.isFinishing());
        // Nothing is marked as initialised after the failure.
        assertFalse(prefs.getBoolean("initialised", false));
    }
}
