/*
 * Hosts the main screen, where the user picks one of three mutually exclusive capture modes
 * (manual detect, auto-save, trace dump) through switches in PrefsFragment. onCreate copies saved
 * preferences into static fields of TraceUtils and CommonUtils, runs a platform check and a
 * first-run prompt, and does one-time setup per process. The three switches are static fields
 * assigned by PrefsFragment.onCreate and read by onResume and MainBroadcastReceiver, so the
 * fragment must be created before those run. Toggling a switch starts or stops JankDetectService
 * and TraceDumpService and drives atrace through CommonUtils. Broadcasts received while the
 * activity is resumed uncheck and re-enable the switches.
 */
package com.qualcomm.qti.perfdump;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HomeActivity extends Activity {
    /**
     * Registered in onResume and unregistered in onPause; null means not currently registered,
     * which keeps the two calls paired.
     */
    MainBroadcastReceiver mReceiver = null;
    /**
     * Static so MainBroadcastReceiver and onResume can reach the switches that
     * PrefsFragment.onCreate looks up; they stay null until that fragment has been created.
     */
    static SwitchPreference switchManualMode;
    static SwitchPreference switchAutoSaveMode;
    static SwitchPreference switchTraceDumpMode;
    /**
     * Colors parsed in onCreate from the string form of the color resources and kept statically.
     */
    static int GREEN;
    static int RED;
    static int GRAY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        GREEN = Color.parseColor(this.getResources().getString(R.color.green));
        RED = Color.parseColor(this.getResources().getString(R.color.red));
        GRAY = Color.parseColor(this.getResources().getString(R.color.gray));
        // Each setting below is copied into a static field on every onCreate; the second argument
        // is the value used when the key has never been saved, for example bufferSize falls back
        // to "2048" and fpsMode to 60.
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        TraceUtils.atraceTagsProperty = sharedPreferences.
                getString("atraceTag", "0x506e");
        TraceUtils.ftraceEnabledTags = sharedPreferences.
                getString("ftraceTag", "sched freq");
        TraceUtils.traceZip = sharedPreferences.
                getBoolean("traceZip", true);
        TraceUtils.bufferSize = sharedPreferences.
                getString("bufferSize", "2048");
        CommonUtils.enableScreencapFPS = sharedPreferences.
                getBoolean("enableScreencapFPS", false);
        CommonUtils.enableScreencapTrace = sharedPreferences.
                getBoolean("enableScreencapTrace", true);
        CommonUtils.enableTop = sharedPreferences.
                getBoolean("enableTop", false);
        CommonUtils.enablePs = sharedPreferences.
                getBoolean("enablePs", false);
        CommonUtils.enableCatMeminfo = sharedPreferences.
                getBoolean("enableCatMeminfo", true);
        CommonUtils.enableDumpMeminfo = sharedPreferences.
                getBoolean("enableDumpMeminfo", false);
        CommonUtils.enableLogcat = sharedPreferences.
                getBoolean("enableLogcat", false);
        CommonUtils.enableDumpsys = sharedPreferences.
                getBoolean("enableDumpsys", false);
        CommonUtils.enableBugreport = sharedPreferences.
                getBoolean("enableBugreport", false);
        CommonUtils.isStorageLow = sharedPreferences.
                getBoolean("isStorageLow", false);
        CommonUtils.iconHidden = sharedPreferences.
                getBoolean("iconHidden", true);
        CommonUtils.fpsMode = sharedPreferences.
                getInt("fpsMode", 60);
        CommonUtils.vsyncMode = sharedPreferences.
                getInt("vsyncMode", 0);
        boolean isNewUser = sharedPreferences.
                getBoolean("isNewUser", true);
        // Compared below with today's date in MMdd form to decide whether the platform error
        // dialog is skipped.
        String tmpToken = sharedPreferences.
                getString("tmpToken", "");

        // Shows the Up affordance; selecting it reaches the android.R.id.home case in
        // onOptionsItemSelected, which finishes the activity.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        boolean isNonQualPlatform = !CommonUtils.getInstance().platformCheck();
        if (isNonQualPlatform) {
            SimpleDateFormat mDateFormat = new SimpleDateFormat("MMdd");
            String date = mDateFormat.format(new Date());
            // The error is skipped only when the stored token equals today's date: on 5 March the
            // date is "0305", so a tmpToken of "0305" suppresses the dialog for that day only.
            if (!date.equals(tmpToken)) {
                String errorMsg = "Error: Perfdump can't work in non-qti platform!";
                AlertDialog errorDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setMessage(errorMsg)
                        .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                            }
                        }).create();
                // Not cancelable, so back or outside taps cannot dismiss it; the only way out is
                // Close, which ends the whole process with System.exit(0).
                errorDialog.setCancelable(false);
                errorDialog.show();
            }
        }

        if (isNewUser) {
            String notice = "Systrace setting has not been configured. Configure it now.";
            AlertDialog noticeDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setMessage(notice)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cleared before opening another activity of the app, as
                            // onOptionsItemSelected also does; onResume restores it from
                            // CommonUtils.iconHidden.
                            CommonUtils.shouldHideIcon = false;
                            Intent it = new Intent();
                            it.setClass(HomeActivity.this, TraceSettingActivity.class);
                            HomeActivity.this.startActivity(it);
                        }
                    }).create();
            noticeDialog.setCancelable(false);
            noticeDialog.show();
        }

        // A vsyncMode of 0, which is also the default when unset, triggers the hardware vsync
        // check on every onCreate.
        if (CommonUtils.vsyncMode == 0) {
            CommonUtils.getInstance().checkHwVsync(this);
        }

        // CommonUtils.initialized is static, so the notification channel, output directory and
        // frame-stats setup run once per process even if the activity is recreated.
        if (!CommonUtils.initialized) {
            CommonUtils.getInstance().setupNotificationChannel(this);

            // The output directory is created only when absent; mkdirs also creates any missing
            // parent directories.
            File dirFile = new File("/sdcard/Perfdump/");
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            CommonUtils.getInstance().getFrameStatsQuickly(this);
            CommonUtils.initialized = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When no mode is active, all three switches are reset to unchecked and enabled, undoing a
        // switch left disabled by onPreferenceChange while its mode was shutting down. This
        // dereferences the static switches, so PrefsFragment must already have run onCreate.
        if (!CommonUtils.enableTraceDumpMode && !CommonUtils.enableManualDetect
                && !CommonUtils.enableAutoSaveMode) {
            switchManualMode.setChecked(false);
            switchManualMode.setEnabled(true);
            switchAutoSaveMode.setChecked(false);
            switchAutoSaveMode.setEnabled(true);
            switchTraceDumpMode.setChecked(false);
            switchTraceDumpMode.setEnabled(true);
        }
        // The receiver is registered only while resumed, so broadcasts sent while paused are
        // missed here; the re-sync above covers that gap.
        if (mReceiver == null) {
            mReceiver = new MainBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.perfdump.action.START_ERROR");
            intentFilter.addAction("android.perfdump.action.DUMP_FINISH");
            intentFilter.addAction("android.perfdump.action.CLEAR_FINISH");
            registerReceiver(mReceiver, intentFilter);
        }
        // Restores the hide-icon flag that menu and dialog launches cleared, using the value
        // loaded from iconHidden in onCreate.
        CommonUtils.shouldHideIcon = CommonUtils.iconHidden;
    }

    public class MainBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "android.perfdump.action.START_ERROR":
                // START_ERROR and CLEAR_FINISH reset every switch to unchecked and enabled
                // regardless of which mode was on, letting the user pick a mode again.
                case "android.perfdump.action.CLEAR_FINISH":
                    switchManualMode.setChecked(false);
                    switchManualMode.setEnabled(true);
                    switchAutoSaveMode.setChecked(false);
                    switchAutoSaveMode.setEnabled(true);
                    switchTraceDumpMode.setChecked(false);
                    switchTraceDumpMode.setEnabled(true);
                    break;
                case "android.perfdump.action.DUMP_FINISH":
                    // After a dump, the switches are reset only when neither manual detect nor
                    // auto-save is active, so those modes keep their checked switch across dumps.
                    if (!CommonUtils.enableManualDetect &&
                            !CommonUtils.enableAutoSaveMode) {
                        switchManualMode.setChecked(false);
                        switchManualMode.setEnabled(true);
                        switchAutoSaveMode.setChecked(false);
                        switchAutoSaveMode.setEnabled(true);
                        switchTraceDumpMode.setChecked(false);
                        switchTraceDumpMode.setEnabled(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering and nulling the field here lets onResume register a fresh receiver next
        // time, keeping exactly one registration while resumed.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent it = new Intent();
        Class targetActivity = null;
        // Each settings or about item sets a target and falls through to the shared launch below;
        // home and unknown ids return early without launching anything.
        switch (item.getItemId()) {
            case R.id.action_trace_setting:
                targetActivity = TraceSettingActivity.class;
                break;
            case R.id.action_jank_setting:
                targetActivity = JankSettingActivity.class;
                break;
            case R.id.action_other_log_setting:
                targetActivity = OtherLogSettingActivity.class;
                break;
            case R.id.action_misc_setting:
                targetActivity = MiscSettingActivity.class;
                break;
            case R.id.action_about:
                targetActivity = AboutActivity.class;
                break;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Cleared before every launch from this menu; onResume puts back CommonUtils.iconHidden
        // when the user returns.
        CommonUtils.shouldHideIcon = false;
        it.setClass(this, targetActivity);
        startActivity(it);
        return true;
    }

    /**
     * Owns the three mode switches and keeps at most one mode on by disabling the other two while
     * a mode runs.
     */
    public static class PrefsFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener{

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.main_fragment);
            // These lookups fill the activity's static switch fields; the casts assume
            // main_fragment declares these keys as SwitchPreference.
            switchManualMode = (SwitchPreference) findPreference("switch_manual_mode");
            switchAutoSaveMode = (SwitchPreference) findPreference("switch_auto_save_mode");
            switchTraceDumpMode = (SwitchPreference) findPreference("switch_trace_dump_mode");
            switchManualMode.setOnPreferenceChangeListener(this);
            switchAutoSaveMode.setOnPreferenceChangeListener(this);
            switchTraceDumpMode.setOnPreferenceChangeListener(this);

            // Rebuilds the switches from the static mode flags with priority manual, then
            // auto-save, then trace dump; only the first true flag is shown checked and the other
            // two switches are disabled.
            if (CommonUtils.enableManualDetect) {
                switchAutoSaveMode.setEnabled(false);
                switchTraceDumpMode.setEnabled(false);
                switchManualMode.setChecked(true);
            } else if (CommonUtils.enableAutoSaveMode) {
                switchManualMode.setEnabled(false);
                switchTraceDumpMode.setEnabled(false);
                switchAutoSaveMode.setChecked(true);
            } else if (CommonUtils.enableTraceDumpMode) {
                switchManualMode.setEnabled(false);
                switchAutoSaveMode.setEnabled(false);
                switchTraceDumpMode.setChecked(true);
            } else {
                switchManualMode.setChecked(false);
                switchAutoSaveMode.setChecked(false);
                switchTraceDumpMode.setChecked(false);
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Returning false rejects the change, so the switch keeps its current state while a
            // dump is running.
            if (CommonUtils.isDumping) {
                Toast.makeText(this.getActivity(), "Still in dumping systrace, please wait a moment!",
                        Toast.LENGTH_LONG).show();
                return false;
            }
            Context context = this.getActivity();
            Intent intentJDS = new Intent(context, JankDetectService.class);
            Intent intentTDS = new Intent(context, TraceDumpService.class);
            switch (preference.getKey()) {
                case "switch_manual_mode":
                    // isChecked() still holds the old value because this listener runs before the
                    // new value is stored, so true here means the user is turning manual mode off.
                    if (switchManualMode.isChecked()) {
                        CommonUtils.enableManualDetect = false;
                        // The switch being turned off is disabled rather than re-enabled; it
                        // becomes usable again through onResume or a START_ERROR or CLEAR_FINISH
                        // broadcast.
                        switchManualMode.setEnabled(false);
                        context.stopService(intentJDS);
                        context.stopService(intentTDS);
                        CommonUtils.getInstance().atraceClear(context);
                    } else {
                        // Turning on: the other two switches are disabled, the flag is set, then
                        // TraceDumpService, JankDetectService and atrace are started in that
                        // order.
                        switchAutoSaveMode.setEnabled(false);
                        switchTraceDumpMode.setEnabled(false);
                        CommonUtils.enableManualDetect = true;
                        context.startService(intentTDS);
                        context.startService(intentJDS);
                        CommonUtils.getInstance().atraceStart(context);
                    }
                    break;
                case "switch_auto_save_mode":
                    // Mirrors manual mode: switching off stops both services and clears atrace,
                    // and switching on disables the other two switches first.
                    if (switchAutoSaveMode.isChecked()) {
                        CommonUtils.enableAutoSaveMode = false;
                        switchAutoSaveMode.setEnabled(false);
                        context.stopService(intentJDS);
                        context.stopService(intentTDS);
                        CommonUtils.getInstance().atraceClear(context);
                    } else {
                        switchManualMode.setEnabled(false);
                        switchTraceDumpMode.setEnabled(false);
                        CommonUtils.enableAutoSaveMode = true;
                        context.startService(intentTDS);
                        context.startService(intentJDS);
                        CommonUtils.getInstance().atraceStart(context);
                    }
                    break;
                case "switch_trace_dump_mode":
                    // Trace dump mode uses only TraceDumpService: switching off stops atrace with
                    // argument 0 and then the service, and JankDetectService is neither started
                    // nor stopped.
                    if (switchTraceDumpMode.isChecked()) {
                        CommonUtils.enableTraceDumpMode = false;
                        switchTraceDumpMode.setEnabled(false);
                        CommonUtils.getInstance().atraceStop(context, 0);
                        context.stopService(intentTDS);
                    } else {
                        switchManualMode.setEnabled(false);
                        switchAutoSaveMode.setEnabled(false);
                        CommonUtils.enableTraceDumpMode = true;
                        context.startService(intentTDS);
                        CommonUtils.getInstance().atraceStart(context);
                    }
                    break;
                default:
                    break;
            }
            // Returning true lets the SwitchPreference store and show the new checked state.
            return true;
        }
    }
}
