/*
 * Turns package install, replace and remove broadcasts into DatabaseRefresher work by passing on
 * the action and the bare package name.
 */
package com.dortavik.apkmanager.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IntstallUnInstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 8 -- length of "package:"
		String pkg = intent.getData().toString().substring(8);
		Intent i = new Intent(context, DatabaseRefresher.class);
		i.setAction(intent.getAction());
		i.putExtra("pkg", pkg);
		context.startService(i);
	}

}
