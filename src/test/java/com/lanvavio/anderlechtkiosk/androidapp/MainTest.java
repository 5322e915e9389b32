/*
 * Robolectric tests of the launcher activity Main. Its splash shows the app name and hands over to
 * Home after a delay of more than 400 and at most 500 ms, and push broadcasts reach Main through
 * IntentReceiver. The main looper moves only when idle or idleFor is called, so each step's timing
 * is exact.
 */
package com.lanvavio.anderlechtkiosk.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lanvavio.anderlechtkiosk.androidapp.helper.IntentReceiver;
import com.lanvavio.anderlechtkiosk.androidapp.view.Home;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void splashOpensHomeAfterItsDelayAndFinishes() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(main.getString(R.string.app_name), ((TextView) shadowOf(main).getContentView()).getText().toString());

        // The clock moves only as far as asked, and 400 ms is not enough for Home to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());

        // At 500 ms in total the delayed start has run and Main has finished itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Home.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void pushBroadcastsReachMainThroughTheReceiver() {
        Robolectric.buildActivity(Main.class).setup();
        Application app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(new Intent(PushManager.ACTION_REGISTRATION_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent apidUpdated = new Intent(IntentReceiver.APID_UPDATED_ACTION_SUFFIX);
        // Sent broadcasts are recorded, so the receiver's forwarded action can be found among
        // them.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> apidUpdated.getAction().equals(sent.getAction())));
        boolean mainListens = false;
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(apidUpdated)) {
            // Main's listener is an inner or anonymous class, recognised by its enclosing class.
            mainListens |= receiver.getClass().getEnclosingClass() == Main.class;
        }
        assertTrue(mainListens);

        // Opening a notification must start Main again, through the application context.
        app.sendBroadcast(new Intent(PushManager.ACTION_NOTIFICATION_OPENED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
