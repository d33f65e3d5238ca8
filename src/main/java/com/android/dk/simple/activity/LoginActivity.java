/*
 * Runs the phone-and-password sign-in screen. Text watchers decide when the login button is
 * enabled. A tap then passes the agreement, repeat-tap and network checks before the local format
 * check runs. Network work runs on plain background threads that report back only through integer
 * codes posted to the handler field, which runs on the main thread and starts the next step: the
 * registration precheck sends code 0 to start the login post, a successful login sends code 1 to
 * fetch devices, and code 5 opens the main screen. The login response and the bound devices are
 * written to SettingsStore and SportDataDao before that navigation. Back and the title bar's left
 * action both return to RegisterActivity.
 */
package com.android.dk.simple.activity;

import com.android.dk.simple.DKApplication;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.dk.simple.R;

import com.android.dk.simple.ActivityStack;
import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.bean.UserDeviceBean;
import com.android.dk.simple.views.ClearEditText;

import app.database.SettingsStore;

import java.util.HashMap;
import java.util.Map;

import app.net.ApiUrls;
import app.net.ApiClient;
import app.net.UserSignInHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.ClickGuard;
import app.util.DebugLog;
import support.DeviceInfo;
import app.util.AppUtils;
import app.util.TitleBar;
import app.database.SportDataDao;

