/*
 * Opens the app's main screen: on first creation only, it places a new MainFragment in the
 * window's content area.
 */
package com.evlaro.virtualshield;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts MainFragment, which holds all of this screen's work.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            // android.R.id.content is the window's own content view, so the fragment fills the
            // screen without a layout of this activity's own.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MainFragment())
                    .commit();
        }
    }
}
