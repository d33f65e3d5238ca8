/*
 * Shows the usage agreement with four actions. Cancel just closes the screen. Agree opens
 * registration, records acceptance in SettingsStore, reports the grant to MobSDK and closes this
 * screen. Two links open HelpPageActivity with a title and a policy page address, one for the user
 * agreement and one for the privacy page.
 */
package com.android.dk.simple.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;
import com.mob.MobSDK;

import app.database.SettingsStore;

public class LicensingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licensing);

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acceptance is stored and passed to MobSDK only on this path; cancelling records
                // nothing. Registration is started before finish(), so it takes this screen's
                // place.
                startActivity(new Intent(LicensingActivity.this, RegisterActivity.class));
                SettingsStore.getInstance().setShowAgreement(true);
                MobSDK.submitPolicyGrantResult(true, null);
                finish();
            }
        });


        findViewById(R.id.main_register_user).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // HelpPageActivity reads both the "title" and "url" extras, so both must be set
                // here.
                startActivity(new Intent(LicensingActivity.this, HelpPageActivity.class)
                        .putExtra("title", getResources().getString(R.string.main_register_user))
                        .putExtra("url", "https://apis.fitapp.example/privacyPolicy/index_user.html"));
            }
        });
        findViewById(R.id.main_register_privacy_protection).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(LicensingActivity.this, HelpPageActivity.class)
                        .putExtra("title", getResources().getString(R.string.main_register_pri_protection))
                        .putExtra("url", "https://apis.fitapp.example/privacyPolicy/index_privacy.html"));
            }
        });
    }
}
