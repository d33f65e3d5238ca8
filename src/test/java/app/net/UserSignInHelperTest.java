package app.net;

import static org.junit.Assert.assertEquals;

import app.database.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/**
 * A signed-in user with a nickname is signed in to the community service in the background at
 * start (SplashActivity): the app keeps the community account id that the server gives.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSignInHelperTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        SettingsStore.getInstance().setServerAddress(server.address());
    }

    @After
    public void stopServer() {
        SettingsStore.getInstance().setServerAddress("");
        server.stop();
    }

    @Test
    public void theCommunityAccountIdIsKept() throws Exception {
        StubServer.Account account = server.addAccount("13900000001", "hash");
        SettingsStore.getInstance().setAccountId(account.accountId);
        SettingsStore.getInstance().setUserName("13900000001");
        SettingsStore.getInstance().setNickname("Ann");
        SettingsStore.getInstance().setThirdAccountID("");

        UserSignInHelper.signInUser();
        for (int i = 0; i < 100 && SettingsStore.getInstance().getThirdAccountID().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("c" + account.accountId, SettingsStore.getInstance().getThirdAccountID());
        assertEquals("Ann", account.profile.getString("nickName"));
    }
}
