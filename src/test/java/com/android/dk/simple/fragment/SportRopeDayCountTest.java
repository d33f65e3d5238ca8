/*
 * Checks the rope page's day report from the account's uploaded rope workouts. Setup stores three
 * jump-rope records, two today and one three days old, plus a bike record that must be ignored.
 * The test hosts SportRopeFragment in a bare activity and waits until its private total has
 * filled. It then reads the private counters by reflection and checks that the result layout is
 * visible.
 */
package com.android.dk.simple.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.dk.simple.activity.AccountFlowTest;

import app.database.SettingsStore;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/**
 * The rope page's day report comes from the rope workouts the account uploaded: today's jumps and
 * seconds, and the jumps of all of them.
 */
@RunWith(RobolectricTestRunner.class)
public class SportRopeDayCountTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
        StubServer.Account account = AccountFlowTest.signIn(server, "13912345694", "Lu");
        // Server records use seconds; now - 3 * 86400 lies three days back, outside today.
        long now = System.currentTimeMillis() / 1000;
        account.records.put(new JSONObject().put("equipType", "9").put("motionCount", 300).put("sumDuration", 180).put("startDate", now));
        account.records.put(new JSONObject().put("equipType", "9").put("motionCount", 200).put("sumDuration", 120).put("startDate", now - 60));
        account.records.put(new JSONObject().put("equipType", "9").put("motionCount", 1000).put("sumDuration", 600).put("startDate", now - 3 * 86400));
        // A bike record (equipType "2") with a large count, which would change every total below
        // if it were counted.
        account.records.put(new JSONObject().put("equipType", "2").put("motionCount", 5000).put("sumDuration", 900).put("startDate", now));
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Reads a private field by name and unboxes it as an Integer; this throws if the field is
     * missing or holds another type.
     */
    private static int field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (Integer) f.get(o);
    }

    @Test
    public void thePageShowsTodaysJumpsAndSecondsAndTheTotal() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SportRopeFragment rope = new SportRopeFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, rope).commitNow();
        // Reflection errors count as "not ready yet", so the wait keeps polling instead of failing
        // early.
        AccountFlowTest.waitFor(() -> {
            try {
                return field(rope, "roundCount") > 0;
            } catch (Exception e) {
                return false;
            }
        });
        // Extra idle so any view updates posted with the totals run before the visibility check.
        shadowOf(Looper.getMainLooper()).idle();

        // Today's jumps: 300 + 200 = 500, leaving out the three-day-old 1000 and the bike's 5000.
        assertEquals(500, field(rope, "circleCount"));
        // Today's seconds: 180 + 120 = 300.
        assertEquals(300, field(rope, "durationMinutesSeconds"));
        // All rope jumps: 300 + 200 + 1000 = 1500; the bike record is still left out.
        assertEquals(1500, field(rope, "roundCount"));
        Field result = SportRopeFragment.class.getDeclaredField("resultLayout");
        result.setAccessible(true);
        assertEquals(View.VISIBLE, ((View) result.get(rope)).getVisibility());
    }
}
