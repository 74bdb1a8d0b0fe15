/*
 * Shows one fixed layout when the activity is created and does nothing else: it keeps no state and
 * handles no input.
 */
package com.altelix.bomg;

import android.app.Activity;

import android.os.Bundle;

/**
 * Only shows its layout, like AdsPrivacySettingsActivity.
 */
public class AboutChessEngineActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_chess_engine);
    }
}
