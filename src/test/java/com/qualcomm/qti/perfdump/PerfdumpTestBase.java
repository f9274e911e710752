package com.qualcomm.qti.perfdump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.function.BooleanSupplier;

import device.Device;

/** The app on a freshly laid out device, with the process-wide state of a new process. */
@RunWith(RobolectricTestRunner.class)
public abstract class PerfdumpTestBase {
    static final ComponentName GAME =
            new ComponentName("com.example.game", "com.example.game.GameActivity");
    static final File PERFDUMP = new File("/sdcard/Perfdump/");
    Application app;
    SharedPreferences prefs;

    @Before
    public void newProcessOnLaidOutDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        CommonUtils.initialized = CommonUtils.isQuicklyGetFrameStatsSupported = false;
        CommonUtils.fpsMode = 60;
        CommonUtils.vsyncMode = 0;
        CommonUtils.enableManualDetect = CommonUtils.enableAutoSaveMode = false;
        CommonUtils.enableTraceDumpMode = CommonUtils.enableAtraceStart = false;
        CommonUtils.isStarting = CommonUtils.isDumping = CommonUtils.isClearing = false;
        CommonUtils.isAtraceFailed = CommonUtils.isStorageLow = false;
        CommonUtils.isExtRequestDone = CommonUtils.iconHidden = CommonUtils.shouldHideIcon = true;
        CommonUtils.enableTop = CommonUtils.enablePs = CommonUtils.enableDumpMeminfo = false;
        CommonUtils.enableLogcat = CommonUtils.enableDumpsys = CommonUtils.enableBugreport = false;
        CommonUtils.enableCatMeminfo = true;
        CommonUtils.enableScreencapFPS = CommonUtils.enableScreencapTrace = false;
        TraceUtils.atraceTagsProperty = "0x506e";
        TraceUtils.ftraceEnabledTags = "sched freq";
        TraceUtils.bufferSize = "2048";
        TraceUtils.traceZip = true;
        File[] dumps = PERFDUMP.listFiles((dir, name) -> name.startsWith(GAME.getPackageName())
                || name.startsWith(app.getPackageName()) || name.startsWith("fps_record"));
        for (int i = 0; dumps != null && i < dumps.length; i++) {
            Device.deleteAll(dumps[i]);
        }
        Device.layOut(app, GAME);
    }

    /** The next app's CrashHandler passes on to the default handler of a new process. */
    @After
    public void endProcess() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    ActivityController<HomeActivity> startHome() {
        return Robolectric.buildActivity(HomeActivity.class).setup();
    }

    /** Flips a home switch as a tap does: nothing while it is locked. */
    static void tap(SwitchPreference mode) {
        mode.performClick((PreferenceScreen) null);
    }

    /** Creates and starts the service that the app started next, as the system would. */
    <T extends Service> T runStartedService(Class<T> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The one dump folder of the package, named package_MM-dd_HH.mm.ss. */
    static File dumpFolder(String packageName) {
        File[] folders = PERFDUMP.listFiles((dir, name) -> name.startsWith(packageName + "_"));
        assertEquals(1, folders.length);
        assertTrue(folders[0].getName().matches(".*_\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d"));
        return folders[0];
    }
}
