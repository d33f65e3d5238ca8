/*
 * Each test gets a fresh stub server, cleared settings pointing at that server, an empty log and a
 * reset click guard, then drives real activities through Robolectric. The public static helpers
 * seed a signed-in user or a bound device on both the server and the local database, and they pump
 * worker threads and the main looper until a condition holds. The SMS code a screen asks for is
 * read back from the "SMSSDK" log tag. The tests check the state each flow leaves behind:
 * accounts, hashes and profiles on the server, settings values, and the next activity started.
 */
package com.android.dk.simple.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.android.dk.simple.R;
import com.android.dk.simple.bean.UserDeviceBean;

import app.database.SettingsStore;
import app.database.SportDataDao;
import app.util.AppUtils;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * The account jobs driven as a user does, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        // clearAll runs before the server address is set; run the other way round, it would wipe
        // the address.
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
        // Clearing the log means lastSmsCode sees only codes sent during this test.
        ShadowLog.clear();
        resetClickGuard();
    }

    /**
     * A user as log-in leaves one: the account on the server, its settings and its local row.
     */
    public static StubServer.Account signIn(StubServer server, String phone, String nickname) throws Exception {
        // The phone becomes the user name and the nickname is written both to the server profile
        // and to the settings, so screens that read either source agree.
        StubServer.Account account = server.addAccount(phone, "hash");
        account.profile.put("nickName", nickname);
        SettingsStore.getInstance().setAccountId(account.accountId);
        SettingsStore.getInstance().setUserName(phone);
        SettingsStore.getInstance().setNickname(nickname);
        // The arguments follow the column order shown in SportDataDaoTest: sex "0", height "170",
        // province, city and birthday "1990-01-01".
        new app.database.SportDataDao().insertUser(account.accountId, "", nickname, "", phone, "", "", "0",
                "170", "", "", "", "Zhejiang", "Hangzhou", "", "1990-01-01", "60", "");
        return account;
    }

    /** The clock starts anew in each test while ClickGuard keeps the last tap of the one before. */
    public static void resetClickGuard() throws Exception {
        // lastClick is a private static field, so it is reached by reflection and set with a null
        // target. Zero makes the first tap of the next test count.
        java.lang.reflect.Field last = app.util.ClickGuard.class.getDeclaredField("lastClick");
        last.setAccessible(true);
        last.setLong(null, 0);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A device as a finished bind through the scan leaves it: on the server and in the local table. */
    public static void bound(StubServer.Account account, String type, String name, String mac) throws Exception {
        // The device object is appended to the account's device list with binding true, and then
        // the same device is written locally.
        account.devices.put(new JSONObject().put("binding", true).put("deviceName", name).put("deviceId", mac)
                .put("type", type).put("accountId", account.accountId));
        boundLocally(account.accountId, type, name, mac);
    }

    /** A device's local row as a finished bind leaves it (the sport pages look it up by type and name). */
    public static void boundLocally(String accountId, String type, String name, String mac) {
        UserDeviceBean bean = new UserDeviceBean();
        bean.setBinding(true);
        bean.setType(type);
        bean.setDeviceName(name);
        bean.setDeviceAlias("");
        bean.setDeviceId(mac);
        bean.setAccountId(accountId);
        bean.setInstruction("");
        new SportDataDao().insertUserDevice(bean);
    }

    /** Lets worker threads and the main looper run until the condition holds (at most 5 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms each give the 5 s limit.
        waitFor(condition, 250);
    }

    /** Lets worker threads and the main looper run a while. */
    public static void settle() throws InterruptedException {
        // The condition is never true, so all 25 rounds run: about 500 ms of real time and 500 ms
        // of looper time.
        waitFor(() -> false, 25);
    }

    public static void waitFor(BooleanSupplier condition, int rounds) throws InterruptedException {
        // The condition is checked before each round, so one that already holds costs no wait.
        // When the rounds run out it returns without error and leaves the failure to the caller's
        // assertions.
        for (int i = 0; i < rounds && !condition.getAsBoolean(); i++) {
            // The real sleep gives worker threads time to finish network calls; idleFor then runs
            // the main-thread callbacks they posted and any timers that are due.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static String lastSmsCode() {
        String code = null;
        // Each later entry overwrites code, so the result is the text after the last space of the
        // latest "SMSSDK" message, or null when none was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMSSDK")) {
            code = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
        }
        return code;
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(Activity activity, int id) {
        // ClickGuard ignores a second tap within a second: let a second pass first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // performClick runs the listener synchronously; work it hands to other threads needs
        // waitFor or settle afterwards.
        activity.findViewById(id).performClick();
    }

    private RegisterActivity fillRegistration(String phone, String code) throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.phoneEditText, phone);
        click(register, R.id.btnGetCode);
        // This returns at once when a code was already logged earlier in the same test.
        waitFor(() -> lastSmsCode() != null);
        // A null code means "use the code the screen sent"; a given code is typed as is.
        type(register, R.id.codeEditText, code != null ? code : lastSmsCode());
        // Lets worker threads and queued main-thread work run before the password is typed.
        settle();
        type(register, R.id.edtPassword, "secret1");
        click(register, R.id.ivInfoIcon);
        click(register, R.id.registerButtom);
        return register;
    }

    @Test
    public void aNewPhoneRegistersAndGoesOnToTheProfile() throws Exception {
        RegisterActivity register = fillRegistration("13912345678", null);
        // peek leaves the intent in place; getNextStartedActivity then takes it.
        waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);

        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
        StubServer.Account account = server.account("13912345678");
        // The server holds the md5 of the typed password, not the password itself.
        assertEquals(AppUtils.md5("secret1"), account.passwordHash);
        assertEquals(account.accountId, SettingsStore.getInstance().getAccountId());
        assertEquals("13912345678", SettingsStore.getInstance().getUserName());
    }

    @Test
    public void aTakenPhoneOrAWrongCodeRegistersNothing() throws Exception {
        // The existing account's hash is "old", so a registration that overwrote it would show up
        // in the assertion below.
        server.addAccount("13912345679", "old");
        RegisterActivity taken = fillRegistration("13912345679", null);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().equals(taken.getString(R.string.toast_phone_taken)));
        assertEquals(taken.getString(R.string.toast_phone_taken), ShadowToast.getTextOfLatestToast());
        assertEquals("old", server.account("13912345679").passwordHash);

        // The wrong code is chosen before this registration starts: it is whichever of "0000" and
        // "1111" differs from the code logged for the taken phone.
        RegisterActivity wrongCode = fillRegistration("13912345670", "0000".equals(lastSmsCode()) ? "1111" : "0000");
        settle();
        assertNull(shadowOf(wrongCode).peekNextStartedActivity());
        // No account exists for this phone, so the wrong code stopped the registration before the
        // server created one.
        assertNull(server.account("13912345670"));
    }

    private LoginActivity logIn(String phone, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The agreement control is tapped before the credentials are typed and the log-in button
        // is tapped.
        click(login, R.id.agree_iv);
        type(login, R.id.phone, phone);
        type(login, R.id.password, password);
        click(login, R.id.btn_login);
        return login;
    }

    @Test
    public void aRightPasswordLogsInWithTheProfileAndBoundDevices() throws Exception {
        // The stored hash is the md5 of the password typed below, so the log-in succeeds.
        StubServer.Account account = server.addAccount("13912345671", AppUtils.md5("secret1"));
        account.profile.put("nickName", "Ann").put("sex", "0").put("height", "170").put("birthday", "1990-01-01");
        account.devices.put(new org.json.JSONObject().put("binding", true).put("deviceName", "Sport01-0001")
                .put("deviceId", "AA:BB:CC:DD:EE:01").put("type", "ble").put("accountId", account.accountId));

        LoginActivity login = logIn("13912345671", "secret1");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("13912345671", SettingsStore.getInstance().getUserName());
        assertEquals("Ann", SettingsStore.getInstance().getNickname());
        // The deviceId of the bound device becomes the BLE address in the settings.
        assertEquals("AA:BB:CC:DD:EE:01", SettingsStore.getInstance().getBleAdress());
        // The profile's height reaches the local user row.
        assertEquals("170", new app.database.SportDataDao().getUserField("height"));
    }

    @Test
    public void aDeviceListTheAppCannotReadStillLetsTheUserIn() throws Exception {
        StubServer.Account account = server.addAccount("13912345675", AppUtils.md5("secret1"));
        account.profile.put("nickName", "Bo").put("sex", "0").put("height", "170").put("birthday", "1990-01-01");
        // A plain string in the device list can't be read as a device; the test expects log-in to
        // go on to the main screen anyway.
        account.devices.put("not a device");

        LoginActivity login = logIn("13912345675", "secret1");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordStaysOnTheLogin() throws Exception {
        server.addAccount("13912345672", AppUtils.md5("secret1"));
        LoginActivity login = logIn("13912345672", "wrong12");
        waitFor(() -> login.getString(R.string.error_login).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(login.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).peekNextStartedActivity());
        // The user name stays empty, as clearAll left it at setup.
        assertEquals("", SettingsStore.getInstance().getUserName());
    }

    @Test
    public void aResetPasswordWorksAtTheNextLogin() throws Exception {
        StubServer.Account account = server.addAccount("13912345673", AppUtils.md5("secret1"));
        ForgotPwdActivity forgot = Robolectric.buildActivity(ForgotPwdActivity.class).setup().get();
        type(forgot, R.id.phone_input, "13912345673");
        click(forgot, R.id.send_code_button);
        waitFor(() -> lastSmsCode() != null);
        type(forgot, R.id.code_input, lastSmsCode());
        settle();
        type(forgot, R.id.password_input, "newpass1");
        click(forgot, R.id.submit_button);
        waitFor(() -> shadowOf(forgot).peekNextStartedActivity() != null);

        assertEquals(LoginActivity.class.getName(), shadowOf(forgot).getNextStartedActivity().getComponent().getClassName());
        // The server now holds the md5 of the new password, so the next log-in with it matches.
        assertEquals(AppUtils.md5("newpass1"), account.passwordHash);
    }

    @Test
    public void aResetScreenLeftMidCountdownSendsACodeWhenOpenedAgain() throws Exception {
        server.addAccount("13912345674", AppUtils.md5("secret1"));
        // The controller is kept so the first screen can be paused, stopped and destroyed while
        // its countdown still runs.
        ActivityController<ForgotPwdActivity> first = Robolectric.buildActivity(ForgotPwdActivity.class).setup();
        type(first.get(), R.id.phone_input, "13912345674");
        click(first.get(), R.id.send_code_button);
        waitFor(() -> ShadowLog.getLogsForTag("SMSSDK").size() == 1);
        settle();
        first.pause().stop().destroy();

        ForgotPwdActivity again = Robolectric.buildActivity(ForgotPwdActivity.class).setup().get();
        type(again, R.id.phone_input, "13912345674");
        click(again, R.id.send_code_button);
        // A second log entry shows the new screen sent a code although the first screen's
        // countdown had not ended.
        waitFor(() -> ShadowLog.getLogsForTag("SMSSDK").size() == 2);
        assertEquals(2, ShadowLog.getLogsForTag("SMSSDK").size());
    }

    @Test
    public void theGuideLeadsToTheConsentAndTheConsentToRegistration() throws Exception {
        // Extra "type" 0 opens the guide, and the pager is moved to item 2 before the enter button
        // is tapped.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class,
                new Intent().putExtra("type", 0)).setup().get();
        ((androidx.viewpager.widget.ViewPager) guide.findViewById(R.id.pages_viewPager)).setCurrentItem(2);
        guide.findViewById(R.id.enter_button).performClick();
        assertEquals(LicensingActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        // Tapping enter clears the guide flag, so the guide is not due again.
        assertFalse(SettingsStore.getInstance().isGuidePage());

        LicensingActivity consent = Robolectric.buildActivity(LicensingActivity.class).setup().get();
        consent.findViewById(R.id.main_register_user).performClick();
        // The policy link opens HelpPageActivity with a url extra; the test checks only that the
        // extra is present.
        Intent policy = shadowOf(consent).getNextStartedActivity();
        assertEquals(HelpPageActivity.class.getName(), policy.getComponent().getClassName());
        assertNotNull(policy.getStringExtra("url"));
        consent.findViewById(R.id.agree).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(consent).getNextStartedActivity().getComponent().getClassName());
        // Agreeing sets the agreement flag before registration opens.
        assertTrue(SettingsStore.getInstance().isShowAgreement());
    }

    private static void onActivityResult(Activity activity, int request, int result, Intent data) throws Exception {
        // onActivityResult is protected, so it is reached by reflection. Invoking the Method of
        // Activity still runs the subclass override, since the call dispatches virtually.
        java.lang.reflect.Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        m.setAccessible(true);
        m.invoke(activity, request, result, data);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aProfileEditAndANewAvatarReachTheServer() throws Exception {
        StubServer.Account account = server.addAccount("13912345674", "hash");
        account.profile.put("nickName", "Ann");
        SettingsStore.getInstance().setAccountId(account.accountId);
        SettingsStore.getInstance().setUserName("13912345674");
        SettingsStore.getInstance().setNickname("Ann");
        new app.database.SportDataDao().insertUser(account.accountId, "", "Ann", "", "13912345674", "", "", "0",
                "170", "", "", "", "Zhejiang", "Hangzhou", "", "1990-01-01", "60", "");
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();

        // Request code 1002 with a "nickname" extra stands for the nickname screen returning
        // "Bob".
        onActivityResult(profile, 1002, Activity.RESULT_OK, new Intent().putExtra("nickname", "Bob"));
        // The save tap sends the edited profile, and waitFor then polls the server profile until
        // the nickname arrives.
        click(profile, R.id.actionbar_right);
        waitFor(() -> "Bob".equals(account.profile.optString("nickName")));
        assertEquals("Bob", account.profile.optString("nickName"));

        java.io.File picture = new java.io.File(profile.getCacheDir(), "me.jpg");
        // A real 200×200 blue JPEG is written to the cache folder; NATIVE graphics mode makes
        // compress write actual image bytes.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.BLUE);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        java.util.ArrayList<com.lwkandroid.imagepicker.data.ImageBean> picked = new java.util.ArrayList<>();
        picked.add(new com.lwkandroid.imagepicker.data.ImageBean(picture.getAbsolutePath()));
        // Request code 10009 with an "ImageBeans" list stands for the image picker returning one
        // picture.
        onActivityResult(profile, 10009, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("ImageBeans", picked));
        // The upload key is "avatar/icon_" followed by the md5 of the account id.
        String key = "avatar/icon_" + AppUtils.md5(account.accountId);
        waitFor(() -> account.profile.optString("imageUrl").startsWith(key));

        assertTrue(server.files.containsKey(key));
        // The profile URL is the key plus a "?v=" suffix, and the file itself is stored on the
        // server under the key.
        assertTrue(account.profile.optString("imageUrl").startsWith(key + "?v="));
    }

    private static void confirmLatestDialog() {
        // Taps the positive button of the newest alert dialog, then runs the main looper so the
        // work that tap posts completes.
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewUsersProfileOfSixFieldsOpensMain() throws Exception {
        StubServer.Account account = server.addAccount("13912345675", "hash");
        SettingsStore.getInstance().setAccountId(account.accountId);
        SettingsStore.getInstance().setUserName("13912345675");
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();

        click(profile, R.id.sex_title);
        // Item 1 of the sex dialog is what the server later holds as sex "1".
        shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(profile, R.id.activity_personal_relativeLayout3);
        // Each of the three dialogs is accepted with its preset value; no other step sets the
        // birthday, so the "1990-08-12" asserted below comes from one of these presets.
        confirmLatestDialog();
        click(profile, R.id.activity_personal_relativeLayout4);
        confirmLatestDialog();
        click(profile, R.id.activity_personal_relativeLayout5);
        confirmLatestDialog();
        onActivityResult(profile, 1002, Activity.RESULT_OK, new Intent().putExtra("nickname", "Cara"));
        // Request code 10005 returns province and city the way the province picker does. With the
        // nickname this completes the six fields.
        onActivityResult(profile, 10005, Activity.RESULT_OK,
                new Intent().putExtra("province", "Zhejiang").putExtra("city", "Hangzhou"));
        click(profile, R.id.actionbar_right);
        waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);

        // A complete profile for a new user goes on to the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Cara", SettingsStore.getInstance().getNickname());
        assertEquals("1", account.profile.optString("sex"));
        assertEquals("Hangzhou", account.profile.optString("city"));
        assertEquals("1990-08-12", new app.database.SportDataDao().getUserField("birthday"));
    }

    @Test
    public void aLoggedOutUserLogsInAgain() throws Exception {
        StubServer.Account account = server.addAccount("13912345676", AppUtils.md5("secret1"));
        account.profile.put("nickName", "Dan");
        SettingsStore.getInstance().setAccountId(account.accountId);
        SettingsStore.getInstance().setUserName("13912345676");
        SettingsStore.getInstance().setNickname("Dan");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

        click(settings, R.id.tv_exit);
        // Confirming the log-out dialog clears the user name and starts LoginActivity.
        confirmLatestDialog();
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", SettingsStore.getInstance().getUserName());

        LoginActivity login = logIn("13912345676", "secret1");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The nickname comes back from the server profile at log-in.
        assertEquals("Dan", SettingsStore.getInstance().getNickname());
    }

    @Test
    public void aMalformedPhoneIsRefusedBeforeAnyRequest() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Seven digits is too short for a phone number, so the screen refuses it with a toast
        // before anything reaches the server.
        type(register, R.id.phoneEditText, "1391234");
        click(register, R.id.ivInfoIcon);
        click(register, R.id.registerButtom);
        settle();
        assertEquals(register.getString(R.string.input_valid_phone), ShadowToast.getTextOfLatestToast());
        // No account was created, so no registration request reached the server.
        assertTrue(server.accountsByPhone.isEmpty());
    }

    @Test
    public void theProvincePickerReturnsAProvinceAndACity() throws Exception {
        ProvinceActivity provinces = Robolectric.buildActivity(ProvinceActivity.class).setup().get();
        android.widget.ListView list = provinces.findViewById(R.id.lv_province);
        // A row view is taken from the adapter because performItemClick needs one to pass to the
        // listener.
        android.view.View first = list.getAdapter().getView(0, null, list);
        list.performItemClick(first, 0, 0);
        // Tapping a province starts the city screen for a result, with the province in the
        // "PROVINCE" extra.
        Intent cityRequest = shadowOf(provinces).getNextStartedActivityForResult().intent;
        String province = cityRequest.getStringExtra("PROVINCE");

        CityActivity cities = Robolectric.buildActivity(CityActivity.class, cityRequest).setup().get();
        android.widget.ListView cityList = cities.findViewById(R.id.city_list_view);
        cityList.performItemClick(cityList.getAdapter().getView(0, null, cityList), 0, 0);
        // The city screen returns its pick under "CITY".
        String city = shadowOf(cities).getResultIntent().getStringExtra("CITY");
        // Request code 2 hands the city result back to the province screen, which then sets its
        // own result under the lower-case keys "province" and "city".
        onActivityResult(provinces, 2, Activity.RESULT_OK, shadowOf(cities).getResultIntent());

        Intent picked = shadowOf(provinces).getResultIntent();
        assertEquals(province, picked.getStringExtra("province"));
        assertEquals(city, picked.getStringExtra("city"));
    }

    @Test
    public void eachGrantedPermissionIsReportedByName() throws Exception {
        StubServer.Account account = server.addAccount("13912345677", "hash");
        SettingsStore.getInstance().setAccountId(account.accountId);
        SettingsStore.getInstance().setUserName("13912345677");
        SettingsStore.getInstance().setNickname("Eve");
        // All three permissions are granted up front, so no permission request stands between the
        // tap and the picker.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();

        click(profile, R.id.activity_personal_textit);
        confirmLatestDialog();

        int pickers = 0;
        // Every started intent is drained and only those for ImagePickerActivity are counted.
        for (Intent started; (started = shadowOf(profile).getNextStartedActivity()) != null; ) {
            if (com.lwkandroid.imagepicker.ImagePickerActivity.class.getName().equals(started.getComponent().getClassName())) {
                pickers++;
            }
        }
        // Three picker starts are expected, as many as the permissions granted above.
        assertEquals(3, pickers);
    }
}
