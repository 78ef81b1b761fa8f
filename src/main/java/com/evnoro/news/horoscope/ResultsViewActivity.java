/*
 * Shows a palm reading as tabs, one LineResultFragment per detected line (head, heart and life, in
 * that order), in a ViewPager under a SlidingTabLayout. onCreate takes the hand file, scale ratio,
 * share link and saved-result flag from the launching intent, and the line flags from
 * ImageDetectionService. When no flag is set it closes at once and broadcasts NO_LINE_FOUND. While
 * open, a receiver lets broadcasts move to the next or previous line tab or replace the share
 * link. The receiver is unregistered at most once, on back, close or destroy, guarded by
 * receiverUnregistered.
 */
package com.evnoro.news.horoscope;

import Tab.SlidingTabLayout;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.evnoro.news.Application;
import com.evnoro.news.R;
import com.evnoro.news.AnalyticsTracker;
import com.evnoro.news.horoscope.utils.BitmapUtils;
import com.evnoro.news.util.ActivityHelper;
import com.evnoro.news.util.DailyUtils;
import com.evnoro.news.util.ErrorReporter;

import java.util.ArrayList;

public class ResultsViewActivity extends FragmentActivity {

    private ViewPager pager;
    private ArrayList<Fragment> fragments;
    private TabSwitchReceiver receiver;
    /**
     * Always positive in practice: 1.25 when the extra is missing or 0.
     */
    private float scaleRatio;
    /**
     * Set once the receiver is unregistered, so later paths do not unregister it again.
     */
    private boolean receiverUnregistered;
    private Activity activity;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private String shareUrl;
    private boolean isSavedResult;
    /**
     * Indices 0, 1 and 2 are head, heart and life. Pages exist only for true entries, so a page
     * index depends on the flags before it.
     */
    private boolean[] lineFlags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // requestFeature must run before setContentView. A failure here is only printed.
            this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        activity = this;
        prefs = getSharedPreferences("data", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        DailyUtils.applyTheme(prefs, this);
        ActivityHelper.applyLanguage(this);

        disableRotationAnimation();

        String handFile = getIntent().getStringExtra("handFile");
        // For example, a missing extra or a stored 0 both give 1.25.
        scaleRatio = getIntent().getFloatExtra("scaleRatio", 1.25f);
        if (scaleRatio == 0)
            scaleRatio = 1.25f;
        if (handFile == null || handFile.length() == 0)
            handFile = "hand.jpg";

        shareUrl = getIntent().getStringExtra("shareUrl");
        isSavedResult = getIntent().getBooleanExtra("isSavedResult", false);
        // A new reading drops the last one's texts: a line whose tab is not made yet saves none,
        // and the saved reading generates it again from the saved line
        if (!isSavedResult)
            prefsEditor.remove("headLineTmp").remove("heartLineTmp").remove("lifeLineTmp").commit();

        setContentView(R.layout.results_view_layout);

        pager = (ViewPager) findViewById(R.id.results_viewpager);
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.results_slide_layout);

        if (activity != null) {
            AnalyticsTracker at = new AnalyticsTracker();
            at.trackScreen("ResultsPage", (Application) activity.getApplication());
        }

        fragments = new ArrayList<>();
        // drops the last reading's texts, kept by line type; a saved reading's own texts stay
        getPreferences(MODE_PRIVATE).edit().remove("HEAD_LINE").remove("HEART_LINE").remove("LIFE_LINE").commit();

        BitmapUtils.deleteFile("HEART_LINE", getBaseContext());
        BitmapUtils.deleteFile("HEAD_LINE", getBaseContext());
        BitmapUtils.deleteFile("LIFE_LINE", getBaseContext());

        lineFlags = ImageDetectionService.getLineFlags();
        if (lineFlags == null || lineFlags.length < 3)
            lineFlags = new boolean[]{true, true, true};

        // With no line found, the screen closes before the receiver is registered, and the
        // launcher hears of it through the NO_LINE_FOUND broadcast.
        if (!lineFlags[0] && !lineFlags[1] && !lineFlags[2]) {
            closeResults();
            Intent intent = new Intent("android.intent.action.NO_LINE_FOUND");
            sendBroadcast(intent);
            return;
        }

        Bundle bundle = new Bundle();
        Fragment headLine;
        // Each fragment gets its own bundle with its line type and the shared intent values.
        if (lineFlags[0]) {
            headLine = new LineResultFragment();
            bundle = new Bundle();
            bundle.putString("lineType", "HEAD_LINE");
            bundle.putString("handFile", handFile);
            bundle.putBoolean("isSavedResult", isSavedResult);
            bundle.putString("shareUrl", shareUrl);
            headLine.setArguments(bundle);
            fragments.add(headLine);
        }

        Fragment heartLine;
        if (lineFlags[1]) {
            heartLine = new LineResultFragment();
            bundle = new Bundle();
            bundle.putString("lineType", "HEART_LINE");
            bundle.putString("handFile", handFile);
            bundle.putBoolean("isSavedResult", isSavedResult);
            bundle.putString("shareUrl", shareUrl);
            heartLine.setArguments(bundle);
            fragments.add(heartLine);
        }

