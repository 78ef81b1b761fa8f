// Stand-in for the Google Sign-In service (play-services-auth; it can't be had here): signing in
// returns a plain account at once, a fixed reader whose photo is an image of the replacement
// backend.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public class GoogleSignIn {

    /** The signed-in account, or null when the sign-in failed. */
    public static GoogleSignInAccount signIn(Activity activity) {
        return new GoogleSignInAccount("Sam Reader", "sam.reader@example.com",
                System.getProperty("backend.url", "") + "/images/sam_reader.png");
    }
}
