/*
 * Acts as a splash screen: it shows the main layout, reports the activity start to Urban Airship
 * analytics, and posts a task that opens Home after SPLASH_TIME milliseconds and then finishes
 * this activity. It also listens for APID-update broadcasts. The receiver is registered in
 * onCreate, removed in onPause and registered again in onResume, which also clears the app's
 * notifications and re-reads the APID.
 */
package com.lanvavio.anderlechtkiosk.androidapp;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.lanvavio.anderlechtkiosk.androidapp.helper.IntentReceiver;
import com.lanvavio.anderlechtkiosk.androidapp.view.Home;
import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

public class Main extends Activity{
	
	/** The amount of time to wait before starting the home activity. */
	private static final int SPLASH_TIME = 500;
	/**
	 * Built once in onCreate and reused by onResume, so onResume depends on onCreate having run
	 * first.
	 */
	IntentFilter apidUpdateFilter;
	
	/**
     * A broadcast receiver to receive the update to APID.
     */
    private BroadcastReceiver apidUpdateReceiver = new BroadcastReceiver() {
        /**
         * {@inheritDoc}
         */
        public void onReceive(Context context, Intent intent) {
            updateApidField();
        }
    };	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		UAirship.shared().getAnalytics().activityStarted(this);
		try {
			// A Handler created here posts to the main thread, so the Runnable runs on the UI
			// thread about 500 ms after onCreate.
			new Handler().postDelayed(new Runnable(){
				public void run() {
					Intent i = new Intent(Main.this, Home.class);			
					// Finishing right after starting Home keeps the splash off the back stack, so
					// pressing back in Home does not return here.
					startActivity(i);
					//close main activity.
					Main.this.finish();
				}
			}, SPLASH_TIME);
		} catch (Exception e) {
			// do nothing
		}
        apidUpdateFilter = new IntentFilter();
        apidUpdateFilter.addAction(IntentReceiver.APID_UPDATED_ACTION_SUFFIX);
        registerReceiver(apidUpdateReceiver, apidUpdateFilter);
	}
	
	@Override
    public void onPause() {
        super.onPause();
        try {
        	// unregisterReceiver throws IllegalArgumentException when the receiver is not
        	// registered; that case is logged rather than allowed to crash.
        	unregisterReceiver(apidUpdateReceiver);
        } catch (IllegalArgumentException e) {
            Logger.error(e.getMessage());
        } 

    }
	
	/**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        
        // Clear any notifications
        NotificationManager nm = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        // cancelAll removes every notification this app has posted, including any push messages
        // still shown.
        nm.cancelAll();
        
        registerReceiver(apidUpdateReceiver, apidUpdateFilter);

        // Re-reads the APID here because a broadcast sent while paused went unheard.
        updateApidField();
    }
	
	 /**
     * Reads the current APID; nothing is done with it yet.
     */
    private void updateApidField() {
 
        String apidString = PushManager.shared().getAPID();
        if (PushManager.shared().getPreferences().isPushEnabled() && apidString == null) {
        }
    }
    /**
     * Finishes the activity when back is pressed.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
