/*
 * Shows the user's profile: the display name and photo stored in preferences, and a list of liked
 * articles fetched from ContentRepository. The fetch runs in the background. Its callback hides
 * the loading image, then does one of three things: it shows a connection toast on error, fills
 * the RecyclerView with a LikedArticlesAdapter, or shows the empty-state view when the list is
 * empty. Every view change from the callback is posted to the UI thread. The back and options
 * buttons leave the screen or open SettingsActivity, and openArticle starts the content screen for
 * a liked article.
 */
package com.evnoro.news;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evnoro.news.analytics2.ContentRepository;
import com.evnoro.news.elements.LikedArticlesAdapter;
import com.evnoro.news.elements.NewsContentActivity;
import com.evnoro.news.elements.model.LikedArticle;
import com.evnoro.news.util.DailyUtils;
import com.evnoro.news.util.ErrorReporter;
import com.evnoro.news.widgets.RemoteImageView;
import com.evnoro.news.widgets.ResourceImageView;

import java.util.List;

import bolts.Continuation;
import bolts.Task;

public class UserProfileActivity extends AppCompatActivity {

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private RecyclerView likedArticlesView;
    private UserProfileActivity profileActivity;
    View noLikesView;
    /**
     * Loading image, shown until the liked-articles request finishes, whether it succeeds or
     * fails.
     */
    ResourceImageView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        prefs = getSharedPreferences("data", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        profileActivity = this;

        DailyUtils.applyTheme(prefs, this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_profile);

        likedArticlesView = (RecyclerView) findViewById(R.id.likedArticlesContainer);
        noLikesView = findViewById(R.id.no_likes_view);

        loadingView = (ResourceImageView) findViewById(R.id.profile_loading);
        loadingView.showLoading();
        loadingView.setVisibility(View.VISIBLE);

        // Empty strings are the defaults when no name or photo is stored, and the views are given
        // those empty values.
        String displayName = prefs.getString("displayName", "");
        String photoUrl = prefs.getString("userPhotoUrl", "");

        TextView nameTxtView = (TextView) findViewById(R.id.userDisplayName);
        RemoteImageView profilePicture = (RemoteImageView) findViewById(R.id.profilePicView);

        nameTxtView.setText(displayName);
        profilePicture.loadUrl(photoUrl);

        findViewById(R.id.profile_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        try {

            // Uses whatever HomeActivity.userId holds when this screen opens; TopicsLaunchActivity
            // sets that static from preferences.
            ContentRepository.getLikedArticles(HomeActivity.userId, getApplicationContext()).continueWith(new Continuation<List<LikedArticle>, Object>() {
                @Override
                public Object then(Task<List<LikedArticle>> task) throws Exception {

                    // The loading image is hidden first, on both the error path and the success
                    // path.
                    try {
                        profileActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                loadingView.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception e) {
                        ErrorReporter.report(e, getApplication());
                        e.printStackTrace();
                    }

                    // On failure the error is reported and a toast shown, and the list is not
                    // filled.
                    if (task.getError() != null) {
                        ErrorReporter.report(task.getError(), getApplication());

                        profileActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_connect), Toast.LENGTH_SHORT).show();
                            }
                        });

                        return null;
                    }

                    // Reached only when getError is null; onSuccess on this already completed task
                    // runs the inner continuation with the same result.
                    task.onSuccess(new Continuation<List<LikedArticle>, Object>() {
                        @Override
                        public Object then(Task<List<LikedArticle>> task) throws Exception {

                            final List<LikedArticle> articles = task.getResult();

                            // An empty result hides the RecyclerView with INVISIBLE, which keeps
                            // its layout space, and shows noLikesView in its place.
                            if (articles.size() > 0) {

                                // The adapter is built on the task's thread and attached on the UI
                                // thread; setHasFixedSize tells RecyclerView that item changes do
                                // not alter its own size.
                                final LikedArticlesAdapter adapter = new LikedArticlesAdapter(articles, profileActivity, prefs);

                                profileActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        likedArticlesView.setAdapter(adapter);
                                        likedArticlesView.setHasFixedSize(true);
                                        likedArticlesView.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                            else{
                                profileActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        likedArticlesView.setVisibility(View.INVISIBLE);
                                        noLikesView.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                            return null;
                        }
                    });
                    return null;
                }
            });
        }catch (Exception ex){
            // Catches only failures raised while starting the request; errors inside the callbacks
            // are handled there.
            ex.printStackTrace();
            ErrorReporter.report(ex, getApplication());
        }

        findViewById(R.id.profile_options_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
            }
        });

        try {
            new AnalyticsTracker().trackScreen("UserProfileActivity", (Application) getApplication());
        }catch (Exception ex){
        }

    }

    /**
     * Unlike SummaryViewActivity.openArticle, this passes no tags, records no view and shows no
     * interstitial.
     */
    public void openArticle(LikedArticle article){
        Intent articleIntent = new Intent(getApplicationContext(), NewsContentActivity.class);
        articleIntent.putExtra("articleID", article.id);
        articleIntent.putExtra("url",article.url);
        articleIntent.putExtra("publisher",article.publisher);
        articleIntent.putExtra("imageUrl", article.imageUrl);
        articleIntent.putExtra("title", article.title);
        startActivity(articleIntent);
    }



}
