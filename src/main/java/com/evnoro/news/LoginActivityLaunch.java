package com.evnoro.news;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.common.SignInButton;
import com.evnoro.news.util.ActivityHelper;
import com.evnoro.news.util.DailyUtils;

import org.json.JSONObject;

import bolts.Continuation;
import bolts.Task;

/**
 * First-run screen, started by HomeActivity until the user is initialised: continue as a guest or
 * sign in, then pick topics.
 */
public class LoginActivityLaunch extends AppCompatActivity {
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences("data", Context.MODE_PRIVATE);
        // Language and theme go before super.onCreate so the inflated layout uses both.
        ActivityHelper.applyLanguage(this);
        DailyUtils.applyTheme(prefs, this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_launch);

        // Either way a failed registration has shown unable_to_connect_net and this screen stays.
        final Continuation<JSONObject, Object> openTopics = new Continuation<JSONObject, Object>() {
            @Override
            public Object then(Task<JSONObject> task) throws Exception {
                // Committed before the next screen starts, so HomeActivity no longer sends the
                // user here.
                prefs.edit().putBoolean("initialised", true).commit();
                startActivity(new Intent(LoginActivityLaunch.this, TopicsLaunchActivity.class));
                // Finished so Back does not return to the first-run screen.
                finish();
                return null;
            }
        };

        findViewById(R.id.guest_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DailyUtils.addUser(LoginActivityLaunch.this).onSuccess(openTopics, Task.UI_THREAD_EXECUTOR);
            }
        });

        // Signing in works as in LoginActivity and merges the guest user stored so far, if any.
        SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        DailyUtils.setSignInButtonText(signInButton, getString(R.string.sign_in_google));
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // openTopics runs on the UI thread, after LoginActivity.signIn has stored the
                // account.
                LoginActivity.signIn(LoginActivityLaunch.this).onSuccess(openTopics, Task.UI_THREAD_EXECUTOR);
            }
        });
    }
}
