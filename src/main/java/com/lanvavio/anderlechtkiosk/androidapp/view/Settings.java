/*
 * Builds the whole screen from R.xml.settings; the preferences defined there load and save their
 * own values, so this class holds no logic.
 */
package com.lanvavio.anderlechtkiosk.androidapp.view;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.lanvavio.anderlechtkiosk.androidapp.R;

/**
 * Settings screen: test mode and its password, kept in the default shared preferences.
 */
public class Settings extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
