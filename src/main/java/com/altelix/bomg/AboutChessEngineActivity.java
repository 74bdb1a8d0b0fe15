package com.altelix.bomg;

import a.b.c.h;

import android.os.Bundle;

/**
 * Only shows its layout, like AdsPrivacySettingsActivity.
 */
public class AboutChessEngineActivity extends h {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_chess_engine);
    }
}
