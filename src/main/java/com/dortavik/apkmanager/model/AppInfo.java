/*
 * Immutable value for one app, with its package name, label, APK size and version read through
 * getters.
 */
package com.dortavik.apkmanager.model;

/**
 * One row of the apps table, in the column order of AppsContentProvider.
 */
public class AppInfo {
    private final String packageName;
    private final String appName;
    /**
     * Byte count, as ApplicationsLoader stores it in apk_size from the length of the package's APK
     * file.
     */
    private final long apkSize;
    private final String versionName;

    public AppInfo(int id, String packageName, String appName, long apkSize, String versionName, int type) {
        this.packageName = packageName;
        this.appName = appName;
        this.apkSize = apkSize;
        this.versionName = versionName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public long getApkSize() {
        return apkSize;
    }

    public String getVersionName() {
        return versionName;
    }
}
