// Stand-in for Facebook Audience Network (com.facebook.ads), which has no served version with the
// API the app calls: only the members the app uses; it never fills an ad.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    /**
     * Does nothing here, unlike the SDK, which initializes itself.
     */
    public static void initialize(Context context) {
    }
}
