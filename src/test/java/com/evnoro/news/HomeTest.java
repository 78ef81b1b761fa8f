/*
 * Drives the home screen end to end under Robolectric against the replacement backend. Each test
 * registers a guest subscribed to sports, then world, starts Home, and works the tabs, drawer,
 * subscriptions panel, dropdown, summaries and settings through their views. The helpers act on
 * Home's pager adapter and view pager: titles and rows change the current tab, open follows the
 * intent that a row click records, and waitFor runs the main looper until asynchronous backend
 * work shows. The userId field, set by start, ties the backend lookups to that test's user; the
 * sign-in test replaces it with the signed-in id.
 */
package com.evnoro.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnoro.news.analytics2.ContentRepository;
import com.evnoro.news.elements.NewsListFragment;
import com.evnoro.news.elements.SummaryAdapter;
import com.evnoro.news.elements.TopicsFragment;
import com.evnoro.news.elements.flip.FlipView;
import com.evnoro.news.elements.model.Article;
import com.evnoro.news.horoscope.DailyContentActivity;
import com.evnoro.news.horoscope.PalmistryHomeActivity;
import com.evnoro.news.util.ActivityHelper;
import com.evnoro.news.util.DailyUtils;
import com.facebook.FacebookSdk;
import com.facebook.appevents.internal.ActivityLifecycleTracker;
import com.google.android.gms.common.SignInButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Kept so a test can drive Home's lifecycle later, as the settings test does with pause and
     * resume.
     */
    private ActivityController<HomeActivity> controller;
    /**
     * Id of the guest that start registers; subscriptions() reads this user's list from the
     * backend.
     */
    private long userId;

    /** A registered guest subscribed to sports and world starts the app. */
    private HomeActivity start() throws Exception {
        // A plain activity serves only as the context for registering and subscribing before Home
        // exists.
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Blocks until the guest is registered, so userID is in the prefs on the next lines.
        DailyUtils.addUser(activity).waitForCompletion();
        SharedPreferences prefs = activity.getSharedPreferences("data", 0);
        userId = prefs.getLong("userID", -1);
        ContentRepository.subscribe("sports", userId, activity);
        // Each subscribe is awaited before the next, so the backend holds sports before world and
        // the tabs come out in that order.
        BackendRule.waitFor(() -> subscriptions().size() == 1);
        ContentRepository.subscribe("world", userId, activity);
        BackendRule.waitFor(() -> subscriptions().size() == 2);
        // commit writes synchronously, so Home reads initialised as true; FirstRunTest shows that
        // a user without it is sent to the launch screen.
        prefs.edit().putBoolean("initialised", true).commit();
        // the Facebook SDK keeps its state in statics: it starts on this test's Application as on
        // a first start, so that its activity tracker sees the screens opened from Home
        Field initialized = FacebookSdk.class.getDeclaredField("sdkInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        Field tracking = ActivityLifecycleTracker.class.getDeclaredField("tracking");
        tracking.setAccessible(true);
        ((AtomicBoolean) tracking.get(null)).set(false);
        // These statics outlive an activity and carry over between tests in the same process, so
        // each start resets them to the first tab and to no pending restart.
        HomeActivity.currentPosition = 0;
        ActivityHelper.restartRequired = false;
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        final HomeActivity home = controller.get();
        // Home builds its pager adapter only after its data arrives, so its tabs cannot be read
        // until this holds.
        BackendRule.waitFor(() -> home.pagerAdapter != null);
        return home;
    }

    private List<String> subscriptions() throws Exception {
        return DailyUtils.toStringList(backend.server.getUser(userId).getJSONArray("category_subscriptions"));
    }

    /**
     * Throws NullPointerException if root has no view with that id, and ClassCastException if the
     * view is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> titles(HomeActivity home) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < home.pagerAdapter.getCount(); i++) {
            // Each tab is selected before its title is read from the window, so the read depends
            // on the selected page.
            home.viewPager.setCurrentItem(i);
            titles.add(text(home.getWindow().getDecorView(), R.id.content_title));
        }
        // Leaves the pager on the first tab, whichever tab was shown before.
        home.viewPager.setCurrentItem(0);
        return titles;
    }

    /** The shown rows of a news tab, once its articles are in. */
    private static RecyclerView rows(HomeActivity home, int tab) throws Exception {
        home.viewPager.setCurrentItem(tab);
        // The cast fails for the categories tab, which is a TopicsFragment.
        final NewsListFragment fragment = (NewsListFragment) home.pagerAdapter.getItem(tab);
        // More than one child means at least two rows are laid out, which callers need because
        // some tap the second row.
        BackendRule.waitFor(() -> fragment.getView() != null
                && ((RecyclerView) fragment.getView().findViewById(R.id.newsListView)).getChildCount() > 1);
        return fragment.getView().findViewById(R.id.newsListView);
    }

    /** Taps a row and opens the summaries it starts, once their pages are in. */
    private static SummaryViewActivity open(HomeActivity home, View row) throws Exception {
        // The click only records an intent; the summaries activity is built from it by hand.
        row.performClick();
        final SummaryViewActivity summaries = Robolectric.buildActivity(SummaryViewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The flip view starts empty, so page stays null until the summaries arrive.
        BackendRule.waitFor(() -> page(summaries) != null);
        return summaries;
    }

    private static View page(Activity activity) {
        // Child 0 of the flip view is taken as the page shown first.
        return ((FlipView) activity.findViewById(R.id.flip_view)).getChildAt(0);
    }

    /**
     * Runs the drawer's handler for the item as a tap would, without opening the drawer.
     */
    private static void drawer(HomeActivity home, int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /**
     * Returns the first laid-out row whose text view with that id reads exactly text; rows outside
     * the laid-out children are not searched.
     */
    private static View row(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), textId).equals(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Picks an entry of the menu a panel row opens. */
    private static void menu(View row, String entry) {
        // The row's menu button opens a popup window; the list of entries sits somewhere inside
        // its content view.
        row.findViewById(R.id.menu_subscriptions_item).performClick();
        ListView list = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // Every entry whose label matches is clicked, not only the first; with no match nothing is
        // clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(entry)) {
                // performItemClick needs a view for the position, so a fresh one is made from the
                // adapter rather than taken from the list.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
    }

    /**
     * Depth-first search of the view tree for the first ListView; returns null when there is none.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // For a view that is not a group, the loop condition fails before any child is read.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = find(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    @Test
    public void tabsAreForYouTheSubscriptionsAndCategoriesEachListingItsArticles() throws Exception {
        HomeActivity home = start();

        // For You comes first, the subscriptions follow in the order subscribed, and the
        // categories page comes last.
        assertEquals(Arrays.asList("FOR YOU", "SPORTS", "WORLD", "CATEGORIES"), titles(home));
        assertTrue(home.pagerAdapter.getItem(3) instanceof TopicsFragment);
        // One dot per tab, 4 here.
        assertEquals(4, ((RecyclerView) home.findViewById(R.id.dotsFragment)).getChildCount());
        // Categories expected in tabs 0 to 2: For You mixes both subscriptions, while each topic
        // tab holds only its own.
        String[][] categories = {{"sports", "world"}, {"sports"}, {"world"}};
        for (int tab = 0; tab < 3; tab++) {
            RecyclerView list = rows(home, tab);
            List<Article> articles = ((NewsListFragment) home.pagerAdapter.getItem(tab)).getItems();
            HashSet<String> shown = new HashSet<>();
            for (Article article : articles) {
                shown.add(article.category);
            }
            assertEquals(new HashSet<>(Arrays.asList(categories[tab])), shown);
            // The backend serves 3 articles per category, so For You holds 3 × 2 = 6 and each
            // topic tab 3.
            assertEquals(3 * categories[tab].length, articles.size());
            // Row 0 shows the first article's title in its content view.
            assertEquals(articles.get(0).title, text(list.getChildAt(0), R.id.content));
        }
    }

    @Test
    public void aTappedRowOfForYouOrOfACategoryOpensThatArticle() throws Exception {
        HomeActivity home = start();

        // Tab 0 is For You and tab 2 is world; the second row of each must open a summaries page
        // whose title matches the row's text.
        for (int tab : new int[]{0, 2}) {
            View row = rows(home, tab).getChildAt(1);
            assertEquals(text(row, R.id.content), text(page(open(home, row)), R.id.content_news_title));
        }
    }

    @Test
    public void theEmojiStripShowsTheFeedsCountsWithTheUsersPicks() throws Exception {
        HomeActivity home = start();
        SummaryViewActivity activity = open(home, rows(home, 1).getChildAt(0));
        View page = page(activity);

        page.findViewById(R.id.emoticons_button_summary).performClick();
        // Robolectric's keyboard never answers; the popup opens on the answer "shown"
        Field adapter = SummaryViewActivity.class.getDeclaredField("adapter");
        adapter.setAccessible(true);
        ((SummaryAdapter) adapter.get(activity)).getEmojiPopup().onReceiveResult(0, null);
        // The emoji popup is the latest popup window; its pager holds the emoji pages.
        ViewPager pager = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(com.vanniktech.emoji.R.id.emojiViewPager);
        // Builds page 1 of the pager directly and taps the first emoji it shows.
        GridView grid = (GridView) pager.getAdapter().instantiateItem(pager, 1);
        grid.getAdapter().getView(0, null, grid).performClick();
        // Running the main looper delivers the pick, so the strip below is updated.
        shadowOf(Looper.getMainLooper()).idle();

        // the feed (loaded more than once) sent 3 and 2 for the article; the pick adds one
        ViewGroup strip = page.findViewById(R.id.emojisListView);
        // 3 from the feed plus the pick gives 4; the second cell keeps its 2.
        assertEquals("4", text(strip.getChildAt(0), R.id.emojiCount));
        assertEquals("2", text(strip.getChildAt(1), R.id.emojiCount));
        // a tap on the strip adds the same reaction
        strip.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 4 plus the tap on the strip gives 5.
        assertEquals("5", text(strip.getChildAt(0), R.id.emojiCount));
    }

    @Test
    public void subscribingFromTheCategoriesPageAddsATab() throws Exception {
        final HomeActivity home = start();
        home.viewPager.setCurrentItem(3);
        final RecyclerView grid = (RecyclerView) home.pagerAdapter.getItem(3).getView();
        // The categories grid fills asynchronously, so rows can only be found once it has
        // children.
        BackendRule.waitFor(() -> grid.getChildCount() > 0);

        row(grid, R.id.topic_name, "HEALTH").performClick();
        // A third subscription adds a tab, taking the adapter from 4 tabs to 5.
        BackendRule.waitFor(() -> subscriptions().size() == 3 && home.pagerAdapter.getCount() == 5);

        // The new topic goes in before CATEGORIES, which stays last.
        assertEquals(Arrays.asList("FOR YOU", "SPORTS", "WORLD", "HEALTH", "CATEGORIES"), titles(home));
        assertEquals(Arrays.asList("sports", "world", "health"), subscriptions());
        assertEquals(5, ((RecyclerView) home.findViewById(R.id.dotsFragment)).getChildCount());
        // the subscriptions panel lists the new topic too
        drawer(home, R.id.nav_subscriptions);
        // The panel fragment is found by its tag; its root view is the list of subscriptions.
        final RecyclerView panel = (RecyclerView) home.getSupportFragmentManager().findFragmentByTag("Subscriptions").getView();
        // 3 rows: sports, world and health.
        BackendRule.waitFor(() -> panel.getChildCount() == 3);

        // with six tabs, Home restarted on the third shows its dot, and only it, as selected
        row(grid, R.id.topic_name, "SCIENCE").performClick();
        // 6 tabs: For You, four topics and Categories.
        BackendRule.waitFor(() -> subscriptions().size() == 4 && home.pagerAdapter.getCount() == 6);
        home.viewPager.setCurrentItem(2);
        // The theme toggle finishes Home and records an intent for a new one, which is built here
        // from that intent.
        home.findViewById(R.id.action_theme).performClick();
        final HomeActivity restarted = Robolectric.buildActivity(HomeActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        final RecyclerView dots = restarted.findViewById(R.id.dotsFragment);
        BackendRule.waitFor(() -> restarted.pagerAdapter != null && dots.getChildCount() == 6);
        List<Integer> selected = new ArrayList<>();
        for (int i = 0; i < dots.getChildCount(); i++) {
            // The selected dot is told apart by its drawable being a LayerDrawable; the other dots
            // are expected not to have one.
            if (((ImageView) dots.getChildAt(i).findViewById(R.id.tabDot)).getDrawable() instanceof LayerDrawable) {
                selected.add(i);
            }
        }
        assertEquals(Arrays.asList(2), selected);
    }

    @Test
    public void thePanelReordersAndRemovesTabsAndClosesAgain() throws Exception {
        final HomeActivity home = start();
        drawer(home, R.id.nav_subscriptions);
        final RecyclerView panel = (RecyclerView) home.getSupportFragmentManager().findFragmentByTag("Subscriptions").getView();
        // The panel opens with one row per subscription, 2 here.
        BackendRule.waitFor(() -> panel.getChildCount() == 2);
        assertEquals(View.VISIBLE, home.findViewById(R.id.subscriptionsLayout).getVisibility());

        menu(row(panel, R.id.subscription_name, "WORLD"), "Move to top");
        final SharedPreferences prefs = home.getSharedPreferences("data", 0);
        // After the move, the stored list is compared in the form List.toString gives, without
        // quotes.
        BackendRule.waitFor(() -> prefs.getString("CategorySubscriptions_" + userId, "").equals("[world, sports]"));
        // The pager follows the new order: WORLD is now tab 1 and SPORTS tab 2.
        assertEquals(Arrays.asList("FOR YOU", "WORLD", "SPORTS", "CATEGORIES"), titles(home));
        // a row the move left in place opens its summaries at the row it holds now
        menu(row(panel, R.id.subscription_name, "SPORTS"), "View");
        // SPORTS now sits at row 1 of the panel, so View sends position 1.
        assertEquals(1, shadowOf(home).getNextStartedActivity().getIntExtra("position", -1));

        menu(row(panel, R.id.subscription_name, "SPORTS"), "Remove");
        // Only world is left on the backend after the remove.
        BackendRule.waitFor(() -> subscriptions().equals(Arrays.asList("world")));
        assertEquals(Arrays.asList("FOR YOU", "WORLD", "CATEGORIES"), titles(home));

        // the add-topic icon shows the categories page and closes the panel
        home.findViewById(R.id.topics_add_icon).performClick();
        // Index 2 is CATEGORIES once the tabs are For You, WORLD and CATEGORIES.
        assertEquals(2, home.viewPager.getCurrentItem());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.subscriptionsLayout).getVisibility());
        // Closing the panel must not finish Home.
        assertFalse(home.isFinishing());
    }

    @Test
    public void aTabMoveAheadOfTheOneBeforeItWaitsForIt() throws Exception {
        HomeActivity home = start();
        final SharedPreferences prefs = home.getSharedPreferences("data", 0);

        // the second move arrives first: world back below sports, after sports below world
        home.sendBroadcast(new Intent("UPDATE_POSITION_TAB").putExtra("oldPosition", 1).putExtra("newPosition", 0).putExtra("updateCount", 2));
        home.sendBroadcast(new Intent("UPDATE_POSITION_TAB").putExtra("oldPosition", 0).putExtra("newPosition", 1).putExtra("updateCount", 1));
        // The broadcasts are handled on the main looper, which waitFor keeps running.
        BackendRule.waitFor(() -> prefs.getString("CategorySubscriptions_" + userId, "").equals("[sports, world]"));
        assertEquals(Arrays.asList("FOR YOU", "SPORTS", "WORLD", "CATEGORIES"), titles(home));
    }

    @Test
    public void aDrawerSiteOpensItsSummaries() throws Exception {
        HomeActivity home = start();

        // The site item starts the site summaries, naming the site's host in the site extra.
        drawer(home, R.id.nav_guardian);

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals("www.theguardian.com", next.getStringExtra("site"));
        final Activity site = Robolectric.buildActivity(SummarySiteViewActivity.class, next).setup().get();
        // The site summaries load from the backend; pages appear once they arrive.
        BackendRule.waitFor(() -> ((FlipView) site.findViewById(R.id.flip_view)).getChildCount() > 0);
    }

    @Test
    public void theDropdownJumpsToTheChosenTab() throws Exception {
        HomeActivity home = start();

        // Clicking the dropdown view shows the spinner of tab names; idling lets it fill.
        home.findViewById(R.id.dropdownView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner tabs = home.findViewById(R.id.dropdown_tabs);
        // the list leaves out the tab shown
        assertEquals("WORLD", tabs.getAdapter().getItem(1));
        // the choice is reported once, after layout, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // With FOR YOU shown, the list is SPORTS, WORLD, CATEGORIES, so entry 1 maps to pager tab
        // 1 + 1 = 2.
        tabs.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared so that other tests keep Robolectric's default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");

        assertEquals(2, home.viewPager.getCurrentItem());
    }

    @Test
    public void theDrawerOpensTheAstroFormOrTheDailyReadingAndPalmistry() throws Exception {
        HomeActivity home = start();

        // Without the AstroInitialised flag, the astrology item opens the details form; once the
        // flag is set, it opens the daily reading.
        drawer(home, R.id.nav_astrology);
        assertEquals(AstroDetailsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.getSharedPreferences("data", 0).edit().putBoolean("AstroInitialised", true).commit();
        drawer(home, R.id.nav_astrology);
        assertEquals(DailyContentActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        drawer(home, R.id.nav_palmistry);
        assertEquals(PalmistryHomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDrawerSharesTheAppAndOpensItsStorePage() throws Exception {
        HomeActivity home = start();
        String store = "https://play.google.com/store/apps/details?id=com.evnoro.news";

        drawer(home, R.id.nav_share);
        // The share item starts a chooser; the shared intent is its EXTRA_INTENT, whose text is
        // the share message, a newline and the store link.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(home.getString(R.string.share_msg) + "\n" + store, share.getStringExtra(Intent.EXTRA_TEXT));
        drawer(home, R.id.nav_rate);
        // The rate item views the same store link directly.
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(store, rate.getDataString());
    }

    @Test
    public void theThemeToggleRestartsInTheOtherTheme() throws Exception {
        HomeActivity home = start();

        home.findViewById(R.id.action_theme).performClick();

        // The toggle finishes Home and records an intent for a new one.
        assertTrue(home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        HomeActivity dark = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        TypedValue primary = new TypedValue();
        // Resolving colorPrimary on the restarted Home's theme shows which theme it chose.
        dark.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(0xFF37474F, primary.data);
    }

    @Test
    public void theSpeechButtonReadsTheTabAloud() throws Exception {
        HomeActivity home = start();
        // Shows the sports tab and waits for its rows, so the button reads loaded articles.
        rows(home, 1);

        home.findViewById(R.id.speech_button).performClick();

        NewsListFragment tab = (NewsListFragment) home.pagerAdapter.getItem(1);
        List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        // One utterance per article of the tab, 3 here, starting at the first.
        assertEquals(3, spoken.size());
        // Each utterance is the title, a newline, then the summary, as SpeechHelper builds it.
        assertEquals(tab.getItems().get(0).title + "\n" + tab.getItems().get(0).summary, spoken.get(0));
    }

    @Test
    public void settingsSwitchNotificationsAndChangeTheLanguageWhichRestartsHome() throws Exception {
        HomeActivity home = start();
        drawer(home, R.id.nav_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

        // NotificationEnabled is read with true as its default, so one click of the switch must
        // store false.
        settings.findViewById(R.id.notifications_switch).performClick();
        assertFalse(home.getSharedPreferences("data", 0).getBoolean("NotificationEnabled", true));
        ((Spinner) settings.findViewById(R.id.language_spinner)).setSelection(1);
        // Idling delivers the spinner selection; index 1 stores es as the language.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Home acts on the language change when it resumes, so the controller pauses and resumes
        // it.
        controller.pause().resume();

        assertEquals("es", home.getSharedPreferences("data", 0).getString("language", null));
        assertTrue(home.isFinishing());
        // Home starts itself again after finishing.
        assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aGuestSigningInFromTheProfileHeaderGetsHomeBackSignedIn() throws Exception {
        HomeActivity home = start();
        long guest = userId;

        ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.navProfileTextView).performClick();
        // A guest's profile header opens the sign-in screen.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((SignInButton) login.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        // Sign-in runs against the backend; the login screen finishes once it succeeds.
        BackendRule.waitFor(() -> login.isFinishing());

        // Home is finished as well; the next Home is built from the intent that login recorded.
        assertTrue(home.isFinishing());
        final HomeActivity signedIn = Robolectric.buildActivity(HomeActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        BackendRule.waitFor(() -> signedIn.pagerAdapter != null);
        // HomeActivity.userId holds the id of the user that Home runs for; subscriptions() now
        // reads that user.
        userId = HomeActivity.userId;
        assertTrue(userId != guest);
        assertTrue(backend.server.getUser(userId).getBoolean("signed_in_user"));
        // the guest's subscriptions are the signed-in user's
        assertEquals(Arrays.asList("sports", "world"), subscriptions());
        // The header shows the name the backend holds for the signed-in user.
        assertEquals("Sam Reader", text(((NavigationView) signedIn.findViewById(R.id.nav_view)).getHeaderView(0), R.id.navProfileTextView));
    }
}
