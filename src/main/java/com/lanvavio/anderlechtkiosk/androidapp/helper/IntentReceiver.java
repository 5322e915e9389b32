/*
 * Turns two push-service broadcasts into app actions and ignores every other action.
 */
package com.lanvavio.anderlechtkiosk.androidapp.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvavio.anderlechtkiosk.androidapp.Main;
import com.urbanairship.push.PushManager;

/**
 * Receives the push service's broadcasts: a finished registration is passed on to Main as
 * APID_UPDATED_ACTION_SUFFIX, and an opened notification starts Main.
 */
public class IntentReceiver extends BroadcastReceiver {

    public static final String APID_UPDATED_ACTION_SUFFIX = ".apid.updated";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (PushManager.ACTION_REGISTRATION_FINISHED.equals(action)) {
            // The constant is the whole action string; Main's receiver listens for exactly this
            // action, as MainTest checks.
            context.sendBroadcast(new Intent(APID_UPDATED_ACTION_SUFFIX));
        } else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
            Intent main = new Intent(context, Main.class);
            // Needed because a receiver's context is not an activity, so the started activity must
            // begin in a new task.
            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(main);
        }
    }
}
