/*
 * Handles the broadcasts sent by notification buttons. SHARE opens a chooser to send the title and
 * message as plain text, and TRANSLATE asks another app to translate the message. Every action,
 * including an unrecognised one, ends by cancelling the notification named in the "notificationId"
 * extra.
 */
package com.allevia.quranonline;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The buttons of the notifications MyFirebaseMessagingService shows: SHARE, DELETE and TRANSLATE. */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");

        if ("SHARE".equals(action)) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            // Title and message go on separate lines; a missing extra shows as the text "null"
            // through string concatenation.
            shareIntent.putExtra(Intent.EXTRA_TEXT, title + "\n" + message);
            Intent chooser = Intent.createChooser(shareIntent, context.getString(R.string.share_notification));
            // A receiver's context is not an activity, so starting an activity from it needs a new
            // task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } else if ("TRANSLATE".equals(action)) {
            Intent translateIntent = new Intent(Intent.ACTION_TRANSLATE);
            // Only the message is sent for translation; the title is left out.
            translateIntent.putExtra(Intent.EXTRA_TEXT, message);
            translateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(translateIntent);
            } catch (ActivityNotFoundException e) {
                // no app translates; the notification is still cancelled below
            }
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a "notificationId" extra the default 0 is used, so the notification with id 0 is
        // cancelled.
        notificationManager.cancel(intent.getIntExtra("notificationId", 0));
    }
}
