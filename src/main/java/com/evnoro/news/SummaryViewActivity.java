/*
 * Shows the article summaries of one category as flippable pages with a read-aloud button.
 * onCreate applies language and theme, creates the speech engine, shows a one-time hint and titles
 * the toolbar from the category's string resource. It then fetches the articles in the background;
 * on success the adapter is installed and the flip view jumps to the requested page on the UI
 * thread. When the bundle carries "isSite", onCreate only runs the framework setup and returns, so
 * prefs, flipView, adapter and tts stay null and the subclass builds the screen. openArticle opens
 * an article's full content, and onBackPressed broadcasts the last page shown.
 */
package com.evnoro.news;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evnoro.news.analytics.FacebookInterstitialHelper;
import com.evnoro.news.analytics2.AppSetup;
import com.evnoro.news.AnalyticsTracker;
import com.evnoro.news.elements.NewsContentActivity;
import com.evnoro.news.elements.SummaryAdapter;
import com.evnoro.news.elements.flip.FlipView;
import com.evnoro.news.elements.model.Article;
import com.evnoro.news.tagging.TagCache;
import com.evnoro.news.util.ActivityHelper;
import com.evnoro.news.util.DailyUtils;
import com.evnoro.news.util.ErrorReporter;
import com.evnoro.news.util.SpeechHelper;

import java.util.Arrays;
import java.util.List;

import bolts.Continuation;
import bolts.Task;

