/*
 * Runs phone-number registration: the user types an 11-digit phone number, requests an SMS code
 * through SMSSDK, types the code (submitted automatically once it reaches codeLength characters),
 * and enters a 6–20 character password. SMSSDK callbacks are re-posted to eventResultHandler,
 * which sets codeVerified and shows result toasts. Background work and the countdown timer report
 * to uiHandler through numbered messages. A passing server precheck leads to register(), which
 * stores the returned account in SettingsStore and opens UserInfoActivity. onDestroy cancels the
 * timer, unregisters the SMS callback and nulls both handlers so that late posts from worker
 * threads are dropped.
 */
package com.android.dk.simple.activity;

import com.android.dk.simple.DKApplication;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.android.dk.simple.ActivityStack;
import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.views.ClearEditText;
import com.android.dk.simple.views.CustomTimingCircle;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.net.ApiClient;
import app.net.ApiUrls;
import app.net.ErrorMessages;

import org.json.JSONObject;

import app.database.SettingsStore;

import app.util.AppUtils;
import app.util.ClickGuard;
import app.util.DebugLog;
import support.DeviceInfo;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Seconds left in the resend countdown. The value 60 means no countdown is running, and
     * requestVerificationCode uses that value to decide whether to ask SMSSDK for a new code. The
     * timer thread decrements it, and the UI thread resets it to 60.
     */
    private long countdownSeconds = 60L;

    private ClearEditText phoneInput;
    private EditText codeInput;
    private CustomTimingCircle timingCircle;
    TextView countdownText;
    Button getCodeButton;
    Button registerButton;
    ToggleButton passwordToggleButton;
    EditText passwordInput;
    RelativeLayout containerLayout;
    private EventHandler smsEventHandler;
    private Timer countdownTimer;
    /**
     * Suppresses repeated SMSSDK toasts. After a code-sent or error toast it stays true until the
     * code field reaches codeLength again, which clears it just before the next submission.
     */
    private boolean errorShown = false;
    /**
     * Becomes true only when SMSSDK reports a completed code submission. The password watcher, the
     * code watcher and the precheck result handler all require it before enabling or running
     * registration.
     */
    private boolean codeVerified = false;
    /**
     * Number of typed code characters that triggers automatic submission to SMSSDK.
     */
    private int codeLength = 4;
    /**
     * Handles SMSSDK results re-posted by smsEventHandler, which puts the event type in arg1, the
     * result code in arg2 and the payload in obj. The handler is created during field
     * initialisation, so it runs on the thread that constructs the activity.
     */
    Handler eventResultHandler = new Handler() {

        @Override
        public void handleMessage(Message event) {

            super.handleMessage(event);
            int eventType = event.arg1;
            int result = event.arg2;
            Object data = event.obj;
            DebugLog.log(result + "   -1" + eventType +  "   " + data);

            // A completed code submission ends the countdown and marks the code as verified. The
            // get-code button is shown again but left disabled, so no new code can be requested
            // after verification.
            if (result == SMSSDK.RESULT_COMPLETE) {
                if (eventType == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    countdownSeconds = 60L;
                    getCodeButton.setText(getString(R.string.get_sms_code));
                    getCodeButton.setVisibility(View.VISIBLE);
                    getCodeButton.setEnabled(false);
                    countdownText.setVisibility(View.GONE);
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                    }
                    codeVerified = true;
                    int pwdLength = passwordInput.getText().length();
                    // The password may have been typed before verification finished, so the button
                    // is re-evaluated here with the same 6–20 length rule that the password
                    // watcher uses.
                    registerButton.setEnabled(pwdLength >= 6 && pwdLength <= 20);
                } else if (eventType == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                    // Only the first successful code request since the last code entry shows the
                    // sent toast.
                    if (!errorShown) {
                        AppUtils.showToastThrottled(getResources().getString(R.string.toast_sms_code_sent));
                    }
                    errorShown = true;
                }
            } else {
                if (result == SMSSDK.RESULT_ERROR) {
                    if (!errorShown) {
                        // The error throwable's message is parsed as a JSON object with detail and
                        // status fields. Any parse failure falls through to the generic
                        // registration-failure toast, and the detail text is only logged.
                        try {
                            data = event.obj;
                            ((Throwable) data).printStackTrace();
                            String rawMessage = null;
                            rawMessage = ((Throwable) data).getMessage();
                            JSONObject errorObject = new JSONObject(rawMessage);
                            String toastMessage = errorObject.optString("detail");
                            int errorStatus = errorObject.optInt("status");
                            DebugLog.log("status11:::"+errorStatus+"des:"+toastMessage.toString());
                            // A positive status is mapped through ErrorMessages. An empty mapping,
                            // a missing status (optInt gives 0) or a non-positive status all show
                            // the generic failure toast.
                            if (errorStatus > 0) {

                                toastMessage = ErrorMessages.motionErrorMessage(errorStatus);
                                if (!"".equals(toastMessage)) {
                                    AppUtils.showToastThrottled(toastMessage);
                                } else {
                                    AppUtils.showToastThrottled(getResources().getString(R.string.toast_register_failed));
                                }

                            } else {
                                AppUtils.showToastThrottled(getResources().getString(R.string.toast_register_failed));
                            }
                        } catch (Exception e) {
                            AppUtils.showToastThrottled(getResources().getString(R.string.toast_register_failed));
                        }
                    }
                    errorShown = true;
                } else {
                    ((Throwable) data).printStackTrace();
                }
            }
        }
    };
    ImageView passwordToggleIcon;
    boolean passwordVisible = false;
    @SuppressLint("NewApi")
    Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    DebugLog.log("3337777555");

                    // The precheck ran off the UI thread, so verification and password length are
                    // checked again before register() starts. If either check fails, the passed
                    // precheck is silently dropped.
                    String tempPassword = passwordInput.getText().toString().trim();
                    if (codeVerified && tempPassword != null && tempPassword.length() >= 6  && tempPassword.length() <= 20) {
                        AppUtils.showToastThrottled(getResources().getString(R.string.toast_register_success));
                        register();
                    }
                    return;
                case 1:
                    startActivity(new Intent(RegisterActivity.this, UserInfoActivity.class));
                    finish();
                    return;
                case 2:
                    DKApplication.showToast(getResources().getString(R.string.toast_phone_taken));
                    return;
                case 3:
                    AppUtils.showToastThrottled(getString(R.string.toast_network_error));
                    return;
                case 4:
                    Toast.makeText(RegisterActivity.this, getString(R.string.toast_sms_failed), Toast.LENGTH_SHORT).show();
                    return;
                case 90:
                    AppUtils.showToastThrottled(getString(R.string.toast_sms_code_send_failed));
                    return;
                case 92:
                    AppUtils.showToastThrottled(getString(R.string.toast_register_failed_retry));
                    return;
                // The countdown reached zero. The get-code button returns with retry text, and
                // countdownSeconds goes back to 60 so the next tap requests a new code.
                case 123:
                    getCodeButton.setText(getString(R.string.get_sms_code_retry));
                    countdownText.setVisibility(View.GONE);
                    getCodeButton.setVisibility(View.VISIBLE);
                    countdownSeconds = 60L;
                    countdownTimer.cancel();
                    return;
                // Each tick shows the remaining seconds and hides the get-code button until
                // message 123 brings it back.
                case 124:
                    DebugLog.log("   408   "+countdownSeconds);
                    countdownText.setText(countdownSeconds + "s");
                    countdownText.setVisibility(View.VISIBLE);
                    getCodeButton.setVisibility(View.GONE);
                    long ringPercent = countdownSeconds;
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Time of the last back-key press that showed the exit hint. onKeyDown compares the next press
     * against it using a 3-second window.
     */
    private long lastBackPressTime = 0;

    /**
     * Asks the server on a worker thread whether the phone can be registered. The answer goes to
     * uiHandler: 0 (carrying the phone) when the JSON registrable flag is true, 2 when it is
     * false, 90 for an empty response, and 3 for any exception, including a missing registrable
     * key. Exceptions inside the thread never reach the caller.
     */
    private void checkPhoneRegistrable(final String phone) throws Exception {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("phone", phone);
                    String response = ApiClient.getWithParams(ApiUrls.REGISTER_PRECHECK_URL, params);
                    DebugLog.log(response);
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject result = new JSONObject(response);

                        if (result.getBoolean("registrable")) {
                            // uiHandler is copied to a local because onDestroy may null it while
                            // this thread is still running. In that case the result is simply
                            // dropped.
                            Handler handler = uiHandler;
                            if (handler != null) {
                                handler.obtainMessage(0, phone).sendToTarget();
                            }
                        } else {
                            sendUiMessage(2);
                        }
                    } else {
                        sendUiMessage(90);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sendUiMessage(3);
                }
            }
        }).start();
    }

    /**
     * Replaces any running timer with one that fires immediately and then every second,
     * decrementing countdownSeconds each time. Starting from 60, the first tick shows 59s at once,
     * and message 123 arrives about 59 seconds later when the value hits 0. Values below zero post
     * nothing.
     */
    private void startCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                countdownSeconds = countdownSeconds - 1;
                if (countdownSeconds == 0L) {
                    sendUiMessage(123);
                } else if (countdownSeconds > 0L) {
                    sendUiMessage(124);
                }
            }
        }, 0L, 1000L);
    }

    /**
     * Binds the views, shows the app version, and disables both buttons. It then installs the
     * watchers that gate them: the get-code button needs an 11-character valid phone, and the
     * register button needs a verified code plus a 6–20 character password.
     */
    private void initViews() {

        // A missing string resource or missing package info only skips the version label. View
        // setup continues either way.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.tvVersion)).setText(getResources().getString(R.string.txt_register_version) + " v "
                    + version);
        } catch (Resources.NotFoundException e1) {
            e1.printStackTrace();
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        phoneInput = (ClearEditText) findViewById(R.id.phoneEditText);
        codeInput = (EditText) findViewById(R.id.codeEditText);
        timingCircle = (CustomTimingCircle) findViewById(R.id.dial);
        countdownText = (TextView) findViewById(R.id.txtCountdown);
        getCodeButton = (Button) findViewById(R.id.btnGetCode);
        registerButton = (Button) findViewById(R.id.registerButtom);
        passwordToggleButton = (ToggleButton) findViewById(R.id.togPassword);
        passwordInput = (EditText) findViewById(R.id.edtPassword);
        findViewById(R.id.loginView).setOnClickListener(this);
        findViewById(R.id.txtPravcyPage).setOnClickListener(this);
        findViewById(R.id.txtAgreementPage).setOnClickListener(this);
        containerLayout = (RelativeLayout) findViewById(R.id.registerFragment);
        registerButton.setEnabled(false);
        getCodeButton.setEnabled(false);
        getCodeButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        passwordToggleIcon = (ImageView) findViewById(R.id.ivInfoIcon);
        passwordToggleIcon.setOnClickListener(this);
        phoneInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only an entry of exactly 11 characters is validated; any other length disables
                // the get-code button. Without a network the button is still enabled, after a
                // warning toast.
                if (s.length() == 11) {
                    if (AppUtils.isValidPhoneNumber(phoneInput.getText().toString().trim())) {
                        if (!ApiClient.isNetworkAvailable(RegisterActivity.this)) {
                            AppUtils.showToastThrottled(getString(R.string.toast_network_unavailable));
                        }
                        getCodeButton.setEnabled(true);
                    } else {
                        AppUtils.showToastThrottled(getString(R.string.input_valid_phone));
                    }
                } else {
                    getCodeButton.setEnabled(false);
                }
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                DebugLog.log("122222   "+codeVerified );
                // codeVerified is read on every keystroke. A password typed before verification
                // stays disabled until the SMS result handler re-evaluates it.
                if (s.length() >= 6 && s.length() <= 20 && codeVerified) {
                    registerButton.setEnabled(true);

                } else {
                    registerButton.setEnabled(false);
                }
            }
        });
        passwordToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // In both branches, after switching between plain and masked display, the cursor
                // is placed back at the end of the text.
                if (isChecked) {
                    passwordToggleButton.setChecked(true);
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordInput.setSelection(passwordInput.getText().toString().length());
                } else {
                    passwordToggleButton.setChecked(false);
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordInput.setSelection(passwordInput.getText().toString().length());
                }
            }
        });
        // The visibility toggle appears the first time the password field gains focus, and nothing
        // in this class hides it again.
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    passwordToggleButton.setVisibility(View.VISIBLE);
                }
            }
        });
        codeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Reaching codeLength characters submits the code at once and clears errorShown so
                // that a failure toast can appear. The button turns on here only if an earlier
                // submission already verified the code; otherwise the SMS result handler enables
                // it.
                if (s.length() == codeLength) {
                    int pwdLength = passwordInput.getText().length();
                    registerButton.setEnabled(codeVerified && pwdLength >= 6 && pwdLength <= 20);
                    errorShown = false;
                    SMSSDK.submitVerificationCode("86", phoneInput.getText().toString().trim(), codeInput.getText()
                            .toString());
                } else {
                    registerButton.setEnabled(false);
                }
            }
        });
    }

    private void registerSmsEventHandler() {

        // Each SMSSDK result is copied into a Message and posted to eventResultHandler, so all UI
        // changes happen on that handler's thread rather than in the callback.
        smsEventHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {

                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                eventResultHandler.sendMessage(msg);
            }
        };
        SMSSDK.registerEventHandler(smsEventHandler);
    }

    /**
     * A code is requested only when no countdown is in progress (countdownSeconds is 60), but the
     * countdown restarts on every call.
     */
    private void requestVerificationCode() {
        if (countdownSeconds == 60L) {
            SMSSDK.getVerificationCode("86", phoneInput.getText().toString().trim());
        }
        startCountdown();
    }

    /**
     * Posts a message that carries only a what code. The local copy guards against onDestroy
     * having nulled uiHandler, in which case the message is dropped.
     */
    private void sendUiMessage(int what) {

        Handler handler = uiHandler;
        if (handler != null) {
            handler.obtainMessage(what).sendToTarget();
        }
    }

    /**
     * On a worker thread, sends a PUT with the trimmed phone as username, the MD5 of the trimmed
     * password, a source tag, and a brand#model#OS string. On a non-null response it stores the
     * id, the username and the same password hash, then posts 1. A null response posts 92, and any
     * exception posts 4.
     */
    public void register() {
        DebugLog.log( "1111111111111111111111111" );
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("username", phoneInput.getText().toString().trim());
                    body.put("password", AppUtils.md5((passwordInput.getText().toString().trim())));
                    body.put("source", "android");
                    body.put("phoneID", DeviceInfo.getBrand() + "#" + DeviceInfo.getModel()
                            + "#" + DeviceInfo.getOsVersion() + "#ant");
                    String response = ApiClient.putJson(ApiUrls.REGISTER_URL, body);
                    DebugLog.log(response);
                    // Any non-null response counts as success. Missing id or username fields are
                    // stored as empty strings, because optString returns an empty string for
                    // absent keys.
                    if (response != null) {
                        JSONObject result = new JSONObject(response);
                        SettingsStore.getInstance().setAccountId(result.optString("id"));
                        SettingsStore.getInstance().setUserName(result.optString("username"));
                        SettingsStore.getInstance().setPassword(AppUtils.md5(passwordInput.getText().toString().trim()));
                        sendUiMessage(1);
                    } else {
                        sendUiMessage(92);
                    }
                } catch (Exception e) {
                    sendUiMessage(4);
                    return;
                }

            }
        }).start();
    }

    /**
     * Finishes this activity, then every activity tracked by ActivityStack.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityStack.getInstance().finishAll();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.loginView:
                startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
                return;
            case R.id.btnGetCode:
                requestVerificationCode();
                return;

            case R.id.txtPravcyPage:
                startActivity(new Intent(this, HelpPageActivity.class).putExtra("title", getResources().getString(R.string.post_register_txt_privacy_policy)).putExtra("url", "https://www.company.example/policy/index_privacy.html"));
                return;
            case R.id.txtAgreementPage:
                startActivity(new Intent(this, HelpPageActivity.class).putExtra("title", getResources().getString(R.string.user_agreement)).putExtra("url", "https://www.company.example/policy/index_user.html"));
                return;

            // Registration proceeds only after passwordVisible has been set by tapping ivInfoIcon.
            // Until then, that icon pulses to twice its size around its centre for 2 seconds and a
            // terms toast is shown.
            case R.id.registerButtom:
                if (!passwordVisible){
                    ScaleAnimation scaleAnimation = new ScaleAnimation(
                            1.0f, 2.0f, 1.0f, 2.0f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(2000);
                    scaleAnimation.setFillAfter(false);
                    passwordToggleIcon.startAnimation(scaleAnimation);
                    AppUtils.showToastThrottled(getString(R.string.toast_agree_terms));
                    return;
                }
                String phone = phoneInput.getText().toString();

                // Taps that ClickGuard reports as too fast are ignored without any feedback.
                if (!ClickGuard.isFastClick()) {
                    if (AppUtils.isValidPhoneNumber(phone)) {
                        if (!ApiClient.isNetworkAvailable(this)) {
                            AppUtils.showToastThrottled(getString(R.string.toast_network_unavailable));
                            return;
                        }
                        try {
                            checkPhoneRegistrable(phone);
                        } catch (Exception e) {
                            AppUtils.showToastThrottled(getString(R.string.toast_sms_code_send_failed));
                            e.printStackTrace();
                        }
                        return;
                    }
                    AppUtils.showToastThrottled(getString(R.string.input_valid_phone));
                    return;
                }
                return;
            // Toggles passwordVisible and swaps the checkbox image. Only the unchecking path
            // writes to SettingsStore.
            case R.id.ivInfoIcon:
                if (passwordVisible) {
                    passwordToggleIcon.setImageResource(R.drawable.uncheck);
                    passwordVisible = false;
                    SettingsStore.getInstance().setShowAgreement(false) ;
                    return;
                }
                passwordVisible = true;
                passwordToggleIcon.setImageResource(R.drawable.checked);
                return;
            default:
                return;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        DebugLog.log("       hhhhhhhhhhhh "+DeviceInfo.getBrand() + "#" + DeviceInfo.getModel() + "#" + DeviceInfo.getOsVersion());
        // initViews runs before registerSmsEventHandler, so every view the result handler touches
        // is already bound when the first SMS result arrives.
        initViews();
        registerSmsEventHandler();
    }

    /**
     * Cancels the timer so it stops posting ticks, then unregisters the SMSSDK callback. Nulling
     * both handlers makes later sendUiMessage calls from still-running threads do nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        if (smsEventHandler != null) {
            SMSSDK.unregisterEventHandler(smsEventHandler);
            smsEventHandler = null;
        }

        if (eventResultHandler != null) {
            eventResultHandler.removeCallbacksAndMessages(null); // 防止消息持有引用
            eventResultHandler = null;
        }

        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
    }

    /**
     * The back key is always consumed here. For example, presses at 0 s and 2.5 s finish all
     * activities, while presses at 0 s and 3.5 s only show the hint again and restart the window.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
        // 检查是否是3秒内第二次按返回键
        if (System.currentTimeMillis() - lastBackPressTime > 3000) {
            // 第一次按返回键，显示提示并记录时间
            AppUtils.showToastThrottled(getString(R.string.press_again_exit));
            lastBackPressTime = System.currentTimeMillis();
        } else {
            // 3秒内第二次按返回键，退出应用
            ActivityStack.getInstance().finishAll();
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
