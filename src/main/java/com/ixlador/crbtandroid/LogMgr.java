/*
 * Logs every message under one tag to the platform log. log also appends the message to a file, so
 * setLogPath has to be called first, since the path is static state shared by all callers.
 */
package com.ixlador.crbtandroid;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;

public class LogMgr {
    private static final String TAG = "CRBTAndroid";
    private static String logPath;

    public static void setLogPath(String path) {
        logPath = path;
    }

    // Appends the message as a line to the log file and writes it to the console too
    public static void log(String message) {
        logConsole(message);
        // The file is opened in append mode on each call and closed by try-with-resources; a
        // failed write only reaches the console.
        try (FileWriter writer = new FileWriter(logPath, true)) {
            writer.write(message + "\n");
        } catch (IOException e) {
            Log.e(TAG, "Cannot write to log file " + logPath + ": " + e);
        }
    }

    public static void logConsole(String message) {
        logConsole(message, Log.DEBUG);
    }

    public static void logConsole(String message, int level) {
        Log.println(level, TAG, message);
    }

    /**
     * The addendum is joined to the message with a single space.
     */
    public static void logConsole(String message, int level, String addendum) {
        logConsole(message + " " + addendum, level);
    }
}
