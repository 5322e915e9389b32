/*
 * Drives Appirater through real Home starts with a clock the test moves. The fifth launch three
 * days after the first asks; Later restarts both the count and the days; No thanks stops all
 * asking.
 */
package com.lanvavio.anderlechtkiosk.androidapp.appirater;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.lanvavio.anderlechtkiosk.androidapp.KioskTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Appirater is instrumented so that its clock is the one the test moves on. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanvavio.anderlechtkiosk.androidapp.appirater")
public class AppiraterTest {

    @Test
    public void asksOnceEnoughLaunchesAndDaysHavePassed() {
        // The first launch records the starting time.
        launch();
        passDays();
        // Launches two to four come after the days have passed but are still too few.
        for (int launch = 2; launch < Appirater.LAUNCHES_UNTIL_PROMPT; launch++) {
            assertFalse(launch());
        }
        assertTrue(launch());

        // Later starts the count again: enough launches don't ask before the days have passed
        answer(DialogInterface.BUTTON_NEUTRAL);
        // Five launches bring the count back to 5, but the clock restarted at Later, so none of
        // them asks.
        for (int launch = 1; launch <= Appirater.LAUNCHES_UNTIL_PROMPT; launch++) {
            assertFalse(launch());
        }
        passDays();
        assertTrue(launch());

        answer(DialogInterface.BUTTON_NEGATIVE);
        // Even after the days have passed and with the count above five, nothing is asked any
        // more.
        passDays();
        assertFalse(launch());
    }

    /** Starts Home, which counts the launch; true when it asks to rate the app. */
    private static boolean launch() {
        KioskTestSupport.startHome();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Home's progress dialog is an AlertDialog too, so it must not count as the rating prompt.
        return dialog.isShowing() && !(dialog instanceof ProgressDialog);
    }

    private static void passDays() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(Appirater.DAYS_UNTIL_PROMPT));
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
