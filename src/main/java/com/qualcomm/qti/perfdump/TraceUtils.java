/*
 * Drives kernel ftrace and Android atrace capture by writing the tracefs control files and the
 * atrace system properties. setTraceFolder must run first, because every other method builds its
 * paths from the static traceFolder; while it is unset those paths begin with the text "null".
 * traceStart applies the buffer options, publishes the atrace tag and app properties, pokes binder
 * services, enables the ftrace event groups named in ftraceEnabledTags, then turns tracing on and
 * empties the buffer. traceStop reverses this: it turns tracing off, dumps or discards the buffer,
 * disables the same events and properties, and shrinks the buffer. The public static fields are
 * read each time these methods run.
 */
package com.qualcomm.qti.perfdump;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Every member is static, so all callers share one configuration and one tracing directory.
 */
public class TraceUtils {
    /**
     * Each package is published as debug.atrace.app_<index>, starting from index 0, and the list
     * size goes into debug.atrace.app_number.
     */
    private static final List<String> TRACE_APP_LIST = Arrays.asList(
            "com.qualcomm.qti.perfdump"
            );
            
    /**
     * The names from "sched" to "fence" are exactly the keys of EVENT_PATH_MAP; the names before
     * them have no ftrace event files, so setFtraceEvent skips them.
     */
    public static final List<String> ALL_TRACE_TAGS = Arrays.asList(
            "gfx", "input", "view", "webview", "wm", "am", "sm", "audio", "video",
            "camera", "hal", "app", "res", "dalvik", "rs", "bionic", "power", "pm",
            "ss", "database", "sched", "freq", "idle", "load", "memreclaim",
            "binder_driver", "binder_lock", "sync", "workq", "regulators", "pagecache",
            "irq", "disk", "mdss", "sde", "kgsl", "i2c", "mmc", "raw_syscalls", "fence"
            );

    /**
     * Paths are relative to traceFolder, and each names an "enable" file that setFtraceEvent
     * writes with "1" or "0".
     */
    private static final List<String> EVENT_SCHED = Arrays.asList(
            "events/sched/sched_switch/enable",
            "events/sched/sched_wakeup/enable",
            "events/sched/sched_waking/enable",
            "events/sched/sched_blocked_reason/enable",
            "events/sched/sched_cpu_hotplug/enable",
            "events/cgroup/enable"
            );

    /**
     * Lists both the power and clk variants of the clock events; a file this kernel lacks is
     * unwritable, so writeString returns true and the group still counts as enabled.
     */
    private static final List<String> EVENT_FREQ = Arrays.asList(
            "events/power/cpu_frequency/enable",
            "events/power/clock_set_rate/enable",
            "events/power/clock_disable/enable",
            "events/power/clock_enable/enable",
            "events/clk/clk_set_rate/enable",
            "events/clk/clk_disable/enable",
            "events/clk/clk_enable/enable",
            "events/power/cpu_frequency_limits/enable"
            );
    private static final List<String> EVENT_IDLE = Arrays.asList(
            "events/power/cpu_idle/enable"
            );
    private static final List<String> EVENT_LOAD = Arrays.asList(
            "events/cpufreq_interactive/enable",
            "events/sched/sched_get_busy/enable",
            "events/sched/sched_update_task_ravg/enable",
            "events/sched/sched_load_to_gov/enable",
            "events/power/sugov_util_update/enable"
            );
    private static final List<String> EVENT_MEMRECLAIM = Arrays.asList(
            "events/vmscan/mm_vmscan_direct_reclaim_begin/enable",
            "events/vmscan/mm_vmscan_direct_reclaim_end/enable",
            "events/vmscan/mm_vmscan_kswapd_wake/enable",
            "events/vmscan/mm_vmscan_kswapd_sleep/enable",
            "events/lowmemorykiller/enable"
            );
    private static final List<String> EVENT_BINDER_DRIVER = Arrays.asList(
            "events/binder/binder_transaction/enable",
            "events/binder/binder_transaction_received/enable",
            "events/binder/binder_set_priority/enable"
            );
    private static final List<String> EVENT_BINDER_LOCK = Arrays.asList(
            "events/binder/binder_lock/enable",
            "events/binder/binder_locked/enable",
            "events/binder/binder_unlock/enable"
            );
    private static final List<String> EVENT_SYNC = Arrays.asList(
            "events/sync/enable"
            );
    private static final List<String> EVENT_WORKQ = Arrays.asList(
            "events/workqueue/enable"
            );
    private static final List<String> EVENT_REGULATORS = Arrays.asList(
            "events/regulator/enable"
            );
    private static final List<String> EVENT_PAGECACHE = Arrays.asList(
            "events/filemap/enable"
            );
    private static final List<String> EVENT_IRQ = Arrays.asList(
            "events/irq/enable",
            "events/ipi/enable"
            );
    private static final List<String> EVENT_DISK = Arrays.asList(
            "events/block/block_rq_issue/enable",
            "events/block/block_rq_complete/enable",
            "events/f2fs/f2fs_sync_file_enter/enable",
            "events/f2fs/f2fs_sync_file_exit/enable",
            "events/f2fs/f2fs_write_begin/enable",
            "events/f2fs/f2fs_write_end/enable",
            "events/ext4/ext4_da_write_begin/enable",
            "events/ext4/ext4_da_write_end/enable",
            "events/ext4/ext4_sync_file_enter/enable",
            "events/ext4/ext4_sync_file_exit/enable"
            );
    private static final List<String> EVENT_MDSS = Arrays.asList(
            "events/mdss/enable"
            );
    private static final List<String> EVENT_SDE = Arrays.asList(
            "events/sde/enable"
            );
    private static final List<String> EVENT_KGSL = Arrays.asList(
            "events/kgsl/enable"
            );
    private static final List<String> EVENT_I2C = Arrays.asList(
            "events/i2c/enable",
            "events/i2c/i2c_read/enable",
            "events/i2c/i2c_write/enable",
            "events/i2c/i2c_result/enable",
            "events/i2c/i2c_reply/enable",
            "events/i2c/smbus_read/enable",
            "events/i2c/smbus_write/enable",
            "events/i2c/smbus_result/enable",
            "events/i2c/smbus_reply/enable"
            );
    private static final List<String> EVENT_MMC = Arrays.asList(
            "events/mmc/enable"
            );
    private static final List<String> EVENT_RAW_SYSCALLS = Arrays.asList(
            "events/raw_syscalls/enable"
            );
    private static final List<String> EVENT_FENCE = Arrays.asList(
            "events/fence/enable"
            );

