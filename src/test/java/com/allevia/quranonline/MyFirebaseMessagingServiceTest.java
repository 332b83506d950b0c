/*
 * Drives `MyFirebaseMessagingService.onMessageReceived` with data-only and notification-style
 * messages, then reads back what was posted through the shadow `NotificationManager`. `post`
 * builds a fresh service, sends one message and returns the first posted notification, or null if
 * nothing was posted. `data` builds the data payload, and `actions` lists the button titles. The
 * tests cover the text, colour and buttons of a notification, the per-locale buttons, the switch
 * in preferences, topic subscription and the big-picture layout for an image URL.
 */
package com.allevia.quranonline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;


import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quranserver.QuranServer;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns only `all.get(0)`. Tests that post several messages read the full list themselves
     * instead.
     */
    static Notification post(Map<String, String> data, RemoteMessage.Notification n) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data, n));
        List<Notification> all = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * A data payload with title `T`, message `M` and the given `ButtonColor` string. The colour is
     * parsed to the notification's accent colour.
     */
    static Map<String, String> data(String color) {
        Map<String, String> d = new HashMap<>();
        d.put("title", "T");
        d.put("message", "M");
        d.put("ButtonColor", color);
        return d;
    }

    /**
     * Returns an empty list, not null, when the notification has no buttons, so list equality
     * works for every case.
     */
    static List<String> actions(Notification n) {
        List<String> titles = new ArrayList<>();
        if (n.actions != null) for (Notification.Action a : n.actions) titles.add(a.title.toString());
        return titles;
    }

    @Test
    public void dataMessageShowsNotification() {
        Notification n = post(data("#FF0000"), null);
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("M", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("M", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // `"#FF0000"` parses to opaque red, which equals `Color.RED`.
        assertEquals(Color.RED, n.color);
        // A data message gets three buttons, in this order.
        assertEquals(List.of("Delete", "Translate", "Share"), actions(n));
    }

    @Test
    public void notificationMessageOpensNotificationActivity() {
        // A notification-style message gets only two buttons, with Share first.
        Notification n = post(null, new RemoteMessage.Notification("T", "M"));
        assertEquals(List.of("Share", "Delete"), actions(n));
        // Launches the activity from the intent saved in the content `PendingIntent`, just as a
        // tap on the notification would.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        assertEquals("T", ((TextView) activity.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("M", ((TextView) activity.findViewById(R.id.notification_message)).getText().toString());
    }

    @Test
    public void eachNotificationOpensItsOwnMessageAndDataMessagesDoNotHideLaterOnes() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        for (String title : List.of("First", "Second")) {
            Map<String, String> d = data("#FF0000");
            d.put("title", title);
            service.onMessageReceived(new RemoteMessage(d, null));
            // Runs the posted main-thread work and advances the clock 5 ms before the next
            // message.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        service.onMessageReceived(new RemoteMessage(null, new RemoteMessage.Notification("Console message", "M")));
        List<Notification> all = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Three notifications remain: two data messages and then a notification-style one. None
        // replaced an earlier one.
        assertEquals(3, all.size());
        for (Notification n : all)
            assertEquals(n.extras.getString(Notification.EXTRA_TITLE), shadowOf(n.contentIntent).getSavedIntent().getStringExtra("title"));
    }

    @Test
    public void newTokenSubscribesToPackageTopic() {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("x");
        // The topic name is the application id.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("com.allevia.quranonline"));
    }

    @Test
    public void switchedOffShowsNothing() {
        // `commit` writes synchronously, so the service sees the switch before the message is
        // posted.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("receive_notification", false).commit();
        assertNull(post(data("#FF0000"), null));
    }

    @Test
    public void badColourKeepsDefault() {
        // An unparsable colour leaves the default accent, `0xFF00FF00` (opaque green).
        assertEquals(0xFF00FF00, post(data("green-ish"), null).color);
    }

    @Test
    @Config(qualifiers = "ar")
    public void arabicHasNoTranslate() {
        assertEquals(List.of("Delete", "Share"), actions(post(data("#FF0000"), null)));
    }

    @Test
    public void imageGivesBigPictureAndNoButtons() throws Exception {
        try (FileOutputStream out = new FileOutputStream(folder.newFile("i.png"))) {
            // An 8×8 PNG written to the temporary folder, which the local server then serves as
            // `i.png`.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        QuranServer server = QuranServer.start(0, folder.getRoot().toPath());
        try {
            Map<String, String> d = data("#FF0000");
            d.put("img_url", "http://127.0.0.1:" + server.getPort() + "/i.png");
            Notification n = post(d, null);
            assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
            assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
            // With an image, the notification uses the big-picture style and has no buttons at
            // all.
            assertNull(n.actions);
        } finally {
            // Stopped in `finally` so a failed assertion does not leave the port open.
            server.stop();
        }
    }
}
