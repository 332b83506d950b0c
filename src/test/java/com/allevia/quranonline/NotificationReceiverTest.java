/*
 * Taps each button on a data-message notification by handing the action's saved intent straight to
 * `NotificationReceiver.onReceive`. It then checks which activity, if any, the receiver started.
 * Every tap must also remove the notification, and `tap` asserts that for all cases. Share opens a
 * chooser around a send intent, Delete starts nothing, and Translate starts a translate intent
 * unless no app can handle it.
 */
package com.allevia.quranonline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);

    // posts a data message and taps the button with that title
    Intent tap(String button) {
        Notification n = MyFirebaseMessagingServiceTest.post(MyFirebaseMessagingServiceTest.data("#FF0000"), null);
        // If no button has the given title, nothing is delivered, the notification stays, and the
        // emptiness assertion below fails.
        for (Notification.Action a : n.actions) {
            if (a.title.toString().equals(button)) {
                new NotificationReceiver().onReceive(app, shadowOf(a.actionIntent).getSavedIntent());
            }
        }
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
        // Returns null when the receiver started no activity.
        return shadowApp.getNextStartedActivity();
    }

    @Test
    public void shareOpensChooserWithTexts() {
        Intent chooser = tap("Share");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The receiver starts activities from the application context, and Android requires
        // `FLAG_ACTIVITY_NEW_TASK` outside an activity.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the title and the message joined by a newline: `"T"` and `"M"` give
        // `"T\nM"`.
        assertEquals("T\nM", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deleteRemovesNotification() {
        assertNull(tap("Delete"));
    }

    @Test
    public void translateStartsTranslatingApp() {
        Intent translate = tap("Translate");
        assertEquals(Intent.ACTION_TRANSLATE, translate.getAction());
        // Only the message is sent for translation, not the title.
        assertEquals("M", translate.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((translate.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void translateWithoutTranslatingAppStillRemovesNotification() {
        // With checking on, Robolectric's `startActivity` throws `ActivityNotFoundException` when
        // nothing resolves the intent. The receiver must still cancel the notification, and no
        // activity is recorded.
        shadowApp.checkActivities(true);
        assertNull(tap("Translate"));
    }
}
