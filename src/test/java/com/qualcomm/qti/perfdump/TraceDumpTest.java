package com.qualcomm.qti.perfdump;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.preference.SwitchPreference;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.InflaterInputStream;

import device.Device;

public class TraceDumpTest extends PerfdumpTestBase {
    static final String TRACE = "# tracer: nop\n  <idle>-0 [000] 12.5: sched_switch: prev=swapper\n";

    static void assertAllFree() {
        for (SwitchPreference mode : new SwitchPreference[]{HomeActivity.switchManualMode,
                HomeActivity.switchAutoSaveMode, HomeActivity.switchTraceDumpMode}) {
            assertFalse(mode.isChecked());
            assertTrue(mode.isEnabled());
        }
    }

    @Test
    public void traceDumpModeTracesThenDumpsZippedTraceAndLogsAndRestoresNodes() throws Exception {
        startHome();
        tap(HomeActivity.switchTraceDumpMode);
        runStartedService(TraceDumpService.class);
        assertFalse(HomeActivity.switchManualMode.isEnabled() || HomeActivity.switchAutoSaveMode.isEnabled());
        waitFor(() -> CommonUtils.enableAtraceStart);
        assertEquals("1", Device.readNode("tracing_on"));
        assertEquals("2048", Device.readNode("buffer_size_kb"));
        assertEquals("1", Device.readNode("options/record-tgid"));
        assertEquals("1", Device.readNode("events/sched/sched_switch/enable"));
        assertEquals("1", Device.readNode("events/power/cpu_frequency/enable"));
        assertEquals("0", Device.readNode("events/power/cpu_idle/enable"));
        assertEquals("0x506e", SystemProperties.get("debug.atrace.tags.enableflags"));
        Device.writeNode("trace", TRACE);
        CommonUtils.enableLogcat = true;
        String log = "12-17 00:34:06.000  1000  1000 I Perfdump: dumped\n";
        Device.command("logcat -b all -d", log);

        tap(HomeActivity.switchTraceDumpMode);
        waitFor(() -> !CommonUtils.isDumping && HomeActivity.switchTraceDumpMode.isEnabled());
        File folder = dumpFolder(app.getPackageName());
        byte[] atrace = Files.readAllBytes(new File(folder, "atrace.atrace").toPath());
        assertEquals("TRACE:\n", new String(atrace, 0, 7));
        assertArrayEquals(TRACE.getBytes(), new InflaterInputStream(
                new ByteArrayInputStream(atrace, 7, atrace.length - 7)).readAllBytes());
        assertTrue(Files.readString(new File(folder, "cat_meminfo.txt").toPath()).contains("MemTotal"));
        assertEquals(log, Files.readString(new File(folder, "logcat.txt").toPath()));
        assertEquals("0", Device.readNode("tracing_on"));
        assertEquals("", Device.readNode("trace"));
        assertEquals("1", Device.readNode("buffer_size_kb"));
        assertEquals("0", Device.readNode("events/sched/sched_switch/enable"));
        assertEquals("0", SystemProperties.get("debug.atrace.tags.enableflags"));
        assertAllFree();
    }

    @Test
    public void failedStartStopsJankDetectionClearsTraceAndFreesSwitches() throws Exception {
        startHome();
        // sched_switch answers only when read, so the service is up before the start goes on to
        // tracing_on, a node that cannot be written
        File schedSwitch = new File(Device.TRACE_FOLDER, "events/sched/sched_switch/enable");
        schedSwitch.delete();
        new ProcessBuilder("mkfifo", schedSwitch.getPath()).start().waitFor();
        File tracingOn = new File(Device.TRACE_FOLDER, "tracing_on");
        tracingOn.delete();
        tracingOn.mkdir();
        tap(HomeActivity.switchManualMode);
        TraceDumpService service = runStartedService(TraceDumpService.class);
        assertEquals("1", Files.readString(schedSwitch.toPath()));
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("Start trace error, change buffer size or trace node permission.\n",
                ShadowToast.getTextOfLatestToast());
        assertFalse(CommonUtils.enableManualDetect);
        assertTrue(CommonUtils.isClearing);  // the clear began, and stops at tracing_on too
        assertEquals(JankDetectService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertAllFree();
    }

    @Test
    public void switchChangeIsRefusedWhileDumping() throws Exception {
        startHome();
        tap(HomeActivity.switchManualMode);
        runStartedService(TraceDumpService.class);
        JankDetectService jank = runStartedService(JankDetectService.class);
        waitFor(() -> CommonUtils.enableAtraceStart);
        jank.mCircleProgressBar.dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        tap(HomeActivity.switchManualMode);
        assertEquals("Still in dumping systrace, please wait a moment!", ShadowToast.getTextOfLatestToast());
        assertTrue(HomeActivity.switchManualMode.isChecked() && CommonUtils.enableManualDetect);
        waitFor(() -> !CommonUtils.isDumping);
        jank.onDestroy();
    }

    @Test
    public void lowStorageIsSavedAndRefusesDumpsUntilStorageIsOk() throws Exception {
        startHome();
        app.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CommonUtils.isStorageLow && prefs.getBoolean("isStorageLow", false));
        tap(HomeActivity.switchTraceDumpMode);
        runStartedService(TraceDumpService.class);
        waitFor(() -> CommonUtils.enableAtraceStart);
        tap(HomeActivity.switchTraceDumpMode);
        assertEquals("Fail : Available storage is low!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, PERFDUMP.list((dir, name) -> name.startsWith(app.getPackageName())).length);

        app.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_OK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CommonUtils.isStorageLow || prefs.getBoolean("isStorageLow", true));
    }
}
