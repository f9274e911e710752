package com.qualcomm.qti.perfdump;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Carries out the requests of other apps that StaticReceiver hands on, one at a time on a worker
 * thread. isExtRequestDone is false while a request runs.
 */
public class ExtRequestService extends IntentService {

    public ExtRequestService() {
        super("ExtRequestService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CommonUtils.isExtRequestDone = false;
        Intent intentTDS = new Intent(this, TraceDumpService.class);
        switch (intent.getAction()) {
            case "android.perfdump.action.EXT_START_TRACE":
                // as the trace dump switch turned on, when no mode is on
                if (!CommonUtils.enableTraceDumpMode && !CommonUtils.enableManualDetect
                        && !CommonUtils.enableAutoSaveMode) {
                    CommonUtils.enableTraceDumpMode = true;
                    startService(intentTDS);
                    CommonUtils.getInstance().atraceStart(this);
                }
                break;
            case "android.perfdump.action.EXT_DUMP_TRACE":
                // as the trace dump switch turned off
                if (CommonUtils.enableTraceDumpMode) {
                    CommonUtils.enableTraceDumpMode = false;
                    CommonUtils.getInstance().atraceStop(this, 0);
                    stopService(intentTDS);
                }
                break;
            case "android.perfdump.action.EXT_EXEC_SHELL":
                String cmd = intent.getStringExtra("cmd");
                if (cmd != null) {
                    try {
                        Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", cmd});
                        process.waitFor();
                        process.destroy();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
        // the request is done once the trace start or dump it began has finished
        while (CommonUtils.isStarting || CommonUtils.isDumping) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        CommonUtils.isExtRequestDone = true;
    }
}
