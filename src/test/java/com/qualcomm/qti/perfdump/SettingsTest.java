package com.qualcomm.qti.perfdump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends PerfdumpTestBase {

    @Test
    public void traceSettingsDisableMissingTagsAndSaveMasksSizeAndZip() {
        startHome();
        TraceSettingActivity setting = Robolectric.buildActivity(TraceSettingActivity.class).setup().get();
        assertTrue(setting.checkBoxArray[27].isEnabled());   // sync: the kernel has its events
        assertFalse(setting.checkBoxArray[29].isEnabled());  // regulators: it has none
        for (CheckBox box : setting.checkBoxArray) {
            box.setChecked(false);
        }
        setting.checkBoxArray[0].setChecked(true);   // gfx
        setting.checkBoxArray[1].setChecked(true);   // input
        setting.checkBoxArray[20].setChecked(true);  // sched
        setting.checkBoxArray[27].setChecked(true);  // sync
        setting.checkBoxTraceZip.setChecked(false);
        setting.editText.setText("4096");
        shadowOf(setting).clickMenuItem(R.id.action_save_trace_setting);

        assertEquals("0x6", TraceUtils.atraceTagsProperty);
        assertEquals("sched sync", TraceUtils.ftraceEnabledTags);
        assertEquals("4096", TraceUtils.bufferSize);
        assertFalse(TraceUtils.traceZip);
        assertEquals(0x3L | 1L << 20 | 1L << 27, prefs.getLong("checkBoxTag", 0));
        assertEquals("sched sync", prefs.getString("ftraceTag", ""));
        assertFalse(prefs.getBoolean("traceZip", true));
        assertFalse(prefs.getBoolean("isNewUser", true));
        assertTrue(setting.isFinishing());
    }

    @Test
    public void traceSettingsRefuseEmptyOrOutOfRangeSizeAndNoTag() {
        startHome();
        TraceSettingActivity setting = Robolectric.buildActivity(TraceSettingActivity.class).setup().get();
        String[][] refusals = {
                {"", "Trace buffer size can't be null!"},
                {"99", "The value is not proper for trace buffer size!"},
                {"1000000", "The value is not proper for trace buffer size!"}};
        for (String[] refusal : refusals) {
            setting.editText.setText(refusal[0]);
            shadowOf(setting).clickMenuItem(R.id.action_save_trace_setting);
            assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
        }
        for (CheckBox box : setting.checkBoxArray) {
            box.setChecked(false);
        }
        setting.editText.setText("100");
        shadowOf(setting).clickMenuItem(R.id.action_save_trace_setting);
        assertEquals("Can't save for no tag selected!", ShadowToast.getTextOfLatestToast());
        assertFalse(setting.isFinishing());
        assertTrue(prefs.getBoolean("isNewUser", true));
        assertEquals("2048", TraceUtils.bufferSize);
    }

    @Test
    public void jankSettingsPreviewAlphaAndSaveAll() {
        startHome();
        JankSettingActivity setting = Robolectric.buildActivity(JankSettingActivity.class).setup().get();
        assertTrue(setting.radioButtonVsync60.isChecked());  // found by the vsync check
        setting.radioButtonFps90.setChecked(true);
        setting.radioButtonVsyncOther.setChecked(true);
        setting.editTextVsyncOther.setText("144");
        setting.checkBoxScreencapFPS.setChecked(true);
        setting.checkBoxScreencapTrace.setChecked(false);
        ((SeekBar) setting.findViewById(R.id.seekbar_alpha)).setProgress(70);
        assertEquals(0.7f, setting.layoutOverlayExample.getAlpha(), 0.001f);
        setting.checkBoxAutoDumpTrace.setChecked(true);
        setting.editTextThreshold.setText("3");
        shadowOf(setting).clickMenuItem(R.id.action_save_jank_setting);

        assertEquals(90, CommonUtils.fpsMode);
        assertEquals(144, CommonUtils.vsyncMode);
        assertTrue(CommonUtils.enableScreencapFPS);
        assertFalse(CommonUtils.enableScreencapTrace);
        assertEquals(90, prefs.getInt("fpsMode", 0));
        assertEquals(144, prefs.getInt("otherVsyncMode", 0));
        assertEquals(0.7f, prefs.getFloat("overlayAlpha", 0), 0.001f);
        assertTrue(prefs.getBoolean("enableAutoDumpTrace", false));
        assertEquals(3, prefs.getInt("autoDumpJankThreshold", 0));
        assertTrue(setting.isFinishing());
    }

    @Test
    public void jankSettingsRefuseEmptyThresholdOrOtherValue() {
        startHome();
        JankSettingActivity setting = Robolectric.buildActivity(JankSettingActivity.class).setup().get();
        setting.editTextThreshold.setText("");
        shadowOf(setting).clickMenuItem(R.id.action_save_jank_setting);
        assertEquals("AutoDumpThreshold value can't be null!", ShadowToast.getTextOfLatestToast());
        setting.editTextThreshold.setText("2");
        setting.radioButtonFpsOther.setChecked(true);
        shadowOf(setting).clickMenuItem(R.id.action_save_jank_setting);
        assertEquals("Can't use other fps mode as it's null!", ShadowToast.getTextOfLatestToast());
        setting.radioButtonFps30.setChecked(true);
        setting.radioButtonVsyncOther.setChecked(true);
        shadowOf(setting).clickMenuItem(R.id.action_save_jank_setting);
        assertEquals("Can't use other vsync mode as it's null!", ShadowToast.getTextOfLatestToast());
        assertFalse(setting.isFinishing());
        assertFalse(prefs.contains("fpsMode"));
    }

    @Test
    public void otherLogSettingsSaveTheSevenBoxes() {
        startHome();
        OtherLogSettingActivity setting = Robolectric.buildActivity(OtherLogSettingActivity.class).setup().get();
        assertTrue(setting.checkBoxCatMeminfo.isChecked());
        setting.checkBoxCatMeminfo.setChecked(false);
        setting.checkBoxTop.setChecked(true);
        setting.checkBoxDumpsys.setChecked(true);
        shadowOf(setting).clickMenuItem(R.id.action_save_other_log_setting);
        assertTrue(CommonUtils.enableTop && CommonUtils.enableDumpsys);
        assertFalse(CommonUtils.enableCatMeminfo || CommonUtils.enablePs || CommonUtils.enableLogcat);
        assertTrue(prefs.getBoolean("enableTop", false));
        assertFalse(prefs.getBoolean("enableCatMeminfo", true));
        assertTrue(setting.isFinishing());
    }

    @Test
    public void miscSettingHidesOrShowsTheIconAtOnce() {
        startHome();
        ComponentName home = new ComponentName(app, HomeActivity.class);
        for (boolean hide : new boolean[]{false, true}) {
            MiscSettingActivity setting = Robolectric.buildActivity(MiscSettingActivity.class).setup().get();
            assertEquals(!hide, setting.checkBoxIconHidden.isChecked());
            setting.checkBoxIconHidden.setChecked(hide);
            shadowOf(setting).clickMenuItem(R.id.action_save_misc_setting);
            assertEquals(hide, prefs.getBoolean("iconHidden", !hide));
            assertEquals(hide ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    app.getPackageManager().getComponentEnabledSetting(home));
        }
    }
}
