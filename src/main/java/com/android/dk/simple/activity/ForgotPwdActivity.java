/*
 * Resets a password by phone: the user enters an 11-digit number, requests an SMS code through
 * SMSSDK, types the 4-character code and a 6 to 20 character password, then submits. SMS callbacks
 * arrive through smsEventHandler, which forwards them as messages to smsResultHandler; a passed
 * verification sets verificationReady, which gates the submit button. Network work runs on plain
 * threads that report back by sending integer codes to uiHandler via sendUiMessage, and a Timer
 * drives a 60-second resend countdown held in a static field. onDestroy cancels the timer,
 * unregisters the SMS handler and nulls both handlers.
 */
package com.android.dk.simple.activity;

import com.android.dk.simple.DKApplication;
import android.annotation.SuppressLint;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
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

import app.net.ErrorMessages;
import app.net.ApiUrls;
import app.net.ApiClient;

import org.json.JSONObject;

import app.util.ClickGuard;
import app.util.DebugLog;
import app.util.AppUtils;

import app.util.TitleBar;

public class ForgotPwdActivity extends BaseActivity implements View.OnClickListener {
	RelativeLayout rootLayout;
	private ClearEditText phoneInput;
	private EditText codeInput;
	EditText passwordInput;
	private CustomTimingCircle timingCircle;
	TextView countdownText;
	Button sendCodeButton, submitButton;
	ToggleButton passwordToggle;
	private EventHandler smsEventHandler;
	/**
	 * Static, so it is shared across instances. The value 60 means no countdown is running, which
	 * requestVerificationCode checks before asking for a new code. It is written from both the
	 * Timer thread and the main thread, hence the synchronized helpers.
	 */
	private static volatile long countdown = 60;
	private Timer timer;
	/**
	 * Limits SMS result toasts to one per attempt. The code watcher clears it each time a full
	 * code is submitted.
	 */
	private boolean messageShown = false;

	private int codeLength = 4;

	/**
	 * Receives SMSSDK callbacks forwarded by smsEventHandler: arg1 carries the event, arg2 the
	 * result and obj the payload. Result -1 is handled per event. Result 0 is treated as an error
	 * whose payload is a Throwable, and any other result only prints the payload.
	 */
	Handler smsResultHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			int event = msg.arg1;
			int result = msg.arg2;
			Object data = msg.obj;

