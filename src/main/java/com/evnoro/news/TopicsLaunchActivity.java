/*
 * Lets a user pick topics in TopicsFragment before continuing to HomeActivity. onCreate loads the
 * stored user id into the static HomeActivity.userId. It also makes sure a per-user
 * "CategorySubscriptions_<id>" preference holds at least an empty JSON array. Each selected topic
 * is appended to that array, the fragment is told at once, and the server subscription is sent on
 * a background thread. The continue button starts HomeActivity and finishes this activity half a
 * second later.
 */
package com.evnoro.news;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.evnoro.news.analytics2.ContentRepository;
import com.evnoro.news.AnalyticsTracker;
import com.evnoro.news.elements.TopicsFragment;
import com.evnoro.news.elements.model.Topic;
import com.evnoro.news.util.ActivityHelper;
import com.evnoro.news.util.DailyUtils;

import org.json.JSONArray;

public class TopicsLaunchActivity extends AppCompatActivity implements TopicsFragment.OnTopicInteractionListener {
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private View topicsPanel;
    private TopicsFragment topicsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        prefs = getSharedPreferences("data", Context.MODE_PRIVATE);
        ActivityHelper.applyLanguage(this);
        prefsEditor = prefs.edit();

        DailyUtils.applyTheme(prefs, this);
        super.onCreate(savedInstanceState);

        try {
            new AnalyticsTracker().trackScreen("TopicsLaunchActivity", (Application) getApplication());
        }catch (Exception ex){
        }

        // The static must be set before the preference keys below are built; with no stored id it
        // is -1, which gives the key "CategorySubscriptions_-1".
        HomeActivity.userId = prefs.getLong("userID", -1);

        setContentView(R.layout.activity_topics_launch);
        Button topicsButton = (Button) findViewById(R.id.continue_button_topics);
        topicsPanel = findViewById(R.id.topics_panel);

        // The panel background is set only on Lollipop and newer, and only when the layout
        // contains the panel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && topicsPanel != null){
            topicsPanel.setBackground(getResources().getDrawable(R.drawable.topics_panel));
        }

        String subscriptions = prefs.getString("CategorySubscriptions_" + HomeActivity.userId, null);

        // Seeds an empty array so later reads find valid JSON; an existing list is left untouched.
        if(subscriptions == null) {
            prefsEditor.putString("CategorySubscriptions_" + HomeActivity.userId, new JSONArray().toString());
            prefsEditor.commit();
        }

        topicsFragment = (TopicsFragment) getSupportFragmentManager().findFragmentById(R.id.topics_launch_fragment);

        topicsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(intent);

                // Close this screen shortly after the home screen has started
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }

                        TopicsLaunchActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TopicsLaunchActivity.this.finish();
                            }
                        });

                    }
                }).start();
            }
        });

    }

    @Override
    public void onTopicSelected(final Topic topic) {
        new AnalyticsTracker().trackEvent(getApplication(), "ClickEvent", "Topic Added:" + topic.name);

        final String topicName = topic.name;

        String topics = prefs.getString("CategorySubscriptions_" + HomeActivity.userId, null);

        try {
            final JSONArray array;

            if (topics == null)
                array = new JSONArray();
            else
                array = new JSONArray(topics);

            // Membership is tested as a substring of the serialized array. For example, "Tech"
            // counts as present when "Technology" is stored, and the tap then changes nothing.
            if(array.toString().contains(topicName)){
                return;
            }

            // Adding is allowed while the array has at most 10 entries, so up to 11 topics can be
            // stored; at 11, a toast is shown and nothing changes.
            if(array.length() > 10){
                Toast.makeText(this, getString(R.string.item_exceed_msg1), Toast.LENGTH_SHORT).show();
                return;
            }

            array.put(topicName);

            // The fragment and the saved list are updated at once, so a quick second tap reads
            // this topic back; the server subscription follows on a background thread.
            topicsFragment.onTopicSubscribed(topic);
            // apply saves in memory now and writes the file in the background.
            prefsEditor.putString("CategorySubscriptions_" + HomeActivity.userId, array.toString());
            prefsEditor.apply();

            // The network call runs off the UI thread and its result is not checked, so the local
            // list keeps the topic whatever the server answers.
            new Thread(new Runnable() {
                public void run() {
                    ContentRepository.subscribe(topicName, HomeActivity.userId, getApplicationContext());

                }
            }).start();

        } catch (Exception ex){
            // Invalid stored JSON, or any other failure here, only prints the trace, and the topic
            // is not added.
            ex.printStackTrace();
        }
    }
}
