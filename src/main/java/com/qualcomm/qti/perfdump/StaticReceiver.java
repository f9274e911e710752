package com.qualcomm.qti.perfdump;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class StaticReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isStorageStatusUpdated = false;

		switch(intent.getAction()) {
		case Intent.ACTION_DEVICE_STORAGE_LOW:
			CommonUtils.isStorageLow = true;
			isStorageStatusUpdated = true;
		case Intent.ACTION_DEVICE_STORAGE_OK:
			// If storage is ok, just store status into preference
			if(!isStorageStatusUpdated) {
				CommonUtils.isStorageLow = false;
			}

			// Store info into preference
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preference.edit();
			editor.putBoolean("isStorageLow", CommonUtils.isStorageLow);
			editor.apply();
			break;
		case "android.provider.Telephony.SECRET_CODE":
			String host = null;
			if (intent.getData() != null) {
				host = intent.getData().getHost();
			}
			if (host == null) return;
			if ("73733867".equals(host)) {
				Intent activityIntent = new Intent(context, MainActivity.class);
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(activityIntent);
			}
			break;
		case "android.perfdump.action.EXT_START_TRACE":
		case "android.perfdump.action.EXT_DUMP_TRACE":
		case "android.perfdump.action.EXT_EXEC_SHELL":
			intent.setClass(context, ExtRequestService.class);
			intent.setFlags(Intent.FLAG_FROM_BACKGROUND);
			context.startService(intent);
		}
	}
}
