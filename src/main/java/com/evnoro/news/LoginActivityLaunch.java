package com.evnoro.news;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * First-run login screen, started by HomeActivity until the user is initialised (skeleton; the flow comes later).
 */
public class LoginActivityLaunch extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_launch);
    }
}
