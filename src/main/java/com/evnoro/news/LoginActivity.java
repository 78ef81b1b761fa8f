package com.evnoro.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.SignInButton;
import com.evnoro.news.util.DailyUtils;

import org.json.JSONObject;

import bolts.Continuation;
import bolts.Task;

/**
 * Sign-in screen, started for a guest by a like and by the profile header.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the views inflated below use it.
        DailyUtils.applyTheme(getSharedPreferences("data", Context.MODE_PRIVATE), this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        DailyUtils.setSignInButtonText(signInButton, getString(R.string.sign_in_google));
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs only when sign-in and registration both succeed, and on the UI thread,
                // where the activities are started and finished.
                signIn(LoginActivity.this).onSuccess(new Continuation<JSONObject, Object>() {
                    @Override
                    public Object then(Task<JSONObject> task) throws Exception {
                        // the running Home still holds the guest: it closes and comes back signed in
                        sendBroadcast(new Intent("FINISH_ACTIVITY"));
                        startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                        finish();
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            }
        });
    }

    /**
     * Signs in with Google and registers the account with the backend, merging the guest user
     * stored so far. On success the account is kept in prefs "data" and the user is initialised;
     * a failed registration has already shown its toast and stores nothing.
     */
    static Task<JSONObject> signIn(Activity activity) {
        // A null account ends in a failed task, so no continuation added with onSuccess runs.
        final GoogleSignInAccount account = GoogleSignIn.signIn(activity);
        if (account == null) {
            return Task.forError(new Exception("Google sign-in failed"));
        }
        final SharedPreferences prefs = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
        // The photo URL may be absent; it is then sent and stored as null.
        final String photoUrl = account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString();
        JSONObject authData = new JSONObject();
        try {
            authData.put("type", "google");
            authData.put("email", account.getEmail());
            authData.put("displayName", account.getDisplayName());
            authData.put("photoUrl", photoUrl);
        } catch (Exception e) {
            return Task.forError(e);
        }
        // -1 when no guest user has been stored yet.
        return DailyUtils.addUserWithAuth(activity, authData, prefs.getLong("userID", -1)).onSuccess(new Continuation<JSONObject, JSONObject>() {
            @Override
            public JSONObject then(Task<JSONObject> task) throws Exception {
                // addUserWithAuth has stored the new userID
                prefs.edit().putString("authType", "google")
                        .putString("displayName", account.getDisplayName())
                        .putString("userPhotoUrl", photoUrl)
                        .putBoolean("initialised", true)
                        .commit();
                // commit writes synchronously, so the prefs are saved before any continuation of
                // the returned task runs.
                return task.getResult();
            }
        });
    }
}
