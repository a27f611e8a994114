/*
 * Static logging helper. Every level method goes through writeLogs, which does nothing until init
 * supplies a context. A message goes to logcat when Config has debug enabled or when the level tag
 * is loggable at that level. A tab-separated copy is appended to a text file in external storage
 * only when the write tag is loggable at VERBOSE.
 */
package com.talvonix.android;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Calendar;

class LogUtils {
    private static final String ShPrefLogLevelTag = "LogLevel";
    private static final int ShPrefLogLevelDefaultVal = -1;
    private static final String ShPrefWriteLogTag = "WriteLof";
    private static final boolean ShPrefWriteLogDefaultVal = false;

    /**
     * System log tags checked with Log.isLoggable. Their levels can be raised on a device with
     * setprop log.tag.<tag>.
     */
    private static final String TALVONIX_WRITE_LOG_TAG = "TalvoNixLogWrite";
    private static final String TALVONIX_LOG_LEVEL_TAG = "TalvoNixLogLevel";

    /**
     * These are the values passed as the logLevel argument of writeLogs: the platform's levels,
     * which Log.isLoggable compares with.
     */
    public static final int LOG_LEVEL_NONE = -1;
    public static final int LOG_LEVEL_ERROR = Log.ERROR;
    public static final int LOG_LEVEL_INFO = Log.INFO;
    public static final int LOG_LEVEL_DEBUG = Log.DEBUG;
    public static final int LOG_LEVEL_VERBOSE = Log.VERBOSE;
    public static final int LOG_LEVEL_WARN = Log.WARN;

    /**
     * Set by init. While it is null, writeLogs drops every message.
     */
    public static Context context;
    static void init(Context context) {
        LogUtils.context = context;
    }
    private static Context getApplicationContext() {
        return context;
    }

    private static void writeLogs(String tag, String msg, int logLevel) {

        if (null != getApplicationContext()) {

            // For example, the tag "LogService" becomes "TalvoNix - LogService".
            tag = "TalvoNix" + " - " + tag;

            // A message is emitted when debug mode is on in Config, or when the TalvoNixLogLevel tag
            // is loggable at this level.
            if (Config.getInstance().debugEnabled || Log.isLoggable(TALVONIX_LOG_LEVEL_TAG, logLevel)) {

                // For WARN, no case matches, so levelStr stays empty and that file line has an
                // empty level column.
                String levelStr = "";
                // warn level is only written to the file, not to logcat
                switch (logLevel) {

                    case LOG_LEVEL_ERROR:
                        Log.e(tag, msg);
                        levelStr = "Error";
                        break;
                    case LOG_LEVEL_DEBUG:
                        Log.d(tag, msg);
                        levelStr = "Debug";
                        break;
                    case LOG_LEVEL_INFO:
                        Log.i(tag, msg);
                        levelStr = "Info";
                        break;
                    case LOG_LEVEL_VERBOSE:
                        Log.v(tag, msg);
                        levelStr = "Verbos";
                        break;
                    default:
                    break;

                }

                // The file copy is appended only when the TalvoNixLogWrite tag is loggable at
                // VERBOSE.
                if (Log.isLoggable(TALVONIX_WRITE_LOG_TAG, Log.VERBOSE)) {
                    FileOutputStream fos = null;
                    String dirPath = "";
                    String filePath = "";
                    File sdCard;
                    File logDir;
                    File logFile;

                    try {
                        // From API 23 the app-specific external files directory is used. Below
                        // that, a folder named after the package under the external storage root
                        // is used.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            dirPath = getApplicationContext().getExternalFilesDir(null).toString();
                        } else {
                            dirPath = Environment.getExternalStorageDirectory() + "/" + getApplicationContext().getPackageName();
                        }

                        filePath = dirPath + "/" + "TalvoNixLogs.txt";

                        sdCard = new File(dirPath);
                        logDir = sdCard;

                        logFile = new File(filePath);

                        String date = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
                        // Line format: date, level, tag and message separated by tabs, ending in a
                        // newline.
                        String logMsg = date + "\t" + levelStr + "\t" + tag + "\t" + msg + "\n";

                        if (!logDir.exists()) {
                            // mkdir creates only the last directory, not missing parents.
                            logDir.mkdir();
                        }

                        if (!logFile.exists()) {
                            logFile.createNewFile();
                        }

                        // Append mode, so each call adds one line to the file.
                        fos = new FileOutputStream(logFile, true);
                        fos.write(logMsg.getBytes());

                    } catch (Exception ex) {
                        // Write failures go straight to logcat instead of through writeLogs, which
                        // would otherwise try the same file again.
                        Log.e(tag, "Exception in writing log: [dir] " + dirPath + " [error] " + ex.getMessage());

                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        }
    }

    public static void i(String tag, String msg) {

        writeLogs(tag, msg, LOG_LEVEL_INFO);
    }
    public static void v(String tag, String msg) {

        writeLogs(tag, msg, LOG_LEVEL_VERBOSE);
    }
    public static void d(String tag, String msg) {

        writeLogs(tag, msg, LOG_LEVEL_DEBUG);
    }
    public static void e(String tag, String msg) {

        writeLogs(tag, msg, LOG_LEVEL_ERROR);
    }
    public static void w(String tag, String msg) {

        writeLogs(tag, msg, LOG_LEVEL_WARN);
    }
    public static void e(String tag, String msg, Throwable t) {

        // The stack trace text follows the message after a newline.
        writeLogs(tag, msg + "\n" + Log.getStackTraceString(t), LOG_LEVEL_ERROR );
    }
}
