/*
 * Drives the summary reader end to end against the seeded backend. Each test opens a screen with
 * start or open, which return only once the FlipView holds a page, then reads texts through page
 * and text, clicks buttons or swipes, and compares the outcome with backend.server's records.
 * signIn creates a user and marks the session as signed in, after which HomeActivity.userId names
 * the user whose liked_articles likes reads. Work that ends off the test thread is awaited with
 * BackendRule.waitFor, given a lambda so the condition is evaluated afresh.
 */
package com.evnoro.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnoro.news.analytics2.AppSetup;
import com.evnoro.news.analytics2.ContentRepository;
import com.evnoro.news.elements.NewsContentActivity;
import com.evnoro.news.elements.flip.FlipView;
import com.evnoro.news.elements.model.Article;
import com.evnoro.news.util.DailyUtils;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import bolts.Task;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Builds and sets up the activity from the intent, then blocks until the FlipView has a child,
     * since its pages appear only after setup and reading a view earlier would find no page. Used
     * by open and by the site test.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        BackendRule.waitFor(() -> ((FlipView) activity.findViewById(R.id.flip_view)).getChildCount() > 0);
        return activity;
    }

    /**
     * The category extra picks the list and position picks the first summary shown; sports at 0
     * shows article 1301, at 1 the Marathon organisers article 1302.
     */
    private static SummaryViewActivity open(String category, int position) throws Exception {
        return start(SummaryViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), SummaryViewActivity.class)
                .putExtra("category", category).putExtra("position", position));
    }

    /**
     * Child 0 of the FlipView is taken as the page on screen; the swipe test relies on it still
     * being the current page after flips.
     */
    private static View page(Activity activity) {
        return ((FlipView) activity.findViewById(R.id.flip_view)).getChildAt(0);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Sends down, move and up at x 50 over 100 ms, with the move halfway; for fromY 300 and toY
     * 100 it passes 300, 200, 100, an upward swipe the tests use to go forward, while 100 to 300
     * goes back.
     */
    private static void swipe(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    /**
     * DailyUtils.addUser is awaited so the user exists before authType is stored; each call makes
     * a new user, which the two-user test relies on. The returned prefs are what toggleLike takes.
     */
    private SharedPreferences signIn() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DailyUtils.addUser(activity).waitForCompletion();
        SharedPreferences prefs = activity.getSharedPreferences("data", 0);
        prefs.edit().putString("authType", "google").commit();
        return prefs;
    }

    /**
     * Reads the server's record, so it shows only likes whose request has arrived; callers
     * therefore call it again inside each waitFor.
     */
    private JSONArray likes() throws Exception {
        return backend.server.getUser(HomeActivity.userId).getJSONArray("liked_articles");
    }

    @Test
    public void categorySummariesComeFromTheBackendAtThePosition() throws Exception {
        SummaryViewActivity activity = open("sports", 1);

        // The toolbar title sits outside the flip pages, so it is looked up in the whole window.
        assertEquals("Sports", text(activity.getWindow().getDecorView(), R.id.toolbar_category_title));
        assertTrue(text(page(activity), R.id.content_news_title).startsWith("Marathon organisers"));
        assertEquals("The Guardian", text(page(activity), R.id.content_site));
        // showedToast matches any toast shown so far, not only the latest one.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.flip_start_msg)));
    }

    @Test
    public void swipesFlipBetweenPages() throws Exception {
        SummaryViewActivity activity = open("sports", 0);
        FlipView flip = activity.findViewById(R.id.flip_view);

        // Two upward swipes go from page 0 to page 2, the Young sprinter article 1303.
        swipe(flip, 300, 100);
        swipe(flip, 300, 100);
        assertEquals(2, flip.getCurrentPage());
        assertTrue(text(page(activity), R.id.content_news_title).startsWith("Young sprinter"));
        // the page shown counts as read
        BackendRule.waitFor(() -> DailyUtils.isArticleRead(1303L));
        // Three backward swipes from page 2 still end on page 0, so the test expects the flip to
        // stop at the first page.
        swipe(flip, 100, 300);
        swipe(flip, 100, 300);
        swipe(flip, 100, 300);
        assertEquals(0, flip.getCurrentPage());
        assertTrue(text(page(activity), R.id.content_news_title).startsWith("Late header"));
    }

    @Test
    public void likeThenUnlikeReachesTheBackend() throws Exception {
        signIn();
        View like = page(open("sports", 0)).findViewById(R.id.like_button_summary);

        // The first click likes 1301; waiting for one entry before reading index 0 keeps the check
        // from racing the request.
        like.performClick();
        BackendRule.waitFor(() -> likes().length() == 1);
        assertEquals("1301", likes().get(0));
        // getCreatedFromResId names the drawable the background was loaded from, here the filled
        // like icon.
        assertEquals(R.drawable.ic_like, shadowOf(like.getBackground()).getCreatedFromResId());
        // A second click on the same button takes the like back, leaving the list empty.
        like.performClick();
        BackendRule.waitFor(() -> likes().length() == 0);
    }

    @Test
    public void anotherUserSigningInDoesNotSeeTheLike() throws Exception {
        signIn();
        page(open("sports", 0)).findViewById(R.id.like_button_summary).performClick();
        BackendRule.waitFor(() -> likes().length() == 1);

        // The second signIn makes a new user; a screen opened afterwards must show the off icon
        // for 1301 although the first user liked it.
        signIn();
        View like = page(open("sports", 0)).findViewById(R.id.like_button_summary);
        assertEquals(R.drawable.ic_like_off_dark, shadowOf(like.getBackground()).getCreatedFromResId());
    }

    @Test
    public void shareSendsTheTitleTheLinkAndTheImageAsShown() throws Exception {
        SummaryViewActivity activity = open("sports", 0);
        final ImageView image = page(activity).findViewById(R.id.article_top_image);
        // The image must be loaded and laid out first, since the shared bitmap's width is compared
        // with the view's width.
        BackendRule.waitFor(() -> image.getDrawable() != null && image.getWidth() > 0);

        page(activity).findViewById(R.id.share_button_summary).performClick();

        // The started activity is a chooser; the share intent itself travels in its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Read: " + text(page(activity), R.id.content_news_title) + "\nhttp://www.newsportal.example/newsArticle?id=1301",
                share.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream Uri is opened through the content resolver and decoded, so the shared file
        // must hold a real bitmap as wide as the image on screen.
        Bitmap shared = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(stream));
        assertEquals(image.getWidth(), shared.getWidth());
    }

    @Test
    public void readAloudSpeaksTheTitleAndSummary() throws Exception {
        SummaryViewActivity activity = open("sports", 1);

        activity.findViewById(R.id.speech_button_summary).performClick();
        // activity.tts is the activity's engine; its shadow records the last text spoken, here
        // title, newline, summary.
        assertEquals(text(page(activity), R.id.content_news_title) + "\n" + text(page(activity), R.id.content_news_summary),
                shadowOf(activity.tts).getLastSpokenText());
    }

    @Test
    public void titleOpensTheArticlePage() throws Exception {
        SummaryViewActivity activity = open("sports", 0);

        page(activity).findViewById(R.id.content_news_title).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The intent the title click started is replayed into a real NewsContentActivity, whose
        // WebView must load the backend's page for 1301.
        NewsContentActivity content = Robolectric.buildActivity(NewsContentActivity.class, intent).setup().get();
        assertEquals(backend.server.getUrl() + "/articles/1301.html",
                shadowOf((WebView) content.findViewById(R.id.news_content_webview)).getLastLoadedUrl());
    }

    @Test
    public void siteRowOpensTheSiteSummaries() throws Exception {
        SummaryViewActivity activity = open("sports", 1);

        page(activity).findViewById(R.id.content_data).performClick();
        // Position 1 is a Guardian article, so its site row opens that site's screen; start waits
        // for the new screen's first page.
        SummarySiteViewActivity site = start(SummarySiteViewActivity.class, shadowOf(activity).getNextStartedActivity());
        assertEquals("The Guardian", text(site.getWindow().getDecorView(), R.id.toolbar_site_title));
        assertTrue(text(page(site), R.id.content_news_title).startsWith("Mountain villages"));
        // inside the site screen the row does not open the site again
        page(site).findViewById(R.id.content_data).performClick();
        // getNextStartedActivity returns null because no launch happened.
        assertNull(shadowOf(site).getNextStartedActivity());
    }

    @Test
    public void profileListsTheLikedArticlesOpensOneAndRemoveUnlikes() throws Exception {
        SharedPreferences prefs = signIn();
        // Each like is awaited before the next, so the server records 1001 and then 1302 in that
        // order.
        DailyUtils.toggleLike("1001", null, null, prefs, RuntimeEnvironment.getApplication());
        BackendRule.waitFor(() -> likes().length() == 1);
        DailyUtils.toggleLike("1302", null, null, prefs, RuntimeEnvironment.getApplication());
        BackendRule.waitFor(() -> likes().length() == 2);

        UserProfileActivity profile = Robolectric.setupActivity(UserProfileActivity.class);
        ViewGroup list = profile.findViewById(R.id.likedArticlesContainer);
        // The profile fills its list later, so the rows are awaited; row 0 is the later like,
        // 1302, as its title and the opened URL show.
        BackendRule.waitFor(() -> list.getChildCount() == 2);
        View row = list.getChildAt(0);
        assertTrue(text(row, R.id.content_news_title).startsWith("Marathon organisers"));

        row.performClick();
        NewsContentActivity content = Robolectric.buildActivity(NewsContentActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        assertEquals(backend.server.getUrl() + "/articles/1302.html",
                shadowOf((WebView) content.findViewById(R.id.news_content_webview)).getLastLoadedUrl());
        // The overflow button opens a popup list; its first item removes the like, which must
        // leave the server with 1001 and the screen with one row.
        row.findViewById(R.id.menu_liked_item).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 0, 0); // Remove
        BackendRule.waitFor(() -> likes().length() == 1 && list.getChildCount() == 1);
        assertEquals("1001", likes().get(0));
    }

    @Test
    public void forYouFeedIsTheUsersMixKeptWithItsTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = signIn();
        // The subscription is awaited on the server before fetching, so the for_you mix can
        // include science.
        ContentRepository.subscribe("science", HomeActivity.userId, context);
        BackendRule.waitFor(() -> backend.server.getUser(HomeActivity.userId).getJSONArray("category_subscriptions").length() == 1);
        List<String> tab = Arrays.asList("for_you");

        // With the last argument true the feed is fetched anew: three articles, the third from
        // science, and a positive _Time value stored under the tab's key.
        Task<List<Article>> fresh = AppSetup.fetchArticles(tab, 0, context, null, "for_you", 100, true);
        fresh.waitForCompletion();
        assertEquals(3, fresh.getResult().size());
        assertEquals("science", fresh.getResult().get(2).category);
        assertTrue(prefs.getLong(AppSetup.tabKey(tab) + "_Time", -1) > 0);

        // without the backend the kept feed is still given, a check for new articles fails
        backend.server.stop();
        // With false and the server stopped, the stored feed comes back, and its third id matches
        // the fresh result's.
        Task<List<Article>> kept = AppSetup.fetchArticles(tab, 0, context, null, "for_you", 100, false);
        kept.waitForCompletion();
        assertEquals(fresh.getResult().get(2).id, kept.getResult().get(2).id);
        // With true and no server, the check for new articles has to fail, so the task ends
        // faulted.
        Task<List<Article>> checkNew = AppSetup.fetchArticles(tab, 0, context, null, "for_you", 100, true);
        checkNew.waitForCompletion();
        assertTrue(checkNew.isFaulted());
    }
}
