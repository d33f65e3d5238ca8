/*
 * Opens each of six workout screens on a phone that reports no BLE and runs it through its full
 * lifecycle. A crash on any of them is turned into a failure naming that screen.
 */
package com.android.dk.simple.workout;

import android.app.Activity;
import android.content.Intent;

import com.android.dk.simple.activity.AbdominalBleActivity;
import com.android.dk.simple.activity.BengChuangBleActivity;
import com.android.dk.simple.activity.EllipticalbTramissionBleEleActivity;
import com.android.dk.simple.activity.StepperLastBleActivity;
import com.android.dk.simple.activity.TreadmillEleBleActivity;
import com.android.dk.simple.last.QiaoshanBicycleBleActivity;

import device.FakeDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * On a phone without BLE a workout screen only says so: it opens and closes without a crash.
 */
@RunWith(RobolectricTestRunner.class)
public class WithoutBleTest extends WorkoutBase {

    @Test
    public void theWorkoutScreensOpenAndCloseOnAPhoneWithoutBle() {
        // Must run before the screens are built, so that each one finds no BLE when it starts.
        FakeDevice.withoutBle();
        Class<?>[] screens = {AbdominalBleActivity.class, BengChuangBleActivity.class,
                EllipticalbTramissionBleEleActivity.class, StepperLastBleActivity.class, TreadmillEleBleActivity.class,
                QiaoshanBicycleBleActivity.class};
        for (Class<?> screen : screens) {
            try {
                // Every screen gets the same `deviceType` extra and goes from setup through pause,
                // stop and destroy.
                Robolectric.buildActivity(screen.asSubclass(Activity.class), new Intent().putExtra("deviceType", "bike"))
                        .setup().pause().stop().destroy();
            } catch (RuntimeException e) {
                // Names the screen that threw, so one failure among the six can be found.
                throw new AssertionError(screen.getSimpleName(), e);
            }
        }
    }
}
