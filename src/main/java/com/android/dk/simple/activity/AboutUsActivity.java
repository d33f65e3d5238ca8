/*
 * Builds an about screen in one pass of onCreate: a title bar whose back action closes the screen,
 * three rows that open HelpPageActivity with a title and a URL, a copy row that puts the shown
 * contact text on the clipboard, an update row that checks the network, and a version line read
 * from the package manager. The layout is inflated first because every findViewById call below
 * depends on it.
 */
package com.android.dk.simple.activity;

import app.net.ApiClient;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;

import app.util.AppUtils;
import app.util.TitleBar;

public class AboutUsActivity extends BaseActivity {
    RelativeLayout updateLayout;
    RelativeLayout privacyPolicyLayout;
    RelativeLayout userAgreementLayout;
    RelativeLayout helpLayout;
    RelativeLayout contactLayout;
    RelativeLayout copyLayout;
    TextView titleText;
    TextView versionText;
    TextView infoText;
    private TextView wechatText;
    TitleBar titleBar;
    /**
     * Typed as the legacy android.text.ClipboardManager, which holds only plain text; the copy row
     * writes to it through setText.
     */
    ClipboardManager clipboardManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls; without the inflated layout they return null and
        // the listener setup below throws.
        setContentView(R.layout.activity_about_us);
        // The first listener closes this activity when the bar's left control is tapped; null is
        // passed for the second listener.
        titleBar = new TitleBar(AboutUsActivity.this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }, null);
        titleBar.setTitle(R.string.teachSettings_AboutUs, AboutUsActivity.this);
        titleBar.setLeftIcon(R.drawable.titlebar_back_selector);
        // The service is cast to the legacy text-only ClipboardManager type imported above.
        clipboardManager = (ClipboardManager) getSystemService(AboutUsActivity.this.CLIPBOARD_SERVICE);
        versionText = (TextView) findViewById(R.id.versionText);
        contactLayout = (RelativeLayout) findViewById(R.id.layout_contact_us);
        privacyPolicyLayout = (RelativeLayout) findViewById(R.id.layout_privacy_policy);
        userAgreementLayout = (RelativeLayout) findViewById(R.id.layout_user_agreement);
        updateLayout = (RelativeLayout) findViewById(R.id.layout_update);
        copyLayout = (RelativeLayout) findViewById(R.id.layout_copy);
        titleText = (TextView) findViewById(R.id.titleText);
        helpLayout = (RelativeLayout) findViewById(R.id.layout_help);
        //帮助中心
        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each of the three rows starts the same HelpPageActivity and differs only in the
                // title string resource and the URL passed under the keys "title" and "url".
                startActivity(
                        new Intent(AboutUsActivity.this, HelpPageActivity.class)
                                .putExtra(
                                        "title",
                                        getResources().getString(R.string.title_help)
                                )
                                .putExtra("url", "http://www.fitapp.example")
                );
            }
        });
        //隐私政策
        privacyPolicyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(
                        new Intent(AboutUsActivity.this, HelpPageActivity.class)
                                .putExtra(
                                        "title",
                                        getResources().getString(R.string.title_privacy_policy)
                                )
                                .putExtra("url", "https://apis.fitapp.example/appPrivacyPolicy/index_privacy.html")
                );
            }
        });
        //用户协议
        userAgreementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(
                        new Intent(AboutUsActivity.this, HelpPageActivity.class)
                                .putExtra(
                                        "title",
                                        getResources().getString(R.string.title_user_agreement)
                                )
                                .putExtra("url", "https://apis.fitapp.example/appPrivacyPolicy/index_user.html")
                );
            }
        });
        // The copy listener reads this view's text at click time, so it copies whatever the view
        // shows then, not a value captured here.
        wechatText = (TextView) findViewById(R.id.wechatText);
        //复制
        copyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming drops leading and trailing whitespace, so a view showing " abc " puts
                // "abc" on the clipboard.
                clipboardManager.setText(wechatText.getText().toString().trim());
                AppUtils.showToastThrottled(getResources().getString(R.string.copy_success));
            }
        });
        infoText = (TextView) findViewById(R.id.infoText);
        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When isNetworkAvailable returns false the user gets a throttled no-network
                // toast.
                if (ApiClient.isNetworkAvailable(AboutUsActivity.this)) {
                } else {
                    AppUtils.showToastThrottled(getString(R.string.no_network));
                }

            }
        });
        try {
            PackageInfo packageInfo = null;
            // Flags 0 asks only for the basic package info, which is enough for versionName; a
            // name of 1.2 is shown as the version_text label followed by " V1.2".
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = packageInfo.versionName;
            versionText.setText(getResources().getString(R.string.version_text) + " V" + version);
        } catch (Resources.NotFoundException e) {
            // Both failures are only printed, so versionText keeps the text from the layout.
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
