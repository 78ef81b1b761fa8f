/*
 * Hosts the compatibility match screen and passes its menu's share action to that fragment as a
 * broadcast, so the activity keeps no reference to the fragment.
 */
package com.evnoro.news.horoscope;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.evnoro.news.R;

/**
 * Hosts {@link compatibilityMatchFragment}; its share action asks the fragment, through the
 * SHARE_COMPATIBILITY broadcast, to share the current match.
 */
public class CompatibilityMatchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation; after recreation the fragment manager restores the existing
        // fragment, and replacing it here would reset it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new compatibilityMatchFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.compatibility_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.compat_share) {
            // setPackage limits delivery to receivers inside this app.
            sendBroadcast(new Intent("android.intent.action.SHARE_COMPATIBILITY").setPackage(getPackageName()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
