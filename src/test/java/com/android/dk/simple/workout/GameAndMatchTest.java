/*
 * Drives the game centre and match pages against fake Bluetooth machines. Each test binds a bike
 * address and opens the screen with the extras the bike page passes. It fetches the activity the
 * WebView registered as "JsCallApp" and calls its JS_* methods off the main thread, as the page
 * would. It then checks three things: the frames written to the device, the JSON pushed back into
 * the page as APP_SendBLEData, and the records uploaded to the fake account. Each test follows the
 * same order: wait for the link, read the user, start, feed frames, pin the clock, end and upload.
 */
package com.android.dk.simple.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.android.dk.simple.activity.MallActivity;
import com.android.dk.simple.html.GameHeartActivity;
import com.android.dk.simple.html.GameKnodTramissionActivity;
import com.android.dk.simple.html.GameSmartActivity;
import com.android.dk.simple.html.SaishiHeartActivity;
import com.android.dk.simple.html.SaishiKnobActivity;
import com.android.dk.simple.html.SaishiSmartActivity;

import app.database.SettingsStore;

import device.FakeDevice;
import device.Frames;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game centre (GameHeartActivity for heart modules, GameSmartActivity for standard
 * machines, GameKnodTramissionActivity for Knob-S/Sport0 modules) and the match pages
 * (SaishiHeartActivity, SaishiKnobActivity, SaishiSmartActivity) as the bike page opens them. A
 * WebView runs no script here: the test calls the "JsCallApp" bridge as the page does, from a
 * thread of its own, and reads the APP_* calls the screen loads into the page.
 */
@RunWith(RobolectricTestRunner.class)
public class GameAndMatchTest extends SceneRig {
    /**
     * The address bikeNamed binds and stores as the BLE address; every screen here connects to the
     * machine at this address.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:71";
    /**
     * The match pages must load this URL with a "?v=" query appended, which the url and pageUrl
     * assertions check by prefix.
     */
    private static final String MATCH = "https://apis.vendor.example/match_app_web/#/pages/index/index";
    /**
     * START and END are two minutes apart, so the venue result built from them and "02:00" is
     * expected to upload a sumDuration of 120 seconds.
     */
    private static final String START = "2026-12-16 10:00:00";
    private static final String END = "2026-12-16 10:02:00";

    /**
     * Creates the fake machine before binding and storing its address, so the screen finds a
     * device to connect to when it opens.
     */
    private FakeDevice bikeNamed(String name) {
        FakeDevice device = FakeDevice.machine(name, MAC);
        bound("ble", name, MAC);
        SettingsStore.getInstance().setBleAdress(MAC);
        return device;
    }

    private static Intent game() {
        // The "deviveId" spelling is the extra key the screens read; deviceTypeID 100 reappears in
        // the expected page URLs and user JSON.
        return new Intent().putExtra("gameType", "Bike").putExtra("deviveId", "2").putExtra("deviceTypeID", "100");
    }

    /**
     * Match pages take the same extras as the game centre plus the page URL under "url".
     */
    private static Intent match() {
        return game().putExtra("url", MATCH);
    }

    private static WebView page(Object screen) {
        // Reads the screen's private webView field, which gives the shadow access to the loaded
        // URLs and registered bridge.
        return (WebView) get(screen, "webView");
    }

    /** The page the screen loaded into its WebView (before the javascript: calls that followed). */
    private static String pageOf(Object screen, String field) {
        // Reads the field holding the page URL; the field name differs per screen (indexUrl,
        // gameUrl, pageUrl, url).
        return (String) get(screen, field);
    }

    private static String lastJs(Object screen) {
        // The last loadUrl call on the WebView, which after start-up is a "javascript:" call
        // rather than the page itself.
        return shadowOf(page(screen)).getLastLoadedUrl();
    }

    /** The last APP_SendBLEData the screen gave the page. */
    private static JSONObject pushed(Object screen) throws Exception {
        String url = lastJs(screen);
        // Fails with the actual URL as message when the last call was some other APP_* function.
        assertTrue(url, url.startsWith("javascript:APP_SendBLEData('"));
        // Strips the prefix and the closing "')" (two characters), so
        // "javascript:APP_SendBLEData('{\"rpm\":50}')" yields {"rpm":50}.
        return new JSONObject(url.substring("javascript:APP_SendBLEData('".length(), url.length() - 2));
    }

