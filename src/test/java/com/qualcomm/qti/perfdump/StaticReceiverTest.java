package com.qualcomm.qti.perfdump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import device.Device;

public class StaticReceiverTest extends PerfdumpTestBase {

    /** Delivers the broadcast as the system does, to the receivers that the manifest names for it. */
    void send(Intent intent) throws Exception {
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name)
                    .getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
    }

    /** Sends the request as another app would and waits until ExtRequestService carried it out. */
    void request(Intent intent) throws Exception {
        send(intent);
        ExtRequestService service = runStartedService(ExtRequestService.class);
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        assertTrue(CommonUtils.isExtRequestDone);
    }

    @Test
    public void secretCodeOpensHomeAndShowsHiddenIcon() throws Exception {
        ComponentName home = new ComponentName(app, HomeActivity.class);
        PackageManager pm = app.getPackageManager();
        pm.setComponentEnabledSetting(home, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        String secretCode = "android.provider.Telephony.SECRET_CODE";
        send(new Intent(secretCode, Uri.parse("android_secret_code://12345678")));
        assertNull(shadowOf(app).getNextStartedActivity());

        send(new Intent(secretCode, Uri.parse("android_secret_code://73733867")));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).create().get();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(home));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void externalStartThenDumpWritesTheTrace() throws Exception {
        TraceUtils.traceZip = false;
        request(new Intent("android.perfdump.action.EXT_START_TRACE"));
        assertTrue(CommonUtils.enableTraceDumpMode && CommonUtils.enableAtraceStart);
        assertEquals(TraceDumpService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("1", Device.readNode("tracing_on"));
        Device.writeNode("trace", "external trace\n");

        request(new Intent("android.perfdump.action.EXT_DUMP_TRACE"));
        assertFalse(CommonUtils.enableTraceDumpMode);
        assertEquals("external trace\n", Files.readString(
                new File(dumpFolder(app.getPackageName()), "systrace.txt").toPath()));
        assertEquals("0", Device.readNode("tracing_on"));
    }

    @Test
    public void externalShellRequestRunsItsCommandAndNothingWithoutOne() throws Exception {
        File out = new File(Device.DIR, "shell.txt");
        Intent shell = new Intent("android.perfdump.action.EXT_EXEC_SHELL");
        request(new Intent(shell));
        assertFalse(out.exists());
        request(shell.putExtra("cmd", "echo done > " + out));
        assertEquals("done\n", Files.readString(out.toPath()));
    }
}
