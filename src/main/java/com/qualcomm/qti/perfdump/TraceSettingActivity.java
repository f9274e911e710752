package com.qualcomm.qti.perfdump;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Picks the atrace and ftrace tags, the buffer size and the zip flag. It saves them to TraceUtils
 * and the default preferences.
 */
public class TraceSettingActivity extends Activity {

    /**
     * Checkboxes 0..19 are atrace tags. Index i from 20 up maps to ftraceTagArray[i - 20].
     */
    final int ATRACE_TAG_COUNT = 20;
    // tags from this index on are only enabled when the kernel supports them.
    final int DEFAULT_SUPPORT_COUNT = 27;
    String bufferSize;
    String[] ftraceTagArray = {"sched", "freq", "idle", "load", "memreclaim",
            "binder_driver", "binder_lock","sync", "workq", "regulators", "pagecache",
            "irq","disk","mdss","sde","kgsl","i2c","mmc","raw_syscalls","fence"};
    /**
     * Equals ATRACE_TAG_COUNT plus ftraceTagArray.length (20 + 20). Bit i of checkBoxTag mirrors
     * checkbox i, so this must stay under 64.
     */
    final int TAG_COUNT = 40;
    CheckBox[] checkBoxArray = new CheckBox[TAG_COUNT];
    CheckBox checkBoxTraceZip;
    EditText editText;
    private long checkBoxTag = 0L;
    boolean traceZip = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trace_setting);

        //atrace tags
        checkBoxArray[0] = (CheckBox) findViewById(R.id.checkbox_gfx);
        checkBoxArray[1] = (CheckBox) findViewById(R.id.checkbox_input);
        checkBoxArray[2] = (CheckBox) findViewById(R.id.checkbox_view);
        checkBoxArray[3] = (CheckBox) findViewById(R.id.checkbox_webview);
        checkBoxArray[4] = (CheckBox) findViewById(R.id.checkbox_wm);
        checkBoxArray[5] = (CheckBox) findViewById(R.id.checkbox_am);
        checkBoxArray[6] = (CheckBox) findViewById(R.id.checkbox_sm);
        checkBoxArray[7] = (CheckBox) findViewById(R.id.checkbox_audio);
        checkBoxArray[8] = (CheckBox) findViewById(R.id.checkbox_video);
        checkBoxArray[9] = (CheckBox) findViewById(R.id.checkbox_camera);
        checkBoxArray[10] = (CheckBox) findViewById(R.id.checkbox_hal);
        checkBoxArray[11] = (CheckBox) findViewById(R.id.checkbox_app);
        checkBoxArray[12] = (CheckBox) findViewById(R.id.checkbox_res);
        checkBoxArray[13] = (CheckBox) findViewById(R.id.checkbox_dalvik);
        checkBoxArray[14] = (CheckBox) findViewById(R.id.checkbox_rs);
        checkBoxArray[15] = (CheckBox) findViewById(R.id.checkbox_bionic);
        checkBoxArray[16] = (CheckBox) findViewById(R.id.checkbox_power);
        checkBoxArray[17] = (CheckBox) findViewById(R.id.checkbox_pm);
        checkBoxArray[18] = (CheckBox) findViewById(R.id.checkbox_ss);
        checkBoxArray[19] = (CheckBox) findViewById(R.id.checkbox_database);
        //other ftrace tags.
        checkBoxArray[20] = (CheckBox) findViewById(R.id.checkbox_sched);
        checkBoxArray[21] = (CheckBox) findViewById(R.id.checkbox_freq);
        checkBoxArray[22] = (CheckBox) findViewById(R.id.checkbox_idle);
        checkBoxArray[23] = (CheckBox) findViewById(R.id.checkbox_load);
        checkBoxArray[24] = (CheckBox) findViewById(R.id.checkbox_memreclaim);
        checkBoxArray[25] = (CheckBox) findViewById(R.id.checkbox_binder_driver);
        checkBoxArray[26] = (CheckBox) findViewById(R.id.checkbox_binder_lock);

        checkBoxArray[27] = (CheckBox) findViewById(R.id.checkbox_sync);
        checkBoxArray[28] = (CheckBox) findViewById(R.id.checkbox_workq);
        checkBoxArray[29] = (CheckBox) findViewById(R.id.checkbox_regulators);
        checkBoxArray[30] = (CheckBox) findViewById(R.id.checkbox_pagecache);
        checkBoxArray[31] = (CheckBox) findViewById(R.id.checkbox_irq);
        checkBoxArray[32] = (CheckBox) findViewById(R.id.checkbox_disk);
        checkBoxArray[33] = (CheckBox) findViewById(R.id.checkbox_mdss);
        checkBoxArray[34] = (CheckBox) findViewById(R.id.checkbox_sde);
        checkBoxArray[35] = (CheckBox) findViewById(R.id.checkbox_kgsl);
        checkBoxArray[36] = (CheckBox) findViewById(R.id.checkbox_i2c);
        checkBoxArray[37] = (CheckBox) findViewById(R.id.checkbox_mmc);
        checkBoxArray[38] = (CheckBox) findViewById(R.id.checkbox_raw_syscalls);
        checkBoxArray[39] = (CheckBox) findViewById(R.id.checkbox_fence);

        checkBoxTraceZip = (CheckBox) findViewById(R.id.checkbox_tracezip);
        editText = (EditText) findViewById(R.id.buffer_size);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // This default mask applies only until a first successful save.
        checkBoxTag = sharedPreferences.getLong("checkBoxTag", 137373751L);
        // disable unsupported ftrace tags.
        for (int i = 0; i < TAG_COUNT; i++) {
            // Indices 20..26 are always enabled. From 27 on, the kernel is asked by name, e.g. i =
            // 27 checks "sync". A disabled box stays unchecked, so its saved bit is dropped on the
            // next save.
            if (i >= DEFAULT_SUPPORT_COUNT && !TraceUtils
                    .canFtraceEventEnabled(ftraceTagArray[i-ATRACE_TAG_COUNT])) {
                checkBoxArray[i].setEnabled(false);
                continue;
            }
            if ((checkBoxTag & (1L << i)) != 0) {
                checkBoxArray[i].setChecked(true);
            }
        }
        traceZip = sharedPreferences.getBoolean("traceZip", true);
        checkBoxTraceZip.setChecked(traceZip);
        bufferSize = sharedPreferences.getString("bufferSize", "2048");
        editText.setText(bufferSize);

        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.action_trace_setting);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The hint shows on every open until a save stores isNewUser = false.
        if (sharedPreferences.getBoolean("isNewUser", true)) {
            String firstTraceHelper = "Some tags are disabled. Get info from Perfdump user guide.";
            Toast.makeText(this, firstTraceHelper, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        // The hidden-icon state is restored on every resume. Saving or going home sets it back to
        // false.
        CommonUtils.shouldHideIcon = CommonUtils.iconHidden;
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_trace_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save_trace_setting:
                // Both masks are rebuilt from scratch from the current checkboxes.
                checkBoxTag = 0;
                long atraceEnableMask = 0L;
                ArrayList<String> tags = new ArrayList<>();
                for (int i = 0; i < TAG_COUNT; i++) {
                    if (checkBoxArray[i].isChecked()) {
                        if (i < ATRACE_TAG_COUNT) {
                            // Atrace uses bit i + 1 while checkBoxTag uses bit i. With gfx and
                            // input checked, the atrace mask is 0x6 and checkBoxTag is 0x3.
                            atraceEnableMask |= (2L << i);
                        } else {
                            // Ftrace tags are passed by name and later joined with spaces.
                            tags.add(ftraceTagArray[i-ATRACE_TAG_COUNT]);
                        }
                        checkBoxTag |= (1L << i);
                    }
                }
                traceZip = checkBoxTraceZip.isChecked();
                bufferSize = editText.getText().toString();
                // An empty field returns before parsing. Nothing is saved and the screen stays
                // open.
                if (bufferSize.length() == 0) {
                    Toast.makeText(this, "Trace buffer size can't be null!", Toast.LENGTH_LONG).show();
                    return true;
                }
                int bufferSizeint;
                try {
                    bufferSizeint = Integer.parseInt(bufferSize);
                } catch (NumberFormatException e) {
                    // out of int range or not a number, reported as an improper value below
                    bufferSizeint = -1;
                }
                // Accepted range is 100..999999 inclusive. The text is stored as typed, so "0100"
                // passes and is saved as "0100".
                if (!(bufferSizeint >= 100 && bufferSizeint<= 999999)) {
                    Toast.makeText(this, "The value is not proper for trace buffer size!", Toast.LENGTH_LONG).show();
                    return true;
                }
                // At least one tag must be checked. A selection of only ftrace tags still saves,
                // with atraceTagsProperty "0x0".
                if (checkBoxTag != 0) {
                    // TraceUtils is updated first, so the new settings take effect before the
                    // asynchronous apply() writes them.
                    TraceUtils.atraceTagsProperty = String.format("0x%x", atraceEnableMask);
                    TraceUtils.ftraceEnabledTags = TextUtils.join(" ", tags);
                    TraceUtils.traceZip = traceZip;
                    TraceUtils.bufferSize = bufferSize;
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong("checkBoxTag", checkBoxTag);
                    editor.putString("atraceTag", TraceUtils.atraceTagsProperty);
                    editor.putString("ftraceTag", TraceUtils.ftraceEnabledTags);
                    editor.putBoolean("traceZip", TraceUtils.traceZip);
                    editor.putString("bufferSize", TraceUtils.bufferSize);
                    editor.putBoolean("isNewUser", false);
                    editor.apply();
                    CommonUtils.shouldHideIcon = false;
                    finish();
                } else {
                    Toast.makeText(this, "Can't save for no tag selected!", Toast.LENGTH_LONG).show();
                }
                return true;
            case android.R.id.home:
                CommonUtils.shouldHideIcon= false;
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
