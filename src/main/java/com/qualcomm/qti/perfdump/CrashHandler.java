package com.qualcomm.qti.perfdump;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the stack trace of an uncaught exception to a file, then passes the exception on to the
 * handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    /**
     * Must be constructed before it is installed as the default, or it would capture itself as the
     * previous handler.
     */
    public CrashHandler() {
        //save the default UncaughtExceptionHandler so it can be called after logging
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The log is written first because the previous handler normally ends the process.
        saveErrorLog(e);

        //hand to default handler to process
        mDefaultHandler.uncaughtException(t, e);
    }

    //save error log to sdcard/Perfdump/crash_log/
    //file names are named like - crash_MM-dd_HH.mm.ss.log, in which MM-dd_HH.mm.ss means the time.
    private void saveErrorLog(Throwable e) {
        try {
            String path = "/sdcard/Perfdump/crash_log";
            File dirFile = new File(path);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            // File names have one-second resolution, so two crashes in the same second write to
            // the same file and the later overwrites the earlier.
            SimpleDateFormat mDateFormat = new SimpleDateFormat("_MM-dd_HH.mm.ss");
            final String fileName = "crash" + mDateFormat.format(new Date()) + ".log";
            File errorFile = new File(dirFile, fileName);
            errorFile.createNewFile();

            FileOutputStream fos = new FileOutputStream(errorFile);
            PrintStream printStream = new PrintStream(fos);

            e.printStackTrace(printStream);

            printStream.close();
            fos.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
