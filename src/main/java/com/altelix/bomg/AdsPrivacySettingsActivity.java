package com.altelix.bomg;

import a.b.c.h;

import android.os.Bundle;

/**
 * Only shows its layout; there is no logic here.
 */
public class AdsPrivacySettingsActivity extends h {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads_privacy_settings);

    }
}
