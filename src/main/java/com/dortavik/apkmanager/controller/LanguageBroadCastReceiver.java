/*
 * When the broadcast arrives, stores the current locale's language code and flags that the app
 * list should be refreshed.
 */
package com.dortavik.apkmanager.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortavik.apkmanager.model.SharedPreferenceManager;

public class LanguageBroadCastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String lang = context.getResources().getConfiguration().locale.getLanguage();
		// The key is a fixed literal here, not one of SharedPreferenceManager's constants, so any
		// code that reads it must use the same string.
		SharedPreferenceManager.getInstance(context).putString("com.dortavik.apkmanager.modelSYSTEM_LANG", lang);
		SharedPreferenceManager.getInstance(context).putBoolean(SharedPreferenceManager.SHOULD_REFRESH_APPS, true);
	}

}
