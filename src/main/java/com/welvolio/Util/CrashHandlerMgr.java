/*
 * Writes a timestamped log of each uncaught exception and then passes the exception on to the
 * handler that was installed before it. It is a single shared instance. init must run with a
 * Context before any crash, because uncaughtException reads the application context that init
 * stores.
 */
package com.welvolio.Util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Writes each uncaught exception to crash/crash-<time>.log under the app's external files, then hands it on. */
public class CrashHandlerMgr implements Thread.UncaughtExceptionHandler {
    private static final CrashHandlerMgr instance = new CrashHandlerMgr();
    private Thread.UncaughtExceptionHandler previousHandler;
    private Context context;

    public static CrashHandlerMgr getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        // Without this guard a second init would record this handler as its own predecessor, and a
        // crash would then recurse forever.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        File dir = new File(context.getExternalFilesDir(null), "crash");
        dir.mkdirs();
        // Removing every non-digit turns the time into the 17 digits of yyyyMMddHHmmssSSS, so two
        // crashes get separate files unless they fall in the same millisecond.
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash-" + time.replaceAll("[^0-9]", "") + ".log")))) {
            out.println(time + " thread " + thread.getName());
            ex.printStackTrace(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The previous handler is called even when writing fails, so the platform's normal crash
        // handling still happens.
        if (previousHandler != null) previousHandler.uncaughtException(thread, ex);
    }
}
