package com.dortavik.apkmanager.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dortavik.apkmanager.R;
import com.dortavik.apkmanager.model.ApplicationsLoader;
import com.dortavik.apkmanager.model.SharedPreferenceManager;

/**
 * The launcher: the apps list above the ad banner. The apps table is rescanned on the first start
 * and whenever a refresh was flagged since.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (SharedPreferenceManager.getInstance(this).getBoolean(SharedPreferenceManager.SHOULD_REFRESH_APPS, true)) {
            new ApplicationsLoader(this).forceLoad();
        }
    }
}
