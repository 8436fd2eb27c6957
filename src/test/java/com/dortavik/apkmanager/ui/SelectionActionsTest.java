/*
 * Tests the actions of the selection mode: uninstall, app info, share and local backup. selectApps
 * installs the apps and taps every row, which selects them all. The intents each action starts are
 * read back from the shadow activity, and the copied APKs are checked on disk. The storage
 * permission request is answered by hand, and the notifications posted are collected and compared.
 */
package com.dortavik.apkmanager.ui;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.dortavik.apkmanager.AppTest;
import com.dortavik.apkmanager.R;
import com.dortavik.apkmanager.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectionActionsTest extends AppTest {

    /** Starts the list with the given apps, each 3000 bytes, and selects every row by tapping it. */
    private MainActivity selectApps(String... labels) throws Exception {
        // The package name is the label without spaces, in lower case; "My Notes" gives
        // com.example.mynotes.
        for (String label : labels) install("com.example." + label.replace(" ", "").toLowerCase(), label, "1", 3000, false);
        MainActivity activity = startMain(labels.length);
        // The first tap starts the mode and each later tap adds its row.
        for (int i = 0; i < labels.length; i++) row(activity, i).performClick();
        return activity;
    }

    @Test
    public void uninstallAsksOncePerSelectedApp() throws Exception {
        MainActivity activity = selectApps("A", "B");
        // Uninstall is an item of the mode's menu.
        actionMode(activity).performIdentifierAction(R.id.action_uninstall, 0);

        List<String> deletes = new ArrayList<>();
        // Drains every started activity; getNextStartedActivity returns null once none are left.
        for (Intent delete; (delete = shadowOf(activity).getNextStartedActivity()) != null; ) {
            deletes.add(delete.getAction() + " " + delete.getDataString());
        }
        // Sorted, so the test does not depend on the order of the two delete requests.
        deletes.sort(null);
        assertEquals(Arrays.asList(Intent.ACTION_DELETE + " package:com.example.a", Intent.ACTION_DELETE + " package:com.example.b"), deletes);
        // The mode has ended after uninstall.
        assertNull(actionMode(activity));
    }

    @Test
    public void appInfoOpensTheSystemPageOfTheSelectedApp() throws Exception {
        MainActivity activity = selectApps("A");
        actionMode(activity).performIdentifierAction(R.id.action_app_info, 0);

        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        // The app is named through a package: data URI.
        assertEquals("package:com.example.a", info.getDataString());
    }

    @Test
    public void shareCopiesTheApksAndOffersThemToAChooser() throws Exception {
        // Granted up front, so share goes ahead without a permission request.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        MainActivity activity = selectApps("My Notes");
        // The menu id is used as spelled in the resources.
        actionMode(activity).performIdentifierAction(R.id.action_Sahre, 0);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real SEND_MULTIPLE intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // One stream per selected app, served through the app's file provider.
        assertEquals("[content://com.dortavik.apkmanager.fileprovider/apks/mynotes.apk]", streams.toString());
        // The copy in the external cache holds the installed APK's 3000 bytes.
        assertEquals(3000, new File(app.getExternalCacheDir(), "ExtractedApk/mynotes.apk").length());
    }

    /** Answers the storage permission request that the action made, as the user would. */
    private static void answerPermissionRequest(MainActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The action asks for both storage permissions, in this order.
        assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // One result per requested permission, both alike.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result, result});
    }

    @Test
    public void shareWithoutPermissionAsksForItAndARefusalIsToasted() throws Exception {
        MainActivity activity = selectApps("A");
        actionMode(activity).performIdentifierAction(R.id.action_Sahre, 0);
        // No permission was granted beforehand, so the share asked for it, and the answer here is
        // a refusal.
        answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);

        assertEquals("Storage permission denied", ShadowToast.getTextOfLatestToast());
        // File.list returns null for a directory that does not exist, so nothing was extracted.
        assertTrue(new File(app.getExternalCacheDir(), "ExtractedApk").list() == null);
    }

    @Test
    public void localBackupAfterThePermissionIsGrantedCopiesTheApksAndNotifies() throws Exception {
        MainActivity activity = selectApps("Notes", "Maps");
        // No permission was granted beforehand, so the action waits for the answer below.
        actionMode(activity).performIdentifierAction(R.id.action_local_backup, 0);
        answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);
        // The backup runs in the IntentService started after the grant.
        runStartedService();

        // Backup files go to external storage and are named after the app labels.
        String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Apps_Backup/";
        assertEquals(3000, new File(folder, "Notes.apk").length());
        assertEquals(3000, new File(folder, "Maps.apk").length());
        // After sorting, the backup and extraction notifications each report 2 out of 2 at 100%.
        assertEquals(Arrays.asList("Backup finished: 100% 2 out of 2", "Extracting 2 files: 100% 2 out of 2"), notifications());
        // The toast comes after further main-looper work, so the test waits for it.
        waitUntil(() -> ("Apps saved to " + folder).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void localBackupThatCannotWriteShowsNoSuccess() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // A plain file named Apps_Backup takes the folder's path, so the APKs cannot be written
        // there.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Apps_Backup").createNewFile());
        MainActivity activity = selectApps("Notes");
        actionMode(activity).performIdentifierAction(R.id.action_local_backup, 0);
        runStartedService();

        // Two seconds of looper time let any delayed toast appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowToast.getTextOfLatestToast());
        // Only the extraction notification is left, at 0% and 0 out of 1, with no backup
        // notification.
        assertEquals(Arrays.asList("Extracting 1 file: 0% 0 out of 1"), notifications());
    }

    /** Title and text of every notification posted, sorted. */
    private List<String> notifications() {
        List<String> notifications = new ArrayList<>();
        // Collects every notification still posted.
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Formats each entry as "title: text".
            notifications.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Sorted, so the order of posting does not matter.
        notifications.sort(null);
        return notifications;
    }
}
