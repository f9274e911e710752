package com.qualcomm.qti.perfdump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.Device;
import device.SurfaceFlinger;

public class JankDetectTest extends PerfdumpTestBase {
    static final long FRAME = 16_666_667L;

    /** Five frames from now at 60 Hz, the last after a gap of three frames: one jank. */
    static void feedFiveFramesOneJank() {
        long now = System.nanoTime();
        SurfaceFlinger.feed(GAME.getClassName(),
                now + FRAME, now + 2 * FRAME, now + 3 * FRAME, now + 4 * FRAME, now + 7 * FRAME);
    }

    List<View> overlays() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        return windows.getViews();
    }

    @Test
    public void manualModeShowsFpsAndJanksAndCircleClickDumpsWhileTracingGoesOn() throws Exception {
        startHome();
        long before = System.nanoTime();   // history with a jank, presented before detection began
        SurfaceFlinger.feed(GAME.getClassName(), before - 9 * FRAME, before - 5 * FRAME, before);
        tap(HomeActivity.switchManualMode);
        runStartedService(TraceDumpService.class);
        JankDetectService jank = runStartedService(JankDetectService.class);
        feedFiveFramesOneJank();
        assertTrue(overlays().contains(jank.mOverlayView));
        waitFor(() -> jank.mTextFps.getText().length() > 0);
        assertEquals(GAME.getClassName() + "\nFPS: 5  Janks: 1", jank.mTextFps.getText().toString());

        waitFor(() -> CommonUtils.enableAtraceStart);
        Device.writeNode("trace", "manual trace\n");
        jank.mCircleProgressBar.dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> !CommonUtils.isDumping);
        assertTrue(new File(dumpFolder(GAME.getPackageName()), "atrace.atrace").length() > 7);
        assertTrue(CommonUtils.enableAtraceStart);
        assertEquals("1", Device.readNode("tracing_on"));

        tap(HomeActivity.switchManualMode);
        assertEquals(JankDetectService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        jank.onDestroy();
        assertFalse(overlays().contains(jank.mOverlayView));
        waitFor(() -> HomeActivity.switchManualMode.isEnabled());
        assertEquals("0", Device.readNode("tracing_on"));
    }

    @Test
    public void autoSaveModeRecordsEachSecondAndDumpsWhenJanksReachThreshold() throws Exception {
        prefs.edit().putBoolean("enableAutoDumpTrace", true).putInt("autoDumpJankThreshold", 1).apply();
        startHome();
        tap(HomeActivity.switchAutoSaveMode);
        runStartedService(TraceDumpService.class);
        JankDetectService jank = runStartedService(JankDetectService.class);
        feedFiveFramesOneJank();
        waitFor(() -> PERFDUMP.list((dir, name) -> name.startsWith(GAME.getPackageName())).length == 1
                && !CommonUtils.isDumping);
        assertTrue(new File(dumpFolder(GAME.getPackageName()), "atrace.atrace").exists());
        File record = new File(jank.fpsRecordPath + ".txt");
        waitFor(() -> record.exists() && lines(record).size() >= 2);
        jank.onDestroy();
        List<String> seconds = lines(record);
        assertTrue(seconds.get(0).endsWith(" " + GAME.getClassName() + " FPS:5 Janks:1"));
        assertTrue(seconds.get(1).endsWith(" FPS:0 Janks:0"));
    }

    static List<String> lines(File file) {
        try {
            return Files.readAllLines(file.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void jankIsAGapLongerThanOneFramePlusHalfAVsync() {
        CommonUtils.vsyncMode = 120;   // limit 16666666 + 4166666 ns
        assertEquals(0, JankDetectService.countJanks(new ArrayList<>(Arrays.asList(0L, 20_833_332L))));
        assertEquals(1, JankDetectService.countJanks(new ArrayList<>(Arrays.asList(0L, 20_833_333L))));
        CommonUtils.vsyncMode = 0;     // not known yet: fpsMode stands for it, 16666666 + 8333333 ns
        assertEquals(0, JankDetectService.countJanks(new ArrayList<>(Arrays.asList(0L, 24_999_999L))));
        assertEquals(1, JankDetectService.countJanks(new ArrayList<>(Arrays.asList(0L, 25_000_000L))));
    }
}
