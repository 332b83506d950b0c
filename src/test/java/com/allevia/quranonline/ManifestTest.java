/*
 * Reads the merged manifest through the shadow `PackageManager` to check the wiring the system
 * relies on. It covers the `Application` subclass, the launcher entries and the single-top player.
 * It also covers which service answers push-message intents and which receiver answers
 * media-button broadcasts.
 */
package com.allevia.quranonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the manifest names the Application, the launcher and the components the system starts. */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    @Test
    public void manifestWiresApplicationLauncherServiceAndReceivers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's application class must be `App`, or every test that casts
        // `getApplication()` to `App` would fail.
        assertTrue(app instanceof App);
        PackageManager pm = app.getPackageManager();
        String pkg = app.getPackageName();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        // Takes the first launcher match, so `TabsActivity` must resolve first among the package's
        // launcher activities.
        assertEquals(TabsActivity.class.getName(), pm.queryIntentActivities(launcher, 0).get(0).activityInfo.name);
        // `qurankarim` is a second launcher entry, and its label must resolve to the `QuranKareem`
        // string resource. `findFirst().get()` throws if that entry is missing.
        assertEquals(app.getString(R.string.QuranKareem), pm.queryIntentActivities(launcher, 0).stream()
                .filter(r -> r.activityInfo.name.equals(qurankarim.class.getName())).findFirst().get().loadLabel(pm).toString());
        // Single-top means a player intent sent while the player is already on top reaches the
        // existing instance instead of stacking a new one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, pm.getActivityInfo(new ComponentName(app, PlayerActivity.class), 0).launchMode);
        // Restricting the intent to the app's own package keeps library components outside the
        // package from matching.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(pkg);
        assertEquals(MyFirebaseMessagingService.class.getName(), pm.queryIntentServices(push, 0).get(0).serviceInfo.name);
        Intent mediaButton = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(pkg);
        // Media-button broadcasts must reach the androidx `MediaButtonReceiver`, which the
        // playback session depends on.
        assertEquals("androidx.media.session.MediaButtonReceiver", pm.queryBroadcastReceivers(mediaButton, 0).get(0).activityInfo.name);
    }
}
