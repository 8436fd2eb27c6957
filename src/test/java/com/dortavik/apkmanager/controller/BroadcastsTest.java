/*
 * Checks that package and locale broadcasts keep the apps table and the refresh flag right. Each
 * package broadcast goes straight to the one manifest receiver for its action, and the
 * IntentService it starts is then run to completion. Only after that are the table and the flag
 * read. A broadcast for a missing package and a language change both leave the flag set, and the
 * language test also shows the next launch rescanning.
 */
package com.dortavik.apkmanager.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dortavik.apkmanager.AppTest;
import com.dortavik.apkmanager.R;
import com.dortavik.apkmanager.model.SharedPreferenceManager;
import com.dortavik.apkmanager.ui.activities.MainActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BroadcastsTest extends AppTest {

    /**
     * Robolectric registers manifest receivers with their actions only, so a broadcast with package
     * data matches none: the receivers that the manifest names for the action get it directly.
     */
    private void packageBroadcast(String action, String packageName) throws Exception {
        // Carries the package name in a package: data URI, as the platform does.
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(intent);
        // Fails if the manifest gives an action no receiver, or more than one.
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(app, intent);
        // The receiver only starts the service; running it here makes the table change before the
        // assertions read it.
        runStartedService();
    }

    private boolean refreshFlagged() {
        // Defaults to false, unlike MainActivity's check, so only an explicit true counts as
        // flagged.
        return SharedPreferenceManager.getInstance(app).getBoolean(SharedPreferenceManager.SHOULD_REFRESH_APPS, false);
    }

    @Test
    public void packageBroadcastsInsertUpdateAndDeleteTheRow() throws Exception {
        install("com.example.app", "App", "1.0", 2048, false);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.app");
        assertEquals(Arrays.asList("App 1.0"), tableNames());

        // Installing the same package again replaces its PackageInfo, now with version 1.1.
        install("com.example.app", "App", "1.1", 2048, false);
        packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.app");
        assertEquals(Arrays.asList("App 1.1"), tableNames());

        shadowOf(app.getPackageManager()).deletePackage("com.example.app");
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.app");
        assertEquals(Collections.emptyList(), tableNames());
        // Broadcasts for installed packages never set the flag.
        assertEquals(false, refreshFlagged());
    }

    @Test
    public void aBroadcastForAPackageThatIsNotInstalledFlagsARefresh() throws Exception {
        // Nothing is installed, so the package cannot be looked up.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.gone");
        assertEquals(Collections.emptyList(), tableNames());
        assertTrue(refreshFlagged());
    }

    @Test
    public void languageChangeFlagsARescanThatTheNextStartRuns() throws Exception {
        install("com.example.app", "Calendar", "1", 2048, false);
        startMain(1);
        // The table still says "Calendar" while the package's label is now "Kalender", as after a
        // language switch.
        install("com.example.app", "Kalender", "1", 2048, false);

        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Running the main looper delivers the broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refreshFlagged());
        // Reads the raw preferences file named after the package; the saved language is the test
        // environment's default.
        assertEquals("en", app.getSharedPreferences(app.getPackageName(), 0).getString("com.dortavik.apkmanager.modelSYSTEM_LANG", null));

        MainActivity activity = startMain(1);
        // Waits because the row changes only after the rescan's notification reloads the list.
        waitUntil(() -> "Kalender".equals(((android.widget.TextView) row(activity, 0).findViewById(R.id.app_name_tv)).getText().toString()));
    }
}
