/*
 * Installs itself as the process's default uncaught-exception handler. On a crash it builds a
 * report from the device, gameId and stack trace and writes it with Java serialization to one
 * fixed file, overwriting any earlier one. The shared instance comes from getInstance, init must
 * run before a crash can be saved, and a later launch collects the report with deSerialization.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Saves an uncaught crash to the app's files dir, then hands it on to the handler that was there
 * before. deSerialization() reads the saved crash back once.
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String FILE_NAME = "bm_crash.ser";
    private static MyCrashHandler instance;
    private int gameId;
    private Context context;
    private Thread.UncaughtExceptionHandler previous;

    /**
     * One instance per process. Every call overwrites gameId, so the id from the latest call goes
     * into the next report.
     */
    public static synchronized MyCrashHandler getInstance(int gameId) {
        if (instance == null) {
            instance = new MyCrashHandler();
        }
        instance.gameId = gameId;
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context when there is one, so the handler does not hold on to an
        // activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skips a second install, because storing itself as previous would make uncaughtException
        // call itself over and over.
        if (current != this) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Everything that can fail is inside this try. A failed save, including file() throwing
        // before init has set context, is only logged, and the crash still reaches previous.
        try {
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            CarshReportEntity entity = new CarshReportEntity();
            entity.deviceModel = Build.BRAND + "_" + Build.MODEL;
            entity.deviceSystem = Build.VERSION.RELEASE;
            entity.terminalType = 1;
            entity.userId = -1;
            entity.gameId = gameId;
            entity.version = "2.9.0";
            entity.versionCode = "290000";
            entity.edition = 0;
            entity.errorCode = 0;
            entity.logInfo = trace.toString();
            entity.platformId = 1;
            entity.productId = 4;
            entity.statisticsNo = "35";
            entity.terminal = "android";
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file()))) {
                out.writeObject(entity);
            }
        } catch (Exception e) {
            Log.i("com.torvenix.bm", "crash save failed:" + e);
        }
        // The earlier handler gets the crash only after the report is saved; if there is none,
        // nothing more happens here.
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }

    /**
     * The saved crash, removed once read; null when there is none.
     */
    public CarshReportEntity deSerialization() throws IOException, ClassNotFoundException {
        // Before init there is no context to locate the file, so null is returned.
        if (context == null || !file().exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file()))) {
            return (CarshReportEntity) in.readObject();
        } finally {
            // Deleted in finally, so even a file that fails to read is removed and not tried again
            // on the next call.
            file().delete();
        }
    }

    /**
     * Always the same name in the app's private files dir, so each crash replaces the last unread
     * one.
     */
    private File file() {
        return new File(context.getFilesDir(), FILE_NAME);
    }
}
