// Stand-in for Google Sign-In's account (play-services-auth; the sign-in service can't be had
// here): the members the app calls.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String displayName;
    private final String email;
    private final String photoUrl;

    public GoogleSignInAccount(String displayName, String email, String photoUrl) {
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }
}
