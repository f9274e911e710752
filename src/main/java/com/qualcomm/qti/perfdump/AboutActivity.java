package com.qualcomm.qti.perfdump;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// Show the version name from the package manager
		TextView textVersion = (TextView)findViewById(R.id.text_version);
		try {
			textVersion.setText("Version " + getPackageManager()
					.getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.action_about);

		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		CommonUtils.shouldHideIcon = CommonUtils.iconHidden;

		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			CommonUtils.shouldHideIcon = false;
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
