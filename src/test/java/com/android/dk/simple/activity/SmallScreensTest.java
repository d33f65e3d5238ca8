/*
 * Opens several small screens and checks what each one does: the policy pages from About and
 * Register, copying the WeChat id, the web page's URL loading and JS-bridge user data, sharing a
 * report, storing a scene and a connect way, and the pages opened from the entertainment, Q&A and
 * help screens. Each test gets a fresh StubServer and SettingsStore with a user name and nickname.
 * confirmIfOffWifi accepts the confirmation some screens show before opening a page, and next
 * reads the intent an activity started.
 */
package com.android.dk.simple.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.dk.simple.R;

import app.city.WebJsBridge;
import app.database.SettingsStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;

/**
 * About, the web page with its JS bridge and share, scene, connect way, the
 * entertainment and Q&A pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {
    private StubServer server;

    @Before
    public void signIn() throws Exception {
        server = new StubServer();
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
        SettingsStore.getInstance().setUserName("13912345683");
        SettingsStore.getInstance().setNickname("Ivy");
        AccountFlowTest.resetClickGuard();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Off wifi, the entertainment and help pages ask first. */
    private static void confirmIfOffWifi() {
        // getLatestAlertDialog can be null, or an older dialog that is no longer showing; both
        // cases are skipped.
        AlertDialog asked = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (asked != null && asked.isShowing()) {
            asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling runs what the positive button posted, which is where the page gets started.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Intent next(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aboutAndRegistrationOpenEachPolicyAndAboutCopiesTheWechatId() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        about.findViewById(R.id.layout_privacy_policy).performClick();
        Intent policy = next(about);
        assertEquals(HelpPageActivity.class.getName(), policy.getComponent().getClassName());
        // Only the scheme and the page name are checked, so the host can vary.
        assertTrue(policy.getStringExtra("url").startsWith("https://"));
        assertTrue(policy.getStringExtra("url").endsWith("index_privacy.html"));
        about.findViewById(R.id.layout_user_agreement).performClick();
        assertTrue(next(about).getStringExtra("url").endsWith("index_user.html"));
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.txtPravcyPage).performClick();
        // The registration screen opens the same privacy page as About.
        assertTrue(next(register).getStringExtra("url").endsWith("index_privacy.html"));

        about.findViewById(R.id.layout_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard receives the trimmed text of the WeChat field.
        assertEquals(((TextView) about.findViewById(R.id.wechatText)).getText().toString().trim(),
                clipboard.getText().toString());
    }

    @Test
    public void theWebPageGivesThePageTheUserAndSharesAReport() throws Exception {
        Intent page = new Intent().putExtra("title", "Report").putExtra("url", "https://page.example/report");
        HelpPageActivity report = Robolectric.buildActivity(HelpPageActivity.class,
                page.putExtra("title", org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.report))).setup().get();
        assertEquals("https://page.example/report", shadowOf((android.webkit.WebView) report.findViewById(R.id.webView)).getLastLoadedUrl());

        // Inserting a user row with an avatar path gives obtainUserData a user to report.
        new app.database.SportDataDao().insertUser("", "", "Ivy", "avatar/icon_1", "13912345683", "", "", "0",
                "170", "", "", "", "", "", "", "1990-01-01", "60", "");
        JSONObject user = new JSONObject(new WebJsBridge(report).obtainUserData(""));
        assertEquals("Ivy", user.getString("userName"));
        assertTrue(user.getString("Avatar").endsWith("avatar/icon_1"));
        // A second insert with an empty avatar is the row the next read reflects, so the bridge
        // falls back to default_avatar.png.
        new app.database.SportDataDao().insertUser("", "", "Ivy", "", "13912345683", "", "", "0",
                "170", "", "", "", "", "", "", "1990-01-01", "60", "");
        user = new JSONObject(new WebJsBridge(report).obtainUserData(""));
        assertEquals("Ivy", user.getString("userName"));
        assertTrue(user.getString("Avatar").endsWith("default_avatar.png"));

        // The right action button shares through a chooser whose text ends with the page URL.
        report.findViewById(R.id.actionright).performClick();
        Intent share = next(report);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://page.example/report"));
    }

    @Test
    public void aSceneAndAConnectWayAreStored() {
        SceneSettingActivity scene = Robolectric.buildActivity(SceneSettingActivity.class).setup().get();
        scene.findViewById(R.id.scene_layout).performClick();
        // The item at index 2 of the scene dialog stores the cycling string.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(scene.getString(R.string.cycling), SettingsStore.getInstance().getSceneDegree());

        // The connect way is stored as "ble" first, so the tap below visibly changes it to "line".
        SettingsStore.getInstance().setConnectWay("ble");
        ChoseConnectActivity connect = Robolectric.buildActivity(ChoseConnectActivity.class,
                new Intent().putExtra("from_connect", 3)).setup().get();
        connect.findViewById(R.id.line_chose).performClick();
        assertEquals("line", SettingsStore.getInstance().getConnectWay());
        assertEquals(MainActivity.class.getName(), next(connect).getComponent().getClassName());
    }

    @Test
    public void theEntertainmentAndHelpPagesOpenTheirPages() {
        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        navigation.findViewById(R.id.btn_nav_dongman_search).performClick();
        confirmIfOffWifi();
        Intent video = next(navigation);
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // Building VideoActivity from the intent just started checks that the intent carries what
        // the player needs to load its asset page.
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        assertEquals("file:///android_asset/html/video1.html",
                shadowOf((android.webkit.WebView) player.findViewById(R.id.webview)).getLastLoadedUrl());

        QAActivity qa = Robolectric.buildActivity(QAActivity.class).setup().get();
        qa.findViewById(R.id.tv_user_ant).performClick();
        confirmIfOffWifi();
        assertEquals(HelpPageActivity.class.getName(), next(qa).getComponent().getClassName());

        Main3dHelpActivity help = Robolectric.buildActivity(Main3dHelpActivity.class).setup().get();
        assertEquals(help.getString(R.string.help), ((TextView) help.findViewById(R.id.actiontitle)).getText().toString());
        // MoreActivity is only built, so this line passes as long as its setup does not throw.
        Robolectric.buildActivity(MoreActivity.class).setup();
    }
}
