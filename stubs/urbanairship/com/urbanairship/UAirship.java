/*
 * Stand-in for the push library's UAirship: the app reaches the push service through it. It
 * sends no pushes; it only lets the app's code run.
 */
package com.urbanairship;

import android.app.Activity;

public class UAirship {

    private static final UAirship SHARED = new UAirship();

    private final Analytics analytics = new Analytics();

    public static UAirship shared() {
        return SHARED;
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    /** Stand-in for the push library's analytics: nothing is reported. */
    public static class Analytics {
        /**
         * This stub has an empty body, while the library's Analytics records the activity start
         * for its session tracking.
         */
        public void activityStarted(Activity activity) {
        }
    }
}
