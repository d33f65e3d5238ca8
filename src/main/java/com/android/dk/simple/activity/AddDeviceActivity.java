/*
 * Lists the kinds of fitness device the user can pair and starts a Bluetooth scan for the one
 * tapped. The activity is the single click listener for every device row; onClick maps the view id
 * to that kind's stored address in SettingsStore and, when the address is empty, opens
 * BLEDeviceScanActivity with a type string and finishes, otherwise it shows an already-added
 * toast. The nested handler reacts to message codes 0 and 1 with a network-error toast or a
 * success toast followed by finish.
 */
package com.android.dk.simple.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.ble.BLEDeviceScanActivity;

import app.database.SettingsStore;
import app.database.SportDataDao;

import app.util.AppUtils;
import app.util.TitleBar;

public class AddDeviceActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created without a Looper during construction, so it is bound to the thread that builds the
     * activity, the main thread; message codes other than 0 and 1 are ignored.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Code 0 shows a plain short Toast on every message, unlike code 1, which goes
                    // through AppUtils.showToastThrottled.
                    Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.notworkerror),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    AppUtils.showToastThrottled(getResources().getString(R.string.leadin_success));
                    // Code 1 closes the screen right after queuing the success toast.
                    finish();
                    break;
            }
        }
    };
    TitleBar titleBar;
    SportDataDao userProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        // The back listener finishes this activity; null is passed for the second listener.
        titleBar = new TitleBar(AddDeviceActivity.this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }, null);
        titleBar.setTitle(R.string.title_add_device, AddDeviceActivity.this);
        titleBar.setLeftIcon(R.drawable.titlebar_back_selector);
        // Every id registered here has a matching case in onClick; a new device row needs both a
        // registration and a case, or its taps fall through to default.
        findViewById(R.id.boat).setOnClickListener(this);
        findViewById(R.id.hotkey_abdominal).setOnClickListener(this);
        findViewById(R.id.leadin).setOnClickListener(this);
        findViewById(R.id.heart).setOnClickListener(this);//心率设备
        findViewById(R.id.mec_treadmill).setOnClickListener(this);
        findViewById(R.id.skiptbox).setOnClickListener(this);
        findViewById(R.id.elliptical).setOnClickListener(this);
        findViewById(R.id.hotkey).setOnClickListener(this);
        findViewById(R.id.hula).setOnClickListener(this);//呼啦圈
        findViewById(R.id.jianfulun).setOnClickListener(this);
        findViewById(R.id.bengchuang).setOnClickListener(this);//蹦床
        findViewById(R.id.lahsneqi).setOnClickListener(this);
        findViewById(R.id.shuaizhiji).setOnClickListener(this);
        findViewById(R.id.huaxueji).setOnClickListener(this);
        findViewById(R.id.boxing).setOnClickListener(this);
        findViewById(R.id.niuyaopan).setOnClickListener(this);
        userProfile = new SportDataDao();
    }

    /**
     * Switching on R.id values needs them to be compile-time constants, which holds in an
     * application module; each case repeats the same check against a different address getter, so
     * binding one kind never blocks another.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.leadin:
                // An empty stored address means this kind is not yet bound: the scan screen is
                // started with type "ble" and this activity finishes, so leaving the scan screen
                // does not return here.
                if (SettingsStore.getInstance().getBleAdress().equals("")) {
                    startActivity(new Intent(this, BLEDeviceScanActivity.class).putExtra("type", "ble"));
                    finish();
                } else {
                    // A non-empty address shows the lead_added toast and keeps this screen open;
                    // no scan is started.
                    AppUtils.showToastThrottled(getResources().getString(R.string.lead_added));
                }
                break;
            case R.id.hula://呼啦圈
                // The hula row passes "hula-ble"; the type strings are not derived from the view
                // ids, so each one is handed on exactly as written.
                if (SettingsStore.getInstance().getHulaBLEAdress().equals("")) {
                    startActivity(new Intent(this, BLEDeviceScanActivity.class).putExtra("type", "hula-ble"));
                    finish();
                } else {
                    AppUtils.showToastThrottled(getResources().getString(R.string.lead_added));
                }
                break;
            case R.id.hotkey:
                // The hotkey row checks the rope address and passes "rope-ble".
                if (SettingsStore.getInstance().getRopeBLEAdress().equals("")) {
                    startActivity(new Intent(this, BLEDeviceScanActivity.class).putExtra("type", "rope-ble"));
                    finish();
                } else {
                    AppUtils.showToastThrottled(getResources().getString(R.string.lead_added));
                }
                break;
            case R.id.jianfulun:
                // The jianfulun row checks getJianfulunBLEAdress and passes "jianfulun".
                if (SettingsStore.getInstance().getJianfulunBLEAdress().equals("")) {
                    startActivity(new Intent(this, BLEDeviceScanActivity.class).putExtra("type", "jianfulun"));
                    finish();
                } else {
                    AppUtils.showToastThrottled(getResources().getString(R.string.lead_added));
                }
                break;
            case R.id.skiptbox:
                // The skiptbox row checks the stepper address and passes "step-ble".
                if (SettingsStore.getInstance().getStepperBleAdress().equals("")) {
                    startActivity(new Intent(this, BLEDeviceScanActivity.class).putExtra("type", "step-ble"));
                    finish();
                } else {
                    AppUtils.showToastThrottled(getResources().getString(R.string.lead_added));
                }
                break;
            case R.id.hotkey_abdominal://仰卧起坐
                // This row checks getAbdominalBLEAdress and passes "abdominal-ble".
                if (SettingsStore.getInstance().getAbdominalBLEAdress().equals("")) {
                    startActivity(new Intent(this, BLEDeviceScanActivity.class).putExtra("type", "abdominal-ble"));
                    finish();
                } else {
                    AppUtils.showToastThrottled(getResources().getString(R.string.lead_added));
                }
                break;
            case R.id.elliptical:
                // The elliptical row passes "ellipticalb-ble", spelled as written here.
                if (SettingsStore.getInstance().getEllipticableBleAdress().equals("")) {
                    startActivity(new Intent(this, BLEDeviceScanActivity.class).putExtra("type", "ellipticalb-ble"));
                    finish();
                } else {
                    AppUtils.showToastThrottled(getResources().getString(R.string.lead_added));
                }
                break;
            case R.id.heart://心率设备
                // Checks getHeartBleAdress and passes "heart-ble".
                if (SettingsStore.getInstance().getHeartBleAdress().equals("")) {
                    startActivity(new Intent(this, BLEDeviceScanActivity.class).putExtra("type", "heart-ble"));
                    finish();
                } else {
                    AppUtils.showToastThrottled(getResources().getString(R.string.lead_added));
                }
                break;
            case R.id.bengchuang://蹦床
                // Some kinds, such as this one and jianfulun, boxing, huaxueji, niuyaopan,
                // shuaizhiji and lahsneqi, pass a type without the "-ble" suffix.
                if (SettingsStore.getInstance().getBengchuangBLEAdress().equals("")) {
                    startActivity(new Intent(this, BLEDeviceScanActivity.class).putExtra("type", "bengchuang"));
                    finish();
                } else {
                    AppUtils.showToastThrottled(getResources().getString(R.string.lead_added));
                }
                break;
            case R.id.mec_treadmill:
                // The mec_treadmill row checks the treadmill address and passes
                // "mec-treadmill-ble".
                if (SettingsStore.getInstance().getTreadmillBleAdress().equals("")) {
                    startActivity(new Intent(this, BLEDeviceScanActivity.class).putExtra("type", "mec-treadmill-ble"));
                    finish();
                } else {
                    AppUtils.showToastThrottled(getResources().getString(R.string.lead_added));
                }
                break;
            case R.id.boxing:
                if (SettingsStore.getInstance().getBoxingBLEAdress().equals("")) {
                    startActivity(new Intent(this, BLEDeviceScanActivity.class).putExtra("type", "boxing"));
                    finish();
                } else {
                    AppUtils.showToastThrottled(getResources().getString(R.string.lead_added));
                }
                break;
            case R.id.boat:
                // The boat row checks getBoatBleAdress and passes "boat-ble".
                if (SettingsStore.getInstance().getBoatBleAdress().equals("")) {
                    startActivity(new Intent(this, BLEDeviceScanActivity.class).putExtra("type", "boat-ble"));
                    finish();
                } else {
                    AppUtils.showToastThrottled(getResources().getString(R.string.lead_added));
                }
                break;
            case R.id.huaxueji:
                if (SettingsStore.getInstance().getHuaxuejiBLEAdress().equals("")) {
                    startActivity(new Intent(this, BLEDeviceScanActivity.class).putExtra("type", "huaxueji"));
                    finish();
                } else {
                    AppUtils.showToastThrottled(getResources().getString(R.string.lead_added));
                }
                break;
            case R.id.niuyaopan:
                if (SettingsStore.getInstance().getNiuyaopanBLEAdress().equals("")) {
                    startActivity(new Intent(this, BLEDeviceScanActivity.class).putExtra("type", "niuyaopan"));
                    finish();
                } else {
                    AppUtils.showToastThrottled(getResources().getString(R.string.lead_added));
                }
                break;
            case R.id.shuaizhiji:
                if (SettingsStore.getInstance().getShuaizhijiBLEAdress().equals("")) {
                    startActivity(new Intent(this, BLEDeviceScanActivity.class).putExtra("type", "shuaizhiji"));
                    finish();
                } else {
                    AppUtils.showToastThrottled(getResources().getString(R.string.lead_added));
                }
                break;
            case R.id.lahsneqi:
                // The lahsneqi row checks getLashenqiBLEAdress and passes "lahsneqi", keeping the
                // id's spelling in the type.
                if (SettingsStore.getInstance().getLashenqiBLEAdress().equals("")) {
                    startActivity(new Intent(this, BLEDeviceScanActivity.class).putExtra("type", "lahsneqi"));
                    finish();
                } else {
                    AppUtils.showToastThrottled(getResources().getString(R.string.lead_added));
                }
                break;
            // Any other view id routed here is ignored.
            default:
                break;
        }
    }
}
