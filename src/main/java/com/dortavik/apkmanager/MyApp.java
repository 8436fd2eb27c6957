/*
 * Sets up the application when it starts: builds one Picasso image loader that also handles
 * requests through AppIconRequestHandler, and installs it as the shared Picasso singleton.
 */
package com.dortavik.apkmanager;

import androidx.multidex.MultiDexApplication;

import com.squareup.picasso.Picasso;

public class MyApp extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // icons loader
        Picasso picasso = new Picasso.Builder(getApplicationContext())
               .addRequestHandler(new AppIconRequestHandler(getApplicationContext()))
               .build();
        Picasso.setSingletonInstance(picasso);
    }
}