        Fragment lifeLine;
        if (lineFlags[2]) {
            lifeLine = new LineResultFragment();
            bundle = new Bundle();
            bundle.putString("lineType", "LIFE_LINE");
            bundle.putString("handFile", handFile);
            bundle.putBoolean("isSavedResult", isSavedResult);
            bundle.putString("shareUrl", shareUrl);
            lifeLine.setArguments(bundle);
            fragments.add(lifeLine);
        }

        String heart = getResources().getString(R.string.heart);
        String head = getResources().getString(R.string.head);
        String life = getResources().getString(R.string.life);

        // The adapter gets the flags along with the three tab titles, in heart, head, life order.
        LineTabsAdapter tabsAdapter = new LineTabsAdapter(getSupportFragmentManager(), fragments, lineFlags, heart, head, life);

        pager.setAdapter(tabsAdapter);

        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setViewPager(pager);

        try {
            // setBackground exists only from API 16, so API 15 and below use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT <= 15)
                slidingTabLayout.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.purple_1)));
            else
                slidingTabLayout.setBackground(new ColorDrawable(getResources().getColor(R.color.purple_1)));
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, activity);
        }
        slidingTabLayout.setSlidingTabNumber(1);

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SWITCH_TAB");
        filter.addAction("android.intent.action.SWITCH_BCK_TAB");
        filter.addAction("android.intent.action.RESET_SHARE_URL");
        receiver = new TabSwitchReceiver();
        // only this app holds the permission, so only it can switch the tabs or reset the link
        registerReceiver(receiver, filter, "com.evnoro.news.permission.PALM_RESULTS", null);
    }

    private void disableRotationAnimation() {
        try {

            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();

            // crossfade instead of the rotate animation
            params.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
            window.setAttributes(params);
        } catch (Exception ex) {

            ex.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (!receiverUnregistered) {
                unregisterReceiver(receiver);
                receiverUnregistered = true;
            }
        } catch (Exception e) {
            ErrorReporter.report(e, activity, false);
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Unregisters before super.onBackPressed finishes the screen, so onDestroy then skips
            // it.
            if (!receiverUnregistered) {
                unregisterReceiver(receiver);
                receiverUnregistered = true;
            }
        } catch (Exception e) {
            ErrorReporter.report(e, activity, false);
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    /**
     * Backs out of the screen. The flag is set before unregistering, so onDestroy never retries,
     * even if unregisterReceiver throws. Any exception is dropped.
     */
    public void closeResults() {
        try {
            super.onBackPressed();
            if (!receiverUnregistered) {
                receiverUnregistered = true;
                unregisterReceiver(receiver);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, without any action.
        item.getItemId();
        return true;
    }

    /**
     * Handles the three broadcast actions while the screen is open. It uses lineFlags to map a
     * line type to its page index.
     */
    private class TabSwitchReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.SWITCH_TAB")) {
                String lineType = intent.getStringExtra("lineType");
                // the line's page: only detected lines have one, in the order head, heart, life
                int tabId = (lineFlags[0] ? 1 : 0) + (lineFlags[1] ? 1 : 0);
                switch (lineType) {
                    case "HEAD_LINE":
                        tabId = 0;
                        break;
                    case "HEART_LINE":
                        tabId = lineFlags[0] ? 1 : 0;
                        break;
                }

                // For example, with flags {true, false, true} the pages are head 0 and life 1.
                // LIFE_LINE gives 1, then 2, which equals the count, so it wraps to 0.
                tabId += 1;
                if (tabId >= pager.getAdapter().getCount()) tabId = 0;
                pager.setCurrentItem(tabId);
            } else if (intent.getAction().equals("android.intent.action.SWITCH_BCK_TAB")) {
                String lineType = intent.getStringExtra("lineType");
                int tabId = (lineFlags[0] ? 1 : 0) + (lineFlags[1] ? 1 : 0);
                switch (lineType) {
                    case "HEAD_LINE":
                        tabId = 0;
                        break;
                    case "HEART_LINE":
                        tabId = lineFlags[0] ? 1 : 0;
                        break;
                }
                // Moves back one page and stops at 0 without wrapping. For example, HEART_LINE
                // with all flags set goes from 1 to 0.
                if (tabId > 0)
                    tabId -= 1;
                pager.setCurrentItem(tabId);
            } else if (intent.getAction().equals("android.intent.action.RESET_SHARE_URL")) {
                try {
                    String url = intent.getStringExtra("shareUrl");
                    // Only a non-empty link replaces shareUrl, so an empty or missing extra keeps
                    // the old one.
                    if (url != null && url.length() > 0) {
                        shareUrl = url;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorReporter.report(e, getApplicationContext());
                }
            }
        }
    }

    /**
     * Returns the ratio from the intent, or 1.25 when it was missing or 0.
     */
    public float getScaleRatio() {
        return scaleRatio;
    }

    /**
     * Returns the link from the intent, unless a later RESET_SHARE_URL broadcast has replaced it.
     */
    public String getShareUrl() {
        return shareUrl;
    }
}
