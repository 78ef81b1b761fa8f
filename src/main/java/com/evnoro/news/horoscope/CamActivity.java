package com.evnoro.news.horoscope;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts the camera screen (CamActivityFragment). Extras: isLeft (which hand), showRect.
 */
public class CamActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment. Adding it again would
        // stack a second camera screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new CamActivityFragment())
                    .commit();
        }
    }

    public boolean isLeftHand() {
        // False when the extra is missing.
        return getIntent().getBooleanExtra("isLeft", false);
    }

    // Called with false once the results are shown; nothing reads the camera state
    public void setCameraActive(boolean cameraActive) {
    }
}