    /**
     * Maps a tag name to its enable files; canFtraceEventEnabled probes only the first path of
     * each list, so list order matters.
     */
    private static final Map<String, List<String>> EVENT_PATH_MAP = new HashMap<String, List<String>>() {
        {
            put("sched", EVENT_SCHED);
            put("freq", EVENT_FREQ);
            put("idle", EVENT_IDLE);
            put("load", EVENT_LOAD);
            put("memreclaim", EVENT_MEMRECLAIM);
            put("binder_driver", EVENT_BINDER_DRIVER);
            put("binder_lock", EVENT_BINDER_LOCK);
            put("sync", EVENT_SYNC);
            put("workq", EVENT_WORKQ);
            put("regulators", EVENT_REGULATORS);
            put("pagecache", EVENT_PAGECACHE);
            put("irq", EVENT_IRQ);
            put("disk", EVENT_DISK);
            put("mdss", EVENT_MDSS);
            put("sde", EVENT_SDE);
            put("kgsl", EVENT_KGSL);
            put("i2c", EVENT_I2C);
            put("mmc", EVENT_MMC);
            put("raw_syscalls", EVENT_RAW_SYSCALLS);
            put("fence", EVENT_FENCE);
        }
    };

    /**
     * Null until setTraceFolder runs; always ends in "/" because callers append file names
     * directly.
     */
    private static String traceFolder = null;

    /**
     * Built up by initSocInfo, which appends without resetting, so a second call repeats every
     * entry.
     */
    public static String socInfo = "";

    /**
     * Written verbatim to debug.atrace.tags.enableflags by traceStart.
     */
    public static String atraceTagsProperty = "0x506e";
    /**
     * Space-separated tag names; split(" ") turns double spaces into empty names, which, like
     * unknown names, find no map entry and are skipped.
     */
    public static String ftraceEnabledTags = "sched freq";
    /**
     * Buffer size in KB, applied by traceStart; traceStop replaces it with "1".
     */
    public static String bufferSize = "2048";//kb
    /**
     * Selects compressed "atrace.atrace" or plain "systrace.txt" output in traceDump.
     */
    public static boolean traceZip = true;

    /**
     * Sends SYSPROPS_TRANSACTION to every registered service so it re-reads the atrace properties
     * just set; a failure on one service is ignored and the loop moves on. Returns false only when
     * the service list is null, and both callers ignore the result.
     */
    private static boolean pokeBinderServices() {
        String server_list[] = ServiceManager.listServices();
        if (server_list == null) {
            Log.e("PERFDUMP", "listService return null.");
            return false;
        }

        for (String service : server_list) {
            IBinder obj = ServiceManager.checkService(service);
            if (obj != null) {
                Parcel data = Parcel.obtain();
                try {
                    obj.transact(IBinder.SYSPROPS_TRANSACTION, data, null, 0);
                } catch (Exception ignored) {
                }
                // Recycled after each transaction whether or not transact threw, because the
                // exception is swallowed above.
                data.recycle();
            }
        }
        return true;
    }

