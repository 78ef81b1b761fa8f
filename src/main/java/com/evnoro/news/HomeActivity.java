/*
 * Runs the app's main news screen: it sends users without the initialised preference to login,
 * loads their category subscriptions from the preference cache or a POST to /users/get, and builds
 * a ViewPager with a for_you page first, one news-list page per subscription, and a topics page
 * last. The lists tabs, tabNames, tabColors and the pager's fragments are kept index-aligned with
 * pager positions, and the title, toolbar line and dot indicator take their colors from tabColors.
 * Selecting a topic inserts a page just before the topics page, while tab-change broadcasts move
 * or remove pages; all three paths rewrite the stored subscription order. The pager can only be
 * built after the user-data task finishes, and onResume restarts the activity when a second resume
 * still finds it missing. The drawer, a subscriptions panel, a tab dropdown, theme switching and
 * text-to-speech of the visible articles are also handled here.
 */
package com.evnoro.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.MobileAds;
import com.evnoro.news.analytics.AdManager;
import com.evnoro.news.AnalyticsTracker;
import com.evnoro.news.analytics2.AppSetup;
import com.evnoro.news.analytics2.ContentRepository;
import com.evnoro.news.alarms.ContentAlarmJob;
import com.evnoro.news.elements.DotsFragment;
import com.evnoro.news.elements.NewsListFragment;
import com.evnoro.news.elements.NewsPagerAdapter;
import com.evnoro.news.elements.SubscriptionsFragment;
import com.evnoro.news.elements.TopicsFragment;
import com.evnoro.news.elements.model.Article;
import com.evnoro.news.elements.model.Subscription;
import com.evnoro.news.elements.model.Topic;
import com.evnoro.news.horoscope.DailyContentActivity;
import com.evnoro.news.horoscope.PalmistryHomeActivity;
import com.evnoro.news.http.HttpTasksExecutor;
import com.evnoro.news.http.JSONResult;
import com.evnoro.news.util.ActivityHelper;
import com.evnoro.news.util.DailyUtils;
import com.evnoro.news.util.ErrorReporter;
import com.evnoro.news.util.ShareHelper;
import com.evnoro.news.util.SpeechHelper;
import com.evnoro.news.widgets.CircularRemoteImageView;
import com.evnoro.news.widgets.ContentLoadingResourceImageView;
import com.evnoro.news.widgets.GradualGrowingLine;
import com.evnoro.news.widgets.TabsSpinnerAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import bolts.Continuation;
import bolts.Task;

/**
 * Acts as the listener for text-to-speech initialisation, drawer menu items, and the dot, topic,
 * article-click and subscription callbacks of its fragments; onTabInteraction and
 * onSubscriptionSelected do nothing here.
 */
