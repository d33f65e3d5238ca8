/*
 * Robolectric tests that sign one account into both the stub server and the local store, open the
 * settings screen, confirm the delete dialog and then check the server, the settings store and the
 * local user table. signIn rebuilds all of that state before each test, and confirmDelete is the
 * one path both tests take up to the confirmed dialog. After the tap the delete runs off the test
 * thread, so the tests wait with waitFor, which polls for a condition, or with settle, both from
 * AccountFlowTest.
 */
package com.android.dk.simple.activity;

import static com.android.dk.simple.activity.AccountFlowTest.settle;
import static com.android.dk.simple.activity.AccountFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.android.dk.simple.R;

import app.database.SettingsStore;
import app.database.SportDataDao;
import app.net.ApiClient;
import app.net.ApiUrls;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * The settings' delete account: the server drops the account and what hangs on it, and the app
 * wipes its data and goes to registration.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountTest {
    private StubServer server;
    private StubServer.Account me;

    /**
     * A fresh server and cleared settings for each test keep the stored account id equal to the id
     * this server created. The inserted user row gives a successful delete something local to
     * remove.
     */
    @Before
    public void signIn() throws Exception {
        server = new StubServer();
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
        me = server.addAccount("13912340031", "hash");
        SettingsStore.getInstance().setAccountId(me.accountId);
        SettingsStore.getInstance().setUserName("13912340031");
        SettingsStore.getInstance().setNickname("Ann");
        new SportDataDao().insertUser(me.accountId, "", "Ann", "", "13912340031", "", "", "0",
                "170", "", "", "", "Zhejiang", "Hangzhou", "", "1990-01-01", "60", "");
        AccountFlowTest.resetClickGuard();
        // Reflection sets the static AppUtils.lastThrottledText back to null, so a value left by
        // an earlier test cannot carry into this one.
        java.lang.reflect.Field last = app.util.AppUtils.class.getDeclaredField("lastThrottledText");
        last.setAccessible(true);
        last.set(null, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    private SettingActivity confirmDelete() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Lets 1100 ms of main-looper time pass before the tap, so the screen has settled when the
        // click below is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The message check on the next lines is what proves that tapping rl_copy_right opens the
        // delete confirmation.
        settings.findViewById(R.id.rl_copy_right).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.text_dialog_delete_account), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return settings;
    }

    @Test
    public void aDeletedAccountIsGoneAndTheAppStartsOver() throws Exception {
        // A like from me to bob gives the server data that hangs on the deleted account on another
        // user's side, so the test can check that deletion reaches it.
        StubServer.Account bob = server.addAccount("13912340032", "hash");
        ApiClient.getBody(ApiUrls.GIVE_LIKE_URL + "?accountId=" + me.accountId + "&likedId=" + bob.accountId + "&type=1");
        assertEquals(1, bob.likes.length());

        SettingActivity settings = confirmDelete();
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);

        assertEquals(RegisterActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals(settings.getString(R.string.delete_account_success), ShadowToast.getTextOfLatestToast());
        assertNull(server.account("13912340031"));
        assertEquals(0, bob.likes.length());
        assertEquals(0, bob.notices.length());
        assertEquals("", SettingsStore.getInstance().getAccountId());
        assertNull(new SportDataDao().getUserRow());
        // The server answers a second deletion of the same id with a refusal.
        assertEquals("0", new JSONObject(ApiClient.getBody(ApiUrls.LOG_OFF_USER_URL + me.accountId)).getString("code"));
    }

    @Test
    public void aRefusedOrUnsentDeletionKeepsEverything() throws Exception {
        // An id the server does not know makes it refuse, so the failure toast shows and the app
        // keeps its state.
        SettingsStore.getInstance().setAccountId("99999");
        SettingActivity refused = confirmDelete();
        waitFor(() -> refused.getString(R.string.delete_account_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(refused.getString(R.string.delete_account_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(refused).peekNextStartedActivity());
        assertEquals("99999", SettingsStore.getInstance().getAccountId());

        SettingsStore.getInstance().setAccountId(me.accountId);
        // Nothing listens on port 1, so the request is never answered. The test uses settle here
        // because no toast text is asserted to wait on.
        SettingsStore.getInstance().setServerAddress("http://127.0.0.1:1");
        SettingActivity unsent = confirmDelete();
        settle();
        assertNull(shadowOf(unsent).peekNextStartedActivity());
        assertNotNull(server.account("13912340031"));
        assertEquals(me.accountId, SettingsStore.getInstance().getAccountId());
    }
}
