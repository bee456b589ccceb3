/*
 * Logcat output where d prints only while the public DEBUG flag is true, whereas iLongLog always
 * prints, cutting the text into chunks.
 */
package com.gartelin.statistics;

import android.util.Log;

/**
 * 日志输出
 */

public class GartelinStatisticLogHelper {

    public static boolean DEBUG = false;

    //logcat单条日志的长度上限
    private static final int MAX_LENGTH = 3000;

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    //分段输出长日志
    public static void iLongLog(String tag, String msg) {
        // A 7000-char message prints as 3000, 3000 and 1000 chars; an empty one prints nothing.
        for (int i = 0; i < msg.length(); i += MAX_LENGTH) {
            Log.i(tag, msg.substring(i, Math.min(msg.length(), i + MAX_LENGTH)));
        }
    }
}
