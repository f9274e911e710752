/*
 * Stands in for the device that the app runs on under Robolectric. It lays out the state the
 * app reads from a phone: the foreground task that ActivityManager reports, the SurfaceFlinger
 * frames, what the stand-ins for the device's programs (stubs/bin/device-command) print, and a
 * folder laid out like the kernel's trace folder, at which TraceUtils is pointed.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.qualcomm.qti.perfdump.TraceUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

public class Device {
    public static final File DIR = new File(System.getenv().getOrDefault("PERFDUMP_DEVICE",
            "/tmp/perfdump-device"));
    public static final File TRACE_FOLDER = new File(DIR, "tracing");

    /** The trace folder's nodes with their values at boot; tags with no events here are absent. */
    private static final String[] TRACE_NODES = {
            "tracing_on", "0", "trace", "", "trace_marker", "", "buffer_size_kb", "1",
            "options/overwrite", "1", "options/print-tgid", "0", "options/record-tgid", "0",
            "events/sched/sched_switch/enable", "0", "events/sched/sched_wakeup/enable", "0",
            "events/sched/sched_waking/enable", "0", "events/cgroup/enable", "0",
            "events/power/cpu_frequency/enable", "0", "events/power/clock_set_rate/enable", "0",
            "events/power/cpu_idle/enable", "0", "events/binder/binder_transaction/enable", "0",
            "events/sync/enable", "0", "events/workqueue/enable", "0", "events/irq/enable", "0",
            "events/block/block_rq_issue/enable", "0", "events/kgsl/enable", "0"};

    /** A 60 Hz phone with the given activity in front, no frames yet and an idle trace folder. */
    public static void layOut(Context context, ComponentName foreground) throws IOException {
        deleteAll(DIR);
        DIR.mkdirs();
        setForeground(context, foreground);
        SurfaceFlinger.clear();
        command("dumpsys SurfaceFlinger --dispsync", "mPeriod: 16666666 (60.00 fps; skipCount=0)\n");
        command("dumpsys SurfaceFlinger --list", foreground.flattenToString() + "#0\n");
        for (int i = 0; i < TRACE_NODES.length; i += 2) {
            writeNode(TRACE_NODES[i], TRACE_NODES[i + 1]);
        }
        try {
            Field traceFolder = TraceUtils.class.getDeclaredField("traceFolder");
            traceFolder.setAccessible(true);
            traceFolder.set(null, TRACE_FOLDER.getPath() + "/");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setForeground(Context context, ComponentName activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity;
        shadowOf(context.getSystemService(ActivityManager.class))
                .setTasks(Collections.singletonList(task));
    }

    /** What the stand-in for the device's program prints for this command line. */
    public static void command(String commandLine, String output) throws IOException {
        Files.writeString(new File(DIR, commandLine.replace(' ', '_').replace('/', '_')).toPath(), output);
    }

    public static void writeNode(String node, String value) throws IOException {
        File file = new File(TRACE_FOLDER, node);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), value);
    }

    public static String readNode(String node) throws IOException {
        return Files.readString(new File(TRACE_FOLDER, node).toPath());
    }

    public static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
