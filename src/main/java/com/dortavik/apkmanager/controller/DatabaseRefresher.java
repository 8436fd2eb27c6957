/*
 * Keeps the apps table behind AppsContentProvider in step with package broadcasts: a package that
 * was added is inserted, one that was replaced is updated, and one that was removed is deleted,
 * matching rows by package_name. Each intent carries the package name in the "pkg" extra and the
 * broadcast's action. If a lookup or provider call fails, the SHOULD_REFRESH_APPS preference is
 * set so that the full list can be rebuilt later.
 */
package com.dortavik.apkmanager.controller;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dortavik.apkmanager.model.AppsContentProvider;
import com.dortavik.apkmanager.model.SharedPreferenceManager;

import java.io.File;

public class DatabaseRefresher extends IntentService {
	public DatabaseRefresher() {
		super("DatabaseRefresher");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		String pkg = extras.getString("pkg");

		try {
			// Events about this app's own package are ignored, so it never lists itself.
			if (pkg.equalsIgnoreCase(this.getPackageName()))
				return;
			if ((intent.getAction() == Intent.ACTION_PACKAGE_ADDED) || (intent.getAction() == Intent.ACTION_PACKAGE_REPLACED)) {
				Context context = getApplicationContext();
				PackageManager packageManager = context.getPackageManager();
				PackageInfo info = packageManager.getPackageInfo(pkg, 0);
				ApplicationInfo appInfo = packageManager.getApplicationInfo(pkg, 0);
				String pAppName = (String) (appInfo != null ? packageManager.getApplicationLabel(appInfo) : "(unknown)");
				ContentValues values = new ContentValues();
				values.put("package_name", pkg);
				values.put("display_name", pAppName); // name
				// If version, type or size cannot be read, the row is still written with just the
				// package and display names.
				try {
					values.put("version_name", info.versionName);// version name
					// Type 1 marks a system package and type 2 any other package.
					values.put("type", isSystemPackage(info) ? 1 : 2);// type
					long apkSize = new File(appInfo.sourceDir).length();
					values.put("apk_size", apkSize);// size
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (intent.getAction() == Intent.ACTION_PACKAGE_ADDED) {
					// insert
					getContentResolver().insert(AppsContentProvider.CONTENT_URI, values);
				} else if (intent.getAction() == Intent.ACTION_PACKAGE_REPLACED) {
					// update
					getContentResolver().update(AppsContentProvider.CONTENT_URI, values, "package_name=?", new String[] { pkg });
				}
			} else if (intent.getAction() == Intent.ACTION_PACKAGE_REMOVED) {
				// remove it
				getContentResolver().delete(AppsContentProvider.CONTENT_URI, "package_name=?", new String[] { pkg });
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A package that vanished before it could be looked up leaves the table stale, so a
			// full refresh is requested instead.
			SharedPreferenceManager.getInstance(this).putBoolean(SharedPreferenceManager.SHOULD_REFRESH_APPS, true);
		} catch (Exception e) {
			e.printStackTrace();
			SharedPreferenceManager.getInstance(this).putBoolean(SharedPreferenceManager.SHOULD_REFRESH_APPS, true);
		}
	}

	/**
	 * True when FLAG_SYSTEM is set in the application flags.
	 */
	private boolean isSystemPackage(PackageInfo pkgInfo) {
		return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

}
