/*
 * Shows the summaries of one news site as flippable pages. It reuses SummaryViewActivity as its
 * base class but keeps its own preferences, speech engine, flip view and adapter. onCreate applies
 * language and theme and puts "isSite" in the bundle, so the parent's onCreate only runs the
 * framework setup and returns. It then builds the screen from the intent's site, siteName,
 * category, color and position extras. Articles load in the background; the callback hides the
 * loading view and, on success, installs the adapter and flips to the requested page on the UI
 * thread.
 */
package com.evnoro.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.evnoro.news.analytics2.AppSetup;
import com.evnoro.news.AnalyticsTracker;
import com.evnoro.news.elements.SummaryAdapter;
import com.evnoro.news.elements.flip.FlipView;
import com.evnoro.news.elements.model.Article;
import com.evnoro.news.util.ActivityHelper;
import com.evnoro.news.util.DailyUtils;
import com.evnoro.news.util.ErrorReporter;
import com.evnoro.news.util.SpeechHelper;
import com.evnoro.news.widgets.ContentLoadingResourceImageView;

import java.util.List;

import bolts.Continuation;
import bolts.Task;

public class SummarySiteViewActivity extends SummaryViewActivity implements TextToSpeech.OnInitListener{
    private SharedPreferences sitePrefs;
    private SharedPreferences.Editor sitePrefsEditor;
    private SummarySiteViewActivity siteActivity;
    public TextToSpeech siteTts;
    private FlipView siteFlipView;
    private ContentLoadingResourceImageView loadingView;
    private List<Article> siteArticles;
    private SummaryAdapter siteAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Preferences are read before super.onCreate because the theme they select has to be
        // applied before the framework creates the activity's views.
        sitePrefs = getSharedPreferences("data", Context.MODE_PRIVATE);
        ActivityHelper.applyLanguage(this);
        sitePrefsEditor = sitePrefs.edit();

        DailyUtils.applyTheme(sitePrefs, this);

        // On a fresh start the framework passes null, so a new bundle is made to carry the flag.
        if(savedInstanceState == null)
            savedInstanceState = new Bundle();

        // Tells the parent activity to skip its own category setup
        savedInstanceState.putBoolean("isSite", true);

        // The flag is already set when super.onCreate runs, so the parent takes its early-return
        // path and builds no layout, speech engine or adapter of its own.
        super.onCreate(savedInstanceState);
        siteActivity = this;
        setContentView(R.layout.activity_summary_site_view);
        // This activity is its own init listener, so onInit configures siteTts once the engine is
        // ready.
        siteTts = new TextToSpeech(this, this);

        loadingView = (ContentLoadingResourceImageView) findViewById(R.id.site_content_loading);
        loadingView.showLoading();

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-Medium.ttf");

