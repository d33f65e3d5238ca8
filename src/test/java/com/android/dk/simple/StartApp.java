/*
 * Gets the launch intent from the package manager and builds that activity through its full
 * lifecycle. It then advances the main looper's clock by 1600 ms so delayed work fires, follows at
 * most one started activity, and renders that screen's decor view off-screen at 480×800.
 */
package com.android.dk.simple;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.database.SettingsStore;
import server.StubServer;

/**
 * The README's start command (not part of the test run): starts the backend replacement and points
 * the app at it, reports BLE to the app, launches the manifest's launcher activity, waits past its
 * delay, saves target/shot.png of the screen it reaches and prints that screen's class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The stub server runs and its address is stored before any activity exists, so every
        // request the screens make goes to it.
        StubServer server = new StubServer();
        SettingsStore.getInstance().setServerAddress(server.address());
        // Robolectric reports no system features unless told, so BLE is switched on for the app's
        // checks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws when the launcher class is not an Activity; setup runs create, start
        // and resume.
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // idleFor moves Robolectric's clock forward 1.6 s and runs any main-thread posts due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Only one hop is followed. If nothing was started, the launcher screen itself is
        // rendered.
        if (next != null) {
            screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View v = screen.getWindow().getDecorView();
        // There is no display, so the decor view is measured at an exact 480×800 and laid out
        // before it is drawn; NATIVE graphics mode makes the draw produce real pixels.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // FileOutputStream fails when the target folder does not exist; the path is relative to
        // the working directory.
        try (FileOutputStream o = new FileOutputStream("target/shot.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Screen reached: " + screen.getClass().getName() + " (target/shot.png)");
        server.stop();
    }
}
