/*
 * Checks that Home shows the test magazines only when test mode is on and the password matches.
 * The test drives the Settings screen three times on the same Home, so each call starts from the
 * state the previous one left. The helper opens Settings through Home's own button and sets both
 * preferences. It then hands a result back to Home, waits for the reload and returns the rows Home
 * shows.
 */
package com.lanvavio.anderlechtkiosk.androidapp.view;

import static com.lanvavio.anderlechtkiosk.androidapp.KioskTestSupport.rows;
import static com.lanvavio.anderlechtkiosk.androidapp.KioskTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.View;

import com.lanvavio.anderlechtkiosk.androidapp.KioskTestSupport;
import com.lanvavio.anderlechtkiosk.androidapp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public KioskTestSupport served = new KioskTestSupport();

    @Test
    public void testModeWithTheRightPasswordShowsTheTestMagazines() {
        Home home = KioskTestSupport.startHome();
        List<String> normal = Arrays.asList("== 2012 ==", "Lente 2012", "Zomer 2012", "== 2011 ==", "Winter 2011");

        // With the wrong password, test mode alone still gives the normal list.
        assertEquals(normal, settings(home, true, "wrong"));
        // The test list holds one magazine, so it shows a single 2013 header followed by that
        // magazine.
        assertEquals(Arrays.asList("== 2013 ==", "Proefnummer 2013"), settings(home, true, home.getString(R.string.test_password)));
        // The right password without test mode gives the normal list again, so the mode is
        // switched back, not stuck.
        assertEquals(normal, settings(home, false, home.getString(R.string.test_password)));
    }

    /** Opens Settings from Home's button, sets test mode and password there, and goes back. */
    private static List<String> settings(Home home, boolean testMode, String password) {
        ArrayList<View> button = new ArrayList<View>();
        // The button is found by its visible label, so renaming the string moves the lookup with
        // it.
        home.getWindow().getDecorView().findViewsWithText(button, home.getString(R.string.settings), View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        // Home starts Settings for a result. The intent is taken from the shadow so that Settings
        // can be built from exactly what Home sent.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        ((CheckBoxPreference) settings.findPreference("test_mode")).setChecked(testMode);
        ((EditTextPreference) settings.findPreference("password")).setText(password);
        settings.finish();
        // The list changes even though the result is RESULT_CANCELED, so Home reloads after any
        // return from Settings.
        shadowOf(home).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // The reload runs in the background and must finish before the rows are read.
        settle();
        return rows(home);
    }
}
