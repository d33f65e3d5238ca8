/*
 * Checks that each link on the Mine tab of MainActivity starts the right screen. After signing in
 * against a StubServer, the test opens the tab, empties Robolectric's queue of started activities,
 * then clicks each view in the table. Each click is followed by reading the next started intent
 * and comparing its component class with the expected activity.
 */
package com.android.dk.simple.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.AccountFlowTest;
import com.android.dk.simple.activity.Avtar3DActivity;
import com.android.dk.simple.activity.BicycleHistoryActivity;
import com.android.dk.simple.activity.DeviceManagerActivity;
import com.android.dk.simple.activity.GuideActivity;
import com.android.dk.simple.activity.HelpPageActivity;
import com.android.dk.simple.activity.LiveActivity;
import com.android.dk.simple.activity.MainActivity;
import com.android.dk.simple.activity.MallActivity;
import com.android.dk.simple.activity.SettingActivity;
import com.android.dk.simple.activity.UserInfoActivity;

import app.database.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/**
 * Each link of the Mine tab opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MineLinksTest {
    private StubServer server;

    @Before
    public void signIn() throws Exception {
        server = new StubServer();
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
        AccountFlowTest.signIn(server, "13912345685", "Kim");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void eachLinkOpensItsScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mine).performClick();
        // Pairs of view id and the activity the click must start; three different views lead to
        // HelpPageActivity.
        Object[][] links = {
                {R.id.custom_user_avatar, UserInfoActivity.class},
                {R.id.message_view, Avtar3DActivity.class},
                {R.id.setting_view, SettingActivity.class},
                {R.id.tv_central, LiveActivity.class},
                {R.id.order_text, BicycleHistoryActivity.class},
                {R.id.help_view, HelpPageActivity.class},
                {R.id.about_view, GuideActivity.class},
                {R.id.mall_text, MallActivity.class},
                {R.id.device_text, DeviceManagerActivity.class},
                {R.id.ll_member1, HelpPageActivity.class},
                {R.id.ll_dynamic, HelpPageActivity.class},
        };
        // Empties the queue of activities started during setup, so each getNextStartedActivity
        // below returns the intent of the click just made.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        for (Object[] link : links) {
            main.findViewById((Integer) link[0]).performClick();
            // This returns null, and the line after throws, if a click starts nothing.
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) link[1]).getName(), opened.getComponent().getClassName());
        }
    }
}
