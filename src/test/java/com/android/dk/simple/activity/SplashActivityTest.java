/*
 * Starts SplashActivity from the package's launch intent against an empty SettingsStore and checks
 * where it routes after its delay. A first run goes to the guide, a stored account with a nickname
 * goes to MainActivity, and a user name without a nickname goes to UserInfoActivity.
 */
package com.android.dk.simple.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.database.SettingsStore;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/**
 * The app starts from the launcher and SplashActivity routes after its delay.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
    }

    @After
    public void stop() {
        server.stop();
    }

    private Intent launchAndWait() {
        // The package manager's launch intent starts the splash as the launcher would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // 1600 ms of looper time is enough for the splash delay to pass, so the next activity has
        // been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void aFirstRunOpensTheGuide() {
        Intent next = launchAndWait();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        // A default of -1 means a missing "type" extra fails the check.
        assertEquals(0, next.getIntExtra("type", -1));
    }

    @Test
    public void aSignedInUserWithANicknameOpensMain() {
        // The account exists on the stub server, and its id is stored as the signed-in account.
        StubServer.Account account = server.addAccount("13900000003", "hash");
        SettingsStore.getInstance().setServerAddress(server.address());
        SettingsStore.getInstance().setAccountId(account.accountId);
        SettingsStore.getInstance().setUserName("13900000003");
        SettingsStore.getInstance().setNickname("Ann");

        assertEquals(MainActivity.class.getName(), launchAndWait().getComponent().getClassName());
    }

    @Test
    public void aSignedInUserWithoutANicknameOpensTheProfile() {
        // Only a user name is stored, with no nickname.
        SettingsStore.getInstance().setUserName("13900000004");

        assertEquals(UserInfoActivity.class.getName(), launchAndWait().getComponent().getClassName());
    }
}
