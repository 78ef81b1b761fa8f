/*
 * Shows one news tab as an article list under pull-to-refresh, and slides a dots indicator owned
 * by the host activity away as the list scrolls down and back near the top. loadArticles fetches
 * through AppSetup.fetchArticles, clears and refills the single items list the adapter reads, then
 * sets a fresh adapter over it. The first load starts in onCreate, before onCreateView builds the
 * views, so several UI steps check whether the views exist yet. onCreate and onResume load again
 * when the tab's stored fetch time is over 100 minutes old. A MOVE_INDEX broadcast naming this tab
 * scrolls the list to an index.
 */
package com.evnoro.news.elements;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.evnoro.news.R;
import com.evnoro.news.analytics2.AppSetup;
import com.evnoro.news.elements.model.Article;
import com.evnoro.news.util.DailyUtils;
import com.evnoro.news.util.EmojiStore;
import com.evnoro.news.util.ErrorReporter;
import com.evnoro.news.widgets.ResourceImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NewsListFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Static, so every instance of this fragment shares one visibility flag, matching the single
     * dots layout they all take from the activity.
     */
    private static boolean dotsVisible = true;

    private int columnCount = 1;
    private String tab;
    private int tabIndex;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private ResourceImageView loadingView;
    private ResourceImageView contentLoadingView;
    private List<Article> items = new ArrayList<>();
    private ItemClickListener listener;
    private Activity activity;
    private int firstVisiblePosition;
    private Animation hideDotsAnimation;
    private Animation showDotsAnimation;
    private LinearLayout dotsLayout;
    private View rootView;
    private int pendingScrollCount = 0;
    /**
     * -1 until the first scroll event measures the dots layout; the hide and show animations slide
     * it by this many pixels.
     */
    private int dotsHeight = -1;
    private int savedDotsHeight;
    /**
     * Time of the last hide or show; toggleDots ignores calls within 500 ms of it. -1 means no
     * toggle has happened yet.
     */
    private long lastToggleTime = -1;
    /**
     * First visible position seen by the last toggleDots call that got past the time check; -1
     * before the first such call.
     */
    private int lastFirstVisible = -1;
    private List<String> categories;
    private MoveIndexReceiver moveIndexReceiver;
    private View appBarLayout;
    /**
     * List size when the adapter was last set; the broadcast receiver compares against this
     * instead of items.size().
     */
    private int itemCount;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NewsListFragment() {
    }

    /**
     * Puts the column count, tab id and tab index into the arguments, which onCreate reads back;
     * without arguments onCreate calls the activity's onBackPressed instead of loading.
     */
    public static NewsListFragment newInstance(int columnCount, String tabId, int tabIndex) {
        NewsListFragment fragment = new NewsListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString("tab", tabId);
        args.putInt("tabIndex", tabIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no articles it does a full load that may show the large loading view; otherwise it
     * shows the cached list and refetches only when the stored fetch time is stale.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // Display either the cached articles or download articles if we have none cached

            if (items.size() == 0) {

                // No cached articles, have to download some
                loadArticles(categories, true, true);
            }else {
                // Display cached articles
                showLoading(false);

                // And also refresh the feed if 100 minutes have passed since the last download.
                String key = AppSetup.tabKey(categories) + "_Time";
                SharedPreferences prefs = getContext().getSharedPreferences("data", Context.MODE_PRIVATE);

                // -1 is the default when no fetch time has been stored, and it skips the refresh.
                long time = prefs.getLong(key, -1);

                if (time != -1) {
                    // Example: a time stored 2 hours ago gives 120 minutes, above 100, so a check
                    // for new articles runs without the full-screen loader.
                    int minutesDif = (int) ((System.currentTimeMillis() - time) / (1000*60));

                    if (minutesDif > 100) {
                        loadArticles(categories, true, false);
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, getContext());
        }

    }

    /**
     * Converts each article id to a Long and, in the same pass, stores any article metadata under
     * that id. A NumberFormatException while storing metadata is reported and the loop continues;
     * any other exception, including a failed id conversion, ends the loop and the ids gathered so
     * far are returned.
     */
    private List<Long> collectArticleIds(List<Article> items, Context context) {
        List<Long> articleIds = new ArrayList<>();
        try {
            for (Article article : items) {
                articleIds.add(Long.valueOf(article.id));

                if (article.metadata != null) {
                    try {
                        EmojiStore.storeMetadata(article.metadata, Long.valueOf(article.id), context);
                    } catch (NumberFormatException e) {
                        ErrorReporter.report(e, context);
                        e.printStackTrace();
                    }
                }
            }
        }catch (Exception e) {
            ErrorReporter.report(e,context);
            e.printStackTrace();
        }

        return articleIds;
    }

    /**
     * Returns the live list, not a copy; it is cleared and refilled on each successful load.
     */
    public List<Article> getItems() {
        return items;
    }

    /**
     * Picks the loading indicator, starts the fetch, and returns a task that completes after the
     * result has been handled: true only when articles arrived and the list view existed, false
     * otherwise. checkNewOnly is passed on to the fetch, and showRefreshing asks for the
     * full-screen loader.
     */
    private bolts.Task<Boolean> loadArticles(List<String> categories, boolean checkNewOnly, boolean showRefreshing) {
        // Three cases: the full-screen loader for an empty list with an attached activity, the
        // small content loader for a new-articles check while the swipe spinner is not showing,
        // and otherwise the content loader is hidden. The later branches read swipeRefresh, so
        // they need onCreateView to have run.
        if (showRefreshing && activity != null && items.size() == 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading(true);
                }
            });
        } else if (checkNewOnly && !swipeRefresh.isRefreshing()) {
            System.out.println("Content loading true..");
            showContentLoading(true);
        } else {
            showContentLoading(false);
        }

        // The continuation may run off the UI thread, so every view change inside it is posted
        // with runOnUiThread.
        return AppSetup.fetchArticles(categories, tabIndex, getContext(), activity, tab, 100,
                checkNewOnly).continueWith(
                new bolts.Continuation<List<Article>, Boolean>() {
                    @Override
                    public Boolean then(bolts.Task<List<Article>> task) {
                        // Both loaders are hidden whatever the outcome, before the result is
                        // checked.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoading(false);
                                showContentLoading(false);
                            }
                        });
                        if (task.getError() == null && task.getResult() != null) {

                            // The list is cleared and refilled in place on the UI thread, because
                            // the adapter holds this same list object.
                            final List<Article> result = task.getResult();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    items.clear();
                                    items.addAll(result);
                                    if (recyclerView != null) {
                                        recyclerView.getAdapter().notifyDataSetChanged();
                                    }
                                }
                            });
                            // Runs on the continuation's thread right after posting the refill, so
                            // it uses the fetched list rather than items, which may not be
                            // refilled yet.
                            EmojiStore.storeArticleIds(collectArticleIds(result, getContext()), activity);


                            // The fade and adapter swap happen only once the list view is built;
                            // otherwise false is returned and the refilled items show when
                            // onCreateView sets its adapter over the same list.
                            if (recyclerView != null) {
                                try {
                                    Animation fadeOutAnimation = null;
                                    try {
                                        // A missing animation resource is reported without
                                        // stopping the load; the fade-out is then skipped.
                                        fadeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
                                    } catch (Resources.NotFoundException e) {
                                        ErrorReporter.report(e, getContext(), false);
                                        e.printStackTrace();
                                    }

                                    if (fadeOutAnimation != null) {
                                        final Animation fadeOut = fadeOutAnimation;
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                swipeRefresh.setAnimation(fadeOut);
                                            }
                                        });
                                    }

                                    // Waits 50 ms on a separate thread so the sleep does not block
                                    // the UI, then fades the list back in, stops the
                                    // pull-to-refresh spinner and sets a new adapter over the same
                                    // items list.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Thread.sleep(50);
                                            } catch (InterruptedException e) { }

                                            if (activity != null) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            Animation fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
                                                            swipeRefresh.setAnimation(fadeInAnimation);
                                                        } catch (Resources.NotFoundException e) {
                                                            ErrorReporter.report(e, getContext(), false);
                                                            e.printStackTrace();
                                                        }

                                                        // Turn off the pull to load bar at the top
                                                        if (swipeRefresh.isRefreshing()) {
                                                            swipeRefresh.setRefreshing(false);
                                                            showLoading(false);
                                                        }
                                                        if (recyclerView != null) {
                                                            recyclerView.setAdapter(new NewsAdapter(items, listener));
                                                            recyclerView.invalidate();
                                                            recyclerView.setHasFixedSize(true);

                                                            // Records the size the broadcast receiver compares
                                                            // against.
                                                            itemCount = items.size();
                                                        }
                                                    }
                                                });
                                            }

                                        }
                                    }).start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ErrorReporter.report(e, activity);
                                }
                                return true;
                            }
                            return false;
                        }
                        // A failed fetch is reported and yields false.
                        ErrorReporter.report(task.getError(), getContext(), false);
                        return false;
                    }
                });
    }



    /**
     * Looks up the dots layout and app bar in the activity's layout, not this fragment's, reads
     * the arguments, registers the MOVE_INDEX receiver and starts the first load. Without
     * arguments nothing is registered and the activity's back action runs instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        dotsLayout = (LinearLayout) activity.findViewById(R.id.dotsFragmentLayout);
        appBarLayout = activity.findViewById(R.id.app_bar_layout);

        if (getArguments() != null) {
            moveIndexReceiver = new MoveIndexReceiver();
            getActivity().registerReceiver(moveIndexReceiver, new IntentFilter("MOVE_INDEX"));

            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            tab = getArguments().getString("tab");
            tabIndex = getArguments().getInt("tabIndex");

            // A one-element list holding this tab's id, used both for the fetch and for the
            // preference key.
            categories = Arrays.asList(tab);
            final bolts.Task<Boolean> loadTask = loadArticles(categories, false, true);

            // Refresh again after the first load if the feed is older than 100 minutes
            final String key = AppSetup.tabKey(categories) + "_Time";

            final SharedPreferences prefs = getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
            // continueWith runs whether the first load succeeded or failed, then checks for new
            // articles if the stored fetch time is over 100 minutes old.
            loadTask.continueWith(new bolts.Continuation<Boolean, Object>() {
                @Override
                public Object then(bolts.Task<Boolean> task) {
                    long time = prefs.getLong(key, -1);

                    if (time != -1) {
                        int minutesDif = (int) ((System.currentTimeMillis() - time) / (1000 * 60));
                        if (minutesDif > 100) {
                            loadArticles(categories, true, false);
                        }
                    }
                    return null;
                }
            });

        }else{
            activity.onBackPressed();
        }

    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering can throw, for example when onCreate had no arguments and registered
            // nothing, so a failure is only reported.
            getActivity().unregisterReceiver(moveIndexReceiver);
        } catch (Exception e) {
            ErrorReporter.report(e, getActivity(), false);
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.news_item_fragment_list, container, false);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        // The list sits inside swipeRefresh, so hiding swipeRefresh in showLoading also hides the
        // list.
        recyclerView = (RecyclerView) swipeRefresh.findViewById(R.id.newsListView);
        loadingView = (ResourceImageView) rootView.findViewById(R.id.news_loading);
        contentLoadingView = (ResourceImageView) rootView.findViewById(R.id.news_content_loading);

        // Creates the dots animations before the scroll listener below can trigger them.
        createAnimations();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Measured on the first scroll and kept afterwards.
                if (dotsHeight == -1) {
                    dotsHeight = dotsLayout.getHeight();
                    savedDotsHeight = dotsHeight;
                }

                // Movements of 2 dp or less are ignored; toggleDots decides whether to hide or
                // show.
                if (Math.abs(dy) > DailyUtils.dpToPx(2, getResources())) {
                    toggleDots(false);
                }
            }
        });

        // Set the adapter
        Context context = recyclerView.getContext();
        // A count of 1 or less gives a single-column list; anything higher gives a grid with that
        // many columns.
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            firstVisiblePosition = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
            recyclerView.setLayoutManager(layoutManager);
            firstVisiblePosition = ((GridLayoutManager)layoutManager).findFirstVisibleItemPosition();
        }

        // The adapter starts over the still-empty items list; later loads refill it or replace the
        // adapter.
        recyclerView.setAdapter(new NewsAdapter(items, listener));
        recyclerView.invalidate();
        recyclerView.setHasFixedSize(true);

        itemCount = items.size();

        loadingView.showLoading();


        contentLoadingView.showLoading();


        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull checks for new articles; since the spinner is showing,
                        // loadArticles hides the small loader instead of showing it.
                        loadArticles(categories, true, false);
                        pendingScrollCount = 0;

                        // Just in case the refresh animation stays and does not go away for some reason..
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Sleeps on its own thread; after 15 s the spinner is cleared
                                    // on the UI thread only if it is still showing, so a load that
                                    // already finished is unaffected.
                                    Thread.sleep(15000);
                                } catch (InterruptedException e) { }

                                try {
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (swipeRefresh.isRefreshing()) {
                                                    swipeRefresh.setRefreshing(false);
                                                    showLoading(false);
                                                }
                                            }
                                        });
                                    }
                                }catch (Exception e) {
                                    e.printStackTrace();
                                    ErrorReporter.report(e, getContext());
                                }
                            }
                        }).start();
                    }
                }
        );
        return rootView;
    }

    /**
     * Shows either the full-screen loader or the pull-to-refresh layout holding the list, never
     * both; it does nothing until onCreateView has found the loader.
     */
    private void showLoading(boolean show) {
        try {
            if (loadingView != null) {
                if (show) {
                    loadingView.setVisibility(View.VISIBLE);
                    swipeRefresh.setVisibility(View.GONE);
                } else {
                    loadingView.setVisibility(View.GONE);
                    swipeRefresh.setVisibility(View.VISIBLE);
                }
            }
        }catch (Exception e) {
            ErrorReporter.report(e, activity);
            e.printStackTrace();
        }
    }

    /**
     * Toggles only the small loader while the list stays visible; like showLoading it does nothing
     * before onCreateView.
     */
    private void showContentLoading(boolean show) {
        try {
            if (contentLoadingView != null) {
                if (show) {
                    contentLoadingView.setVisibility(View.VISIBLE);
                } else {
                    contentLoadingView.setVisibility(View.GONE);
                }
            }
        }catch (Exception e) {
            ErrorReporter.report(e, activity);
            e.printStackTrace();
        }
    }


    /**
     * The host context must implement ItemClickListener or attaching fails with a
     * RuntimeException; the listener is handed to each adapter created afterwards.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ItemClickListener) {
            listener = (ItemClickListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    /**
     * Adapters created after this get a null listener, which their click handler ignores.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * GridLayoutManager extends LinearLayoutManager, so the first branch serves both managers set
     * in onCreateView.
     */
    public int getFirstVisiblePosition() {
        // May be a GridLayoutManager or LinearLayoutManager
        if (layoutManager instanceof LinearLayoutManager)
            return ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();
        else
            return ((GridLayoutManager)layoutManager).findFirstVisibleItemPosition();
    }

    /**
     * Hides the activity's dots once the first visible item is past 0 and shows them again once it
     * is back at 0 or 1. Calls within 500 ms of the last toggle return at once, and unless
     * override is set, so do calls where the first visible item has not changed. override never
     * hides; it only lets a show happen without a position change. Example: scrolling from item 0
     * to 3 hides the dots, and scrolling back to item 1 shows them.
     */
    public void toggleDots(boolean override) {

        try {
            if (lastToggleTime != -1) {
                if (System.currentTimeMillis() - lastToggleTime < 500) {
                    return;
                }
            }

            int firstVisible;

            if (layoutManager instanceof LinearLayoutManager)
                firstVisible = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();
            else
                firstVisible = ((GridLayoutManager)layoutManager).findFirstVisibleItemPosition();


            if (lastFirstVisible != -1 && !override) {
                // Only switch the indicator if the first visible item has changed
                // when not using the manual "override" animation

                if ((firstVisible - lastFirstVisible) == 0) {
                    return;
                }
            }

            if (firstVisible > 0 && dotsVisible && !override) {
                // Move off screen (-dotsHeight pos)

                dotsLayout.clearAnimation();
                dotsLayout.startAnimation(hideDotsAnimation);

                // Raises the app bar by 5 dp while the dots are hidden; setElevation exists only
                // from Lollipop on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    appBarLayout.setElevation(DailyUtils.dpToPx(5, getResources()));

                dotsVisible = false;

                lastToggleTime = System.currentTimeMillis();

            }else if (firstVisible < 2 && !dotsVisible) {
                // Only move the indicator back near the top of the list

                // Move into view (0 pos)

                dotsLayout.clearAnimation();
                dotsLayout.startAnimation(showDotsAnimation);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    appBarLayout.setElevation(0);

                dotsVisible = true;

                lastToggleTime = System.currentTimeMillis();
            }
            // Recorded only when the call got past both early returns.
            lastFirstVisible = firstVisible;
        }catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(new Exception("DotsFragmentInteract", e), activity);
        }
    }

    /**
     * Both animations change the dots layout's top margin and alpha over 250 ms, reading
     * dotsHeight on each frame. Example with a 40 px height: halfway through hiding, the margin is
     * -20 and alpha 0.5; showing runs the reverse, from -40 back to 0.
     */
    private void createAnimations() {
        hideDotsAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)dotsLayout.getLayoutParams();
                params.topMargin = -(int)((dotsHeight) * interpolatedTime);
                dotsLayout.setLayoutParams(params);
                dotsLayout.setAlpha(1f - interpolatedTime);
            }
        };

        hideDotsAnimation.setDuration(250);

        showDotsAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)dotsLayout.getLayoutParams();
                params.topMargin = (int) ((dotsHeight) * (interpolatedTime - 1));
                dotsLayout.setLayoutParams(params);
                dotsLayout.setAlpha(interpolatedTime);
            }
        };

        showDotsAnimation.setDuration(250);
    }

    /**
     * Registered on the activity, so every tab's fragment receives each MOVE_INDEX broadcast, and
     * only the one whose tab equals the category extra scrolls.
     */
    private class MoveIndexReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("MOVE_INDEX")) {

                String receivedCategory = intent.getStringExtra("category");
                if (recyclerView != null && tab != null && tab.equals(receivedCategory)) {
                    // The broadcast was for this tab, scroll to this position
                    int position = intent.getIntExtra("index", -1);


                    // -1 is the default when the intent carries no index; such broadcasts are
                    // ignored.
                    if (position != -1) {

                        // Nudge by two items, except near the end of the list
                        if (position < itemCount - 3)
                            position+= 2;

                        // Example with itemCount 20: index 10 becomes 12, while index 17 or above
                        // stays unchanged; itemCount is the size when the adapter was last set.
                        recyclerView.scrollToPosition(position);
                    }

                }
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface ItemClickListener {

        /**
         * Called from a row tap with the article bound to that row at the moment of the tap.
         */
        public void onItemSelected(Article item);
    }
}
