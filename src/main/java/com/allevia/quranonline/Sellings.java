package com.allevia.quranonline;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings for the preferences the app reads: receive_notification, loop and Shuffle, written to
 * the default shared preferences, plus an entry that opens Help (res/xml/sellings.xml).
 */
public class Sellings extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.sellings);
    }
}
