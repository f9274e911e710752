package com.qualcomm.qti.perfdump;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

public class JankSettingActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

	RadioGroup radioGroupFpsMode;
	RadioGroup radioGroupVsyncMode;

	RadioButton radioButtonFps30;
	RadioButton radioButtonFps60;
	RadioButton radioButtonFps90;
	RadioButton radioButtonFpsOther;
	RadioButton radioButtonVsync60;
	RadioButton radioButtonVsync90;
	RadioButton radioButtonVsync120;
	RadioButton radioButtonVsyncOther;

	CheckBox checkBoxScreencapFPS;
	CheckBox checkBoxScreencapTrace;
	CheckBox checkBoxAutoDumpTrace;

	EditText editTextFpsOther;
	EditText editTextVsyncOther;

	int autoDumpJankThreshold;
	EditText editTextThreshold;
	boolean enableAutoDumpTrace;

	int otherFpsMode;
	int otherVsyncMode;

	float overlayAlpha;
	LinearLayout layoutOverlayExample = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jank_setting);

		// Retrieve data from preference
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		otherFpsMode = preference.getInt("otherFpsMode", 0);
		otherVsyncMode = preference.getInt("otherVsyncMode", 0);
		overlayAlpha = preference.getFloat("overlayAlpha", 0.3f);
		enableAutoDumpTrace = preference.getBoolean("enableAutoDumpTrace", false);
		autoDumpJankThreshold = preference.getInt("autoDumpJankThreshold", 0);

		MyRadioButtonListener radioButtonListener = new MyRadioButtonListener();

	    // Init all radio button controls
		radioGroupFpsMode = (RadioGroup)findViewById(R.id.radiogroup_fps_mode);
		radioGroupFpsMode.setOnCheckedChangeListener(radioButtonListener);
		radioButtonFps30 = (RadioButton)findViewById(R.id.radiobutton_fps30);
		radioButtonFps60 = (RadioButton)findViewById(R.id.radiobutton_fps60);
		radioButtonFps90 = (RadioButton)findViewById(R.id.radiobutton_fps90);
		radioButtonFpsOther = (RadioButton)findViewById(R.id.radiobutton_fps_other);
		editTextFpsOther = (EditText)findViewById(R.id.input_fps_mode);

		radioGroupVsyncMode = (RadioGroup)findViewById(R.id.radiogroup_vsync_mode);
		radioGroupVsyncMode.setOnCheckedChangeListener(radioButtonListener);
		radioButtonVsync60 = (RadioButton)findViewById(R.id.radiobutton_vsync60);
		radioButtonVsync90 = (RadioButton)findViewById(R.id.radiobutton_vsync90);
		radioButtonVsync120 = (RadioButton)findViewById(R.id.radiobutton_vsync120);
		radioButtonVsyncOther = (RadioButton)findViewById(R.id.radiobutton_vsync_other);
		editTextVsyncOther = (EditText)findViewById(R.id.input_vsync_mode);

		if(otherFpsMode != 0) {
			editTextFpsOther.setText(String.valueOf(otherFpsMode));
		}
		if(otherVsyncMode != 0) {
			editTextVsyncOther.setText(String.valueOf(otherVsyncMode));
		}

		// Clear UI current choice
		radioGroupFpsMode.clearCheck();
		if(CommonUtils.fpsMode == 30) {
			radioButtonFps30.setChecked(true);
		} else if(CommonUtils.fpsMode == 60) {
			radioButtonFps60.setChecked(true);
		} else if(CommonUtils.fpsMode == 90) {
			radioButtonFps90.setChecked(true);
		} else {
			radioButtonFpsOther.setChecked(true);
		}

		radioGroupVsyncMode.clearCheck();
		if(CommonUtils.vsyncMode == 60) {
			radioButtonVsync60.setChecked(true);
		} else if(CommonUtils.vsyncMode == 90) {
			radioButtonVsync90.setChecked(true);
		} else if(CommonUtils.vsyncMode == 120) {
			radioButtonVsync120.setChecked(true);
		} else {
			radioButtonVsyncOther.setChecked(true);
		}

		checkBoxScreencapFPS = (CheckBox)findViewById(R.id.checkbox_screencap_fps_record);
		checkBoxScreencapTrace = (CheckBox)findViewById(R.id.checkbox_screencap_trace);
		if(CommonUtils.enableScreencapFPS) {
			checkBoxScreencapFPS.setChecked(true);
		}
		if(CommonUtils.enableScreencapTrace) {
			checkBoxScreencapTrace.setChecked(true);
		}

		layoutOverlayExample = (LinearLayout)findViewById(R.id.layout_overlay_exmple);
		layoutOverlayExample.setAlpha(overlayAlpha);
		SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar_alpha);
		seekBar.setProgress((int) (overlayAlpha * 100));
		seekBar.setOnSeekBarChangeListener(this);

		checkBoxAutoDumpTrace = (CheckBox)findViewById(R.id.checkbox_auto_dump_trace);
		if(enableAutoDumpTrace) {
			checkBoxAutoDumpTrace.setChecked(true);
		}
		editTextThreshold = (EditText)findViewById(R.id.auto_dump_threshold);
		editTextThreshold.setText(String.valueOf(autoDumpJankThreshold));

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.action_jank_setting);

		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		CommonUtils.shouldHideIcon = CommonUtils.iconHidden;

		super.onResume();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		overlayAlpha = progress / 100.0F;

		layoutOverlayExample.setAlpha(overlayAlpha);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_jank_setting, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String inputFpsMode;
		String inputVsyncMode;

		switch (item.getItemId()) {
		case android.R.id.home:
			CommonUtils.shouldHideIcon = false;
			finish();
			return true;
		case R.id.action_save_jank_setting:
			CommonUtils.enableScreencapFPS = checkBoxScreencapFPS.isChecked();
			CommonUtils.enableScreencapTrace = checkBoxScreencapTrace.isChecked();
			enableAutoDumpTrace = checkBoxAutoDumpTrace.isChecked();

			// Validate input value as not null
			inputFpsMode = editTextThreshold.getText().toString();
			if(inputFpsMode.length() == 0) {
				Toast.makeText(JankSettingActivity.this, "AutoDumpThreshold value can't be null!", Toast.LENGTH_LONG).show();
				return true;
			}
			autoDumpJankThreshold = Integer.parseInt(inputFpsMode);

			inputFpsMode = editTextFpsOther.getText().toString();
			if(radioButtonFpsOther.isChecked() && inputFpsMode.length() == 0) {
				Toast.makeText(JankSettingActivity.this, "Can't use other fps mode as it's null!", Toast.LENGTH_LONG).show();
				return true;
			}
			inputVsyncMode = editTextVsyncOther.getText().toString();
			if(radioButtonVsyncOther.isChecked() && inputVsyncMode.length() == 0) {
				Toast.makeText(JankSettingActivity.this, "Can't use other vsync mode as it's null!", Toast.LENGTH_LONG).show();
				return true;
			}

			// Check and update corresponding value
			if(radioButtonFps30.isChecked()) {
				CommonUtils.fpsMode = 30;
			} else if(radioButtonFps60.isChecked()) {
				CommonUtils.fpsMode = 60;
			} else if(radioButtonFps90.isChecked()) {
				CommonUtils.fpsMode = 90;
			} else if(radioButtonFpsOther.isChecked()) {
				otherFpsMode = Integer.parseInt(inputFpsMode);
				CommonUtils.fpsMode = otherFpsMode;
			}

			if(radioButtonVsync60.isChecked()) {
				CommonUtils.vsyncMode = 60;
			} else if(radioButtonVsync90.isChecked()) {
				CommonUtils.vsyncMode = 90;
			} else if(radioButtonVsync120.isChecked()) {
				CommonUtils.vsyncMode = 120;
			} else if(radioButtonVsyncOther.isChecked()) {
				otherVsyncMode = Integer.parseInt(inputVsyncMode);
				CommonUtils.vsyncMode = otherVsyncMode;
			}

			// Store it into preference
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preference.edit();
			editor.putInt("fpsMode", CommonUtils.fpsMode);
			editor.putInt("otherFpsMode", otherFpsMode);
			editor.putInt("vsyncMode", CommonUtils.vsyncMode);
			editor.putInt("otherVsyncMode", otherVsyncMode);
			editor.putBoolean("enableScreencapFPS", CommonUtils.enableScreencapFPS);
			editor.putBoolean("enableScreencapTrace", CommonUtils.enableScreencapTrace);
			editor.putFloat("overlayAlpha", overlayAlpha);
			editor.putBoolean("enableAutoDumpTrace", enableAutoDumpTrace);
			editor.putInt("autoDumpJankThreshold", autoDumpJankThreshold);
			editor.apply();

			CommonUtils.shouldHideIcon = false;
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	class MyRadioButtonListener implements RadioGroup.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			switch(checkedId) {
			case R.id.radiobutton_fps30:
			case R.id.radiobutton_fps60:
			case R.id.radiobutton_fps90:
				// Hide soft keyboard
				editTextFpsOther.clearFocus();
				imm.hideSoftInputFromWindow(radioGroupFpsMode.getWindowToken(), 0);
				break;
			case R.id.radiobutton_fps_other:
				if(editTextFpsOther.getText().toString().length() == 0) {
					editTextFpsOther.setFocusable(true);
					editTextFpsOther.setFocusableInTouchMode(true);
					editTextFpsOther.requestFocus();
					imm.showSoftInput(editTextFpsOther, 0);
				}
				break;
			case R.id.radiobutton_vsync60:
			case R.id.radiobutton_vsync90:
			case R.id.radiobutton_vsync120:
				editTextVsyncOther.clearFocus();
				imm.hideSoftInputFromWindow(radioGroupVsyncMode.getWindowToken(), 0);
				break;
			case R.id.radiobutton_vsync_other:
				if(editTextVsyncOther.getText().toString().length() == 0) {
					editTextVsyncOther.setFocusable(true);
					editTextVsyncOther.setFocusableInTouchMode(true);
					editTextVsyncOther.requestFocus();
					imm.showSoftInput(editTextVsyncOther, 0);
				}
				break;
			default:
				break;
			}
		}
	};
}
