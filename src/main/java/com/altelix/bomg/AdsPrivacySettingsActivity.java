/*
 * Shows the activity_ads_privacy_settings layout on creation and adds no behavior of its own.
 */
package com.altelix.bomg;

import android.app.Activity;

import android.os.Bundle;

public class AdsPrivacySettingsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads_privacy_settings);

    }
}