@SuppressLint("NewApi")
public class LoginActivity extends BaseActivity implements
        View.OnClickListener {

    private ClearEditText phoneInput;
    private EditText passwordInput;
    /**
     * Set by the phone watcher when the trimmed phone text has at least 11 characters. The login
     * button is enabled only while both this flag and passwordValid are true.
     */
    private boolean phoneValid;
    /**
     * Set by the password watcher once the password has 6 characters. It drops back to false
     * whenever the phone text changes, because that clears the password field.
     */
    private boolean passwordValid;
    private Button loginButton;
    private TextView line1Text;
    private TextView forgotText;
    ToggleButton passwordToggle;
    /**
     * Whether the user has ticked the agreement image. Login taps are refused until it is true. It
     * starts false on every creation, whatever SettingsStore holds.
     */
    boolean agreed = false;
    ImageView agreeImage;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Runs after setContentView, because initViews looks up every view in the inflated layout.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued codes and nulls the handler. Worker threads still running after destroy
        // then find no target in sendHandlerMessage and post nothing.
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 初始化控件
     */
    @SuppressLint("NewApi")
    private void initViews() {
        // The title bar's left action does the same as onBackPressed: it hides the keyboard, opens
        // RegisterActivity and finishes this screen.
        TitleBar title = new TitleBar(this, new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.hideKeyboard(getApplicationContext());
                startActivity(new Intent(LoginActivity.this,
                        RegisterActivity.class));
                finish();

            }
        }, null);

        title.setTitle(R.string.title_login);
        title.setLeftIcon(R.drawable.ic_navigation_chevron_left);

        agreeImage = (ImageView) findViewById(R.id.agree_iv);
        agreeImage.setOnClickListener(this);
        findViewById(R.id.userPolicy).setOnClickListener(this);
        findViewById(R.id.tv_ysxy).setOnClickListener(this);
        phoneInput = ((ClearEditText) findViewById(R.id.phone));
        passwordInput = (((EditText) findViewById(R.id.password)));
        line1Text = (TextView) findViewById(R.id.line1);
        forgotText = ((TextView) findViewById(R.id.forget_password));
        passwordToggle = (ToggleButton) findViewById(R.id.password_toggle_btn);
        loginButton = (Button) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);
        findViewById(R.id.btn_resetPwd).setOnClickListener(this);

        // Both start disabled. The password field unlocks once any phone text is typed, and the
        // button once both validity flags hold.
        passwordInput.setEnabled(false);
        loginButton.setEnabled(false);
        loginButton.setTextColor(getResources().getColor(
                R.color.register_text_hint));
        phoneInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

                // Any change to the phone text clears the password. That setText fires the
                // password watcher, which sets passwordValid to false and disables the button, so
                // the check below cannot enable the button until the password is typed again.
                if (s.length() > 0) {
                    passwordInput.setText("");
                    passwordInput.setEnabled(true);
                } else {
                    passwordInput.setEnabled(false);
                    passwordInput.setText("");
                }
                // Only length is tested here, after trimming: 11 or more characters counts as
                // valid. The real format check happens in validateAndLogin.
                if (phoneInput.getText().toString().trim().length() >= 11) {
                    if (passwordValid) {
                        loginButton.setEnabled(true);
                    }
                    phoneValid = true;
                } else {
                    phoneValid = false;
                    loginButton.setEnabled(false);
                    loginButton.setTextColor(getResources().getColor(
                            R.color.register_text_hint));
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordToggle
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @SuppressWarnings("deprecation")
                    public void onCheckedChanged(CompoundButton button,
                            boolean checked) {
                        // Checked shows the password as plain text and unchecked masks it. In both
                        // cases the cursor is put back at the end of the text after the
                        // transformation is swapped. Calling setChecked with the state the button
                        // already has does not fire this listener again.
                        if (checked) {
                            passwordToggle.setChecked(true);
                            passwordInput
                                    .setTransformationMethod(HideReturnsTransformationMethod
                                            .getInstance());
                            passwordInput.setSelection(passwordInput.getText()
                                    .toString().length());
                        } else {
                            passwordToggle.setChecked(false);
                            passwordInput
                                    .setTransformationMethod(PasswordTransformationMethod
                                            .getInstance());
                            passwordInput.setSelection(passwordInput.getText()
                                    .toString().length());
                        }
                    }
                });

        passwordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

                // The visibility toggle shows only while there is password text. INVISIBLE keeps
                // its space in the layout.
                if (passwordInput.getText().toString().length() > 0) {
                    passwordToggle.setVisibility(View.VISIBLE);
                } else {
                    passwordToggle.setVisibility(View.INVISIBLE);
                }

                // Six characters is the same lower bound that validateAndLogin enforces; the upper
                // bound of 20 is checked only there. For example, typing the sixth character
                // enables the button if the phone is already valid.
                if (s.length() >= 6) {
                    passwordValid = true;
                    if (phoneValid) {
                        loginButton.setEnabled(true);
                    }
                } else {
                    passwordValid = false;
                    loginButton.setEnabled(false);
                    loginButton.setTextColor(getResources().getColor(
                            R.color.register_text_hint));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * 发消息到UI线程
     */
    private void sendHandlerMessage(int what) {
        // Copies the field to a local first, so onDestroy setting it to null between the check and
        // the send cannot cause a NullPointerException on the worker thread.
        Handler h = handler;
        if (h != null) {
            h.obtainMessage(what).sendToTarget();
        }
    }

    /**
     * 登录验证
     */
    private void validateAndLogin() {
        String phone = this.phoneInput.getText().toString();
        String password = this.passwordInput.getText().toString();
        // Stops with a toast at the first field that fails, so a bad phone number hides any
        // password error.
        if ((null == phone) || (!AppUtils.isValidPhoneNumber(phone))) {
            DKApplication.showToast(getString(R.string.tips_login_fail_phone_format_error));
            return;

        }

        // Accepts passwords of 6 to 20 characters inclusive. Passwords of 5 or 21 characters show
        // the format toast; 6 and 20 pass.
        if (null == password || !(password.length() <= 20)
                || !(password.length() >= 6)) {
            DKApplication.showToast(getString(R.string.tips_login_fail_password_format_error));
            return;
        }
        // Only starts the registration precheck. The login itself begins when that thread posts
        // code 0.
        checkRegistrable(phone, password);

    }

    /**
     * @param phone
     * @param password
     *            登录，验证账户
     */
    private void checkRegistrable(final String phone, final String password) {
        // Only the phone is sent, and the password argument is not used in this method. Code 0
        // makes the handler call login with both fields read again at that moment.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    Map<String, String> param = new HashMap<String, String>();
                    param.put("phone", phone);
                    String res = ApiClient.getWithParams(ApiUrls.REGISTER_PRECHECK_URL, param);
                    DebugLog.log(res);
                    // A null or empty body is handled like a network failure (code 6), as is any
                    // parse exception below.
                    if (TextUtils.isEmpty(res)) {
                        sendHandlerMessage(6);
                        return;
                    }
                    JSONObject json = new JSONObject(res);
                    // A true registrable flag ends here with code 2 and its toast. False, or a
                    // missing flag (optBoolean then gives false), goes on to login with code 0.
                    if (json.optBoolean("registrable")) {
                        sendHandlerMessage(2);

                    } else {
                        sendHandlerMessage(0);// 登录

                    }

                } catch (Exception e) {
                    sendHandlerMessage(6);
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * @param phone
     *            电话 密码
     */
    private void login(final String phone, final String password) {
        // Posts the credentials as JSON, with the password passed through AppUtils.md5.
        // phoneID joins model, brand and OS version with '#', so model X, brand Y and version 13
        // give "X#Y#13".
        DKApplication.showToast(getResources().getString(R.string.waiting));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("username", phone);
                    json.put("password", AppUtils.md5(password));
                    json.put(
                            "phoneID",
                            DeviceInfo.getModel() + "#" + DeviceInfo.getBrand()
                                    + "#" + DeviceInfo.getOsVersion());
                    String res = ApiClient.postJson(ApiUrls.LOGIN_PHONE_URL,
                            json);
                    DebugLog.log(res);

                    // An empty response sends code 3, the same login-error toast as an exception.
                    if (TextUtils.isEmpty(res)) {
                        sendHandlerMessage(3);
                        return;
                    }
                    json = new JSONObject(res);
                    SportDataDao dao = new SportDataDao();
                    String accountId = json.optString("accountId");
                    // The stored user for this accountId is removed before SettingsStore and the
                    // new insert are updated. On the path without a nickname nothing is inserted
                    // back.
                    dao.deleteUserByAccountId(accountId);
                    String numeroSing = json.optString("numeroSign");
                    SettingsStore.getInstance().setAccountId(accountId);
                    DebugLog.log(AppUtils.md5(app.database.SettingsStore.getInstance().getAccountId()) + "   VVVVV");
                    SettingsStore.getInstance().setUserName(phone);
                    // With Android's org.json, a JSON null read through optString comes back as
                    // the text "null". That value sends the user to UserInfoActivity instead of
                    // loading devices.
                    if (!json.optString("nickName").equals("null")) {
                        // Two fixed user names get admin level 5. For every other account setAdmin
                        // is not called.
                        if (app.database.SettingsStore.getInstance().getUserName().equals("13000000001")
                                || app.database.SettingsStore.getInstance().getUserName().equals("13000000002")) {
                            app.database.SettingsStore.getInstance().setAdmin(5);
                        }
                        app.database.SettingsStore.getInstance().setNickname(json.optString("nickName"));
                        // sex and height are read with getString, so a missing key throws and ends
                        // in code 3 after accountId and user name are already stored. A "null" sex
                        // becomes "-1". Height keeps only the part before the first dot, so
                        // "175.8" is stored as "175" and "null" as "0.0".
                        dao.insertUser(accountId, numeroSing, json.optString("nickName"),
                                json.optString("imageUrl"),
                                json.optString("phone"),
                                json.optString("email"),
                                json.optString("idCard"),
                                json.getString("sex").equals("null") ? "-1"
                                        : json.getString("sex"), json
                                        .getString("height").equals("null") ? "0.0" : json
                                        .optString("height").split("\\.")[0],
                                json.optString("qq"), json.optString("weixin"),
                                json.optString("weibo"),
                                json.optString("province"),
                                json.optString("city"),
                                json.optString("addressDetail"),
                                json.optString("birthday"),
                                json.optString("weight"),
                                json.optString("instruction")
                        );
                        // Code 1 leads to loadUserDevices on the main thread.
                        sendHandlerMessage(1);
                    } else {
                        // Navigation must run on the main thread, hence runOnUiThread. This path
                        // never fetches devices and never clears the need-login flag.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(LoginActivity.this,
                                        UserInfoActivity.class);
                                startActivity(intent);

                                AppUtils.hideKeyboard(getApplicationContext());
                                ActivityStack.getInstance().finishAll();
                            }
                        });
                    }

                } catch (Exception e) {
                    // Parse and storage failures are logged and send code 3, the login error toast.
                    sendHandlerMessage(3);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {

        AppUtils.hideKeyboard(getApplicationContext());
        startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
        finish();
    }

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * it is bound to that looper and every case below runs there. Codes: 0 login, 1 device fetch,
     * 2 precheck toast, 3 login error, 4 device error, 5 main screen, 6 and 30 network error.
     */
    Handler handler = new Handler() {
        @SuppressLint("NewApi")
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    // Reads both fields again when the precheck answers, so any edits made in the
                    // meantime are what gets posted.
                    login(phoneInput.getText().toString(), passwordInput
                            .getText().toString());
                    break;
                case 1:
                    loadUserDevices();
                    break;
                case 2:
                    DKApplication.showToast(getResources().getString(
                            R.string.tips_phone_already_registered));
                    break;
                case 3:
                    DKApplication.showToast(getString(R.string.error_login));
                    break;
                case 4:
                    Toast.makeText(LoginActivity.this,
                            getString(R.string.toast_error),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    // The extra sign-in through UserSignInHelper runs only when the stored
                    // third-party account ID is empty.
                    if (app.database.SettingsStore.getInstance().getThirdAccountID().equals("")) {
                        UserSignInHelper.signInUser();
                    }

                    Intent imIntent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(imIntent);
                    // The need-login flag is cleared only here, after the device fetch has
                    // finished or failed.
                    SettingsStore.getInstance().setNeedLogin(false);
                    ActivityStack.getInstance().finishAll();
                    break;
                case 6:
                    DKApplication.showToast(getString(R.string.error_network));
                    break;

                case 30:
                    DKApplication.showToast(getString(R.string.error_network));
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Fetches the account's devices on a worker thread, with accountId appended straight into the
     * URL. Code 5 is sent afterwards even when no devices come back. An exception sends 4 first.
     */
    private void loadUserDevices() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("accountId", app.database.SettingsStore.getInstance().getAccountId());
                    String url = ApiUrls.USER_API_BASE
                            + "userdevice/findByAccountId?accountId="
                            + app.database.SettingsStore.getInstance().getAccountId();
                    // The param map built above is not passed, because getWithParams receives
                    // null. Only the query string in the URL carries accountId.
                    String res = ApiClient.getWithParams(url,
                            null);
                    DebugLog.log("######248 " + res);
                    // The length test skips parsing for null, empty and empty-array bodies: "[]"
                    // has length 2 and goes straight to code 5.
                    if (res != null && res.length() > 2) {
                        SportDataDao dao = new SportDataDao();
                        UserDeviceBean userDeviceBean = null;
                        JSONArray jsonArray = new JSONArray(res);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // Only entries whose binding flag is true are stored; unbound entries
                            // are skipped entirely.
                            if (jsonObject.optBoolean("binding")) {
                                userDeviceBean = new UserDeviceBean();
                                userDeviceBean.setDeviceName(jsonObject
                                        .optString("deviceName"));
                                userDeviceBean.setDeviceAlias(jsonObject.optString("deviceAlias"));
                                userDeviceBean.setDeviceId(jsonObject
                                        .optString("deviceId"));
                                userDeviceBean.setType(jsonObject
                                        .optString("type"));
                                userDeviceBean.setAccountId(jsonObject
                                        .optString("accountId"));
                                userDeviceBean.setInstruction(jsonObject
                                        .optString("instruction"));
                                String type = jsonObject.optString("type");
                                // Branches are tested in order and the first match wins, so any
                                // type starting with "ble" is saved as the bike address and type.
                                // A type that matches no branch is still inserted into the DAO
                                // below, with no address saved.
                                if (type.startsWith("ble")) {
                                    app.database.SettingsStore.getInstance().setBleAdress(jsonObject.optString("deviceId"));
                                    app.database.SettingsStore.getInstance().setBikeBLEType(type);
                                } else if (type.equals("mec-treadmill-ble")) {
                                    SettingsStore.getInstance().setTreadmillBleAdress(jsonObject.optString("deviceId"));
                                } else if (type.equals("boat-ble")) {
                                    SettingsStore.getInstance().setBoatBleAdress(jsonObject.optString("deviceId"));
                                } else if (type.equals("step-ble")) {
                                    app.database.SettingsStore.getInstance().setStepperBleAdress(jsonObject.optString("deviceId"));
                                } else if (type.startsWith("ellipticalb-ble")) {
                                    app.database.SettingsStore.getInstance().setEllipticableBleAdress(jsonObject.optString("deviceId"));
                                    app.database.SettingsStore.getInstance().setEllipticableBleType(type);
                                } else if (type.equals("abdominal-ble")) {
                                    SettingsStore.getInstance().setAbdominalBLEAdress(jsonObject.optString("deviceId"));
                                } else if (type.equals("rope-ble")) {
                                    app.database.SettingsStore.getInstance().setRopeBLEAdress(jsonObject.optString("deviceId"));
                                } else if (type.equals("hula-ble")) {
                                    SettingsStore.getInstance().setHulaBLEAdress(jsonObject.optString("deviceId"));
                                } else if (type.equals("bengchuang")) {
                                    app.database.SettingsStore.getInstance().setBengchuangBLEAdress(jsonObject.optString("deviceId"));
                                } else if (type.equals("jianfulun")) {
                                    SettingsStore.getInstance().setJianfulunBLEAdress(jsonObject.optString("deviceId"));
                                } else if (type.equals("lahsneqi")) {
                                    app.database.SettingsStore.getInstance().setLashenqiBLEAdress(jsonObject.optString("deviceId"));
                                } else if (type.equals("shuaizhiji")) {
                                    app.database.SettingsStore.getInstance().setShuaizhijiBLEAdress(jsonObject.optString("deviceId"));
                                } else if (type.equals("niuyaopan")) {
                                    app.database.SettingsStore.getInstance().setNiuyaopanBLEAdress(jsonObject.optString("deviceId"));
                                } else if (type.equals("huaxueji")) {
                                    app.database.SettingsStore.getInstance().setHuaxuejiBLEAdress(jsonObject.optString("deviceId"));
                                } else if (type.equals("heart-ble")) {
                                    app.database.SettingsStore.getInstance().setHeartBleAdress(jsonObject.optString("deviceId"));
                                }

                                dao.insertUserDevice(userDeviceBean);
                            }
                        }
                    }
                    sendHandlerMessage(5);
                } catch (Exception e) {
                    // On an exception the device-error toast is shown and code 5 is still sent, so
                    // this method always ends by posting code 5. Entries inserted before the
                    // exception stay stored.
                    sendHandlerMessage(4);
                    sendHandlerMessage(5);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.agree_iv:
                // Unticking also writes false to the show-agreement flag in SettingsStore. Ticking
                // changes only the local flag and the image.
                if (agreed) {
                    agreeImage.setImageResource(R.drawable.shape_agree);
                    agreed = false;
                    app.database.SettingsStore.getInstance().setShowAgreement(false);
                } else {
                    agreed = true;
                    agreeImage
                            .setImageResource(R.drawable.shape_agreed);
                }
                break;
            case R.id.userPolicy:
                // Both policy links open HelpPageActivity with a title extra and a url extra.
                startActivity(new Intent(this, HelpPageActivity.class)
                        .putExtra("title",getResources().getString(R.string.userPolicy))
                        .putExtra("url",
                                "https://apis.fitapp.example/policy/index_user.html"));
                break;
            case R.id.tv_ysxy:
                startActivity(new Intent(this, HelpPageActivity.class)
                        .putExtra("title",getResources().getString(R.string.userPrivacy))
                        .putExtra("url",
                                "https://apis.fitapp.example/policy/index_privacy.html"));
                break;
            case R.id.btn_resetPwd:
                // Opens ForgotPwdActivity and then calls finishAll on ActivityStack, unlike the
                // back path, which finishes only this screen.
                startActivity(new Intent(this, ForgotPwdActivity.class));
                AppUtils.hideKeyboard(getApplicationContext());
                ActivityStack.getInstance().finishAll();
                break;
            case R.id.btn_login:
                if(!agreed){
                    // Scales the agreement image up to twice its size around its center over 2000
                    // ms as a hint. setFillAfter(false) returns it to normal size afterwards.
                    Animation anim = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                            0.5f);
                    anim.setDuration(2000);
                    anim.setFillAfter(false);
                    agreeImage.startAnimation(anim);
                    DKApplication.showToast(getString(R.string.hint_agree_protocol));
                    return;
                }
                // Placed after the agreement check, so a refused tap still shows the hint even
                // when ClickGuard would reject it.
                if (ClickGuard.isFastClick()) {
                    return;
                }
                // This check only looks at local connectivity. A server that cannot be reached
                // still shows up later as code 6 or code 3.
                if (!ApiClient.isNetworkAvailable(this)) {
                    DKApplication.showToast(getString(R.string.hint_login_error));
                    return;
                }
                validateAndLogin();

                break;

            default:
                break;
        }

    }
}