public class SummaryViewActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private SummaryViewActivity activity;
    public TextToSpeech tts;
    private FlipView flipView;
    private String category;
    private List<Article> articles;
    private SummaryAdapter adapter;
    /**
     * Set to true only on the "isSite" path, where this object's own views, preferences and speech
     * engine are never created.
     */
    public boolean isSiteView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The site view subclass does its own setup
        if(savedInstanceState != null && savedInstanceState.getBoolean("isSite")){
            // Even on this early return super.onCreate has to run, because Android requires every
            // onCreate override to call through to the superclass.
            super.onCreate(savedInstanceState);
            isSiteView = true;
            return;
        }

        prefs = getSharedPreferences("data", Context.MODE_PRIVATE);

        ActivityHelper.applyLanguage(this);
        prefsEditor = prefs.edit();

        DailyUtils.applyTheme(prefs, this);

        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_summary_view);

        // If creating the engine throws, tts stays null; onPause and onDestroy check tts for null
        // before using it.
        try{
            tts = new TextToSpeech(this, this);
        }catch (Exception e){
            ErrorReporter.report(e, activity);
            e.printStackTrace();
        }

        // The hint appears only on the first open. commit writes the flag synchronously, so it is
        // stored even if the app stops right afterwards.
        if(prefs.getBoolean("SummaryFirstLaunch", true)){
            Toast.makeText(this, getString(R.string.flip_start_msg), Toast.LENGTH_LONG).show();
            prefsEditor.putBoolean("SummaryFirstLaunch", false);
            prefsEditor.commit();
        }

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-Medium.ttf");

        category = getIntent().getStringExtra("category");
        // -1 means no color; the category title then keeps the layout's styling and font.
        int color = getIntent().getIntExtra("color", -1);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_news_summary);
        setSupportActionBar(toolbar);

        View btn = findViewById(R.id.speech_button_summary);

        if(ActivityHelper.language.equals("ar")){
            btn.setVisibility(View.GONE);
        }

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    int index = flipView.getCurrentPage();

                    if (articles != null && articles.size() > 0) {
                        Article article = articles.get(index);

                        if(tts.isSpeaking()) {

                            new AnalyticsTracker().trackEvent(getApplication(), "SpeechEvent", "SummaryStop");
                            tts.stop();
                        }
                        else{
                            SpeechHelper.speak(article.title + "\n" + article.summary, tts, activity, true, true);
                            new AnalyticsTracker().trackEvent(getApplication(), "SpeechEvent", "SummaryStart");
                        }
                    }

                }catch (Exception e){
                    ErrorReporter.report(e, getApplicationContext());
                    e.printStackTrace();
                }
        }
        });

        // The title comes from a string resource named "category_" plus the category key; for
        // example, the key "sports" resolves to R.string.category_sports. A key with no matching
        // resource resolves to id 0, which getText rejects with an exception.
        if (category != null && category.length() > 0) {

            int resId = getResources().getIdentifier("category_" + category, "string", getPackageName());

            String categoryName = getResources().getText(resId).toString();

            getSupportActionBar().setTitle("");

            TextView categoryTitle = (TextView) findViewById(R.id.toolbar_category_title);
            categoryTitle.setText(categoryName);

            if(color != -1){
                categoryTitle.setTextColor(color);
                categoryTitle.setTypeface(tf);
            }
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        final int position = getIntent().getIntExtra("position", 0);

        // Without a category there is nothing to load, so the screen closes at once. flipView is
        // still null at this point, so the onBackPressed call sends no broadcast.
        if(category == null || category.length() == 0){
            onBackPressed();
            finish();
            return;
        }

        flipView = (FlipView)findViewById(R.id.flip_view);

        // On error the continuation does nothing, which leaves articles null; the speech button
        // checks for that.
        AppSetup.fetchArticles(Arrays.asList(category), -1, getApplicationContext(), this, category, 100, false).continueWith(new Continuation<List<Article>, Object>() {
            @Override
            public Object then(Task<List<Article>> task) throws Exception {

                if (task.getError() == null) {
                    articles = task.getResult();
                    adapter = new SummaryAdapter(articles, activity);
                    // The adapter is created on the task's thread but attached on the UI thread,
                    // since views may only be changed there.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {

                            if (flipView != null) {
                                flipView.setAdapter(adapter);
                                flipView.invalidate();
                                try {
                                    // Opens at the page index passed in the intent; a failure is
                                    // reported without closing the screen.
                                    flipView.flipTo(position);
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

        try {
            new AnalyticsTracker().trackScreen("SummaryViewActivity", (Application) getApplication());
        }catch (Exception ex){
        }

    }

    @Override
    public void onInit(int status) {
        // The status is not checked; the engine is handed to SpeechHelper.initVoice whether or not
        // initialization succeeded.
        SpeechHelper.initVoice(this, tts);
    }

    /**
     * The content screen is started first and the view is recorded in TagCache afterwards, so a
     * failure while recording tags is reported without stopping the article from opening. The
     * interstitial check runs last.
     */
    public void openArticle(Article article){
        Intent articleIntent = new Intent(getApplicationContext(), NewsContentActivity.class);
        articleIntent.putExtra("articleID", article.id);
        articleIntent.putExtra("url",article.url);
        articleIntent.putExtra("publisher",article.publisher);
        articleIntent.putExtra("imageUrl", article.imageUrl);
        articleIntent.putExtra("title", article.title);
        articleIntent.putStringArrayListExtra("tags", article.tags);
        startActivity(articleIntent);
        // Replaces the default transition with custom enter and exit animations; it has to follow
        // startActivity to apply to that transition.
        overridePendingTransition(R.anim.enter, R.anim.exit);

        try {
            TagCache.recordTags(prefs, article.id, article.tags, "view", getApplicationContext());

        }catch (Exception e){
            ErrorReporter.report(e, getApplication(), false);
            e.printStackTrace();
        }

        FacebookInterstitialHelper.showInterstitialIfReady(this);

    }

    @Override
    protected void onPause() {
        try {
            // Stops reading aloud when the screen leaves the foreground.
            if (tts != null && tts.isSpeaking()) {
                tts.stop();
            }
        }catch (Exception e){
            ErrorReporter.report(e, this);
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy(){

        // Each release step has its own catch, so a failing shutdown still lets the adapter's
        // active item be released, and super.onDestroy always runs.
        try {
            if (tts != null) {
                try {
                    tts.shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if(adapter != null && adapter.getActiveItem() != null) {
                try {
                    adapter.getActiveItem().release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            ErrorReporter.report(e, this);
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint(){
        super.onUserLeaveHint();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed(){

        try {

            // Lets the caller scroll to the page that was last shown
            if (flipView != null && !TextUtils.isEmpty(category)) {
                // The "MOVE_INDEX" broadcast carries the category and the current page index.
                Intent intent = new Intent("MOVE_INDEX");
                intent.putExtra("category", category);
                intent.putExtra("index", flipView.getCurrentPage());
                sendBroadcast(intent);
            }
        }catch (Exception ex){
            ErrorReporter.report(ex, getApplication());
            ex.printStackTrace();
        }

        // Runs after the broadcast, even if sending it failed.
        super.onBackPressed();
    }

    @Override
    protected void onResume() {

        try {
            // Shows and redraws the flip view again each time this screen returns to the
            // foreground; any exception is reported and ignored.
            flipView.setVisibility(View.VISIBLE);
            flipView.invalidate();
        }catch (Exception ex){
            ErrorReporter.report(ex, this);
            ex.printStackTrace();
        }
        super.onResume();
    }

}