			DebugLog.log(result + "   -1" + event + "   "
					+ data);
			if (result == -1) {
				// This branch stops the countdown and shows the sent label on a disabled send
				// button. It then marks verification as passed and enables submit only if the
				// password length is already within 6 to 20.
				if (event == 3) {
					if (timer != null)
						timer.cancel();
					resetCountdown();
					sendCodeButton.setText(getString(R.string.txt_send_code_sended));
					sendCodeButton.setVisibility(View.VISIBLE);
					sendCodeButton.setEnabled(false);

					countdownText.setVisibility(View.GONE);

					verificationReady = true;
					int pwdLength = passwordInput.getText().length();
					submitButton.setEnabled(pwdLength >= 6 && pwdLength <= 20);

				} else if (event == 2) {
					if (!messageShown)
						AppUtils.showToastThrottled(getResources().getString(R.string.txt_valid));
					messageShown = true;
				}

			} else if (result == 0) {
				if (!messageShown) {
					try {
						((Throwable) data).printStackTrace();
						Throwable throwable = (Throwable) data;

						// The error message is parsed as JSON with status and detail fields. A
						// positive status is mapped through ErrorMessages, and an empty mapping or
						// a non-positive status falls back to the generic text. A message that is
						// not JSON lands in the catch, which shows the same generic text.
						JSONObject object = new JSONObject(throwable.getMessage());
						String des = object.optString("detail");
						int status = object.optInt("status");
						DebugLog.log("status11:::" + status + "des:" + des.toString());

						if (status > 0) {
							String errorMessage = ErrorMessages.motionErrorMessage(status);
							if (!"".equals(errorMessage)) {
								AppUtils.showToastThrottled(errorMessage);
							} else {
								AppUtils.showToastThrottled(getResources().getString(R.string.txt_valid2));
							}
						} else {
							AppUtils.showToastThrottled(getResources().getString(R.string.txt_valid2));
						}
					} catch (Exception e) {
						AppUtils.showToastThrottled(getResources().getString(R.string.txt_valid2));
					}
				}
				messageShown = true;
			} else {
				((Throwable) data).printStackTrace();
			}
		}

	};
	private boolean verificationReady = false;

	// UI操作的Handler
	@SuppressLint("NewApi")
	Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 提交验证
				String pwd = passwordInput.getText().toString().trim();
				if (verificationReady) {
					if (pwd != null && pwd.length() >= 6 && pwd.length() <= 20) {
						submitNewPassword();
					}
				}
				break;
			case 1:
				startActivity(new Intent(ForgotPwdActivity.this, LoginActivity.class));
				finish();
				break;
			case 2:
				DKApplication.showToast(getResources().getString(R.string.txt_has_register));
				break;
			case 3:// 联网出错
				AppUtils.showToastThrottled(getString(R.string.network_error));
				break;
			case 4:// 错误
				Toast.makeText(ForgotPwdActivity.this, getString(R.string.pwd_length_error),
						Toast.LENGTH_SHORT).show();
				break;
			case 123:
				sendCodeButton.setText(getString(R.string.txt_send_code));
				countdownText.setVisibility(View.GONE);
				sendCodeButton.setVisibility(View.VISIBLE);
				timer.cancel();
				resetCountdown();
				break;
			case 124:
				DebugLog.log("   408   " + countdown);
				countdownText.setText(countdown + "s");
				countdownText.setVisibility(View.VISIBLE);
				sendCodeButton.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 判断手机号是否已注册
	 */
	private void checkPhoneRegistrable(final String phone) throws Exception {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("phone", phone);
					String result = ApiClient.getWithParams(ApiUrls.REGISTER_PRECHECK_URL,
							params);
					DebugLog.log(result);
					if (!TextUtils.isEmpty(result)) {
						JSONObject jsonRoot = new JSONObject(result);
						boolean registerable = jsonRoot.getBoolean("registrable");
						if (registerable) {
							sendUiMessage(2);
						} else {
							sendUiMessage(0);
						}
					} else {
						sendUiMessage(3);
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendUiMessage(3);
				}
			}
		}).start();
	}

	private static synchronized void resetCountdown() {
		countdown = 60;
	}

	private static synchronized long decrementCountdown() {
		return --countdown;
	}

	/**
	 * Ticks every second starting at once, so the first tick shows 59s. When the value reaches 0,
	 * on the sixtieth tick about 59 seconds later, code 123 restores the send button and resets
	 * the count to 60. A value below 0 sends nothing.
	 */
	private void startCountdown() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				long value = decrementCountdown();
				if (value == 0)
					sendUiMessage(123);
				else if (value > 0)
					sendUiMessage(124);
			}
		}, 0, 1000);
	}

	private void initViews() {
		TitleBar titleBar = new TitleBar(this, null, null);
		titleBar.setTitle(R.string.forgot_password);

		phoneInput = (ClearEditText) findViewById(R.id.phone_input);
		codeInput = (EditText) findViewById(R.id.code_input);
		timingCircle = (CustomTimingCircle) findViewById(R.id.timing_circle);
		countdownText = (TextView) findViewById(R.id.countdown_text);
		sendCodeButton = (Button) findViewById(R.id.send_code_button);
		submitButton = (Button) findViewById(R.id.submit_button);
		passwordToggle = (ToggleButton) findViewById(R.id.toggleButton);
		passwordInput = (EditText) findViewById(R.id.password_input);
		findViewById(R.id.back_button).setOnClickListener(this);
		rootLayout = (RelativeLayout) findViewById(R.id.root_layout);

		submitButton.setEnabled(false);
		sendCodeButton.setEnabled(false);
		sendCodeButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);

		phoneInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Validation starts only at exactly 11 characters, and any other length disables
				// the send button. A poor network only warns and still enables it.
				if (s.length() == 11) {
					if (AppUtils.isValidPhoneNumber(phoneInput.getText().toString().trim())) {
						if (!ApiClient.isNetworkAvailable(ForgotPwdActivity.this)) {
							AppUtils.showToastThrottled((getString(R.string.txt_network_poor)));
						}
						sendCodeButton.setEnabled(true);
					} else {
						AppUtils.showToastThrottled(getString(R.string.txt_invate_phone));
					}
				} else {
					sendCodeButton.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		passwordInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Submit needs both a 6 to 20 character password and an already passed
				// verification. The same rule is repeated in the code watcher and the SMS result
				// handler, so whichever of them runs last sets the button.
				if (s.length() >= 6 && s.length() <= 20 && verificationReady) {
					submitButton.setEnabled(true);
				} else {
					submitButton.setEnabled(false);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		passwordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					passwordToggle.setChecked(true);
					passwordInput.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
					// Changing the transformation method resets the cursor, so it is moved back to
					// the end of the text.
					passwordInput.setSelection(passwordInput.getText().toString().length());
				} else {
					passwordToggle.setChecked(false);
					passwordInput.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
					passwordInput.setSelection(passwordInput.getText().toString().length());
				}
			}
		});

		passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					passwordToggle.setVisibility(View.VISIBLE);
				}
			}
		});

		// 短信回调
		smsEventHandler = new EventHandler() {
			@Override
			public void afterEvent(int event, int result, Object data) {
				Message msg = new Message();
				msg.arg1 = event;
				msg.arg2 = result;
				msg.obj = data;
				Handler h = smsResultHandler;
				if (h != null)
					h.sendMessage(msg);
			}
		};
		SMSSDK.registerEventHandler(smsEventHandler);
		codeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Once the code reaches codeLength characters it is submitted with country code
				// 86, and messageShown is cleared so the result can toast again. The button state
				// set here still depends on verificationReady from an earlier result.
				if (s.length() == codeLength) {
					int pwdLength = passwordInput.getText().length();
					submitButton.setEnabled(verificationReady && pwdLength >= 6 && pwdLength <= 20);
					messageShown = false;
					SMSSDK.submitVerificationCode("86", phoneInput.getText().toString().trim(),
							codeInput.getText().toString());
				} else {
					submitButton.setEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	private void requestVerificationCode() {
		// 请求验证码
		if (countdown == 60) {
			SMSSDK.getVerificationCode("86", phoneInput.getText().toString().trim());
		}
		startCountdown();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_code_button:
			requestVerificationCode();
			break;
		case R.id.back_button:
			startActivity(new Intent(ForgotPwdActivity.this, RegisterActivity.class));
			finish();
			break;
		case R.id.submit_button:
			String phone = phoneInput.getText().toString();

			// Rapid repeated taps are ignored through ClickGuard. Otherwise the phone format and
			// network are checked before the precheck thread starts, and the flow continues
			// through uiHandler code 0.
			if (!ClickGuard.isFastClick()) {
				if (AppUtils.isValidPhoneNumber(phone)) {
					if (!ApiClient.isNetworkAvailable(ForgotPwdActivity.this)) {
						AppUtils.showToastThrottled(getString(R.string.txt_network_poor));
						return;
					}
					try {
						checkPhoneRegistrable(phone);
					} catch (Exception e) {
						AppUtils.showToastThrottled(getString(R.string.check_phone_fail));
						e.printStackTrace();
					}
				} else {
					AppUtils.showToastThrottled(getString(R.string.txt_invate_phone));
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Called from worker threads and the Timer. The local copy guards against uiHandler being
	 * nulled by onDestroy between the check and the send.
	 */
	private void sendUiMessage(int what) {
		Handler handler = uiHandler;
		if (handler != null)
			handler.sendEmptyMessage(what);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		// The static countdown can survive from an earlier instance, so it is set back to 60
		// before the views are wired.
		resetCountdown();
		initViews();
	}

	@Override
	protected void onDestroy() {
		// Stops the timer, unregisters from SMSSDK, then clears and nulls the handlers so that
		// pending and late messages are dropped.
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
		if (smsEventHandler != null) {
			SMSSDK.unregisterEventHandler(smsEventHandler);
			smsEventHandler = null;
		}

		if (smsResultHandler != null) {
			smsResultHandler.removeCallbacksAndMessages(null);
			smsResultHandler = null;
		}
		if (uiHandler != null) {
			uiHandler.removeCallbacksAndMessages(null);
			uiHandler = null;
		}
	}

	@Override
	protected void onResume() {
		AppUtils.forceShowKeyboard(getApplicationContext());
		super.onResume();
	}

	/**
	 * Sends the MD5 of the trimmed password to PASSWORD_URL with the trimmed phone appended, using
	 * ApiClient.deleteJson on a new thread. A response longer than two characters counts as
	 * success and sends code 1 to open login. For example, "{}" or null sends code 4, as does any
	 * exception.
	 */
	public void submitNewPassword() {
		DebugLog.log("1111111111111111111111111");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject params = new JSONObject();
					params.put("newPassword", AppUtils.md5(passwordInput.getText().toString()
							.trim()));
					String result = ApiClient.deleteJson(ApiUrls.PASSWORD_URL
							+ phoneInput.getText().toString().trim(), params);
					DebugLog.log(result);
					if (result != null && result.length() > 2) {
						sendUiMessage(1);
					} else {
						sendUiMessage(4);
					}
				} catch (Exception e) {
					sendUiMessage(4);
				}
			}
		}).start();
	}

	/**
	 * 3秒内按两次退出
	 */
	private long lastBackPressTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A back press more than 3000 ms after the last one only shows a hint and records the
			// time. A second press within 3000 ms finishes every activity in ActivityStack. For
			// example, presses at 0 s and 2.5 s exit, while presses at 0 s and 3.5 s only show the
			// hint twice.
			if (System.currentTimeMillis() - lastBackPressTime > 3000) {
				AppUtils.showToastThrottled(getString(R.string.txt_click_again_back));
				lastBackPressTime = System.currentTimeMillis();
			} else {
				ActivityStack.getInstance().finishAll();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		ActivityStack.getInstance().finishAll();
	}
}
