/*
 * Stand-in for the push library's PushManager. No push service is reached, so no APID is ever
 * assigned and push stays disabled. The broadcast actions are the ones the app's receiver handles.
 */
package com.urbanairship.push;

public class PushManager {

    /** Broadcast when registration with the push service has finished. */
    public static final String ACTION_REGISTRATION_FINISHED = "com.urbanairship.push.REGISTRATION_FINISHED";
    /** Broadcast when the user opens a push notification. */
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";

    private static final PushManager SHARED = new PushManager();

    private final PushPreferences preferences = new PushPreferences();

    public static PushManager shared() {
        return SHARED;
    }

    public String getAPID() {
        return null;
    }

    public PushPreferences getPreferences() {
        return preferences;
    }

    /** Stand-in for the push preferences: push is never enabled. */
    public static class PushPreferences {
        public boolean isPushEnabled() {
            // This stub returns a fixed false, while the library's preferences return the stored
            // setting.
            return false;
        }
    }
}
