package com.qualcomm.qti.perfdump;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;

public class OtherLogSettingActivity extends Activity {

	CheckBox checkBoxTop;
	CheckBox checkBoxPs;
	CheckBox checkBoxCatMeminfo;
	CheckBox checkBoxDumpMeminfo;
	CheckBox checkBoxLogcat;
	CheckBox checkBoxDumpsys;
	CheckBox checkBoxBugreport;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_log_setting);

		checkBoxTop = (CheckBox)findViewById(R.id.checkbox_top);
		checkBoxPs = (CheckBox)findViewById(R.id.checkbox_ps);
		checkBoxCatMeminfo = (CheckBox)findViewById(R.id.checkbox_cat_meminfo);
		checkBoxDumpMeminfo = (CheckBox)findViewById(R.id.checkbox_dump_meminfo);
		checkBoxLogcat = (CheckBox)findViewById(R.id.checkbox_logcat);
		checkBoxDumpsys = (CheckBox)findViewById(R.id.checkbox_dumpsys);
		checkBoxBugreport = (CheckBox)findViewById(R.id.checkbox_bugreport);

		// Init all controls
		if(CommonUtils.enableTop) {
			checkBoxTop.setChecked(true);
		}
		if(CommonUtils.enablePs) {
			checkBoxPs.setChecked(true);
		}
		if(CommonUtils.enableCatMeminfo) {
			checkBoxCatMeminfo.setChecked(true);
		}
		if(CommonUtils.enableDumpMeminfo) {
			checkBoxDumpMeminfo.setChecked(true);
		}
		if(CommonUtils.enableLogcat) {
			checkBoxLogcat.setChecked(true);
		}
		if(CommonUtils.enableDumpsys) {
			checkBoxDumpsys.setChecked(true);
		}
		if(CommonUtils.enableBugreport) {
			checkBoxBugreport.setChecked(true);
		}

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.action_other_log_setting);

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
		getMenuInflater().inflate(R.menu.menu_other_log_setting, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			CommonUtils.shouldHideIcon = false;
			finish();
			return true;
		case R.id.action_save_other_log_setting:
			CommonUtils.enableTop = checkBoxTop.isChecked();
			CommonUtils.enablePs = checkBoxPs.isChecked();
			CommonUtils.enableCatMeminfo = checkBoxCatMeminfo.isChecked();
			CommonUtils.enableDumpMeminfo = checkBoxDumpMeminfo.isChecked();
			CommonUtils.enableLogcat = checkBoxLogcat.isChecked();
			CommonUtils.enableDumpsys = checkBoxDumpsys.isChecked();
			CommonUtils.enableBugreport = checkBoxBugreport.isChecked();

			// Store preference
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preference.edit();
			editor.putBoolean("enableTop", CommonUtils.enableTop);
			editor.putBoolean("enablePs", CommonUtils.enablePs);
			editor.putBoolean("enableCatMeminfo", CommonUtils.enableCatMeminfo);
			editor.putBoolean("enableDumpMeminfo", CommonUtils.enableDumpMeminfo);
			editor.putBoolean("enableLogcat", CommonUtils.enableLogcat);
			editor.putBoolean("enableDumpsys", CommonUtils.enableDumpsys);
			editor.putBoolean("enableBugreport", CommonUtils.enableBugreport);
			editor.apply();

			CommonUtils.shouldHideIcon = false;
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
