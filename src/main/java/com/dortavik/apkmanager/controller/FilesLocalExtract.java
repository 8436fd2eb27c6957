/*
 * Copies the APK files of the installed packages listed in the "a" extra into an Apps_Backup
 * folder on external storage, naming each one after its app label. onHandleIntent first calls
 * checkFolder, which sets BACKUP_LOC and the copy buffer mData. Only then can extractAPP and the
 * notification's click intent use them. The counters totalUploadingFinished and
 * totalUploadingFilesCount drive a foreground progress notification that is rebuilt after each
 * file. When every file has been copied, a separate completion notice and a success toast follow.
 */
package com.dortavik.apkmanager.controller;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dortavik.apkmanager.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

//save it to /Apps_Backup
public class FilesLocalExtract extends IntentService {

    /**
     * A fixed id, so each startForeground call replaces the same progress notification instead of
     * adding a new one.
     */
    protected int uploadID = 11234567;
    private NotificationCompat.Builder notificationsBuilder;
    private NotificationManager notificationManager;
    private int totalUploadingFinished, totalUploadingFilesCount;
    private Handler mHandler;
    private byte[] mData;
    private static final int BUFFER = 256;
    private String BACKUP_LOC;

    public FilesLocalExtract() {
        super("FilesLocalExtract");
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationsBuilder = new NotificationCompat.Builder(this, createNotificationChannel());
        // Created in onCreate, so the handler is bound to the main thread, and toasts posted from
        // the worker thread in onHandleIntent show there.
        mHandler = new Handler();
        super.onCreate();
    }

    private PendingIntent getOnClickIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Depends on BACKUP_LOC, so it must not be built before checkFolder has run.
        intent.setDataAndType(Uri.parse(BACKUP_LOC), "application/vnd.android.package-archive");
        return PendingIntent.getActivity(this, 0, intent, 0);
    }

    private void startForeground() {
        notificationsBuilder.setContentTitle(getTitle()).setContentText(getProgress()).setSmallIcon(R.drawable.ic_launcher);
        notificationsBuilder.setContentText(getProgress());
        notificationsBuilder.setTicker(getText(R.string.apps_extraction_progress));
        notificationsBuilder.setProgress(100, getProgressInt(), false);
        notificationsBuilder.setContentIntent(getOnClickIntent());
        Notification notification = notificationsBuilder.build();
        startForeground(uploadID, notification);
    }

    private String createNotificationChannel() {
        // NOTIFICATION_CHANNEL_ID is the app name.
        final String NOTIFICATION_CHANNEL_ID = getString(R.string.app_name);
        // Channels are only created on API 26 and later, with low importance and hidden on the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            service.createNotificationChannel(notificationChannel);
            return NOTIFICATION_CHANNEL_ID;
        }
        return "";

    }

    private void notifyUploadingFinished() {
        NotificationCompat.Builder notificationsBuilder2 = new NotificationCompat.Builder(this, createNotificationChannel());
        notificationsBuilder2.setContentTitle(getText(R.string.apps_extraction_finished)).setContentText(getProgress()).setSmallIcon(R.drawable.ic_launcher);
        notificationsBuilder2.setTicker(getText(R.string.apps_extraction_finished));
        notificationsBuilder2.setContentIntent(getOnClickIntent());
        // Uses an id taken from the clock, so the finished notice does not replace the progress
        // notification that uses uploadID.
        notificationManager.notify((int) System.currentTimeMillis(), notificationsBuilder2.build());
    }

    private CharSequence getTitle() {
        // For a count of 1 the singular file string is used, otherwise the plural.
        return new StringBuilder().append(getText(R.string.extracting)).append(" ").append(totalUploadingFilesCount).append(" ").append(totalUploadingFilesCount == 1 ? getText(R.string.file) : getText(R.string.files)).toString();
    }

    private CharSequence getProgress() {
        return getProgressInt() + "% " + totalUploadingFinished + " " + getText(R.string.out_of) + " " + totalUploadingFilesCount;
    }

    private int getProgressInt() {
        // Float division avoids integer truncation: 3 of 4 done gives 0.75 * 100 = 75. For an
        // empty list 0 / 0f is NaN, which the int cast turns into 0.
        return (int) ((totalUploadingFinished / (float) totalUploadingFilesCount) * 100);
    }

    @SuppressWarnings({ "unused", "unchecked" })
    @Override
    protected void onHandleIntent(Intent intent) {
        checkFolder();
        Bundle extras = intent.getExtras();
        ArrayList<String> packageNames = (ArrayList<String>) extras.getSerializable("a");
        totalUploadingFilesCount = packageNames.size();
        // The total is set before the first notification, so it opens at 0%.
        startForeground();
        for (String p : packageNames) {
            try {
                this.extractAPP(p);
                // Only successful copies advance the counter, so a missing package or a failed copy
                // leaves progress under 100% and posts no completion notice or success toast.
                totalUploadingFinished++;
                startForeground();
                if (totalUploadingFinished == totalUploadingFilesCount) {
                    notifyUploadingFinished();
                }
            } catch (PackageManager.NameNotFoundException | IOException e) {
                e.printStackTrace();
            }
        }
        // With an empty list both counters are 0, so the success toast still appears. The toast is
        // posted twice, the second one a second after the first.
        if (totalUploadingFinished == totalUploadingFilesCount) {
            mHandler.post(new DisplayToast(getString(R.string.packup_success) + BACKUP_LOC));
            mHandler.postDelayed(new DisplayToast(getString(R.string.packup_success) + BACKUP_LOC), 1000);
        }
    }

    private void checkFolder() {
        // Sets the destination path that extractAPP and the notification click intent read later.
        BACKUP_LOC = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Apps_Backup/";
        File backupFolder = new File(BACKUP_LOC);
        mData = new byte[BUFFER];

        if (!backupFolder.exists())
            backupFolder.mkdir();
    }

    private class DisplayToast implements Runnable {
        String mText;

        public DisplayToast(String text) {
            mText = text;
        }

        public void run() {
            Toast.makeText(FilesLocalExtract.this, mText, Toast.LENGTH_LONG).show();
        }
    }

    private void extractAPP(String pkgName) throws PackageManager.NameNotFoundException, IOException {
        ApplicationInfo ai = this.getPackageManager().getApplicationInfo(pkgName, 0);
        String appName = (String) ai.loadLabel(this.getPackageManager());
        String srpath = ai.sourceDir;
        // Separator characters in the label become '_', so a label such as "A/B" gives "A_B.apk"
        // and does not point into a subfolder. Two apps with the same label write to the same
        // file, and the later copy overwrites the earlier one.
        String desPath = BACKUP_LOC, desFileName = appName.replace(File.separatorChar, '_') + ".apk";
        File dir = new File(desPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        // IO failures reach the caller, which does not count the file as finished.
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(srpath));
             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(desPath + desFileName))) {
            int count;
            // Copies the file in 256-byte chunks through the shared mData buffer, writing only the
            // count of bytes that each read returned.
            while ((count = bufferedInputStream.read(mData, 0, BUFFER)) != -1) {
                bufferedOutputStream.write(mData, 0, count);
            }
            bufferedOutputStream.flush();
        }
    }
}