    /** The page's clock runs once: after about two real seconds it shows about two seconds. */
    private static void assertTheClockRunsOnce(Object screen, String field) throws Exception {
        long t0 = System.currentTimeMillis();
        int s0 = getInt(screen, field);
        // Waits past 2.5 real seconds; the second argument bounds the wait.
        waitFor(() -> System.currentTimeMillis() - t0 > 2500, 400);
        // Whole real seconds, floored: 2600 ms gives 2.
        long real = (System.currentTimeMillis() - t0) / 1000;
        int counted = getInt(screen, field) - s0;
        // A clock ticking once per second counts about 2 here, and the check allows up to real +
        // 1, so 3 at most. Two timers both running would count about double, roughly 5, and fail
        // the check.
        assertTrue("counted " + counted + " s in " + real + " s", counted >= 1 && counted <= real + 1);
    }

    // ---- game centre ------------------------------------------------------------------------

    @Test
    public void theHeartGameCentreGetsTheUserAndLiveDataAndUploadsTheGame() throws Exception {
        FakeDevice module = bikeNamed("ZY-HEART-0001");
        GameHeartActivity game = open(GameHeartActivity.class, game());
        assertEquals("https://apis.fitness.example/game/4987653/gameCenter/index.html?gameType=Bike&platformType=android"
                + "&fromApp=FitApp&debug=false&deviceTypeID=100", pageOf(game, "indexUrl"));
        // The bridge object is the activity itself, which is why the registered interface can be
        // cast to the screen's class.
        GameHeartActivity js = (GameHeartActivity) shadowOf(page(game)).getJavascriptInterface("JsCallApp");
        // State 2 is the point at which the screen has finished connecting. Only then does
        // JS_GetBLEStatus report "1".
        waitFor(() -> getInt(game, "state") == 2);
        assertEquals("1", js.JS_GetBLEStatus());

        // The page reads the user as text.
        JSONObject user = new JSONObject(fromEngine(() -> js.JS_GetUserInfo("3")));
        assertEquals("Eve", user.getString("nickname"));
        assertEquals("100", user.getString("deviceTypeID"));
        assertEquals("Zhejiang", user.getString("province"));
        assertTrue(user.getString("ImageUrl").endsWith("default_avatar.png"));

        // Starting a level writes the heart module's 8A start frame; the level string comes back
        // as gameLevel in every live push.
        fromEngine(() -> js.JS_StartGame("2"));
        assertEquals("8A 05 06 01 01 55", module.lastWritten());
        // Frame values: 200 counts, rpm 50 and heart 110. The screen turns these into the
        // distance, kcal and speed strings asserted below.
        module.notify(Frames.heart8A(200, 50, 60, 110));
        settle();
        JSONObject live = pushed(game);
        assertEquals("2", live.getString("gameLevel"));
        assertEquals(200, live.getInt("sumCircle"));
        assertEquals("0.86", live.getString("sumDistance"));
        assertEquals("12.9", live.getString("sumKcal"));
        assertEquals("12.9", live.getString("speed"));
        assertEquals(50, live.getInt("rpm"));
        assertEquals(110, live.getInt("heart"));
        // Checks the screen's own elapsedSeconds counter only after the first live frame has
        // arrived.
        assertTheClockRunsOnce(game, "elapsedSeconds");

        // Game data saved by key must be returned by the same key; this is a round trip through
        // the screen.
        fromEngine(() -> js.JS_SaveGameData("level", "7"));
        assertEquals("7", fromEngine(() -> js.JS_GetGameData("level")));

        set(game, "elapsedSeconds", 100);
        // A fresh frame just before ending keeps the totals at 200 counts when the record is
        // built.
        module.notify(Frames.heart8A(200, 50, 60, 110));
        settle();
        fromEngine(js::JS_EndGame);
        JSONObject r = record(0);
        assertEquals("2", r.getString("equipType"));
        assertEquals(200, r.getInt("motionCount"));
        assertEquals(0.86, r.getDouble("sumMileage"), 1e-9);
        assertEquals(12.9, r.getDouble("sumCalorie"), 1e-9);
        int seconds = r.getInt("sumDuration");
        assertTrue(seconds >= 100 && seconds <= 101);
        // Average frequency is counts × 60 / seconds in integer arithmetic: 100 s gives 120, and
        // 101 s gives 118.
        assertEquals(200 * 60 / seconds, r.getInt("averageFrequency"));
        // Ending the game writes the same 8A frame as starting it.
        assertEquals("8A 05 06 01 01 55", module.lastWritten());

        fromEngine(js::JS_ExitGame);
        // JS_ExitGame closes the activity.
        assertTrue(game.isFinishing());
    }

