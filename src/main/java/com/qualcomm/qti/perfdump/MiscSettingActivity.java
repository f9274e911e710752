package com.qualcomm.qti.perfdump;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;

public class MiscSettingActivity extends Activity {

	CheckBox checkBoxIconHidden;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_misc_setting);

		checkBoxIconHidden = (CheckBox)findViewById(R.id.checkbox_icon_hidden);
		// Fill in the controls content
		boolean iconHidden = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("iconHidden", true);
		if(iconHidden) {
			checkBoxIconHidden.setChecked(true);
		} else {
			checkBoxIconHidden.setChecked(false);
		}

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.action_misc_setting);

		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		CommonUtils.shouldHideIcon = CommonUtils.iconHidden;

		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_misc_setting, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			CommonUtils.shouldHideIcon = false;
			finish();
			return true;
		case R.id.action_save_misc_setting:
			CommonUtils.iconHidden = checkBoxIconHidden.isChecked();

			// Save to preference
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preference.edit();
			editor.putBoolean("iconHidden", CommonUtils.iconHidden);
			editor.apply();

			// Change icon visibility in real time
			ComponentName componentName = new ComponentName(this, "com.qualcomm.qti.perfdump.HomeActivity");
			PackageManager pm = getPackageManager();
			if(CommonUtils.iconHidden) {
				pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			} else {
				pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			}

			CommonUtils.shouldHideIcon = false;
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
