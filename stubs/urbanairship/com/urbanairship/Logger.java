/*
 * Stand-in for the push library's Logger: writes to the Android log.
 */
package com.urbanairship;

import android.util.Log;

public class Logger {

    public static void error(String message) {
        Log.e("UAirship", String.valueOf(message));
    }
}
