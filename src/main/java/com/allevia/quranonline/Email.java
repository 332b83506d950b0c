/*
 * Shows a text form and, on the button press, builds a feedback email from the typed text, the app
 * version, the SDK level and the device name, then hands it to an email-app chooser. Empty text
 * only shows a toast. showToast reuses one Toast held in a field, creating it on first use.
 */
package com.allevia.quranonline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class Email extends Activity {
    public Toast toast;
    public EditText editText;
    public String theAppName;
    public Intent emailIntent;
    public String emailBody;
    public String emailAddress;


    /**
     * If the package lookup throws, the body uses "-1" as the version and leaves out the device
     * name. finish closes the form once the chooser is started.
     */
    private void sendEmail(View v){
        emailAddress = "info@support.example";
        theAppName = getString(R.string.app_name);

        if(editText.getText().toString().isEmpty()) {
            showToast(getString(R.string.email_message));
        } else {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                emailBody = editText.getText().toString() + "\n\nVersion: " + packageInfo.versionName + "\n OS: " + android.os.Build.VERSION.SDK_INT + "\n"+ getDeviceName();
            } catch (Exception e) {
                emailBody = editText.getText().toString() + "\n\nVersion: "+ "-1" +"\n OS: " + android.os.Build.VERSION.SDK_INT ;
            }
            emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, theAppName);
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, getString(R.string.select_email)));
            finish();
        }
    }

    /**
     * Changes only the first character. "acme" becomes "Acme", an already capitalised string is
     * returned unchanged, and null or empty gives "".
     */
    public final String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * The manufacturer is dropped when the model already starts with it, ignoring case. Example:
     * manufacturer "acme" with model "X1" gives "Acme X1", while model "acme x1" gives "Acme x1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Does nothing on API 25 (N_MR1) and skips every step while the activity is finishing. The
     * existing toast gets new text; if there is none yet, the exception path creates one.
     * Exceptions from show are swallowed.
     */
    public final void showToast(String message) {
        if (android.os.Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1){
            try {
                if (!isFinishing()) {
                    // throws while no toast exists yet, so one is created below
                    toast.getView().isShown();
                    toast.setText(message);
                }
            }catch (Exception ex) {
                if(!isFinishing())
                    toast = Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT);
            }

            try {
                if(!isFinishing())
                    toast.show();
            }catch (Exception e){}
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // On API 26 the orientation is left unspecified; every other level is locked to
            // portrait.
            if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }catch (Exception e){}
        setContentView(R.layout.activity_form_text_area);
        // editText must be set here before any click, because sendEmail reads it.
        editText = findViewById(R.id.editText3);
        Button button = findViewById(R.id.button);
        button.setOnClickListener(v -> sendEmail(v));
    }

}
