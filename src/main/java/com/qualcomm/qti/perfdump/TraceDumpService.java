package com.qualcomm.qti.perfdump;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.widget.Toast;

/**
 * Foreground service that listens for perfdump trace broadcasts while a trace runs, and shuts
 * itself down when starting the trace fails.
 */
public class TraceDumpService extends Service {
    ServiceBroadcastReceiver mReceiver = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setChannelId("Perfdump_1")
                .build();
        // Must be called on every start so the service runs in the foreground; the notification
        // goes on channel "Perfdump_1".
        startForeground(-1001, notification);

        // register receiver
        mReceiver = new ServiceBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.perfdump.action.START_ERROR");
        intentFilter.addAction("android.perfdump.action.DUMP_FINISH");
        registerReceiver(mReceiver, intentFilter);
        // After being killed the service is not recreated, so the receiver is registered only
        // while a start request is live.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregister receiver
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    public class ServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "android.perfdump.action.START_ERROR":
                    Toast.makeText(context,"Start trace error, change buffer size or trace node permission.\n", Toast.LENGTH_LONG).show();
                    // Trace dump mode is checked first; jank detection is stopped only when dump
                    // mode was off.
                    if (CommonUtils.enableTraceDumpMode) {
                        CommonUtils.enableTraceDumpMode = false;
                    } else if (CommonUtils.enableManualDetect || CommonUtils.enableAutoSaveMode) {
                        CommonUtils.enableManualDetect = false;
                        CommonUtils.enableAutoSaveMode = false;
                        Intent intentJDS = new Intent(context, JankDetectService.class);
                        context.stopService(intentJDS);
                    }
                    // Trace state is cleared before the service stops itself, whichever mode was
                    // active.
                    CommonUtils.getInstance().atraceClear(context);
                    stopSelf();
                    break;
                case "android.perfdump.action.DUMP_FINISH":
                    break;
            }
        }
    }
}