        final String category = getIntent().getStringExtra("category");
        String site = getIntent().getStringExtra("site");
        String siteName = getIntent().getStringExtra("siteName");
        // -1 is the no-color default. When a color is given, the site title gets both that color
        // and the Ubuntu Medium font; otherwise it keeps the layout's styling.
        int color = getIntent().getIntExtra("color", -1);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_news_summary);
        setSupportActionBar(toolbar);

        // The site name replaces the toolbar title only when a non-empty site is passed; otherwise
        // the action bar keeps its default title.
        if (site != null && site.length() > 0) {

            getSupportActionBar().setTitle("");

            TextView siteTitle = (TextView) findViewById(R.id.toolbar_site_title);
            siteTitle.setText(siteName);

            if(color != -1){
                siteTitle.setTextColor(color);
                siteTitle.setTypeface(tf);
            }
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Page index to open once the articles arrive; it defaults to the first page.
        final int position = getIntent().getIntExtra("position", 0);

        siteFlipView = (FlipView)findViewById(R.id.flip_view);

        // Every view change in this continuation is posted to the UI thread with runOnUiThread,
        // and the continuation returns null in every case.
        AppSetup.loadSiteArticles(site, siteName, -1, getApplicationContext(), this, category, 75, true, false).continueWith(new Continuation<List<Article>, Object>() {
            @Override
            public Object then(Task<List<Article>> task) throws Exception {

                // The loading view is hidden and the flip view shown whether or not the load
                // failed, so a failed load leaves an empty flip view rather than a spinner.
                try {
                    siteActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            loadingView.setVisibility(View.GONE);
                            siteFlipView.setVisibility(View.VISIBLE);
                        }
                    });
                }catch (Exception e){
                    ErrorReporter.report(e, siteActivity);
                    e.printStackTrace();
                }

                // On error, siteArticles stays null and the speech button does nothing.
                if (task.getError() == null) {
                    // The speech button indexes this list by the flip view's current page, so it
                    // relies on the adapter being built from this same list in the same order.
                    siteArticles = task.getResult();
                    siteAdapter = new SummaryAdapter(siteArticles, siteActivity);
                    siteAdapter.setSiteView(true);
                    siteActivity.runOnUiThread(new Runnable() {
                        public void run() {

                            if (siteFlipView != null) {
                                siteFlipView.setAdapter(siteAdapter);
                                siteFlipView.invalidate();
                                // A failure in flipTo is reported and otherwise ignored, so the
                                // loaded pages still show.
                                try {
                                    siteFlipView.flipTo(position);
                                } catch (Exception e) {
                                    ErrorReporter.report(e, getApplication(), false);
                                }
                            }
                        }
                    });
                }
                return null;
            }
        });

        // Any exception from analytics is swallowed, so tracking cannot stop the screen from
        // opening.
        try {
            new AnalyticsTracker().trackScreen("SummarySiteViewActivity", (Application) getApplication());
            new AnalyticsTracker().trackEvent(getApplication(), "SiteEvent", site);
        }catch (Exception ex){
        }

        View btn = findViewById(R.id.speech_button_summary);

        // With Arabic as the app language the button is hidden; its listener is still set but
        // cannot be reached while the view is gone.
        if (ActivityHelper.language.equals("ar")) {
            btn.setVisibility(View.GONE);
        }

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // The current page number is used directly as a list index; an index outside
                    // the list throws, and the catch below reports it.
                    int index = siteFlipView.getCurrentPage();

                    if (siteArticles != null && siteArticles.size() > 0) {
                        Article article = siteArticles.get(index);

                        // The single button toggles: while speech is running it stops, otherwise
                        // it starts reading the title and summary, separated by a newline.
                        if(siteTts.isSpeaking()) {
                            new AnalyticsTracker().trackEvent(getApplication(), "SpeechEvent", "SummaryStop");
                            siteTts.stop();
                        }
                        else{
                            SpeechHelper.speak(article.title + "\n" + article.summary, siteTts, siteActivity, true, true);
                            new AnalyticsTracker().trackEvent(getApplication(), "SpeechEvent", "SummaryStart");
                        }
                    }

                }catch (Exception e){
                    ErrorReporter.report(e, getApplicationContext());
                    e.printStackTrace();
                }

            }
        });

    }

    @Override
    protected void onPause() {

        // Speech is stopped when the screen leaves the foreground, so it does not keep reading
        // behind other screens.
        try {
            if (siteTts != null && siteTts.isSpeaking()) {
                siteTts.stop();
            }
        }catch (Exception e){
            ErrorReporter.report(e, this);
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy(){

        if(siteTts != null){
            try {
                // shutdown releases the engine; siteTts is not used after this.
                siteTts.shutdown();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        // The parent releases only its own adapter's active item.
        if(siteAdapter != null && siteAdapter.getActiveItem() != null){
            try {
                siteAdapter.getActiveItem().release();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint(){
        super.onUserLeaveHint();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back button; returning true marks the navigation
        // as handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onInit(int status) {
        // The status is not checked. Voice setup is given siteTts, the engine this subclass owns,
        // not the parent's tts.
        SpeechHelper.initVoice(this, siteTts);
    }

}
