/*
 * Acts as the Unity scene toward Avtar3DActivity, calling its query methods directly and checking
 * the answers. getInitInfo returns JSON built from the signed-in user and the "type" extra. With
 * the local user rows cleared, the same call must give empty place fields and a sex of "1". Back
 * must finish the activity.
 */
package com.android.dk.simple.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.dk.simple.activity.AccountFlowTest;
import com.android.dk.simple.activity.Avtar3DActivity;

import app.database.SettingsStore;
import app.database.SportDataDao;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/**
 * The 3D avatar screen answers what the Unity scene asks of it; the test plays Unity's part.
 */
@RunWith(RobolectricTestRunner.class)
public class Avtar3DTest {
    private StubServer server;

    @Before
    public void signIn() throws Exception {
        server = new StubServer();
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
        AccountFlowTest.signIn(server, "13912345684", "Jo");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theSceneGetsTheUserAndQuitsOnBack() throws Exception {
        Avtar3DActivity avatar = Robolectric.buildActivity(Avtar3DActivity.class,
                new Intent().putExtra("type", "2")).setup().get();

        JSONObject init = new JSONObject(avatar.getInitInfo());
        assertEquals("Jo", init.getString("nickName"));
        assertEquals("Zhejiang", init.getString("province"));
        assertEquals("Hangzhou", init.getString("city"));
        assertEquals("0", init.getString("sex"));
        assertEquals("2", init.getString("scenseType"));
        // With no avatar of its own, the user gets a path ending in the default avatar image.
        assertTrue(avatar.getUserAvatar().endsWith("default_avatar.png"));
        assertEquals(0, avatar.getAdministrators());

        // Back must finish the activity itself, which is checked through isFinishing.
        avatar.onBackPressed();
        assertTrue(avatar.isFinishing());
    }

    @Test
    public void withNoStoredUserRowTheSceneGetsNoPlace() throws Exception {
        // With no stored user row, getInitInfo must still return parseable JSON.
        new SportDataDao().clearUsers();
        Avtar3DActivity avatar = Robolectric.buildActivity(Avtar3DActivity.class,
                new Intent().putExtra("type", "2")).setup().get();

        JSONObject init = new JSONObject(avatar.getInitInfo());
        assertEquals("", init.getString("province"));
        assertEquals("", init.getString("city"));
        // Without a user row, sex falls back to "1", while the signed-in user with a row gets "0".
        assertEquals("1", init.getString("sex"));
    }
}
