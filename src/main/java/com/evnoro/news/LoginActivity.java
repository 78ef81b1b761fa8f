package com.evnoro.news;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Sign-in screen (skeleton; the sign-in flow comes later).
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }
}
