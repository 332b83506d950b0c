/*
 * Shows the help layout and writes " V" plus the installed versionName into its title view; a
 * failed lookup leaves the view unchanged.
 */
package com.allevia.quranonline;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

public class Help extends Activity {
    public TextView versionTextView;

    public final void showVersion(){
        try {
            versionTextView = findViewById(R.id.help_version_title);
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Example: versionName "2.3" displays as " V2.3".
            versionTextView.setText( " V" +packageInfo.versionName );

        } catch (Exception e) {
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);
        showVersion();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
