/*
 * Writes each log line to the Android log and, once the application instance exists, appends it to
 * files/log/zentalia.log. The writer opens lazily on the first write after
 * BaseCoreApplication.onCreate and stays open until release; a later write reopens it. Writes and
 * release synchronize on the class, so lines from different threads do not interleave.
 */
package com.zentalia.log;

import android.util.Log;

import com.zentalia.lpvr.app.BaseCoreApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log: each line goes to the Android log and to files/log/zentalia.log of the application,
 * which is opened on the first line and closed by release().
 */
public class Logger {
    private static final String DEFAULT_TAG = "zentalia";
    private static Writer mWriter;

    public static void log(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    public static void warning(String tag, String msg) {
        write(Log.WARN, tag, msg);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg);
    }

    public static synchronized void release() {
        if (mWriter != null) {
            try {
                mWriter.close();
            } catch (IOException e) {
                Log.w(DEFAULT_TAG, "close log file: " + e.getMessage());
            }
            mWriter = null;
        }
    }

    private static synchronized void write(int priority, String tag, String msg) {
        // A null or empty tag falls back to "zentalia", and String.valueOf turns a null message
        // into "null".
        String t = (tag == null || tag.isEmpty()) ? DEFAULT_TAG : tag;
        String m = String.valueOf(msg);
        Log.println(priority, t, m);
        try {
            // Until the application sets mInstance, lines reach only the Android log and are not
            // kept for the file.
            if (mWriter == null && BaseCoreApplication.mInstance != null) {
                File dir = new File(BaseCoreApplication.mInstance.getFilesDir(), "log");
                dir.mkdirs();
                mWriter = new FileWriter(new File(dir, "zentalia.log"), true);
            }
            if (mWriter != null) {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                // Android's priorities run from VERBOSE 2 to ASSERT 7, so the index picks the
                // level letter: for example, Log.WARN 5 gives 'W'. Flushing each line keeps the
                // file current.
                mWriter.write(time + " " + "--VDIWEA".charAt(priority) + "/" + t + ": " + m + "\n");
                mWriter.flush();
            }
        } catch (IOException e) {
            Log.w(DEFAULT_TAG, "log file: " + e.getMessage());
        }
    }
}
