/*
 * Runs on the loader's background thread and returns no data: its effect is the rewritten apps
 * table and the cleared flag. Rows are built for all packages before the table is touched. The old
 * rows are then deleted and the new ones inserted, so an uninstalled package drops out. Those
 * provider writes notify CONTENT_URI, which is how the open list reloads.
 */
package com.dortavik.apkmanager.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.loader.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;

/**
 * Rescans every installed package on a background thread and replaces the apps table with them,
 * with the values DatabaseRefresher writes for one package, then clears SHOULD_REFRESH_APPS.
 */
public class ApplicationsLoader extends AsyncTaskLoader<Void> {

    public ApplicationsLoader(Context context) {
        super(context);
    }

    @Override
    public Void loadInBackground() {
        Context context = getContext();
        PackageManager packageManager = context.getPackageManager();
        ArrayList<ContentValues> rows = new ArrayList<>();
        // Flags 0 ask for the basic package fields only, which are enough for the columns below.
        for (PackageInfo info : packageManager.getInstalledPackages(0)) {
            // This app's own package is left out, as DatabaseRefresher does.
            if (info.packageName.equalsIgnoreCase(context.getPackageName()))
                continue;
            ApplicationInfo appInfo = info.applicationInfo;
            ContentValues values = new ContentValues();
            values.put("package_name", info.packageName);
            // The label is resolved when this runs, so a rescan after a language change picks up
            // the new labels.
            values.put("display_name", packageManager.getApplicationLabel(appInfo).toString());
            values.put("version_name", info.versionName);
            // System apps get 1 and the rest 2; tableNames sorts by "type desc", so user apps come
            // first.
            values.put("type", (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? 1 : 2);
            // File.length gives 0 if the APK path does not exist.
            values.put("apk_size", new File(appInfo.sourceDir).length());
            rows.add(values);
        }
        ContentResolver resolver = context.getContentResolver();
        // A null selection deletes every row. The provider does not override bulkInsert, so the
        // platform default inserts row by row, notifying once per row.
        resolver.delete(AppsContentProvider.CONTENT_URI, null, null);
        resolver.bulkInsert(AppsContentProvider.CONTENT_URI, rows.toArray(new ContentValues[0]));
        // Cleared only after the writes, so an exception while scanning leaves the flag set for
        // the next start.
        SharedPreferenceManager.getInstance(context).putBoolean(SharedPreferenceManager.SHOULD_REFRESH_APPS, false);
        return null;
    }
}
