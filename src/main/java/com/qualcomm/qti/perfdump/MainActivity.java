package com.qualcomm.qti.perfdump;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.app_title);

		boolean iconHidden = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("iconHidden", true);
		if(iconHidden) {
			ComponentName componentName = new ComponentName(this, "com.qualcomm.qti.perfdump.HomeActivity");
			PackageManager pm = getPackageManager();
			pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}

		Intent intent = new Intent();
		intent.setClass(MainActivity.this, HomeActivity.class);
		startActivity(intent);
		finish();
	}
}