    @Test
    public void theSmartGameCentreUploadsEachGameOnce() throws Exception {
        FakeDevice bike = bikeNamed("Smart-0001");
        GameSmartActivity game = open(GameSmartActivity.class, game());
        assertEquals("https://apis.fitgame.example/game/4987653/gameCenter/index.html?gameType=Bike&platformType=android"
                + "&fromApp=FitRide&debug=false&deviceTypeID=100", pageOf(game, "gameUrl"));
        GameSmartActivity js = (GameSmartActivity) shadowOf(page(game)).getJavascriptInterface("JsCallApp");
        // The smart screen has no state field to poll, so readiness is taken from the fake bike
        // having notifications on.
        waitFor(bike::notifying);
        assertEquals("1", js.JS_GetBLEStatus());
        assertEquals("Eve", new JSONObject(fromEngine(() -> js.JS_GetUserInfo("3"))).getString("nickname"));

        fromEngine(() -> js.JS_StartGame("1"));
        // The smart machine's start frame differs from the module frames.
        assertEquals("15 55 03 55", bike.lastWritten());
        bike.notify(Frames.smart(50, 200, 90));
        settle();
        JSONObject live = pushed(game);
        assertEquals(200, live.getInt("sumCircle"));
        assertEquals("0.86", live.getString("sumDistance"));
        // From the same totals, the smart screen formats kcal without a decimal ("12"), where the
        // heart screen gives "12.9".
        assertEquals("12", live.getString("sumKcal"));
        assertEquals("12.9", live.getString("speed"));
        assertEquals(90, live.getInt("heart"));

        set(game, "sportSeconds", 100);
        fromEngine(js::JS_EndGame);
        JSONObject r = record(0);
        assertEquals("2", r.getString("equipType"));
        assertEquals(200, r.getInt("motionCount"));
        assertEquals(0.86, r.getDouble("sumMileage"), 1e-9);
        // Gives a second upload time to appear, then requires exactly one record. A game ended
        // once must upload once.
        waitFor(() -> account.records.length() > 1, 50);
        assertEquals(1, account.records.length());

        // The venue result the page reports goes to the machines' upload.
        fromEngine(() -> js.getUnity3DSportResult(START, "0.86", "02:00", "12", END, "venue-1"));
        JSONObject venue = record(1);
        assertEquals("venue-1", venue.getString("modelId"));
        assertEquals("0.86", venue.getString("sumMileage"));
        assertEquals("120", venue.getString("sumDuration"));
    }

    @Test
    public void theKnobGameCentreSpeaksTheModulesFramesAndKeepsTheGamesData() throws Exception {
        FakeDevice knob = bikeNamed("Knob-S1-0001");
        // Type 103 instead of 100, to show the knob screen carries the extra through to the URL,
        // the user JSON and every live push.
        Intent extras = new Intent().putExtra("gameType", "Bike").putExtra("deviveId", "2").putExtra("deviceTypeID", "103");
        GameKnodTramissionActivity game = open(GameKnodTramissionActivity.class, extras);
        assertEquals("https://apis.fitness.example/game/4987653/gameCenter/index.html?gameType=Bike&platformType=android"
                + "&fromApp=FitApp&debug=false&deviceTypeID=103", pageOf(game, "pageUrl"));
        GameKnodTramissionActivity js = (GameKnodTramissionActivity) shadowOf(page(game)).getJavascriptInterface("JsCallApp");
        // The knob screen signals readiness through sportState reaching 2, not through a state
        // field.
        waitFor(() -> getInt(game, "sportState") == 2);
        // By the time it is ready, the screen has written this 88 frame among its start-up writes.
        assertTrue(knob.written().contains("88 03 08 01 01 01 01 55"));
        JSONObject user = new JSONObject(fromEngine(() -> js.JS_GetUserInfo("3")));
        assertEquals("103", user.getString("deviceTypeID"));
        assertTrue(user.getString("ImageUrl").endsWith("default_avatar.png"));

        fromEngine(() -> js.JS_StartGame("3"));
        // Knob and Sport0 modules take an 88 start frame, not the 8A one.
        assertEquals("88 0B 08 05 00 01 06 55", knob.lastWritten());
        knob.notify(Frames.knobLive(200, 50, 120, 2));
        settle();
        JSONObject live = pushed(game);
        assertEquals("3", live.getString("gameLevel"));
        assertEquals("103", live.getString("deviceTypeID"));
        assertEquals(200, live.getInt("sumCircle"));
        assertEquals("0.86", live.getString("sumDistance"));
        assertEquals("12.9", live.getString("sumKcal"));
        // Only the knob push carries sumTime, taken from the frame's 120-second field.
        assertEquals(120, live.getInt("sumTime"));
        assertEquals("12.9", live.getString("speed"));

        fromEngine(() -> js.JS_SaveGameData("stage", "4"));
        assertEquals("4", fromEngine(() -> js.JS_GetGameData("stage")));

        // The module's own stop ends the game.
        knob.notify(Frames.knobLive(200, 0, 120, 4));
        JSONObject r = record(0);
        assertEquals("2", r.getString("equipType"));
        assertEquals(200, r.getInt("motionCount"));
        assertEquals(120, r.getInt("sumDuration"));
        // 200 counts × 60 / 120 s = 100.
        assertEquals(100, r.getInt("averageFrequency"));
        assertEquals(0.86, r.getDouble("sumMileage"), 1e-9);
        // The 88 end frame is written asynchronously after the upload, so the test waits for it.
        waitFor(() -> "88 05 06 01 01 55".equals(knob.lastWritten()));
        assertTrue(knob.written().contains("88 0B 08 01 00 04 05 55"));
    }