    private static boolean pokeHalServices() {
        return true;
    }

    /**
     * Truncates the file and writes value, so writing "" to "trace" empties the ftrace buffer. A
     * missing or read-only file is logged and still returns true; only an IOException during the
     * write gives false, which is the only failure the callers' checks catch.
     */
    public static boolean writeString(String filename, String value) {
        boolean ret = true;
        File file = new File(filename);
        if (!file.canWrite()) {
            Log.w("PERFDUMP", "Can't write " + filename);
            return ret;
        }
        
        FileWriter fw = null;
        BufferedWriter bw = null;
        try {
            fw = new FileWriter(filename, false);
            bw = new BufferedWriter(fw);
            bw.write(value);
            bw.flush();
        } catch (IOException e) {
            ret = false;
            Log.e("PERFDUMP", filename + " write failed: " + e.getMessage());
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Uses the debugfs tracing directory when its trace_marker is writable, and the tracefs mount
     * otherwise; the fallback is not checked for existence.
     */
    public static void setTraceFolder() {
        String traceMarkerFilename = "/sys/kernel/debug/tracing/trace_marker";
        File traceMarkerFile = new File(traceMarkerFilename);
        if (traceMarkerFile.canWrite()) {
            traceFolder = "/sys/kernel/debug/tracing/";
        } else {
            traceFolder = "/sys/kernel/tracing/";
        }
    }

    /**
     * True when the first line of tracing_on contains "1"; an IOException, such as a missing file,
     * gives false.
     */
    public static boolean isTracingOn() {
        try {
            File file = new File(traceFolder + "tracing_on");
            FileInputStream fs = new FileInputStream(file);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fs));
            String value = bufferedReader.readLine();
            bufferedReader.close();
            fs.close();

            if (value.contains("1")) {
                return true;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * Tries /sys/devices/soc0/, then the older system/soc path, and returns with socInfo unchanged
     * if neither exists. For each attribute file present it appends "name:value ", so with machine
     * "X" and soc_id "7" present and revision absent, socInfo gains "machine:X soc_id:7 ".
     */
    public static void initSocInfo() {
        String[] SOC_ARRAY = {"machine", "soc_id", "revision"};
        String SOCPATH = "/sys/devices/soc0/";
        File dirpath = new File(SOCPATH);
        if (!dirpath.exists()) {
            SOCPATH = "/sys/devices/system/soc/soc0/";
            dirpath = new File(SOCPATH);
            if (!dirpath.exists()) {
                return;
            }
        }
        for (int i = 0; i < SOC_ARRAY.length; ++i) {
            File file = new File(SOCPATH + SOC_ARRAY[i]);
            String info = null;
            if (file.exists()) {
                try {
                    FileInputStream fs = new FileInputStream(file);
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fs));
                    info = bufferedReader.readLine().trim();
                    socInfo += (SOC_ARRAY[i] + ":" + info + " ");
                    bufferedReader.close();
                    fs.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The event must be a key of EVENT_PATH_MAP, otherwise get returns null and get(0) throws
     * NullPointerException. Writability of the group's first enable file stands for the whole
     * group.
     */
    public static boolean canFtraceEventEnabled(String event) {
        List<String> eventPaths = EVENT_PATH_MAP.get(event);
        File file = new File(traceFolder + eventPaths.get(0));
        if (file.canWrite()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the flag to every enable file of every selected tag, in tag order. With "sched freq"
     * that is 6 sched writes then 8 freq writes, 14 in total. The first I/O failure returns false
     * and leaves the earlier files already switched.
     */
    public static boolean setFtraceEvent(boolean enable) {
        String flag = enable ? "1" : "0";
        String[] selectedEventArray = ftraceEnabledTags.split(" ");
        for (int i = 0; i < selectedEventArray.length; i++) {
            List<String> eventPaths = EVENT_PATH_MAP.get(selectedEventArray[i]);
            if (eventPaths == null) {
                continue;
            }
            for (int j = 0, len = eventPaths.size(); j < len; ++j) {
                String file = eventPaths.get(j);
                if (!TraceUtils.writeString(traceFolder + file, flag)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Each step returns false on its first failure without undoing earlier steps. Overwrite mode
     * keeps the newest events once the buffer fills. Tags and app names are set before the binder
     * poke so services read the new values. Events are enabled before tracing_on, and the buffer
     * is emptied last, so anything recorded before that point is dropped.
     */
    public static boolean traceStart() {
        // set buffer overwrite
        if (!TraceUtils.writeString(traceFolder + "options/overwrite", "1")) {
            return false;
        }

        // set trace buffer size
        if (!TraceUtils.writeString(traceFolder + "buffer_size_kb", bufferSize)) {
            return false;
        }

        // enable print-tgid option
        if (!TraceUtils.writeString(traceFolder + "options/print-tgid", "1")) {
            return false;
        }
        // enable record-tgid option
        if (!TraceUtils.writeString(traceFolder + "options/record-tgid", "1")) {
            return false;
        }

        // enable android trace tags
        SystemProperties.set("debug.atrace.tags.enableflags", atraceTagsProperty);
        // set traced app list
        int traceAppNumber = TRACE_APP_LIST.size();
        // Indices start at 0 and app_number is written after all entries, matching the list size.
        for (int i = 0; i < traceAppNumber; i++) {
            String packageName = TRACE_APP_LIST.get(i);
            SystemProperties.set("debug.atrace.app_" + i, packageName);
        }
        SystemProperties.set("debug.atrace.app_number", String.valueOf(traceAppNumber));
        TraceUtils.pokeBinderServices();
        TraceUtils.pokeHalServices();

        // enable ftrace event
        if (!TraceUtils.setFtraceEvent(true)) {
            return false;
        }
        /* enable trace */
        if (!TraceUtils.writeString(traceFolder + "tracing_on", "1")) {
            return false;
        }

        // clear buffer
        if (!TraceUtils.writeString(traceFolder + "trace", "")) {
            return false;
        }
        return true;
    }

    /**
     * Copies the kernel trace buffer to outPath in 64 KiB chunks, truncating any existing output
     * file, then empties the buffer and ignores the result of that write. IOException returns
     * false, and the finally block closes whatever is still open.
     */
    public static boolean traceDump(String outPath) {
        FileInputStream fi = null;
        FileOutputStream fo = null;
        try {
            String outFileName;
            if (traceZip) {
                outFileName = "atrace.atrace";
            } else {
                outFileName = "systrace.txt";
            }
            File traceFile = new File(traceFolder + "trace");
            File outFile = new File(outPath + "/" + outFileName);
            if (!outFile.exists()) {
                outFile.createNewFile();
            }

            fi = new FileInputStream(traceFile);
            fo = new FileOutputStream(outFile);
            byte[] tmpBytes = new byte[64 * 1024];
            int length;
            if (traceZip) {
                // The "TRACE:\n" header is written and flushed straight to fo, so it stays
                // uncompressed ahead of the zlib stream.
                fo.write(("TRACE:\n").getBytes());
                fo.flush();
                Deflater deflater = new Deflater();
                DeflaterOutputStream dos = new DeflaterOutputStream(fo, deflater);
                while ((length = fi.read(tmpBytes)) != -1) {
                    dos.write(tmpBytes, 0, length);
                }

                dos.flush();
                // Closing dos also closes fo; the Deflater was passed in explicitly, so dos.close
                // does not end it and end() frees its native memory.
                dos.close();
                deflater.end();
            } else {
                while ((length = fi.read(tmpBytes)) != -1) {
                    fo.write(tmpBytes, 0, length);
                }
                fo.flush();
            }
            fo.close();
            fi.close();

            // clear buffer
            TraceUtils.writeString(traceFolder + "trace", "");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // After an I/O error the streams are still open; closing a closed stream does nothing.
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (fo != null) {
                try {
                    fo.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Tracing goes off first so the buffer stops changing before it is dumped. An empty outPath
     * discards the buffer instead of dumping it, and outPath must not be null. Any failed step
     * returns false and skips the later resets.
     */
    public static boolean traceStop(String outPath) {
        // disable trace
        if (!TraceUtils.writeString(traceFolder + "tracing_on", "0")) {
            return false;
        }

        // dump and clear buffer
        if (outPath.length() != 0) {
            if (!traceDump(outPath)) {
                return false;
            }
        } else {
            // clear buffer
            if (!TraceUtils.writeString(traceFolder + "trace", "")) {
                return false;
            }
        }

        // disable ftrace event
        if (!TraceUtils.setFtraceEvent(false)) {
            return false;
        }

        // disable android trace tags
        SystemProperties.set("debug.atrace.tags.enableflags", "0");
        // app_number is set to an empty string, while the individual debug.atrace.app_<index>
        // values stay as traceStart left them.
        SystemProperties.set("debug.atrace.app_number", "");
        // Runs after the tags are reset to "0" so services see tracing disabled.
        TraceUtils.pokeBinderServices();
        TraceUtils.pokeHalServices();

        // set buffer overwrite
        if (!TraceUtils.writeString(traceFolder + "options/overwrite", "1")) {
            return false;
        }

        // set trace buffer size to minimal value
        if (!TraceUtils.writeString(traceFolder + "buffer_size_kb", "1")) {
            return false;
        }

        // disable print-tgid option
        if (!TraceUtils.writeString(traceFolder + "options/print-tgid", "0")) {
            return false;
        }
        // disable record-tgid option
        if (!TraceUtils.writeString(traceFolder + "options/record-tgid", "0")) {
            return false;
        }
        return true;
    }
}
