/*
 * Starts the app the way the launcher does. It resolves the launcher intent from the manifest,
 * builds that activity and lets its splash delay pass. It then builds the activity the splash
 * started and waits for background work before printing Home's rows, the selected row and both
 * buttons. Nothing is hard-coded except that the second activity must be a Home.
 */
package com.lanvavio.anderlechtkiosk.androidapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.lanvavio.anderlechtkiosk.androidapp.view.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as Android launches it and prints what the Home screen shows. It asserts
 * nothing and is not among the tests: run it with -Dtest=StartApp (see the README), with the
 * kiosk-server stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(activity(launch), launch).setup().get();
        // 500 ms covers Main's splash delay, as MainTest checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(main).getNextStartedActivity();
        // The cast fails if the launcher activity started anything other than Home.
        Home home = (Home) Robolectric.buildActivity(activity(next), next).setup().get();
        KioskTestSupport.settle();

        System.out.println("== Home ==");
        for (String row : KioskTestSupport.rows(home)) {
            System.out.println(row);
        }
        ListView list = home.findViewById(R.id.list);
        // ListView gives -1 when no row is checked.
        int selected = list.getCheckedItemPosition();
        System.out.println("selected: " + (selected < 0 ? "none" : KioskTestSupport.rows(home).get(selected)));
        printButton("left button", home.findViewById(R.id.buttonLeft));
        printButton("right button", home.findViewById(R.id.buttonRight));
    }

    private static Class<? extends Activity> activity(Intent intent) throws ClassNotFoundException {
        // Resolves the class named by the intent's component, so Robolectric can build it with
        // that intent.
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static void printButton(String name, Button button) {
        System.out.println(name + ": \"" + button.getText() + "\", "
                + (button.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
    }
}
