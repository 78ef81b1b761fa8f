// Stand-in for the Google Sign-In service (play-services-auth; it can't be had here): signing in
// returns a plain account at once, the one set with setAccount, else a fixed reader whose photo
// is an image of the replacement backend. A null account makes the sign-in fail.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public class GoogleSignIn {
    private static GoogleSignInAccount account;
    private static boolean fail;

    /** The account the next sign-ins return; null makes them fail. */
    public static void setAccount(GoogleSignInAccount signedIn) {
        account = signedIn;
        fail = signedIn == null;
    }

    /** The signed-in account, or null when the sign-in failed. */
    public static GoogleSignInAccount signIn(Activity activity) {
        if (account == null && !fail) {
            return new GoogleSignInAccount("Sam Reader", "sam.reader@example.com",
                    System.getProperty("backend.url", "") + "/images/sam_reader.png");
        }
        return account;
    }
}
