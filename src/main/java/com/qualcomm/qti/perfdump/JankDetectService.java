package com.qualcomm.qti.perfdump;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Foreground service that shows a floating overlay with the FPS and the janks of the foreground
 * activity, counted once a second from its present times. In auto-save mode it also records each
 * second, and dumps the trace when a second's janks reach the saved threshold.
 */
public class JankDetectService extends Service {
    WindowManager mWindowManager = null;
    View mOverlayView = null;
    CircleProgressBar mCircleProgressBar;
    TextView mTextFps;
    final Handler mHandler = new Handler(Looper.getMainLooper());

    volatile boolean isDetecting = false;
    // present times are on the monotonic clock; frames presented before detection are not counted
    long lastPresentTime = System.nanoTime();
    // 0 while the timer is not running, read and written on the main thread only.
    long traceStartTime = 0;
    boolean enableAutoDumpTrace;
    int autoDumpJankThreshold;
    String fpsRecordPath;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        enableAutoDumpTrace = preference.getBoolean("enableAutoDumpTrace", false);
        autoDumpJankThreshold = preference.getInt("autoDumpJankThreshold", 0);
        SimpleDateFormat mDateFormat = new SimpleDateFormat("_MM-dd_HH.mm.ss");
        fpsRecordPath = "/sdcard/Perfdump/fps_record" + mDateFormat.format(new Date());

        // show the floating overlay
        mOverlayView = LayoutInflater.from(this).inflate(R.layout.layout_jank_overlay, null);
        mOverlayView.setAlpha(preference.getFloat("overlayAlpha", 0.3f));
        mTextFps = (TextView) mOverlayView.findViewById(R.id.text_fps);
        mCircleProgressBar = (CircleProgressBar) mOverlayView.findViewById(R.id.circle_progress_bar);
        mCircleProgressBar.setTotalSeconds(-1);
        mCircleProgressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dumpTrace();
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mWindowManager.addView(mOverlayView, params);

        // detect once a second, off the main thread
        isDetecting = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isDetecting) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (isDetecting) {
                        detectOnce();
                    }
                }
            }
        });
        t.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setChannelId("Perfdump_1")
                .build();
        startForeground(-1002, notification);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isDetecting = false;
        if (mOverlayView != null) {
            mWindowManager.removeView(mOverlayView);
            mOverlayView = null;
        }
    }

    /**
     * A gap between two frames longer than one frame at fpsMode plus half a vsync period at
     * vsyncMode is a jank. A vsyncMode of 0 is not known yet, so fpsMode stands for it.
     */
    static int countJanks(ArrayList<Long> presentTimes) {
        int vsync = CommonUtils.vsyncMode == 0 ? CommonUtils.fpsMode : CommonUtils.vsyncMode;
        long limit = 1000000000L / CommonUtils.fpsMode + 500000000L / vsync;
        int janks = 0;
        for (int i = 1; i < presentTimes.size(); i++) {
            if (presentTimes.get(i) - presentTimes.get(i - 1) > limit) {
                janks++;
            }
        }
        return janks;
    }

    //runs on the worker thread: counts this second's frames and janks, then updates the overlay
    private void detectOnce() {
        ArrayList<Long> presentTimes;
        if (CommonUtils.isQuicklyGetFrameStatsSupported) {
            presentTimes = CommonUtils.getInstance().getFrameStatsQuickly(this);
        } else {
            presentTimes = CommonUtils.getInstance().getFrameStats(this);
        }

        // the frames newer than the last one seen are this second's frames
        ArrayList<Long> newTimes = new ArrayList<>();
        long newest = lastPresentTime;
        for (long time : presentTimes) {
            if (time > lastPresentTime) {
                newTimes.add(time);
                newest = Math.max(newest, time);
            }
        }
        lastPresentTime = newest;
        final int fps = newTimes.size();
        final int janks = countJanks(newTimes);
        final String activity = CommonUtils.runningActivity;

        if (CommonUtils.enableAutoSaveMode) {
            String now = new SimpleDateFormat("MM-dd_HH.mm.ss").format(new Date());
            try {
                FileWriter fw = new FileWriter(fpsRecordPath + ".txt", true);
                fw.write(now + " " + activity + " FPS:" + fps + " Janks:" + janks + "\n");
                fw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (janks > 0 && CommonUtils.enableScreencapFPS) {
                CommonUtils.getInstance().takeScreenshot(fpsRecordPath + "_" + now + ".png");
            }
        }
        final boolean autoDump = CommonUtils.enableAutoSaveMode && enableAutoDumpTrace
                && janks > 0 && janks >= autoDumpJankThreshold;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isDetecting) {
                    return;
                }
                mTextFps.setText(activity + "\nFPS: " + fps + "  Janks: " + janks);
                if (autoDump) {
                    dumpTrace();
                }
                // seconds since tracing started or was last dumped, -1 while not tracing
                if (!CommonUtils.enableAtraceStart) {
                    traceStartTime = 0;
                    mCircleProgressBar.setTotalSeconds(-1);
                } else {
                    if (traceStartTime == 0) {
                        traceStartTime = System.currentTimeMillis();
                    }
                    mCircleProgressBar.setTotalSeconds(
                            (int) ((System.currentTimeMillis() - traceStartTime) / 1000));
                }
            }
        });
    }

    //dump the trace into the foreground package's folder while tracing goes on
    void dumpTrace() {
        traceStartTime = 0;
        CommonUtils.getInstance().atraceStop(this, 1);
    }
}
