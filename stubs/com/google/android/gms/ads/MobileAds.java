// Stand-in for Google AdMob (com.google.android.gms.ads; play-services-ads is not used): only the
// members the app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing here, unlike AdMob, which initializes the SDK.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
