/*
 * Counts app launches in private preferences and, once enough launches have happened and enough
 * days have gone by since the first recorded one, shows a three-button dialog asking the user to
 * rate the app. appLaunched is the only entry point. The dialog's buttons write back to the same
 * preferences: Rate and No thanks stop all future prompts, while Later restarts both the count and
 * the clock.
 */
package com.lanvavio.anderlechtkiosk.androidapp.appirater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;

import com.lanvavio.anderlechtkiosk.androidapp.R;

/**
 * Asks the user to rate the app once it has been launched often enough over enough days. The
 * launches and the time of the first launch are kept in the class's own shared preferences.
 */
public class Appirater {

    /**
     * Package-private so that tests in the same package can read the thresholds.
     */
    static final int LAUNCHES_UNTIL_PROMPT = 5;
    static final int DAYS_UNTIL_PROMPT = 3;
    private static final String PREFS = "appirater";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String FIRST_LAUNCH = "date_firstlaunch";
    private static final String DONT_SHOW_AGAIN = "dontshowagain";

    public static void appLaunched(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Once Rate or No thanks has been chosen, launches are no longer even counted.
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }
        long launches = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(FIRST_LAUNCH, 0);
        // Zero means no launch has been recorded yet, so this launch starts the clock.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
        }
        prefs.edit().putLong(LAUNCH_COUNT, launches).putLong(FIRST_LAUNCH, firstLaunch).apply();
        // The product is computed as a long. Example: with the first launch at t, the fifth launch
        // asks only if it comes at or after t + 3 × 86,400,000 = t + 259,200,000 ms. A dialog
        // closed without any button leaves both values as they are, so the next launch asks again.
        if (launches >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * DateUtils.DAY_IN_MILLIS) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        String appName = context.getString(R.string.app_name);
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(appName);
        dialog.setMessage("Vindt u " + appName + " goed? Wilt u dan even de tijd nemen om de app te beoordelen? Bedankt voor uw steun!");
        dialog.setPositiveButton("Beoordeel " + appName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.getPackageName())));
            }
        });
        dialog.setNeutralButton("Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                // Restarts the count at zero and the clock at now, so asking again needs five more
                // launches and three more days.
                prefs.edit().putLong(LAUNCH_COUNT, 0).putLong(FIRST_LAUNCH, System.currentTimeMillis()).apply();
            }
        });
        dialog.setNegativeButton("Nee, bedankt", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
            }
        });
        dialog.show();
    }
}