public class HomeActivity extends AppCompatActivity
        implements TextToSpeech.OnInitListener, NavigationView.OnNavigationItemSelectedListener, DotsFragment.OnTabInteractionListener, TopicsFragment.OnTopicInteractionListener, NewsListFragment.ItemClickListener, SubscriptionsFragment.SubscriptionListener {


    /**
     * Index of the visible pager page. It is static, so it outlives the restarts this activity
     * performs on itself, and setupViewPager reopens that page; the restartRequired path in
     * onResume resets it to 0.
     */
    public static int currentPosition = 0;
    /**
     * Read from the userID preference in onCreate, with -1 meaning nothing is stored, in which
     * case DailyUtils.addUser is called. It also forms the suffix of the UserData_ and
     * CategorySubscriptions_ preference keys.
     */
    public static long userId;
    /**
     * Category JSON objects keyed by lowercased name, replaced wholesale by cacheCategories;
     * loadTabColors reads each tab's color_argb from here, so a subscribed name with no entry
     * makes that lookup throw.
     */
    public static Map<String, JSONObject> categoryMap;
    /**
     * Color strings indexed by pager position: the for_you color at 0, one per further tab, and
     * the subscriptions color last for the topics page. Every reader passes them through
     * Color.parseColor.
     */
    public static List<String> tabColors = new ArrayList<>();
    private Activity activity;
    View rateView;
    /**
     * Lowercased category name per pager page, ending with categories for the topics page; titles
     * and dropdown entries are resolved from string resources named category_ plus this name.
     */
    private ArrayList<String> tabNames;
    private boolean dotSelected;
    /**
     * Pages whose title color has been animated at least once; updateTabTitle passes true to
     * animateColor only on the first visit to a page.
     */
    private Set<Integer> animatedTabs;
    ArrayList<Fragment> fragments;
    private JSONObject userData;
    public ViewPager viewPager;
    public NewsPagerAdapter pagerAdapter;
    /**
     * Subscribed category names without for_you; filled by loadCategorySubscriptions and handed to
     * TopicsFragment when the pager is built.
     */
    public JSONArray subscriptions;
    private SubscriptionsFragment subscriptionsFragment;
    /**
     * True while the subscriptions panel covers the home content; onBackPressed checks it so Back
     * closes the panel instead of leaving the activity.
     */
    private boolean subscriptionsShown;
    private TopicsFragment topicsFragment;
    private TabChangeReceiver tabChangeReceiver;
    private FinishActivityReceiver finishReceiver;
    private JSONArray availableCategories;
    private Typeface titleTypeface;
    private GradualGrowingLine toolbarLine;
    private View addTopicIcon;
    private View dropdownView;
    private TextView profileTextView;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    private AppCompatSpinner dropdownSpinner;
    /**
     * Set just before the dropdown spinner gets a new adapter, so that the selection event fired
     * by setAdapter is dropped by the item listener instead of switching pages.
     */
    private boolean skipSelection;
    private View contentLayout;
    private ContentLoadingResourceImageView loadingView;
    private TextToSpeech textToSpeech;
    private Dialog rateDialog;
    private Dialog promptDialog;
    private Button submitRatingButton, skipRatingButton;
    private Dialog playStoreDialog;
    private Button playStoreYesButton;
    private Button playStoreNoButton;
    private Dialog feedbackDialog;
    private Button feedbackYesButton;
    private Button feedbackNoButton;
    private Dialog shareDialog;
    private Button shareYesButton;
    private Button shareNoButton;
    private RatingBar ratingBar;
    private TextView subscriptionsTitle;
    private FloatingActionButton speechButton;
    private long speechStartTime;
    private int retryCount;

    /**
     * Category names in pager order with for_you included; fragments, tabNames and tabColors are
     * derived from it, so every change to it must be mirrored in those lists at the same index.
     */
    private List<String> tabs = new ArrayList<>();
    /**
     * Highest updateCount that moveTab has applied; a move broadcast that skips ahead of it is
     * postponed until the missing ones arrive.
     */
    private int lastUpdateCount = 0;
    /**
     * Three states: null before the first onResume, false after a resume that found no pager yet,
     * and true once the UI-thread runnable that calls setupViewPager has run. A later resume that
     * still sees false restarts the activity.
     */
    private Boolean pagerLoaded = null;

    static {
        // Enables loading vector drawables from resources through the compat library for the whole
        // process, once, when this class is loaded.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Sets up the screen in a fixed order: language and theme before super.onCreate so the views
     * are inflated with them, a redirect to login when initialised is missing, then toolbar,
     * receivers, drawer and profile header, and finally the user-data task whose continuation
     * builds the pager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        activity = this;

        // All state here lives in the private preference file data; the editor field created below
        // is shared by every method, so a commit anywhere also persists puts left pending by other
        // methods.
        prefs = getSharedPreferences("data", Context.MODE_PRIVATE);
        ActivityHelper.applyLanguage(this);
        DailyUtils.applyTheme(prefs, this);
        super.onCreate(savedInstanceState);
        HttpTasksExecutor.initSecurity(getApplicationContext());

        // Without the initialised flag the login flow starts in a cleared task and this activity
        // ends before inflating anything, so none of the later fields or receivers exist on that
        // path.
        if (!prefs.getBoolean("initialised", false)) {
            Intent loginIntent = new Intent(getBaseContext(), LoginActivityLaunch.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(loginIntent);
            finish();
            return;
        } else {
            try {

                // A failure to schedule the notification job is reported but does not stop the
                // home screen from loading.
                ContentAlarmJob.scheduleNotificationJob();
            } catch (Exception e) {
                ErrorReporter.report(e, getApplicationContext());
                e.printStackTrace();
            }
        }

        DailyUtils.loadReadArticles(prefs, getApplicationContext());

        DailyUtils.applyTheme(prefs, this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        userId = prefs.getLong("userID", -1);
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_home);

        // Launches from the daily-content shortcut or the horoscope notification record which
        // entry point was used and open DailyContentActivity on top, while the home screen keeps
        // building underneath.
        boolean fromDailyContent = getIntent().getBooleanExtra("dailyContent", false);
        boolean fromHoroscopeNotif = getIntent().getBooleanExtra("fromHoroscopeNotif", false);
        if (fromDailyContent || fromHoroscopeNotif) {

            new AnalyticsTracker().trackEvent(getApplication(), "Session", "EntryPoint", fromDailyContent ? "DailyContentIcon" : "DailyHoroscopeNotification");
            Intent i = new Intent(getApplicationContext(), DailyContentActivity.class);
            startActivity(i);
        }

        try {
            // A construction error is reported and textToSpeech stays null, which onPause and
            // onDestroy check for; onInit is called back once the engine is ready.
            textToSpeech = new TextToSpeech(this, this);
        } catch (Exception e) {
            ErrorReporter.report(e, this);
            e.printStackTrace();
        }
        loadingView = (ContentLoadingResourceImageView) (activity.findViewById(R.id.home_content_loading));
        // The loading view starts visible; fetchUserData shows it during network retries and hides
        // it once the server answers.
        loadingView.showLoading();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        dotSelected = false;
        animatedTabs = new HashSet<Integer>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled(true);

        titleTypeface = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-Medium.ttf");

        toolbarLine = (GradualGrowingLine) findViewById(R.id.toolBarLine);

        editor = prefs.edit();

        // One receiver handles both removal and reordering of tabs sent as broadcasts; both
        // receivers registered here are unregistered in onDestroy.
        tabChangeReceiver = new TabChangeReceiver();
        IntentFilter filter = new IntentFilter("REMOVE_NEWS_TAB");
        filter.addAction("UPDATE_POSITION_TAB");

        registerAppReceiver(tabChangeReceiver, filter);

        finishReceiver = new FinishActivityReceiver();
        IntentFilter finishFilter = new IntentFilter("FINISH_ACTIVITY");
        registerAppReceiver(finishReceiver, finishFilter);

        if (userId == -1) {
            DailyUtils.addUser(this);
        }

        // Ad SDK setup and the interstitial preload run on a separate thread, keeping them off the
        // UI thread while the screen is still being built.
        Thread initThread = new Thread(new Runnable() {
            @Override
            public void run() {
                initAds();
                AdManager.loadInterstitial(activity);


            }
        });

        initThread.start();

        findViewById(R.id.subscriptionsLayout).setVisibility(View.INVISIBLE);

        // Flips CurrentTheme between light and dark, commits it, then relaunches this activity in
        // a cleared task with a fade, because the theme reaches the views only through the
        // applyTheme call that onCreate makes before inflating them.
        findViewById(R.id.action_theme).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    String theme = prefs.getString("CurrentTheme", "light").equals("light") ? "dark" : "light";
                    editor.putString("CurrentTheme", theme);
                    editor.commit();
                    DailyUtils.applyTheme(prefs, activity);
                    Intent intent = new Intent(activity, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    activity.finish();
                } catch (Exception e) {
                    ErrorReporter.report(e, getApplicationContext());
                    e.printStackTrace();
                }

            }
        });

        speechButton = findViewById(R.id.speech_button);

        speechButton.setRippleColor(getResources().getColor(R.color.pisces));
        if (ActivityHelper.language.equals("")) {
            speechButton.setVisibility(View.GONE);
        }

        // Toggles reading aloud: while speaking, a tap stops speech and logs the elapsed time;
        // otherwise it starts from the first visible article of the current news-list page. On the
        // topics page nothing is spoken, and errors are reported rather than thrown.
        speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (textToSpeech.isSpeaking()) {
                        textToSpeech.stop();
                        // Integer division of elapsed milliseconds by 2000, so 9,500 ms logs
                        // HomeStop:4 and anything under 2,000 ms logs 0.
                        long duration = (System.currentTimeMillis() - speechStartTime) / 2000;
                        new AnalyticsTracker().trackEvent(getApplication(), "SpeechEvent", "HomeStop:" + duration);
                    } else {
                        new AnalyticsTracker().trackEvent(getApplication(), "SpeechEvent", "HomeStart");
                        speechStartTime = System.currentTimeMillis();
                        Fragment fragment = pagerAdapter.getItem(currentPosition);
                        if (fragment instanceof NewsListFragment) {
                            NewsListFragment frag = (NewsListFragment) fragment;
                            List<Article> articles = frag.getItems();
                            int firstVisiblePosition = frag.getFirstVisiblePosition();
                            SpeechHelper.speakArticles(articles, textToSpeech, firstVisiblePosition, activity);
                        }
                    }
                } catch (Exception e) {
                    ErrorReporter.report(e, activity);
                }
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // syncState sets the toolbar's drawer icon to match whether the drawer is currently open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();


        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View header = navigationView.inflateHeaderView(R.layout.nav_header_home);

        CircularRemoteImageView profileImage = (CircularRemoteImageView) header.findViewById(R.id.action_profile);

        profileTextView = header.findViewById(R.id.navProfileTextView);


        // Profile header data comes from prefs; a null authType means no sign-in, which also sends
        // header clicks to LoginActivity instead of UserProfileActivity.
        final String authType = prefs.getString("authType", null);
        final String photoUrl = prefs.getString("userPhotoUrl", null);
        final String displayName = prefs.getString("displayName", null);

        // An empty stored name shows Unknown, while a null one leaves the layout's own text in
        // place.
        if (displayName != null) {
            if (displayName.length() == 0) {
                profileTextView.setText("Unknown");
            } else {
                profileTextView.setText(displayName);
            }
        }

        if (authType != null && !TextUtils.isEmpty(photoUrl)) {

            // For names shorter than 20 characters the text view's left margin grows by 20 minus
            // the length, in dp; for example a four-letter name adds 16 dp. All three branches
            // load the same photo with profile_icon as the fallback drawable.
            if (profileTextView.getText() != null && profileTextView.getText().length() < 20) {
                int padding = (20 - profileTextView.getText().length());
                int pxValue = DailyUtils.dpToPx(padding, getResources());
                profileImage.loadUrl(photoUrl, getResources().getDrawable(R.drawable.profile_icon));
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) profileTextView.getLayoutParams(); // my views are already in a margin layout
                p.setMargins(0 + p.leftMargin + pxValue, p.topMargin, p.rightMargin, p.bottomMargin);
                profileTextView.requestLayout();
            } else {
                profileImage.loadUrl(photoUrl, getResources().getDrawable(R.drawable.profile_icon));
            }

        } else {
            profileImage.loadUrl(photoUrl, getResources().getDrawable(R.drawable.profile_icon));
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent profileIntent;
                if (authType == null) {
                    profileIntent = new Intent(getBaseContext(), LoginActivity.class);
                } else {
                    profileIntent = new Intent(getBaseContext(), UserProfileActivity.class);
                }
                startActivity(profileIntent);

            }
        };
        profileImage.setOnClickListener(listener);
        profileTextView.setOnClickListener(listener);

        // The available categories must be loaded before fetching user data, because
        // pruneUnknownSubscriptions, reached from fetchUserData, compares subscriptions against
        // them.
        availableCategories = AppSetup.loadCategories(this);

        // The continuation runs once user data is known. On error it clears initialised and
        // relaunches HomeActivity, whose onCreate then sends the user to login. On success it adds
        // the subscriptions panel, builds tabColors and moves to the UI thread to mark pagerLoaded
        // and build the pager.
        final Task<JSONObject> userDataTask = fetchUserData(userId, this);
        userDataTask.continueWith(new Continuation<JSONObject, Object>() {
            @Override
            public Object then(Task<JSONObject> task) throws Exception {

                if (task.getError() != null) {
                    task.getError().printStackTrace();
                    ErrorReporter.report(new Exception("UserDataTaskException", task.getError()), getApplication());
                    editor.putBoolean("initialised", false);
                    editor.commit();
                    try {
                        Intent i = new Intent(getApplication(), HomeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    } catch (Exception e) {
                        ErrorReporter.report(e, getApplication());
                        e.printStackTrace();
                    }
                    return null;
                }
                // loadTabColors depends on tabs set by loadCategorySubscriptions and on
                // categoryMap; if it throws, the continuation ends here and the pager is never
                // built, which the pagerLoaded check in onResume later handles.
                addSubscriptionsFragment();
                loadTabColors(getResources());
                final JSONObject object = userDataTask.getResult();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pagerLoaded = true;
                        setupViewPager(object);
                    }
                });

                return null;
            }
        });

        setupAddTopicButton();

        dropdownView = findViewById(R.id.dropdownView);
        dropdownSpinner = (AppCompatSpinner) findViewById(R.id.dropdown_tabs);

        contentLayout = activity.findViewById(R.id.content_home_layout);

        subscriptionsTitle = contentLayout.findViewById(R.id.subscriptions_title);
        subscriptionsTitle.setTypeface(titleTypeface);

        // Builds the dropdown from every tab title except the current page's, resolved through
        // category_ string resources and uppercased, opens the spinner and dims the content to
        // half opacity; a selection or a regained window focus restores full opacity.
        final View.OnClickListener dropdownListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    int count = 0;
                    List<String> list = new ArrayList<>();
                    for (String name : tabNames) {
                        if (count++ != currentPosition) {
                            int strId = getResources().getIdentifier("category_" + name, "string", getPackageName());
                            list.add(getResources().getText(strId).toString().toUpperCase());
                        }
                    }

                    TabsSpinnerAdapter adapter = new TabsSpinnerAdapter(getApplicationContext(),
                            R.layout.spinner_tabs_item, list);

                    // setting the adapter fires a selection that must be ignored
                    skipSelection = true;
                    dropdownSpinner.setAdapter(adapter);
                    dropdownSpinner.performClick();
                    contentLayout.setAlpha(0.5f);

                } catch (Exception e) {
                    ErrorReporter.report(new Exception("DropdownException", e), getApplicationContext());
                    e.printStackTrace();
                }


            }
        };
        final View contentView = activity.findViewById(R.id.content_home_layout);
        dropdownView.setOnClickListener(dropdownListener);
        dropdownSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                try {

                    if (skipSelection) {
                        skipSelection = false;
                        return;
                    }

                    // the list leaves out the current tab
                    if (position < currentPosition) {
                        // With currentPosition 2, spinner entry 1 opens page 1 here, while entry 2
                        // takes the else branch and opens page 3, skipping the page already shown.
                        viewPager.setCurrentItem(position);
                    } else {
                        viewPager.setCurrentItem(position + 1);
                    }

                    contentView.setAlpha(1f);
                } catch (Exception e) {
                    ErrorReporter.report(new Exception("DropdownException", e), getApplication());
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The ad counters kept under these keys are reset every time this activity is created.
        editor.putInt("numAdsShowninThisSession", 0);
        editor.putLong("LastRecordedAdTime", 0);
        editor.commit();
        new AnalyticsTracker().trackEvent(getApplication(), "LaunchEvent", "Home Create");
        new AnalyticsTracker().trackEvent(getApplication(), "Language", ActivityHelper.language);
        setupRatingDialogs();

    }

    /**
     * Both receivers of this activity are registered through here; with the not-exported flag only
     * broadcasts sent from this app reach them, while on earlier versions the intent filter alone
     * decides.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Context.RECEIVER_NOT_EXPORTED, honoured from API 33 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Creates the rating, store, feedback and share dialogs with their layouts and keeps
     * references to their buttons and rating bar; onDestroy dismisses them.
     */
    private void setupRatingDialogs() {
        rateDialog = new Dialog(activity);
        rateDialog.setTitle((getApplicationContext().getResources().getString(R.string.PleaseRateUs)));
        rateView = getLayoutInflater().inflate(R.layout.rateus, null);
        rateDialog.setContentView(rateView);
        new AnalyticsTracker().trackEvent(activity.getApplication(), "User", "App Store", "Google", 2);
        playStoreDialog = new Dialog(activity);
        playStoreDialog.setTitle((getApplicationContext().getResources().getString(R.string.RateUsOnPlayStore)));
        playStoreDialog.setContentView(R.layout.rateonplaystore);
        playStoreNoButton = (Button) playStoreDialog.findViewById(R.id.Nothanks);
        playStoreYesButton = (Button) playStoreDialog.findViewById(R.id.Sure);

        feedbackDialog = new Dialog(activity);
        feedbackDialog.setTitle((getApplicationContext().getResources().getString(R.string.giveUsFeedback)));
        feedbackDialog.setContentView(R.layout.giveusfeedback);
        feedbackNoButton = (Button) feedbackDialog.findViewById(R.id.Nothanksfeedback);
        feedbackYesButton = (Button) feedbackDialog.findViewById(R.id.Surefeedback);

        shareDialog = new Dialog(activity);
        shareDialog.setTitle((getApplicationContext().getResources().getString(R.string.shareapp)));
        shareDialog.setContentView(R.layout.shareappwithfriends);
        shareNoButton = (Button) shareDialog.findViewById(R.id.NothanksShare);
        shareYesButton = (Button) shareDialog.findViewById(R.id.Sureshare);

        submitRatingButton = (Button) rateDialog.findViewById(R.id.submitrating);
        skipRatingButton = (Button) rateDialog.findViewById(R.id.notsubmitrating);
        ratingBar = (RatingBar) rateDialog.findViewById(R.id.ratingbar);

    }

    /**
     * Wires the add-topic icon to jump to the last pager page, the topics page, and then call
     * onBackPressed, which closes the subscriptions panel when it is shown. Setup errors are
     * reported instead of crashing onCreate.
     */
    private void setupAddTopicButton() {

        try {
            addTopicIcon = findViewById(R.id.topics_add_icon);
            addTopicIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        viewPager.setCurrentItem(pagerAdapter.getCount() - 1);
                        onBackPressed();
                    } catch (Exception e) {
                        ErrorReporter.report(e, getApplication());
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            ErrorReporter.report(e, getApplicationContext());
            e.printStackTrace();
        }

    }

    /**
     * Adds a new SubscriptionsFragment to subscriptions_container under the tag Subscriptions;
     * onTopicSelected later calls loadSubscriptions on this same instance.
     */
    private void addSubscriptionsFragment() {


        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        subscriptionsFragment = new SubscriptionsFragment();

        transaction.add(R.id.subscriptions_container, subscriptionsFragment, "Subscriptions");
        transaction.commit();
    }

    @SuppressLint("ResourceType")
    public static void cacheCategories(String categories, Context ctx) {
        categoryMap = new ConcurrentHashMap<>();
        try {
            JSONArray array = new JSONArray(categories);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = (JSONObject) array.get(i);
                categoryMap.put(o.getString("name").toLowerCase(), o);
            }
        } catch (Exception e) {
            ErrorReporter.report(e, ctx);
            e.printStackTrace();
        }

    }

    @SuppressLint("ResourceType")
    private void loadTabColors(Resources res) throws JSONException {
        tabColors = new ArrayList<>();
        tabColors.add(res.getString(R.color.for_you_color));
        for (String tab : tabs) {
            // for_you has no entry in categoryMap; its color was added first, matching index 0,
            // where loadCategorySubscriptions places it when the list lacks it.
            if (tab.equals("for_you")) {
                continue;
            }

            try {
                tabColors.add(categoryMap.get(tab)
                        .getString("color_argb"));
            } catch (Throwable error) {
                throw error;
            }
        }
        tabColors.add(res.getString(R.color.subscription_color));
    }

    /**
     * Returns a task holding the user record: a completed task when a cached copy parses,
     * otherwise a server request that retries on failure. Both paths call
     * loadCategorySubscriptions, so tabs and subscriptions are ready once the task completes
     * successfully.
     */
    private Task<JSONObject> fetchUserData(final long userId, final Context ctx) {
        // A cached record skips the network entirely; if it fails to parse, the error is reported
        // and userData stays null, so the request below is made.
        final String storedData = prefs.getString("UserData_" + userId, null);
        if (storedData != null) {
            try {
                userData = new JSONObject(storedData);

                loadCategorySubscriptions(userId);
            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.report(e, getApplication());
            }
        }
        if (userData == null) {
            JSONObject data = new JSONObject();
            try {
                data.put("user_id", userId);

                // Posts user_id to /users/get; the continuation either schedules another attempt
                // or caches the result and returns it.
                return HttpTasksExecutor
                        .request("/users/get", JSONResult.ResultType.OBJECT, ctx, HttpTasksExecutor.Method.POST, data)
                        .continueWithTask(new Continuation<JSONResult, Task<JSONObject>>() {

                            @Override
                            public Task<JSONObject> then(Task<JSONResult> task) throws Exception {
                                try {
                                    if (task.getError() != null || task.getResult() == null) {
                                        ErrorReporter.report(task.getError(), getApplication());
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), getString(R.string.unable_to_connect_net), Toast.LENGTH_SHORT).show();

                                            }
                                        });

                                        activity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                loadingView.setVisibility(View.VISIBLE);

                                            }

                                        });

                                        Thread.sleep(4000);

                                        // retryCount is checked before it is incremented, so
                                        // failures seen with counts 0 through 30 retry and the
                                        // 32nd consecutive failure returns an error, after 32
                                        // waits of 4 s, about 128 s in total. The counter is not
                                        // reset after a success.
                                        if (retryCount > 30) {
                                            return Task.forError(new Exception("GetUserDataException"));
                                        }

                                        retryCount++;
                                        // The recursive call checks the UserData_ cache again
                                        // first, so a record stored in the meantime is used
                                        // without another request.
                                        return fetchUserData(userId, ctx);
                                    } else {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadingView.setVisibility(View.GONE);
                                            }
                                        });
                                        // The parsed body is put into the editor uncommitted here;
                                        // the commit inside loadCategorySubscriptions persists it
                                        // together with the subscriptions.
                                        userData = task.getResult().jsonObject;

                                        editor.putString("UserData_" + userId, userData.toString());
                                        loadCategorySubscriptions(userId);
                                        return Task.forResult(userData);
                                    }
                                } catch (Throwable t) {
                                    throw t;
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                return Task.forError(e);
            }
        }
        // Reached only when a cached record was parsed; the task is already completed, so the
        // caller's continuation does not wait on the network.
        return Task.forResult(userData);
    }

    /**
     * Chooses the subscription list: the server's category_subscriptions when nothing is stored
     * locally, otherwise the stored list, both pruned of unknown categories. It then builds tabs
     * with for_you first, stores the list and tabsCount, commits, and broadcasts
     * UPDATE_TAB_DOTS_COUNT. Nothing happens while userData is null.
     */
    private void loadCategorySubscriptions(long userId) {
        if (userData != null) {
            try {

                String storedSubscriptions = prefs.getString("CategorySubscriptions_" + HomeActivity.userId, null);
                subscriptions = new JSONArray();

                try {
                    // A stored list takes precedence over the server copy; the server list is used
                    // only when the stored value is null or empty and userData carries the key.
                    if (TextUtils.isEmpty(storedSubscriptions) && userData.has("category_subscriptions") && userData.get("category_subscriptions") != null) {
                        try {
                            subscriptions = userData.getJSONArray("category_subscriptions");
                            pruneUnknownSubscriptions();
                        } catch (Exception e) {
                            ErrorReporter.report(e, getApplicationContext(), false);
                            ErrorReporter.report(new Exception(userData.getString("category_subscriptions") + ""), getApplicationContext(), false);
                            subscriptions = new JSONArray(storedSubscriptions);
                        }

                    } else {
                        subscriptions = new JSONArray(storedSubscriptions);
                        pruneUnknownSubscriptions();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorReporter.report(e, getApplication());
                }

                tabs = DailyUtils.toStringList(subscriptions);

                // Example: stored subscriptions sports and tech become tabs for_you, sports, tech;
                // a list already containing for_you is left in its own order.
                if (!tabs.contains("for_you")) {
                    List<String> tabsWithForYou = new ArrayList<>();
                    tabsWithForYou.add("for_you");
                    tabsWithForYou.addAll(tabs);
                    tabs = tabsWithForYou;
                }

                editor.putString("CategorySubscriptions_" + HomeActivity.userId,
                        subscriptions.toString());
                // tabsCount counts every pager page, the tabs plus the topics page, so three tabs
                // store 4.
                editor.putInt("tabsCount", tabs.size() + 1);
                editor.commit();

                sendBroadcast(new Intent("android.intent.action.UPDATE_TAB_DOTS_COUNT"));
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();


    }

    /**
     * Re-checks sign-in, honours a restart requested through ActivityHelper, and restarts when the
     * pager has still not been built by a second resume; otherwise it refreshes the dot and title
     * of the current page. Exceptions are only printed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (!prefs.getBoolean("initialised", false)) {
                Intent loginIntent = new Intent(getBaseContext(), LoginActivityLaunch.class);
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(loginIntent);
                finish();
                return;
            }

            if (ActivityHelper.restartRequired) {
                ActivityHelper.restartRequired = false;
                currentPosition = 0;
                Intent i = new Intent(getBaseContext(), HomeActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
                return;
            }


            // Coming back while the topics page (the last index) is shown lands on the first page
            // instead.
            if (pagerAdapter != null && currentPosition == pagerAdapter.getCount() - 1) {
                viewPager.setCurrentItem(0);
            }


            // Trace: on the first resume, before the user-data continuation has run, null becomes
            // false; if the continuation then sets true, later resumes pass. If a resume still
            // finds false, the activity relaunches itself with pagerLoaded set to true.
            if (pagerLoaded == null) {
                pagerLoaded = false;
            } else if (pagerLoaded == false) {
                Intent i = new Intent(getBaseContext(), HomeActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                pagerLoaded = true;
                startActivity(i);
                finish();
                return;
            }
            // selectDot does nothing until the dot row has an attached view for this index, and
            // updateTabTitle returns early until tabNames exists.
            selectDot(currentPosition);
            updateTabTitle(currentPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remove subscriptions that are not among the available categories.
     */
    private void pruneUnknownSubscriptions() throws JSONException {
        // Matching is exact and case-sensitive against each category's name. Example:
        // subscriptions sports, old, old with categories sports and tech collect old twice, and
        // the loop below removes one copy per entry, leaving only sports.
        List<String> validNames = new ArrayList<>();
        for (int i = 0; i < availableCategories.length(); i++) {
            validNames.add(availableCategories.getJSONObject(i)
                    .getString("name"));
        }

        List<String> invalidSubscriptions = new ArrayList<>();
        for (int i = 0; i < subscriptions.length(); i++) {
            String subscription = subscriptions.getString(i);
            if (!validNames.contains(subscription)) {
                invalidSubscriptions.add(subscription);
            }
        }

        for (String invalid : invalidSubscriptions) {
            // The JSONArray is rebuilt from a fresh list on every pass because removing by value
            // drops only the first match.
            List<String> updatedList = DailyUtils.toStringList(subscriptions);
            updatedList.remove(invalid);
            subscriptions = new JSONArray(updatedList);
        }
    }

    /**
     * Creates one NewsListFragment per tab plus a final TopicsFragment, installs them in the pager
     * adapter, opens currentPosition and registers a page listener that keeps dots, title,
     * currentPosition and the speech button in step with the visible page.
     */
    public ViewPager setupViewPager(JSONObject object) {

        fragments = new ArrayList<>();
        tabNames = new ArrayList<>();
        int pos = 0;

        for (String tab : tabs) {
            tabNames.add(tab.toLowerCase());
            // Each news page gets its lowercased category name and its pager index.
            fragments.add(NewsListFragment.newInstance(1, tab.toLowerCase(), pos));
            pos++;
        }
        // categories names the topics page so that updateTabTitle resolves its title from the
        // category_categories string.
        tabNames.add("categories");
        topicsFragment = TopicsFragment.newInstance(2, pos, subscriptions);
        fragments.add(topicsFragment);
        viewPager = (ViewPager) findViewById(R.id.news_viewpager);

        pagerAdapter = new NewsPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // currentPosition is static, so after a self-restart the pager reopens the page last
        // shown.
        viewPager.setCurrentItem(currentPosition);
        updateTabTitle(currentPosition);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The old dot must be reset using currentPosition before it is overwritten with
                // the new position.
                resetDot(currentPosition);
                selectDot(position);
                currentPosition = position;
                updateTabTitle(currentPosition);
                Fragment pageFrag = pagerAdapter.getItem(position);
                // The speech button is shown and enabled only on news-list pages; on the topics
                // page it is hidden and disabled.
                if (pageFrag instanceof NewsListFragment) {
                    NewsListFragment frag = (NewsListFragment) pageFrag;
                    frag.toggleDots(true);
                    if (speechButton != null) {
                        speechButton.setEnabled(true);
                        speechButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (speechButton != null) {
                        speechButton.setEnabled(false);
                        speechButton.setVisibility(View.GONE);
                    }

                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        return viewPager;
    }

    /**
     * Sets the toolbar title to the uppercased category_ string of page i in that page's color and
     * animates the toolbar line to the same color. It returns early before the pager exists, and a
     * missing resource or color is reported rather than thrown.
     */
    public void updateTabTitle(int i) {

        try {
            if (tabNames == null) {
                return;
            }
            TextView title = (TextView) findViewById(R.id.content_title);
            int strId = getResources().getIdentifier("category_" + tabNames.get(i), "string", getPackageName());
            title.setText(getResources().getText(strId).toString().toUpperCase());
            title.setTypeface(titleTypeface);
            title.setTextColor(Color.parseColor(tabColors.get(i)));

            // Locks the activity while reading and updating animatedTabs, a plain HashSet.
            synchronized (this) {
                if (animatedTabs.contains(i)) {
                    toolbarLine.animateColor(Color.parseColor(tabColors.get(i)), false);
                } else {
                    animatedTabs.add(i);
                    toolbarLine.animateColor(Color.parseColor(tabColors.get(i)), true);
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e, getApplication());
            e.printStackTrace();
        }
    }

    /**
     * Restores the default drawable on dot i of the dot row; an index at or beyond the number of
     * attached dot views falls back to dot 0. Errors are only printed.
     */
    public void resetDot(int i) {


        try {
            RecyclerView dots = (RecyclerView) (findViewById(R.id.dotsFragment));
            if (dots.getChildCount() <= i) {
                i = 0;
            }
            View dotItem = dots.getChildAt(i);

            ImageView dot = (ImageView) dotItem.findViewById(R.id.tabDot);
            dot.setImageResource(R.drawable.default_dot);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Swaps in the selected_dot layer drawable and tints its dotItem layer with the page color, so
     * page 1 takes tabColors entry 1. Nothing happens if no dot view is attached at that index.
     */
    public void selectDot(int i) {

        try {
            RecyclerView dots = (RecyclerView) (findViewById(R.id.dotsFragment));

            View dotItem = dots.getChildAt(i);

            if (dotItem != null) {
                ImageView dot = (ImageView) dotItem.findViewById(R.id.tabDot);
                dot.setImageDrawable(getResources().getDrawable(R.drawable.selected_dot));
                LayerDrawable layerDrawable = (LayerDrawable) dot.getDrawable();
                GradientDrawable dotShape = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.dotItem);
                int color = Color.parseColor(tabColors.get(i));
                dotShape.setColor(color);
                dotSelected = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, getApplication());
        }
    }

    @Override
    protected void onPause() {
        // Speech stops when the activity leaves the foreground; the engine itself is shut down
        // only in onDestroy.
        if (textToSpeech != null) {
            if (textToSpeech.isSpeaking()) {
                textToSpeech.stop();
            }
        }
        super.onPause();
    }

    /**
     * Slides the subscriptions panel up over the home content, raising its elevation on Lollipop
     * and later, and marks subscriptionsShown so Back can close it.
     */
    private void showSubscriptions() {

        try {
            final View homeContent = findViewById(R.id.homeContentLayout);
            final View subscriptionLayout = findViewById(R.id.subscriptionsLayout);


            subscriptionLayout.setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                subscriptionLayout.setZ(10);
            }
            subscriptionLayout.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up));
            // The action bar hides 120 ms after the slide-up starts and the home content 270 ms
            // after it, both applied on the UI thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(120);
                    } catch (InterruptedException e) {
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getSupportActionBar().hide();
                        }
                    });
                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            homeContent.setVisibility(View.GONE);
                        }
                    });
                }
            });
            thread.start();
            subscriptionsShown = true;
        } catch (Exception e) {
            ErrorReporter.report(e, getApplicationContext());
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back while the subscriptions panel is shown closes the panel
        if (subscriptionsShown) {
            // The panel returns to INVISIBLE, the state onCreate gave it, and the action bar
            // hidden by showSubscriptions is shown again.
            subscriptionsShown = false;
            findViewById(R.id.subscriptionsLayout).setVisibility(View.INVISIBLE);
            findViewById(R.id.homeContentLayout).setVisibility(View.VISIBLE);
            getSupportActionBar().show();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Handles drawer items: opens the matching screen, link, share chooser or panel, closes the
     * drawer, then passes the id to openNewsSite. It always returns true, marking the item as
     * handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_astrology) {
            try {
                Intent horoscope;
                // Astrology opens DailyContentActivity once AstroInitialised is set and
                // AstroDetailsActivity before that.
                if (prefs.getBoolean("AstroInitialised", false)) {
                    horoscope = new Intent(getApplicationContext(), DailyContentActivity.class);
                } else {
                    horoscope = new Intent(getApplicationContext(), AstroDetailsActivity.class);
                }
                startActivity(horoscope);
            } catch (Exception e) {
                ErrorReporter.report(e, getApplicationContext());
                e.printStackTrace();
            }
        }
        if (id == R.id.nav_palmistry) {
            Intent palmistry = new Intent(getApplicationContext(), PalmistryHomeActivity.class);
            startActivity(palmistry);
        } else if (id == R.id.nav_feedback) {
            sendFeedback();

        } else if (id == R.id.nav_rate) {
            String url = "https://play.google.com/store/apps/details?id=com.evnoro.news";

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            new AnalyticsTracker().trackEvent(getApplication(), "ClickEvent", "RateUs");
            startActivity(i);
        } else if (id == R.id.nav_share) {
            String shareMessage = getResources().getString(R.string.share_msg);
            String shareUrl = "https://play.google.com/store/apps/details?id=com.evnoro.news";
            Intent shareIntent = ShareHelper.createShareIntent(shareMessage, shareUrl, getApplicationContext());

            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title_summary)));

            new AnalyticsTracker().trackEvent(getApplication(), "ClickEvent", "ShareSettings");
        } else if (id == R.id.nav_settings) {
            Intent settings = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(settings);
        } else if (id == R.id.nav_subscriptions) {
            showSubscriptions();
        } else if (id == R.id.nav_topics) {
            try {

                // Topics is the last pager page; a pager not yet built makes this throw, which is
                // reported.
                viewPager.setCurrentItem(pagerAdapter.getCount() - 1);
            } catch (Exception e) {
                ErrorReporter.report(e, getApplicationContext());
                e.printStackTrace();
            }
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // Runs for every item; ids that are not news sites reach the default branch and do
        // nothing.
        openNewsSite(id);

        return true;
    }

    /**
     * Maps each news-site menu id to the site and display name handed to openSummarySite.
     */
    private void openNewsSite(int id) {
        switch (id) {
            case R.id.nav_abc:
                openSummarySite("", "");
                break;
            case R.id.nav_atlantic:
                openSummarySite("www.theatlantic.com", "The Atlantic");
                break;
            case R.id.nav_bbc:
                openSummarySite("", "");
                break;
            case R.id.nav_buzzfeed:
                openSummarySite("", "Buzzfeed");
                break;
            case R.id.nav_cnn:
                openSummarySite("", "");
                break;
            case R.id.nav_daily_beast:
                openSummarySite("www.thedailybeast.com", "Daily Beast");
                break;
            case R.id.nav_dailymail:
                openSummarySite("", "Daily Mail");
                break;
            case R.id.nav_dezeen:
                openSummarySite("", "Dezeen");
                break;
            case R.id.nav_economist:
                openSummarySite("www.economist.com", "Economist");
                break;
            case R.id.nav_fox:
                openSummarySite("", "");
                break;
            case R.id.nav_france24:
                openSummarySite("", "france24");
                break;
            case R.id.nav_goal:
                openSummarySite("", "Goal");
                break;
            case R.id.nav_guardian:
                openSummarySite("www.theguardian.com", "The Guardian");
                break;
            case R.id.nav_huffington:
                openSummarySite("www.huffingtonpost.com", "Huffington");
                break;
            case R.id.nav_inc:
                openSummarySite("", "Inc.");
                break;
            case R.id.nav_independent:
                openSummarySite("www.independent.co.uk", "The Independent");
                break;
            case R.id.nav_inquisitr:
                openSummarySite("www.inquisitr.com", "Inquisitr");
                break;
            case R.id.nav_jazeera:
                openSummarySite("www.aljazeera.com", "Al Jazeera");
                break;
            case R.id.nav_mashable:
                openSummarySite("mashable.com", "Mashable");
                break;
            case R.id.nav_medium:
                openSummarySite("medium.com", "Medium");
                break;
            case R.id.nav_mirror:
                openSummarySite("", "Mirror");
                break;
            case R.id.nav_newsweek:
                openSummarySite("", "");
                break;
            case R.id.nav_nyt:
                openSummarySite("", "New York Times");
                break;
            case R.id.nav_qrius:
                openSummarySite("qrius.com", "Qrius");
                break;
            case R.id.nav_reuters:
                openSummarySite("www.reuters.org", "Reuters");
                break;
            case R.id.nav_science_daily:
                openSummarySite("www.sciencedaily.com", "ScienceDaily");
                break;
            case R.id.nav_science_news:
                openSummarySite("www.sciencenews.org", "Science News");
                break;
            case R.id.nav_techcrunc:
                openSummarySite("techcrunch.com", "TechCrunch");
                break;
            case R.id.nav_time:
                openSummarySite("", "Time");
                break;
            case R.id.nav_verge:
                openSummarySite("", "The Verge");
                break;
            case R.id.nav_vice:
                openSummarySite("", "Vice");
                break;
            case R.id.nav_washington:
                openSummarySite("www.washingtonpost.com", "Washington Post");
                break;
            case R.id.nav_wired:
                openSummarySite("", "Wired");
                break;
            default:
                break;
        }
    }

    /**
     * Opens SummarySiteViewActivity with the site and siteName extras and the for_you color as an
     * int under color.
     */
    private void openSummarySite(String site, String siteName) {
        Intent intent = new Intent(this, SummarySiteViewActivity.class);
        intent.putExtra("site", site);
        intent.putExtra("siteName", siteName);
        intent.putExtra("color", getResources().getColor(R.color.for_you_color));
        startActivity(intent);
    }

    /**
     * Builds a plain-text send intent bound to one mail app package, with a subject and a body of
     * five lines: the device's ANDROID_ID, model and manufacturer, SDK level, username and user
     * id. If no activity can take it, startActivity throws and the error is reported.
     */
    private void sendFeedback() {

        try {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.setType("text/plain");
            emailIntent.setPackage("com.google.android.gm");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Customer Feedback");

            String androidId = Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String manuf = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL + " ," + manuf;
            int sdkVersion = android.os.Build.VERSION.SDK_INT;
            String username = ActivityHelper.getUsername(getApplicationContext());
            long userId = HomeActivity.userId;
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, new StringBuilder(androidId).append("\n").append(model).append("\n").append(sdkVersion).append("\n").append(username).append("\n").append(userId).append("\n").toString());

            new AnalyticsTracker().trackEvent(getApplication(), "ClickEvent", "Feedback");

            startActivity(emailIntent);

        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, getApplication());
        }
    }

    @Override
    public void onItemSelected(Article summary) {
        Intent i = new Intent(getBaseContext(), SummaryViewActivity.class);
        i.putExtra("category", tabNames.get(currentPosition));
        i.putExtra("position", summary.position);
        try {
            i.putExtra("color", Color.parseColor(tabColors.get(currentPosition)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        startActivity(i);
    }

    @Override
    public void onSubscriptionSelected(Subscription subscription) {
    }

    @Override
    public void onTopicSelected(final Topic topic) {
        String topicName;
        final JSONArray subscriptionArray;
        try {
            topicName = topic.name;
            // The duplicate check compares the name as given against tabs, before it is lowercased
            // below.
            if (TextUtils.isEmpty(topicName) || tabs.contains(topicName)) {
                return;
            }
            topicName = topicName.toLowerCase();
            String storedSubscriptions = prefs.getString("CategorySubscriptions_" + userId, null);

            // The base list is the stored subscriptions when present, otherwise the current tabs
            // without for_you.
            if (!TextUtils.isEmpty(storedSubscriptions)) {
                subscriptionArray = new JSONArray(storedSubscriptions);
            } else {
                List<String> tags = new ArrayList<>();
                if (tabs != null && tabs.size() > 0) {
                    tags.addAll(tabs);
                    tags.remove("for_you");
                }
                subscriptionArray = new JSONArray(tags);
            }

        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, getApplicationContext());
            return;
        }
        final String finalName = topicName;
        Thread addTab = new Thread(new Runnable() {
            public void run() {
                try {
                    // More than 9 entries means 10 or more subscriptions: with 10 stored the new
                    // topic is refused with a toast, while with 9 it becomes the tenth.
                    if (subscriptionArray != null && subscriptionArray.length() > 9) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.item_exceed_msg), Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }

                    // Locks tabNames while tabs, tabNames and tabColors grow together, before the
                    // pager adapter is changed on the UI thread.
                    synchronized (tabNames) {
                        if (tabs == null) {
                            tabs = new ArrayList<>();
                        }
                        tabs.add(finalName);
                        subscriptionArray.put(finalName);
                        loadTabColors(getResources());

                        // pos is the index the topics page held before this insert. Example: tabs
                        // for_you, sports become for_you, sports, tech, so pos is 2, the new page
                        // is inserted at 2, and categories moves to 3 in both the pager and
                        // tabNames.
                        final int pos = tabs.size() - 1;
                        final NewsListFragment frag = NewsListFragment.newInstance(1, finalName, pos);
                        tabNames.add(pos, finalName);

                        runOnUiThread(new Runnable() {
                            public void run() {
                                pagerAdapter.addFragment(frag, pos);
                            }
                        });
                    }
                    sendBroadcast(new Intent("android.intent.action.UPDATE_TAB_DOTS_COUNT"));

                    runOnUiThread(new Runnable() {
                        public void run() {
                            topicsFragment.onTopicSubscribed(topic);
                        }
                    });
                    // tabsCount again counts the topics page, and the subscription array is
                    // committed from this worker thread.
                    editor.putInt("tabsCount", tabs.size() + 1);
                    editor.putString("CategorySubscriptions_" + userId,
                            subscriptionArray.toString());
                    editor.commit();
                    subscriptionsFragment.loadSubscriptions();
                    // Registers the subscription for this user through ContentRepository after the
                    // local state is saved.
                    ContentRepository.subscribe(finalName, userId, getApplicationContext());
                } catch (Exception e) {
                    ErrorReporter.report(e, getApplication());
                    e.printStackTrace();
                }

            }
        });
        addTab.start();
    }

    @Override
    protected void onDestroy() {
        try {
            if (textToSpeech != null) {
                textToSpeech.shutdown();
            }
            unregisterReceiver(tabChangeReceiver);
            unregisterReceiver(finishReceiver);
        } catch (Exception e) {
        }

        try {
            rateDialog.dismiss();
            playStoreDialog.dismiss();
            promptDialog.dismiss();
            feedbackDialog.dismiss();
            shareDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            contentLayout.setAlpha(1f);
        }
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            SpeechHelper.initVoice(activity, textToSpeech);
        } else {
            Log.e("", "Initilization Failed");
            ErrorReporter.report(new Exception("TTSInitializationFailed"), activity);
        }

    }

    /**
     * Applies one tab move from a broadcast to tabNames, tabs, tabColors and the pager adapter,
     * then saves the new order. Moves are applied in updateCount order under the activity lock,
     * and any error is reported.
     */
    private void moveTab(final Intent intent) {
        try {
            final int[] oldIndex = new int[1];
            final int[] newIndex = new int[1];
            synchronized (this) {
                oldIndex[0] = intent.getIntExtra("oldPosition", -1);
                newIndex[0] = intent.getIntExtra("newPosition", -1);
                int updateCount = intent.getIntExtra("updateCount", -1);
                // Example: with lastUpdateCount 3, a move with count 5 is sent again after 200 ms;
                // count 4 then applies and sets 4, and the re-sent 5 applies next.
                if (updateCount > (lastUpdateCount + 1)) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                            }
                            sendBroadcast(intent);
                        }
                    }
                    );
                    thread.start();
                    return;
                } else {
                    lastUpdateCount = updateCount;
                }

                // broadcast positions do not count the first tab
                String movedName = tabNames.get(oldIndex[0] + 1);
                // Example: oldPosition 0 and newPosition 2 move pager index 1 to index 3, leaving
                // for_you at index 0.
                tabNames.remove(oldIndex[0] + 1);
                tabNames.add(newIndex[0] + 1, movedName);

                String movedTab = tabs.remove(oldIndex[0] + 1);
                tabs.add(newIndex[0] + 1, movedTab);

                String color = tabColors.remove(oldIndex[0] + 1);
                tabColors.add(newIndex[0] + 1, color);


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter change runs on the UI thread, while the list changes above
                        // happen on the calling thread.
                        pagerAdapter.moveFragment(oldIndex[0] + 1, newIndex[0] + 1);
                    }
                });

                saveSubscriptionOrder();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, getApplicationContext());
        }
    }

    /**
     * Stores the tabs without for_you under CategorySubscriptions_ in the list's toString form,
     * for example [sports, tech], and commits 500 ms later on a separate thread, so any other puts
     * made in between are committed along with it.
     */
    private void saveSubscriptionOrder() {
        final List<String> categoryList = new ArrayList<>(tabs);
        categoryList.remove("for_you");
        editor.putString("CategorySubscriptions_" + userId, categoryList.toString());

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                editor.commit();
            }
        });

        thread.start();
    }

    /**
     * Receives REMOVE_NEWS_TAB and UPDATE_POSITION_TAB, which the filter in onCreate subscribes
     * to. Positions in both broadcasts leave out the for_you page, hence the plus one on every
     * index.
     */
    private class TabChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction().equals("REMOVE_NEWS_TAB")) {
                int index = intent.getIntExtra("position", -1);
                String name = intent.getStringExtra("name");
                if (index != -1) {
                    try {

                        // Here this is the receiver instance, a different monitor from the
                        // activity lock taken in moveTab and updateTabTitle.
                        synchronized (this) {

                            pagerAdapter.removeFragment(index + 1);
                            tabNames.remove(index + 1);

                            Intent updateCount = new Intent("android.intent.action.UPDATE_TAB_DOTS_COUNT");
                            // tabsCount is taken from the fragments list after the adapter
                            // removal.
                            editor.putInt("tabsCount", fragments.size());
                            editor.commit();
                            sendBroadcast(updateCount);

                            tabColors.remove(index + 1);
                            tabs.remove(name);

                            // Example: tabs for_you, a, b with index 0 removes pager page 1; tabs
                            // become for_you, b with size 2, so a current page of 1 or 2 refreshes
                            // its title.
                            if ((index + 1) == currentPosition || currentPosition == tabs.size()) {
                                updateTabTitle(currentPosition);
                            }
                            // The topics page gets the remaining tabs, for_you included, and the
                            // new order is then saved.
                            topicsFragment.updateSubscriptions(new JSONArray(tabs), getApplicationContext());
                            saveSubscriptionOrder();
                        }
                    } catch (Exception e) {
                        ErrorReporter.report(e, getApplicationContext());
                        e.printStackTrace();
                    }

                }
            } else if (intent.getAction().equals("UPDATE_POSITION_TAB")) {
                // The whole intent goes to moveTab, so it can re-send the same intent when it
                // arrives ahead of its turn.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        moveTab(intent);
                    }
                });

                thread.run();
            }
        }

    }

    /**
     * Ends this activity whenever another component sends FINISH_ACTIVITY.
     */
    private class FinishActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("FINISH_ACTIVITY")) {
                finish();
            }
        }

    }

    /**
     * Called from the thread started in onCreate; an initialisation error is reported and not
     * rethrown.
     */
    public void initAds() {
        try {
            MobileAds.initialize(getApplicationContext(), "");
        } catch (Exception e) {
            ErrorReporter.report(e, getApplication());
        }
    }

    @Override
    public void onTabInteraction(Object o) {

    }
}
