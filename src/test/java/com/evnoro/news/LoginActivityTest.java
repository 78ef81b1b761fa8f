package com.evnoro.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.SignInButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private LoginActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        GoogleSignIn.setAccount(new GoogleSignInAccount("Ada Reader", "ada@example.com", "http://127.0.0.1/ada.png"));
        activity = Robolectric.setupActivity(LoginActivity.class);
        prefs = activity.getSharedPreferences("data", 0);
    }

    private void clickSignIn() {
        TextView button = (TextView) ((SignInButton) activity.findViewById(R.id.sign_in_button)).getChildAt(0);
        assertEquals("Sign in with Google", button.getText().toString());
        button.performClick();
    }

    @Test
    public void signInRegistersTheAccountAndStoresIt() throws Exception {
        clickSignIn();
        BackendRule.waitFor(() -> activity.isFinishing());

        JSONObject user = backend.server.getUser(prefs.getLong("userID", -1));
        assertTrue(user.getBoolean("signed_in_user"));
        assertEquals("ada@example.com", new JSONObject(user.getString("auth_data")).getString("email"));
        assertEquals("google", prefs.getString("authType", null));
        assertEquals("Ada Reader", prefs.getString("displayName", null));
        assertEquals("http://127.0.0.1/ada.png", prefs.getString("userPhotoUrl", null));
        assertTrue(prefs.getBoolean("initialised", false));
    }

    @Test
    public void backendDownShowsTheToastAndStoresNothing() throws Exception {
        backend.server.stop();
        clickSignIn();
        BackendRule.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.unable_to_connect_net), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getAll().isEmpty());
        assertFalse(activity.isFinishing());
    }
}