    // ---- match pages -------------------------------------------------------------------------

    @Test
    public void theHeartMatchStreamsCaloriesAndStopsTheModuleWithItsOwnFrame() throws Exception {
        FakeDevice module = bikeNamed("ZY-HEART-0001");
        SaishiHeartActivity race = open(SaishiHeartActivity.class, match());
        assertTrue(pageOf(race, "url").startsWith(MATCH + "?v="));
        SaishiHeartActivity js = (SaishiHeartActivity) shadowOf(page(race)).getJavascriptInterface("JsCallApp");
        // The heart match page polls bleStage, its own name for the connection state.
        waitFor(() -> getInt(race, "bleStage") == 2);
        assertEquals("1", js.JS_GetBLEStatus());

        JSONObject user = new JSONObject(fromEngine(() -> js.JS_GetUserInfo("2")));
        assertEquals("Eve", user.getString("nickname"));
        // The match user JSON also carries the account id, which the game centre checks do not
        // test.
        assertEquals(account.accountId, user.getString("accountId"));
        // devceInfo is itself a JSON string listing accepted name prefixes. "ZY-HEART-" matches
        // this module, so sign-up returns code "0".
        String entry = "{\"devceInfo\":\"{\\\"deviceTypeId\\\":\\\"2\\\",\\\"deviceNames\\\":\\\"Knob-S,ZY-HEART-\\\"}\"}";
        assertEquals("0", new JSONObject(fromEngine(() -> js.JS_SignUpMatch(entry))).getString("code"));
        // With only "Knob-S" listed, the connected ZY-HEART module does not match and sign-up
        // returns "-1".
        String other = "{\"devceInfo\":\"{\\\"deviceTypeId\\\":\\\"2\\\",\\\"deviceNames\\\":\\\"Knob-S\\\"}\"}";
        assertEquals("-1", new JSONObject(fromEngine(() -> js.JS_SignUpMatch(other))).getString("code"));

        // The match start takes no level argument, unlike the game centre.
        fromEngine(js::JS_StartGame);
        assertEquals("8A 05 06 01 01 55", module.lastWritten());
        module.notify(Frames.heart8A(200, 50, 60, 110));
        settle();
        JSONObject live = pushed(race);
        // Match pushes use the short keys circle, dis, kcal and time instead of the game centre's
        // sumCircle, sumDistance and sumKcal.
        assertEquals(200, live.getInt("circle"));
        assertEquals("0.86", live.getString("dis"));
        assertEquals("12.9", live.getString("kcal"));
        assertEquals("12.9", live.getString("speed"));
        assertEquals(110, live.getInt("heart"));
        assertTheClockRunsOnce(race, "sportTime");

        set(race, "sportTime", 100);
        fromEngine(js::JS_EndGame);
        JSONObject r = record(0);
        assertEquals("2", r.getString("equipType"));
        assertEquals(200, r.getInt("motionCount"));
        assertEquals(12.9, r.getDouble("sumCalorie"), 1e-9);
        assertEquals("8A 05 06 01 01 55", module.lastWritten());
        // The heart match must stop the module with its own 8A frame and never with the 88 one.
        assertFalse(module.written().contains("88 05 06 01 01 55"));

        fromEngine(() -> js.JS_MatchShareUrl("https://match.example/1", "Join me"));
        // Sharing opens a chooser wrapping a text intent that contains the match link.
        Intent share = shadowOf(race).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("https://match.example/1"));
    }

    @Test
    public void theKnobMatchTakesTheSportModulesSummaryAndUploadsTheRace() throws Exception {
        FakeDevice module = bikeNamed("Sport01-0001");
        SaishiKnobActivity race = open(SaishiKnobActivity.class, match());
        assertTrue(pageOf(race, "pageUrl").startsWith(MATCH + "?v="));
        SaishiKnobActivity js = (SaishiKnobActivity) shadowOf(page(race)).getJavascriptInterface("JsCallApp");
        waitFor(() -> getInt(race, "sportState") == 2);
        assertEquals("1", js.JS_GetBLEStatus());
        assertEquals("Eve", new JSONObject(fromEngine(() -> js.JS_GetUserInfo("2"))).getString("nickname"));

        fromEngine(js::JS_StartGame);
        assertEquals("88 0B 08 05 00 01 06 55", module.lastWritten());
        // The live frame and the summary are both sent before settling. The push still carries the
        // live values, and heart 105 comes from the live frame.
        module.notify(Frames.sport0Live(200, 50, 120, 129, 105, 2));
        module.notify(Frames.sport0Summary(2, 120, 129, 86));
        settle();
        JSONObject live = pushed(race);
        assertEquals(200, live.getInt("circle"));
        assertEquals("0.86", live.getString("dis"));
        assertEquals("12.9", live.getString("kcal"));
        assertEquals(120, live.getInt("time"));
        assertEquals("12.9", live.getString("speed"));
        assertEquals(105, live.getInt("heart"));

        fromEngine(js::JS_EndGame);
        JSONObject r = record(0);
        assertEquals("2", r.getString("equipType"));
        assertEquals(200, r.getInt("motionCount"));
        assertEquals(120, r.getInt("sumDuration"));
        assertEquals(12.9, r.getDouble("sumCalorie"), 1e-9);
        // The Sport module is stopped with the 88 end frame.
        assertEquals("88 05 06 01 01 55", module.lastWritten());

        fromEngine(() -> js.getUnity3DSportResult(START, "0.86", "02:00", "12.9", END, "race-7"));
        JSONObject venue = record(1);
        assertEquals("race-7", venue.getString("modelId"));
        assertEquals("120", venue.getString("sumDuration"));

        // After an exception quit, the screen opens MallActivity and finishes itself.
        fromEngine(js::JS_QuitException);
        assertEquals(MallActivity.class.getName(), shadowOf(race).getNextStartedActivity().getComponent().getClassName());
        assertTrue(race.isFinishing());
    }

    @Test
    public void theSmartMatchStreamsTheBikeAndUploadsTheRace() throws Exception {
        FakeDevice bike = bikeNamed("Smart-0001");
        SaishiSmartActivity race = open(SaishiSmartActivity.class, match());
        assertTrue(pageOf(race, "url").startsWith(MATCH + "?v="));
        SaishiSmartActivity js = (SaishiSmartActivity) shadowOf(page(race)).getJavascriptInterface("JsCallApp");
        // Guards the cast: this screen must register itself as the bridge.
        assertNotNull(js);
        waitFor(bike::notifying);
        assertEquals("1", js.JS_GetBLEStatus());
        assertEquals("Eve", new JSONObject(fromEngine(() -> js.JS_GetUserInfo("2"))).getString("nickname"));

        fromEngine(js::JS_StartGame);
        // Waits until the start frame has been written and the screen is no longer awaiting the
        // bike's reply. Frames sent before that point could be handled differently.
        waitFor(() -> bike.written().contains("15 55 03 55") && !(Boolean) get(race, "waitingForAck"));
        bike.notify(Frames.smart(50, 200, 90));
        settle();
        JSONObject live = pushed(race);
        assertEquals(200, live.getInt("circle"));
        assertEquals("0.86", live.getString("dis"));
        assertEquals("12", live.getString("kcal"));
        assertEquals("12.9", live.getString("speed"));
        assertEquals(90, live.getInt("heart"));

        set(race, "elapsedSeconds", 100);
        fromEngine(js::JS_EndGame);
        JSONObject r = record(0);
        assertEquals("2", r.getString("equipType"));
        assertEquals(200, r.getInt("motionCount"));
        assertEquals(0.86, r.getDouble("sumMileage"), 1e-9);

        // Coming back to the page tells it the app is active again.
        pauseAndResume(race);
        idle();
        assertEquals("javascript:APP_SendAppBeActive()", lastJs(race));
    }
}
