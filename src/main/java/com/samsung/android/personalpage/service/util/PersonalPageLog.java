/*
 * Wraps android.util.Log so that every tag gets the "PPS_" prefix. It can also append timestamped
 * lines to a per-day file in the app's external files directory. Debug output, full stack traces
 * and file logging happen only when Debug.isProductShip() returns 0, while i, w and the
 * two-argument e always log. File logging needs an instance: the constructor keeps the context
 * only in debug builds, and createLogFile must run before logToFile, or mFile stays null and
 * logToFile does nothing.
 */
package com.samsung.android.personalpage.service.util;

import android.content.Context;
import android.os.Debug;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PersonalPageLog {
    static final String TAG = "PPS_";

    private final static boolean LOG_D = true;

    private final static boolean LOG_E = true;

    private final static boolean LOG_W = true;

    private final static boolean LOG_I = true;

    private final static boolean LOG_LOCK = false;

    private final static boolean DEBUG_FILE = true;

    /**
     * Computed once when the class loads, so every method sees the same build state for the life
     * of the process.
     */
    private final static boolean DEBUG = Debug.isProductShip() == 0;

    private static final String PREFIX_LOG_FILE_NAME = "pp_";
    /**
     * Set only when DEBUG is true; createLogFile reads it under the same guard, so it is never
     * dereferenced while null.
     */
    private Context mContext = null;
    private File mFile = null;

    public PersonalPageLog(Context context) {
        if (DEBUG) {
            mContext = context;
        }
    }

    /**
     * Each call opens the file in append mode, writes one UTF-8 line of the form "yy/MM/dd
     * kk:mm:ss: message" ended by the platform line separator, and closes it again, so no handle
     * stays open between calls.
     */
    public void logToFile(String log) {
        if (DEBUG && mFile != null) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(mFile, true);
                Charset utf8 = Charset.forName("UTF-8");
                String logMsg = String.format("%s: %s%n",
                        DateFormat.format("yy/MM/dd kk:mm:ss", System.currentTimeMillis()), log);
                fos.write(logMsg.getBytes(utf8));
                fos.close();
            } catch (IOException e) {
                // This runs only when the write fails: the stream is closed here, a close failure
                // is logged on its own, and the original error is logged last.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e1) {
                        e(TAG, "logToFile:", e1);
                    }
                }
                e(TAG, "logToFile:", e);
            }
        }
    }

    /**
     * The name is "pp_" plus the yyyy.MM.dd date plus ".dat", so every call on the same day points
     * to the same file. createNewFile returns false when that file already exists, which is not
     * treated as an error. Any exception sets mFile back to null, which keeps logToFile off. The
     * English locale keeps the digits in the name ASCII.
     */
    public void createLogFile() {
        if (DEBUG) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd",
                    Locale.ENGLISH);
            Date currentTime = new Date();
            String time = simpleDateFormat.format(currentTime);
            mFile = new File(mContext.getExternalFilesDir(null), PREFIX_LOG_FILE_NAME
                    + time + ".dat");
            try {
                if (mFile.createNewFile()) {
                    d(TAG, "log file is created");
                }
            } catch (Exception e) {
                e(TAG, "Failure to create log file", e);
                mFile = null;
            }
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(concatTAG(tag), msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(concatTAG(tag), msg);
    }

    /**
     * In non-debug builds the throwable is appended through string concatenation, so only its
     * toString appears and no stack trace is logged.
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (DEBUG) {
            Log.e(concatTAG(tag), msg, tr);
        } else {
            Log.e(concatTAG(tag), msg+tr);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(concatTAG(tag), msg);
    }

    public static void w(String tag, String msg) {
        Log.w(concatTAG(tag), msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (DEBUG) {
            Log.w(concatTAG(tag), msg, tr);
        } else {
            Log.w(concatTAG(tag), msg+tr);
        }
    }

    /**
     * Deliberately empty, so lock-level messages are never emitted.
     */
    public static void lock(String tag, String msg) {
    }

    /**
     * A null subTag yields just "PPS_".
     */
    private static String concatTAG(String subTag) {
        return (subTag != null) ? TAG + subTag : TAG;
    }
}
