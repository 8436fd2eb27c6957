/*
 * Shows the settings layout, and a tap on rate_app starts an ACTION_VIEW intent for the store URI
 * that the library's SamsungMarket class builds for this context.
 */
package com.dortavik.apkmanager.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dortavik.apkmanager.R;

import org.codechimp.apprater.SamsungMarket;

/**
 * Settings: one entry that opens this app's page in the store.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Looked up after setContentView, because the view exists only once the layout is
        // inflated.
        findViewById(R.id.rate_app).setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, new SamsungMarket().getMarketURI(this))));
    }
}
