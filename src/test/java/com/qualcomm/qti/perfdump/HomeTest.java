package com.qualcomm.qti.perfdump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.SwitchPreference;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import device.Device;

public class HomeTest extends PerfdumpTestBase {

    @Test
    public void launchShowsChecksSwitchesAndRunsFirstSetup() throws Exception {
        Device.command("dumpsys SurfaceFlinger --dispsync", "mPeriod: 10928961 (91.50 fps; skipCount=0)\n");
        startHome();

        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        assertEquals("Error: Perfdump can't work in non-qti platform!",
                shadowOf((AlertDialog) dialogs.get(0)).getMessage());
        AlertDialog notice = (AlertDialog) dialogs.get(1);
        assertEquals("Systrace setting has not been configured. Configure it now.",
                shadowOf(notice).getMessage());
        for (SwitchPreference mode : new SwitchPreference[]{HomeActivity.switchManualMode,
                HomeActivity.switchAutoSaveMode, HomeActivity.switchTraceDumpMode}) {
            assertFalse(mode.isChecked());
            assertTrue(mode.isEnabled());
        }
        assertEquals(90, CommonUtils.vsyncMode);
        assertEquals(90, prefs.getInt("vsyncMode", 0));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("Perfdump_1"));
        assertTrue(PERFDUMP.isDirectory());
        assertTrue(CommonUtils.isQuicklyGetFrameStatsSupported);

        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TraceSettingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vsyncRateOutsideTheKnownModesIsKeptAsOther() throws Exception {
        Device.command("dumpsys SurfaceFlinger --dispsync", "mPeriod: 13333333 (75.00 fps; skipCount=0)\n");
        CommonUtils.getInstance().checkHwVsync(app);
        assertEquals(75, CommonUtils.vsyncMode);
        assertEquals(75, prefs.getInt("otherVsyncMode", 0));
    }

    @Test
    public void aboutFromHomeMenuShowsTitleAndVersion() {
        HomeActivity home = startHome().get();
        shadowOf(home).clickMenuItem(R.id.action_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.text_version)).getText());
        assertEquals("About", about.getActionBar().getTitle());
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void pausedScreenHidesIconUnlessItOpensItsOwnSettings() {
        ActivityController<HomeActivity> home = startHome();
        PackageManager pm = app.getPackageManager();
        ComponentName homeComponent = new ComponentName(app, HomeActivity.class);
        home.pause();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(homeComponent));
        home.resume();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(homeComponent));
        shadowOf(home.get()).clickMenuItem(R.id.action_misc_setting);
        home.pause();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(homeComponent));
    }

    @Test
    public void uncaughtExceptionWritesCrashLog() throws Exception {
        File crashLogs = new File(PERFDUMP, "crash_log");
        Device.deleteAll(crashLogs);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash for the log");
        });
        thread.start();
        thread.join();
        File[] logs = crashLogs.listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("crash_\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.log"));
        assertTrue(Files.readString(logs[0].toPath()).contains("crash for the log"));
    }
}
