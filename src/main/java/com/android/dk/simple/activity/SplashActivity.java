/*
 * Shows a full-screen splash for 1.5 seconds, then routes to the first screen based on stored
 * settings. onCreate signs the user in right away when a nickname is stored and getThirdAccountID
 * is empty. After the delay, the handler starts NotificationHelper if needed, chooses the guide,
 * register, licensing, profile or main screen, and finishes the splash. onDestroy removes the
 * pending message, so leaving early starts nothing.
 */
package com.android.dk.simple.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.dk.simple.R;

import app.database.SettingsStore;

import app.net.UserSignInHelper;

import notification.NotificationHelper;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        if(!SettingsStore.getInstance().getNickname().equals("")&&SettingsStore.getInstance().getThirdAccountID().equals("")) {
            UserSignInHelper.signInUser();
        }

        // Waits 1500 ms before navigating; message 0 is the only one the handler acts on.
        handler.sendEmptyMessageDelayed(0, 1500);

    }

    @Override
    protected void onDestroy() {
        // Cancels the delayed navigation, so a splash closed early does not start another screen.
        handler.removeMessages(0);
        super.onDestroy();
    }

    @SuppressLint("InlinedApi")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {

                // Starts NotificationHelper only when its initialized flag is false.
                if (!NotificationHelper.getInstance().initialized) {
                    NotificationHelper.getInstance().start();
                }

                // With no stored user name, the guide flag leads to GuideActivity with type 0;
                // otherwise the agreement flag chooses RegisterActivity over LicensingActivity.
                if(SettingsStore.getInstance().getUserName().equals("")) {
                    if (SettingsStore.getInstance().isGuidePage()) {
                        startActivity(new Intent(SplashActivity.this, GuideActivity.class).putExtra("type", 0));
                    }else{
                        if(SettingsStore.getInstance().getUserName().equals("")) {

                            if (SettingsStore.getInstance().isShowAgreement()) {
                                startActivity(new Intent(SplashActivity.this, RegisterActivity.class));
                            }else {
                                startActivity(new Intent(SplashActivity.this, LicensingActivity.class));
                            }

                        }else {
                            if (SettingsStore.getInstance().getNickname().equals("")){
                                startActivity(new Intent(SplashActivity.this, UserInfoActivity.class));
                            }else {
                                UserSignInHelper.signInUser();

                                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            }

                        }

                    }
                }else {
                    // A stored user name marks the guide as seen; an empty nickname leads to
                    // UserInfoActivity, otherwise sign-in runs and MainActivity opens.
                    SettingsStore.getInstance().setGuidePage(true);
                    if (SettingsStore.getInstance().getNickname().equals("")){
                        startActivity(new Intent(SplashActivity.this, UserInfoActivity.class));
                    }else {
                        UserSignInHelper.signInUser();
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    }
                }

                // Finishing here keeps the splash out of the back stack whichever screen was
                // started.
                finish();
            }
            super.handleMessage(msg);
        }
    };
}
