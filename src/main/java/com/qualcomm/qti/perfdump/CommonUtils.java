/*
 * A process-wide singleton and a set of public static flags drive a trace and performance dump
 * tool. It checks the platform family and display refresh rate and finds the foreground activity
 * and its SurfaceFlinger layer. It then reads frame present timestamps, either through a binder
 * transaction or by parsing dumpsys SurfaceFlinger --latency. atraceStart, atraceStop and
 * atraceClear each run TraceUtils work on a new thread; stop and clear poll the volatile
 * isStarting flag until a pending start has finished. Results go out as broadcasts limited to this
 * app's package, and atraceStop also runs shell commands that write diagnostics into a timestamped
 * folder.
 */
package com.qualcomm.qti.perfdump;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManagerGlobal;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.Trace;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {
    public static int fpsMode = 60;
    /**
     * Written by checkHwVsync: 60, 90 or 120 when the measured rate is within 2 fps of one of
     * them, otherwise the truncated measured rate.
     */
    public static int vsyncMode = 0;

    public static boolean initialized = false;
    public static boolean iconHidden = true;
    public static boolean shouldHideIcon = true;
    /**
     * Set by getFrameStatsQuickly from whether the binder transaction was handled.
     */
    public static boolean isQuicklyGetFrameStatsSupported = false;
    public static boolean enableScreencapFPS = false;
    public static boolean enableScreencapTrace = false;

    /**
     * Volatile because worker threads write it while other worker threads poll it. It is true from
     * an atraceStart call until that start's thread has stored its result flags.
     */
    public static volatile boolean isStarting = false;
    /**
     * Makes atraceStop refuse a second dump while one is running; the dump thread clears it in its
     * finally block.
     */
    public static volatile boolean isDumping = false;
    /**
     * Set when atraceClear begins and reset only after TraceUtils.traceStop reports success.
     */
    public static boolean isClearing = false;

    /**
     * True while a trace session is known to be running. atraceStop clears it, and a dump with
     * flag 1 sets it again.
     */
    public static boolean enableAtraceStart = false;
    public static boolean enableManualDetect = false;
    public static boolean enableAutoSaveMode = false;
    public static boolean enableTraceDumpMode = false;
    public static boolean isAtraceFailed = false;

    /**
     * When true, atraceStop shows a toast and does nothing else.
     */
    public static boolean isStorageLow = false;

    public static boolean isExtRequestDone = true;

    /**
     * These switches choose which extra outputs atraceStop writes into the dump folder.
     */
    public static boolean enableTop = false;
    public static boolean enablePs = false;
    public static boolean enableCatMeminfo = false;
    public static boolean enableDumpMeminfo = false;
    public static boolean enableLogcat = false;
    public static boolean enableDumpsys = false;
    public static boolean enableBugreport = false;

    /**
     * When true, getFrameStats finds the layer again on each call; when false, it uses the name
     * given to setSurfaceName.
     */
    public static boolean isDefaultLayer = true;

    /**
     * Refreshed by both frame-stats methods; getSurfaceName matches layer names against it, and
     * atraceStop with flag 1 names its folder after runningPackage.
     */
    public static String runningActivity = "";
    public static String runningPackage = "";
    public static String surfaceName = "";

    /**
     * Output folder of the current dump. It is set on the caller's thread before the dump thread,
     * which reads it, is started.
     */
    private static String fullPath = "";

    private static CommonUtils instance = null;

    /**
     * Group 1 is the text between "(" and " fps" on an mPeriod line, so "mPeriod: ... (60.00 fps
     * ..." yields "60.00".
     */
    private final String regex_dispSync = "mPeriod:.+\\((.+) fps.+";
    private Pattern pattern_dispSync;

    private CommonUtils() {

    }

    /**
     * Creates the instance on the first call. The second null check inside the class lock stops a
     * caller that waited for the lock from building another instance.
     */
    public static CommonUtils getInstance() {
        if (instance == null) {
            synchronized (CommonUtils.class) {
                if (instance == null) {
                    instance = new CommonUtils();
                }
            }
        }
        return instance;
    }

    /*
     * DESCRIPTION:
     * To identify platform is Qcom or not based on /sys/devices/soc0/family
     * or /sys/devices/system/soc/soc0/family
     * It should be Snapdragon platform
     */
    public boolean platformCheck() {
        // Returns false when neither file exists, when reading fails, or when the first line is
        // missing or lacks the expected family text.
        boolean isOk = false;

        try {
            //fall back to the other path if the first one doesn't exist
            File file = new File("/sys/devices/soc0/family");
            // The second path is tried only when the first is absent.
            if (!file.exists()) {
                file = new File("/sys/devices/system/soc/soc0/family");
                if (!file.exists()) {
                    return isOk;
                }
            }

            FileInputStream fs = new FileInputStream(file);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fs));

            String line = bufferedReader.readLine();
            bufferedReader.close();
            fs.close();

            // Only the first line of the file is checked.
            if (line != null && line.contains("Snapdragon")) {
                isOk = true;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return isOk;
    }

    //create a channel to make notification work well
    public void setupNotificationChannel(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //ONLY for Android Oreo(API 26) or later
        NotificationChannel nc =
                new NotificationChannel("Perfdump_1", "Perfdump", NotificationManager.IMPORTANCE_NONE);
        // An empty sound URI makes notifications on this channel silent.
        nc.setSound(Uri.EMPTY, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        notificationManager.createNotificationChannel(nc);
    }

    /*
     * DESCRIPTION:
     * get Hw refresh rate(fps)
     * try to match the result if Hw refresh rate in (60, 90, 120)
     * other situations will also display, and write into preference file
     */
    public void checkHwVsync(Context context) {
        try {
            // Reads the whole output. Each mPeriod line that matches overwrites vsyncMode and the
            // stored preference, so the last such line wins.
            Process process = Runtime.getRuntime().exec("dumpsys SurfaceFlinger --dispsync");

            InputStreamReader is = new InputStreamReader(process.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(is);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.startsWith("mPeriod:")) {
                    pattern_dispSync = Pattern.compile(regex_dispSync);
                    Matcher matcher = pattern_dispSync.matcher(line);

                    if (matcher.find()) {
                        SharedPreferences preference
                                = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = preference.edit();

                        // The rate is truncated before snapping: "59.94" becomes 59, which is
                        // within 3 of 60, giving 60. 88.5 becomes 88 and snaps to 90. 75 matches
                        // none, so it is kept as is and also saved under otherVsyncMode.
                        int refreshRate = (int) Float.parseFloat(matcher.group(1));
                        if (Math.abs(refreshRate - 60) < 3) {
                            vsyncMode = 60;
                        } else if (Math.abs(refreshRate - 90) < 3) {
                            vsyncMode = 90;
                        } else if (Math.abs(refreshRate - 120) < 3) {
                            vsyncMode = 120;
                        } else {
                            vsyncMode = refreshRate;
                            editor.putInt("otherVsyncMode", refreshRate);
                        }

                        // vsyncMode is stored on every match; apply() writes asynchronously.
                        editor.putInt("vsyncMode", vsyncMode);
                        editor.apply();
                    }
                }
            }
            bufferedReader.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //get the running activity in foreground
    public ComponentName getRunningActivity(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for one task and takes its top activity, which expects the list to hold at least
        // one entry.
        return activityManager.getRunningTasks(1).get(0).topActivity;
    }

    //set the surface name
    public void setSurfaceName(String name) {
        // "Default layer" switches getFrameStats to finding the layer itself and leaves
        // surfaceName unchanged; any other name is used exactly as given.
        if (name.equals("Default layer")) {
            isDefaultLayer = true;
        } else {
            isDefaultLayer = false;
            surfaceName = name;
        }
    }

    //based on the surface activity name, to get the target surface name needed
    public String getSurfaceName() {
        String newSurfaceName = "";
        final String surfaceViewPrefix = "SurfaceView -";
        int size;
        ArrayList<String> dumpList = new ArrayList<>();

        try {
            // Collects the command's output, one layer name per line.
            Process process = Runtime.getRuntime().exec("dumpsys SurfaceFlinger --list");

            InputStreamReader is = new InputStreamReader(process.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(is);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                dumpList.add(line);
            }

            bufferedReader.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        size = dumpList.size();
        // The list is empty when the command failed or printed nothing; callers compare the
        // returned "ERROR" text.
        if (size < 1) {
            Log.e("PERFDUMP", "Fail to get surface list!");
            return "ERROR";
        }

        String tempStr;
        /*
         * DESCRIPTION:
         * Any surfaceName includes top_activity is a alternative surface to detect.
         * if there is a surface name starts with "SurfaceView -" and includes top_activity name,
         * it always has higher priority.
         */
        for (int i = 0; i < size; i++) {
            // Every line containing the activity name replaces the candidate, and the first match
            // starting with "SurfaceView -" ends the search. So for "com.x/.Main#0" followed by
            // "SurfaceView - com.x/.Main#0", the second is chosen. An empty runningActivity
            // matches every line.
            tempStr = dumpList.get(i);
            if (tempStr.contains(runningActivity)) {
                newSurfaceName = tempStr;

                if (tempStr.startsWith(surfaceViewPrefix)) {
                    break;
                }
            }
        }

        if (newSurfaceName.length() == 0) {
            return "ERROR";
        }

        return newSurfaceName;
    }

    //SF API implementation, reads the present timestamps through a SurfaceFlinger transaction
    public ArrayList<Long> getFrameStatsQuickly(Context context) {
        ArrayList<Long> actualPresentTimesNano = new ArrayList<>();

        ComponentName activity = getRunningActivity(context);
        // Updates the shared foreground activity and package fields as a side effect, which
        // atraceStop (flag 1) later reads.
        runningActivity = activity.getClassName();
        runningPackage = activity.getPackageName();

        try {
            IBinder flinger = ServiceManager.getService("SurfaceFlinger");
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            // The request carries the interface token and then the activity class name.
            data.writeInterfaceToken("android.ui.ISurfaceComposer");
            data.writeString(runningActivity);
            boolean result = flinger.transact(10000, data, reply, 0);

            // A false return means the service did not handle the transaction code. The flag is
            // cleared and an empty list is returned, so the caller can use getFrameStats instead.
            if (!result) {
                //not supported, fallback into the old method. -- dumpsys SurfaceFlinger --latency <surfaceName>
                isQuicklyGetFrameStatsSupported = false;
                Log.d("PERFDUMP", "getFrameStatsQuickly not supported, so use default method.");
                reply.recycle();
                data.recycle();
                return actualPresentTimesNano;
            }

            isQuicklyGetFrameStatsSupported = true;
            // The reply is read as an int count followed by that many longs. Long.MAX_VALUE
            // entries are dropped, so the list can be shorter than the count.
            int arraySize = reply.readInt();
            if (arraySize == 0) {
                reply.recycle();
                data.recycle();
                return actualPresentTimesNano;
            }

            for (int i = 0; i < arraySize; i++) {
                long arrayValue = reply.readLong();
                if (arrayValue != Long.MAX_VALUE) {
                    actualPresentTimesNano.add(arrayValue);
                }
            }

            reply.recycle();
            data.recycle();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return actualPresentTimesNano;
    }

    //old method to get SF API if the quick method is disabled. -- dumpsys SurfaceFlinger --latency <surfaceName>
    public ArrayList<Long> getFrameStats(Context context) {
        ArrayList<Long> actualPresentTimesNano = new ArrayList<>();

        try {
            ComponentName activity = getRunningActivity(context);
            runningActivity = activity.getClassName();
            runningPackage = activity.getPackageName();

            // Finds the layer again from the current foreground activity; on "ERROR" it returns an
            // empty list and leaves surfaceName unchanged.
            if (isDefaultLayer) {
                String tempSurfaceName = getSurfaceName();
                if (tempSurfaceName.equals("ERROR")) {
                    return actualPresentTimesNano;
                } else {
                    surfaceName = tempSurfaceName;
                }
            }

            //run dumpsys SurfaceFlinger with the surface name as a single argument
            Process process = Runtime.getRuntime().exec(
                    new String[]{"dumpsys", "SurfaceFlinger", "--latency", surfaceName});
            // The array form passes the layer name as one argument, so spaces inside it are not
            // split.
            InputStreamReader is = new InputStreamReader(process.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(is);

            String line;
            long lastNano = 0;
            // The first output line is skipped; only the lines after it are parsed as frame rows.
            bufferedReader.readLine();
            while ((line = bufferedReader.readLine()) != null) {
                //get all frames info
                String[] strArray = line.split("\t");

                // A row must have exactly three tab-separated fields. The middle field is the
                // timestamp used, and rows where it is zero are skipped.
                if (strArray.length != 3 || strArray[1].equals("0")) {
                    continue;
                }

                //break when 0x7fffffffffffffff appears here.
                if (strArray[1].equals("9223372036854775807")) {
                    break;
                }

                //put timestamp into ArrayList
                long currentNano = Long.parseLong(strArray[1]);

                // Keeps only strictly increasing timestamps, so 100, 100, 90, 120 yields 100 and
                // 120.
                if (currentNano > lastNano) {
                    actualPresentTimesNano.add(currentNano);
                    lastNano = currentNano;
                }
            }
            bufferedReader.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return actualPresentTimesNano;
    }

    public void atraceStart(Context context) {
        // Set before the thread starts, so a stop or clear called right away already waits for
        // this start.
        isStarting = true;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (TraceUtils.traceStart()) {
                    isAtraceFailed = false;
                    enableAtraceStart = true;
                } else {
                    isAtraceFailed = true;
                    Intent failIntent = new Intent();
                    failIntent.setPackage("com.qualcomm.qti.perfdump");
                    failIntent.setAction("android.perfdump.action.START_ERROR");
                    context.sendBroadcast(failIntent);
                }
                // Cleared only after the result flags are stored and any START_ERROR broadcast is
                // sent, so pollers see the outcome as soon as they stop waiting.
                isStarting = false;
            }
        });
        t.start();
    }

    //flag: 0 dumps into a folder named after this app, 1 dumps into a folder named after the running package
    public void atraceStop(Context context, int flag) {
        if (isStorageLow) {
            Toast.makeText(context, "Fail : Available storage is low!", Toast.LENGTH_LONG).show();
            return;
        }

        // Does nothing while a dump is running, or when no trace is running and none is starting.
        if (isDumping || (!enableAtraceStart && !isStarting)) {
            return;
        }

        enableAtraceStart = false;
        isDumping = true;

        // The suffix has the form _MM-dd_HH.mm.ss, so each dump gets its own folder per second.
        SimpleDateFormat mDateFormat = new SimpleDateFormat("_MM-dd_HH.mm.ss");
        final String currentTime = mDateFormat.format(new Date());

        switch (flag) {
            case 0:
                fullPath = "/sdcard/Perfdump/" + context.getPackageName() + currentTime;
                break;

            case 1:
                fullPath = "/sdcard/Perfdump/" + runningPackage + currentTime;
                break;

            default:
                return;
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                //sleep until atrace_start used by previous operation is finished
                while (isStarting) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // When the start failed, the dump ends without creating a folder or sending
                // DUMP_FINISH.
                if (isAtraceFailed) {
                    isDumping = false;
                    return;
                }

                // Wraps folder creation in a trace section labelled with TraceUtils.socInfo, so
                // the label is recorded in the trace.
                Trace.beginSection(TraceUtils.socInfo);

                //create folder to save logs and ftraces
                File dirFile = new File(fullPath);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }

                Trace.endSection();

                try {
                    ArrayList<Process> processList = new ArrayList<>();

                    // Commands go through "sh -c" so the ">" redirection works. Each one starts at
                    // once and runs alongside the rest until the wait loop below.
                    if (enableTop) {
                        //dump top
                        String command = "top -n 1 > " + fullPath + "/top.txt";
                        Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
                        processList.add(process);
                    }

                    if (enablePs) {
                        //dump ps
                        String command = "ps -A -T > " + fullPath + "/ps.txt";
                        Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
                        processList.add(process);
                    }

                    if (enableCatMeminfo) {
                        //dump cat /proc/meminfo
                        String command = "cat /proc/meminfo > " + fullPath + "/cat_meminfo.txt";
                        Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
                        processList.add(process);
                    }

                    if (enableDumpMeminfo) {
                        //dump meminfo
                        String command = "dumpsys meminfo > " + fullPath + "/dump_meminfo.txt";
                        Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
                        processList.add(process);
                    }

                    if (enableLogcat) {
                        //dump logcat
                        String command = "logcat -b all -d > " + fullPath + "/logcat.txt";
                        Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
                        processList.add(process);
                    }

                    // The screenshot is taken only for a flag 1 dump, before the trace is written.
                    if (flag == 1 && enableScreencapTrace) {
                        //dump screenshot
                        takeScreenshot(fullPath + "/screen.png");
                    }

                    // Flag 1 writes the trace with traceDump and marks the session as running
                    // again; flag 0 ends it with traceStop.
                    if (flag == 1) {
                        TraceUtils.traceDump(fullPath);
                        enableAtraceStart = true;
                    } else {
                        TraceUtils.traceStop(fullPath);
                    }

                    // dumpsys and bugreport start only after the trace has been written.
                    if (enableDumpsys) {
                        //dump dumpsys
                        String command = "dumpsys > " + fullPath + "/dumpsys.txt";
                        Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
                        processList.add(process);
                    }

                    if (enableBugreport) {
                        //dump bugreport
                        String command = "bugreport > " + fullPath + "/bugreport.txt";
                        Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
                        processList.add(process);
                    }

                    //wait until all processes finished
                    for (Process pro : processList) {
                        pro.waitFor();
                        pro.destroy();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // Runs even after an exception, so DUMP_FINISH is always broadcast and
                    // isDumping reset once the dump thread gets past the start checks.
                    Intent intent = new Intent();
                    intent.setPackage("com.qualcomm.qti.perfdump");
                    intent.setAction("android.perfdump.action.DUMP_FINISH");
                    context.sendBroadcast(intent);
                    isDumping = false;
                }
            }
        });

        t.start();
    }

    public void atraceClear(Context context) {
        isClearing = true;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                //sleep until atrace_start used by previous operation is finished
                while (isStarting) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Stops tracing with an empty path. CLEAR_FINISH is sent only on success, and
                // otherwise isClearing stays true.
                boolean result = TraceUtils.traceStop("");
                if (result) {
                    Intent intent = new Intent();
                    intent.setPackage("com.qualcomm.qti.perfdump");
                    intent.setAction("android.perfdump.action.CLEAR_FINISH");
                    context.sendBroadcast(intent);
                    isClearing = false;
                }
            }
        });

        t.start();
    }

    //screen capture for Trace and UI FPS
    public void takeScreenshot(String path) {
        Trace.beginSection("takeScreenshot");

        Display display = DisplayManagerGlobal.getInstance().getRealDisplay(Display.DEFAULT_DISPLAY);
        Point size = new Point();
        display.getRealSize(size);

        int rotation = display.getRotation();
        // The capture is a quarter of each side, so a 1080x2400 display gives 270x600.
        int captureWidth = size.x / 4;
        int captureHeight = size.y / 4;
        Bitmap shot = null;

        try {
            Class<?> mClass = Class.forName("android.view.SurfaceControl");
            // Uses reflection to call SurfaceControl.screenshot. Above API 27 the overload takes a
            // source Rect (an empty one here), width, height and rotation. Older levels take width
            // and height only, swapped when the display is rotated 90 or 270 degrees.
            if (Build.VERSION.SDK_INT > 27) {
                //ONLY above API 27, following method will be called.
                Method mScreenshot = mClass.getMethod("screenshot", new Class[]{Rect.class, int.class, int.class, int.class});
                shot = (Bitmap) mScreenshot.invoke(null, new Rect(), captureWidth, captureHeight, rotation);
            } else {
                Method mScreenshot = mClass.getMethod("screenshot", new Class[]{int.class, int.class});
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                    shot = (Bitmap) mScreenshot.invoke(null, captureHeight, captureWidth);
                } else {
                    shot = (Bitmap) mScreenshot.invoke(null, captureWidth, captureHeight);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any reflection failure leaves shot null, so the error is logged and the trace section
        // closed before returning.
        if (shot == null) {
            Log.e("PERFDUMP", "Screenshot error: " + captureWidth + "x" + captureHeight);
            Trace.endSection();
            return;
        }

        // Alpha is dropped before PNG encoding, and the bitmap is recycled in finally whether or
        // not the write succeeded.
        shot.setHasAlpha(false);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            shot.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            shot.recycle();
        }

        Trace.endSection();
    }

}
