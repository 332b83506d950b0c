/*
 * Shows the title, message and image that arrive as extras of the intent that opened this screen.
 * It does this on creation and again whenever a new intent reaches the running instance, and
 * showNotification fills all three views each time.
 */
package com.allevia.quranonline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import unnamed.StatusBarHelper;

public class NotificationActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before showNotification runs, because findViewById finds nothing
        // without it.
        setContentView(R.layout.activity_notification);
        showNotification(getIntent());
    }

    // the content intent is SINGLE_TOP: a later tap while this screen is on top comes here
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes any later getIntent() return this newest notification,
        // not the one the screen was created with.
        setIntent(intent);
        showNotification(intent);
    }

    public final void showNotification(Intent intent) {
        ((TextView) findViewById(R.id.notification_title)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.notification_message)).setText(intent.getStringExtra("message"));
        // loadImage returns at once on a null or empty img_url, so the image from an earlier
        // notification then stays on screen.
        StatusBarHelper.loadImage(this, findViewById(R.id.notification_image), intent.getStringExtra("img_url"));
    }
}
