/*
 * Writes debug output to logcat and to files under /sdcard/melritra. Text lines are appended to a
 * single debugLog file with a timestamp and a tag, and raw byte arrays can be dumped to files of
 * their own. Write failures are caught and reported instead of thrown.
 */
package com.melritra.audioic;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugUtil {
    public static final boolean DEBUG = true;
    public static final String DEBUG_PATH = "/sdcard/melritra";
    public static final String TAG = DebugUtil.class.getSimpleName();

    public static void logSource(byte[] source, String fileName) {
        File f = new File(DEBUG_PATH);
        // mkdir creates only the last directory level, so /sdcard must already exist.
        if (!f.exists()) {
            f.mkdir();
        }
        try {
            // fileName is joined to DEBUG_PATH with no separator, so a name such as /dump.bin is
            // needed for the file to land inside the folder.
            FileOutputStream out = new FileOutputStream(DEBUG_PATH + fileName);
            out.write(source, 0, source.length);
            out.close();
        } catch (Exception e) {
            log(TAG, e.getMessage());
        }
    }

    public static void logError(String tag, String content) {
        if (content == null) {
            content = "null";
        }
        Log.e(tag, content);
        log(tag, content);
    }

    public static void logDebug(String tag, String content) {
        if (content == null) {
            content = "null";
        }
        Log.d(tag, content);
        log(tag, content);
    }

    public static void log(String tag, String content) {
        File f = new File(DEBUG_PATH);
        if (!f.exists()) {
            f.mkdir();
        }
        try {
            StringBuilder stringBuilder = new StringBuilder();
            // Each line holds the month-day and time, the tag and the content, separated by two
            // spaces, a bar and two spaces.
            stringBuilder.append(new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date())).append("  |  ");
            stringBuilder.append(tag).append("  |  ");
            stringBuilder.append(content).append("\n");

            byte[] source = stringBuilder.toString().getBytes();
            // The file is opened in append mode and closed on every call, so lines build up across
            // runs.
            FileOutputStream out = new FileOutputStream("/sdcard/melritra/debugLog", true);
            out.write(source, 0, source.length);
            out.close();
        } catch (Exception e) {
            Log.e(tag, e.getMessage());
        }
    }
}
