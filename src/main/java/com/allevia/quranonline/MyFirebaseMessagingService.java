/*
 * Turns each incoming push message into a system notification, unless the "receive_notification"
 * preference (default true) is off. A message with a data payload provides title, message, an
 * optional image URL and a colour; the image is downloaded synchronously, then showNotification
 * builds the notification. A message without data but with a notification part goes to
 * showNotificationFromData. Both builders open NotificationActivity with the title and message and
 * add broadcast actions handled by NotificationReceiver. The per-message values live in fields, so
 * onMessageReceived must set context, textTitle and message before either builder runs. onNewToken
 * subscribes the device to a topic named after the package.
 */
package com.allevia.quranonline;

import androidx.core.app.NotificationCompat;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Random;


public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Cached across messages for the life of the service instance and loaded at most once by
     * loadLargeIcon.
     */
    public Bitmap largeIcon;
    public Context context;
    public String textTitle, message, imageUrl;
    public boolean hasPayload = false;
    /**
     * Starts as green and changes only when a payload colour parses. Otherwise a later message
     * keeps whatever colour an earlier one set.
     */
    public int buttonColor = Color.GREEN;



    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean receiveNotification = prefs.getBoolean("receive_notification", true);

        if (!receiveNotification) {
            return;
        }

        // Both builders create their intents and read resources through this field, so it must be
        // set before they are called.
        context = getApplicationContext();

        loadLargeIcon();

        hasPayload = false;
        // hasPayload makes exactly one of the two display paths run for a given message.
        if (remoteMessage.getData().size() > 0) {  // it's a payload message
            hasPayload = true;
            textTitle = remoteMessage.getData().get("title");
            message = remoteMessage.getData().get("message");
            imageUrl = remoteMessage.getData().get("img_url");
            try {
                // Color.parseColor accepts forms such as "#FF0000" (red) or "#80FF0000". A missing
                // key or a bad string throws, is swallowed, and leaves buttonColor as it was.
                buttonColor = Color.parseColor(remoteMessage.getData().get("ButtonColor"));
            }catch (Exception e){}

            Bitmap bitmap = null;

            // The download runs on the thread that delivers the message, with 75-second connect
            // and read timeouts. If the data cannot be decoded, decodeStream returns null and the
            // text-only layout is used.
            try {
                if (imageUrl != null) {
                    URL url = new URL(imageUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(75000);
                    connection.setReadTimeout(75000);
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                }
            } catch (IOException e) {
                // without the image a text-only notification is shown
            }

            // bitmap may be null here, and showNotification picks its layout from that.
            showNotification(bitmap);
        }

        if (!hasPayload) {   // it's normal firebase message
            if (remoteMessage.getNotification() != null) {
                // Logs the body at error level under the "debug_testing" tag.
                Log.e("debug_testing", "Notification normal Body: " + remoteMessage.getNotification().getBody());
                showNotificationFromData(remoteMessage);
            }
        }

    }

    @Override
    public void onNewToken(String token) {
        // The token itself is not used. The device is subscribed to the topic equal to the package
        // name, here "com.allevia.quranonline".
        FirebaseMessaging.getInstance().subscribeToTopic(getApplicationContext().getPackageName());
    }


    /**
     * The id, from 0 to 59999, is also passed to the action intents so NotificationReceiver can
     * refer to this notification. Request codes come from uptime, so pending intents from
     * different notifications stay apart. Otherwise, with FLAG_UPDATE_CURRENT, an equal intent
     * would overwrite an earlier notification's extras.
     */
    public final void showNotification(Bitmap bitmap) {

        try {
            Random random = new Random();
            int notificationId = random.nextInt(60000);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent;


            intent = new Intent(context, NotificationActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", textTitle);
            bundle.putString("message", message);
            bundle.putString("img_url", imageUrl);

            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_ONE_SHOT lets the tap intent fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) SystemClock.uptimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);


            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "admin_channel")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(textTitle)
                    .setColor(buttonColor)
                    .setTicker(context.getString(R.string.app_name))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);


            // With an image, the picture is shown large and the message is its summary. Without
            // one, the message is shown as expanded text with the app name as summary.
            if (bitmap != null) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.bigPicture(bitmap).setSummaryText(message);
                notificationBuilder.setStyle(bigPictureStyle);
            } else {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(message).setSummaryText(context.getString(R.string.app_name));
                notificationBuilder.setStyle(bigTextStyle);
            }

            if (largeIcon != null) {
                notificationBuilder.setLargeIcon(largeIcon);
            }

            // Action buttons are added only to text-only notifications, in this order: Delete,
            // then Translate when shown, then Share.
            if (bitmap == null) {


                Intent shareNotificationIntent = new Intent();
                shareNotificationIntent.setAction("SHARE");
                shareNotificationIntent.putExtra("message", message);
                shareNotificationIntent.putExtra("title", textTitle);
                shareNotificationIntent.putExtra("notificationId", notificationId);
                shareNotificationIntent.setClass(context, NotificationReceiver.class);
                PendingIntent sharePendingIntent = PendingIntent.getBroadcast(context, (int) SystemClock.uptimeMillis(), shareNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent deleteNotificationIntent = new Intent();
                deleteNotificationIntent.setAction("DELETE");
                deleteNotificationIntent.putExtra("notificationId", notificationId);
                deleteNotificationIntent.setClass(context, NotificationReceiver.class);
                PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, (int) SystemClock.uptimeMillis(), deleteNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                notificationBuilder.addAction(new NotificationCompat.Action.Builder(0, getString(R.string.delete), deletePendingIntent).setAllowGeneratedReplies(true).build());

                Locale currentLocale;

                // API 24 and up reads the first entry of the locale list; older levels use the
                // single deprecated locale.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    currentLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
                } else {
                    //noinspection deprecation
                    currentLocale = Resources.getSystem().getConfiguration().locale;
                }

                // Example: "ar_EG" skips the Translate button, while "en_US" adds it.
                if (!currentLocale.toString().startsWith("ar")) {
                    Intent translateNotificationIntent = new Intent();
                    translateNotificationIntent.setAction("TRANSLATE");
                    translateNotificationIntent.putExtra("message", message);
                    translateNotificationIntent.putExtra("title", textTitle);
                    translateNotificationIntent.putExtra("notificationId", notificationId);
                    translateNotificationIntent.setClass(context, NotificationReceiver.class);
                    PendingIntent translatePendingIntent = PendingIntent.getBroadcast(context, (int) SystemClock.uptimeMillis(), translateNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    notificationBuilder.addAction(0, getString(R.string.translate), translatePendingIntent);
                }

                notificationBuilder.addAction(0, getString(R.string.share_notification), sharePendingIntent);
            }

            // On API 26 and up, a notification posted to a channel that does not exist is not
            // shown. The channel is therefore created first; calling this again with the same id
            // does not create a duplicate.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("admin_channel", "Quran", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationManager.notify(notificationId, notificationBuilder.build());
        } catch (Exception ex) {
            Log.e("debug_testing", "notification message and exception is : " + ex.getMessage());
        }

    }

    /**
     * Scales the launcher icon to a third of its size, so 192x192 becomes 64x64. On an exception
     * or OutOfMemoryError, largeIcon stays null and notifications go without a large icon.
     */
    public final void loadLargeIcon() {
        if (largeIcon == null) {
            try {
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                largeIcon = Bitmap.createScaledBitmap(icon, icon.getWidth() / 3, icon.getHeight() / 3, true);
            } catch (Exception | OutOfMemoryError ex2) {
            }
        }
    }


    /**
     * Takes the title and body from the message's notification part and always uses expanded-text
     * style. It sends no image URL to NotificationActivity and offers Share then Delete, with no
     * Translate button.
     */
    public final void showNotificationFromData(RemoteMessage remoteMessage) {
        try {
            textTitle = remoteMessage.getNotification().getTitle();
            message = remoteMessage.getNotification().getBody();

            Intent intent;
            PendingIntent pendingIntent;
            intent = new Intent(context, NotificationActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", textTitle);
            bundle.putString("message", message);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pendingIntent = PendingIntent.getActivity(context, (int) SystemClock.uptimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(textTitle);
            bigTextStyle.bigText(message);
            bigTextStyle.setSummaryText(context.getString(R.string.app_name));

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "admin_channel")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(context.getString(R.string.app_name))
                    .setContentTitle(textTitle)
                    .setColor(buttonColor)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .setStyle(bigTextStyle);
            if(largeIcon != null)
                notificationBuilder.setLargeIcon(largeIcon);
            Random random = new Random();
            // As in showNotification, the random id is shared with the Share and Delete intents.
            int notificationId = random.nextInt(60000);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Intent shareNotificationIntent = new Intent();
            shareNotificationIntent.setAction("SHARE");
            shareNotificationIntent.putExtra("message", message);
            shareNotificationIntent.putExtra("title", textTitle);
            shareNotificationIntent.putExtra("notificationId", notificationId);
            shareNotificationIntent.setClass(context, NotificationReceiver.class);
            PendingIntent sharePendingIntent = PendingIntent.getBroadcast(context, (int) SystemClock.uptimeMillis(), shareNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent deleteNotificationIntent = new Intent();
            deleteNotificationIntent.setAction("DELETE");
            deleteNotificationIntent.putExtra("notificationId", notificationId);
            deleteNotificationIntent.setClass(context, NotificationReceiver.class);
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, (int) SystemClock.uptimeMillis(), deleteNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.addAction(new NotificationCompat.Action.Builder(0, getString(R.string.share_notification), sharePendingIntent).setAllowGeneratedReplies(true).build());
            notificationBuilder.addAction(0, getString(R.string.delete), deletePendingIntent);

            // The channel is created before notify for the same reason as in showNotification.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("admin_channel", "Quran", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationManager.notify(notificationId, notificationBuilder.build());
        } catch (Exception e) {
            Log.e("debug_testing", "notification message and exception is : " + e.getMessage());
        }

    }

}
