/*
 * Builds the stepper workout entry screen, whose buttons open workout, automatic-mode, game, news
 * and article activities. Each device button first requires a saved stepper BLE address and opens
 * the scan screen with type "step-ble" when none is stored. With an address saved, SportDataDao's
 * device-name prefix check against "SMART" chooses between the "Last" and the regular activity of
 * each pair. The game button picks one of three web game activities by other name prefixes, and
 * the BLE tip follows the same address check in initViews and onResume.
 */
package com.android.dk.simple.fragment;

import app.net.ApiClient;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.BLEBicycleFor3DActivity;
import com.android.dk.simple.activity.BLEBicycleFor3DLastActivity;
import com.android.dk.simple.activity.HelpPageActivity;
import com.android.dk.simple.activity.NewsActivity;
import com.android.dk.simple.activity.StepperBleActivity;
import com.android.dk.simple.activity.StepperLastBleActivity;
import com.android.dk.simple.ble.BLEDeviceScanActivity;
import com.android.dk.simple.html.SaishiHeartActivity;
import com.android.dk.simple.html.SaishiKnobActivity;
import com.android.dk.simple.html.SaishiSmartActivity;

import app.database.SettingsStore;
import app.database.SportDataDao;

import app.util.AppUtils;

public class SportStepperFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private static SportStepperFragment instance = new SportStepperFragment();
    LinearLayout bleTipLayout;
    /**
     * Name prefix that routes a device to the "Last" activity variants; it is also the prefix the
     * iv_stepper_game button rejects.
     */
    final String gameMode = "SMART";
    /**
     * Same logic as SportShuaizhijiFragment.checkBluetoothEnabled: enables the adapter when it is
     * off and shows a toast when there is none. getActivity() must be non-null.
     */
    private void checkBluetoothEnabled() {

    BluetoothAdapter bluetoothAdapter =
            ((BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    if(null == bluetoothAdapter) {
        Toast.makeText(getActivity(), R.string.device_no_bluetooth, Toast.LENGTH_SHORT).show();
    } else {
        if(!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }
}

/**
 * Registers this fragment as the click listener for every button and shows the device tip only
 * when no stepper address is stored.
 */
private void initViews(){
    rootView.findViewById(R.id.iv_auto_cancel).setOnClickListener(this);
    rootView.findViewById(R.id.iv_stepper_start).setOnClickListener(this);
    rootView.findViewById(R.id.iv_auto_fight).setOnClickListener(this);
    rootView.findViewById(R.id.iv_stepper_start_direct).setOnClickListener(this);
    rootView.findViewById(R.id.iv_stepper_game).setOnClickListener(this);
    rootView.findViewById(R.id.iv_game).setOnClickListener(this);
    rootView.findViewById(R.id.rl_news).setOnClickListener(this);
    rootView.findViewById(R.id.tv_video_1).setOnClickListener(this);
    rootView.findViewById(R.id.tv_video_2).setOnClickListener(this);
    rootView.findViewById(R.id.tv_video_3).setOnClickListener(this);
    bleTipLayout=rootView.findViewById(R.id.lv_top_ble_tip);
    bleTipLayout.setOnClickListener(this);
    if(!SettingsStore.getInstance().getStepperBleAdress().equals("")){
        bleTipLayout.setVisibility(View.GONE);
    }else {
        bleTipLayout.setVisibility(View.VISIBLE);
    }
}

/**
 * Only shows a throttled no-network toast when offline; it starts no activity.
 */
private void checkNetworkForGame(String deviceId, String deviceType, String extra) {
    if (!ApiClient.isNetworkAvailable(getActivity())) {
        AppUtils.showToastThrottled(getString(R.string.nonetwork));
    }
}

@Override
public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    initViews();
}

/**
 * The framework recreates fragments through a public no-argument constructor, so this constructor
 * must stay.
 */
public SportStepperFragment() {

}
    
    @Override
    public void onClick(View v) {
        // Every device case first sends the user to scanning and returns when no stepper address
        // is saved; the news, article and tip cases need no device.
        switch (v.getId()) {
            case R.id.iv_stepper_game:
                if(SettingsStore.getInstance().getStepperBleAdress().equals("")){
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "step-ble"));
                    return;
                }
                // For this button, a device whose name starts with "SMART" gets a not-supported
                // toast; any other device only gets the network check.
                checkBluetoothEnabled();
                boolean isSmart = new SportDataDao().isDeviceNameStartingWith("step-ble",gameMode);
                if (isSmart) {
                    AppUtils.showToastThrottled(getResources().getString(R.string.Not_support));
                    return;
                }
                checkNetworkForGame("6", "stepper", "");
                break;
            case R.id.iv_game:
                if(SettingsStore.getInstance().getStepperBleAdress().equals("")){
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "step-ble"));
                    return;
                }
                // The web game needs a network, so this case stops with a toast when offline,
                // before any game screen is chosen.
                if (!ApiClient.isNetworkAvailable(getActivity())) {
                    AppUtils.showToastThrottled(getString(R.string.nonetwork));
                    return;
                }
                // Device name prefixes choose the game screen, checked in order: the heart prefix
                // leads to SaishiHeartActivity, then the knob or sport0 prefix leads to
                // SaishiKnobActivity, and any other name to SaishiSmartActivity. All three receive
                // the same extras, including the key spelled "deviveId" with value "6".
                boolean isTrue = new SportDataDao().isDeviceNameStartingWith("step-ble", BLEDeviceScanActivity.zyHeartPrefix);
                if(isTrue) {
                    startActivity(new Intent(getActivity(), SaishiHeartActivity.class).putExtra("gameType", "Stepper").putExtra("deviveId", "6").putExtra("deviceTypeID", "600").putExtra("url","https://apis.vendor.example/match_app_web/#/pages/index/index"));
                    break;
                }
                boolean isKnobs1 = new SportDataDao().isDeviceNameStartingWith("step-ble", BLEDeviceScanActivity.knobS1Prefix);
                if (!isKnobs1 && !new SportDataDao().isDeviceNameStartingWith("step-ble", BLEDeviceScanActivity.sport0Prefix)) {

                    startActivity(new Intent(getActivity(), SaishiSmartActivity.class).putExtra("gameType", "Stepper").putExtra("deviveId", "6").putExtra("deviceTypeID", "600").putExtra("url","https://apis.vendor.example/match_app_web/#/pages/index/index"));


                } else {
                    startActivity(new Intent(getActivity(), SaishiKnobActivity.class).putExtra("gameType", "Stepper").putExtra("deviveId", "6").putExtra("deviceTypeID", "600").putExtra("url","https://apis.vendor.example/match_app_web/#/pages/index/index"));

                }
                break;

            case R.id.iv_stepper_start_direct:
                if(SettingsStore.getInstance().getStepperBleAdress().equals("")){
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "step-ble"));
                    return;
                }
                // Enables Bluetooth before the 3D workout. The "SMART" prefix check picks
                // BLEBicycleFor3DLastActivity, otherwise BLEBicycleFor3DActivity, both with type
                // "13".
                checkBluetoothEnabled();
                boolean flag = new SportDataDao().isDeviceNameStartingWith("step-ble",gameMode);
                if (flag) {
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DLastActivity.class).putExtra("type", "13"));
                } else {
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", "13"));
                }
                break;
            case R.id.iv_auto_cancel:
                if(SettingsStore.getInstance().getStepperBleAdress().equals("")){
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "step-ble"));
                    return;
                }
                // Unlike the other device cases, this one does not enable Bluetooth; the same
                // prefix check picks StepperLastBleActivity or StepperBleActivity.
                boolean flag1 = new SportDataDao().isDeviceNameStartingWith("step-ble",gameMode);
                if (flag1) {

                    startActivity(new Intent(getActivity(), StepperLastBleActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), StepperBleActivity.class));
                }
                break;
            case R.id.iv_stepper_start:
                if(SettingsStore.getInstance().getStepperBleAdress().equals("")){
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "step-ble"));
                    return;
                }
                checkBluetoothEnabled();
                // Same pattern as iv_stepper_start_direct, with type "26".
                boolean flag2 = new SportDataDao().isDeviceNameStartingWith("step-ble",gameMode);
                if (flag2) {
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DLastActivity.class).putExtra("type", "26"));
                } else {
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", "26"));
                }
                break;
            case R.id.iv_auto_fight:
                if(SettingsStore.getInstance().getStepperBleAdress().equals("")){
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "step-ble"));
                    return;
                }
                checkBluetoothEnabled();
                // Same pattern again, with type "7".
                boolean flag3 = new SportDataDao().isDeviceNameStartingWith("step-ble",gameMode);
                if (flag3) {
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DLastActivity.class).putExtra("type", "7"));
                } else {
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", "7"));
                }
                break;
            // The same news and article targets as in SportShuaizhijiFragment, none of which needs
            // a device.
            case R.id.rl_news:
                startActivity(new Intent(getActivity(), NewsActivity.class).putExtra("type", "2").putExtra("title", getResources().getString(R.string.drillgame)));
                break;
            case R.id.tv_video_1:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra("title", getResources().getString(R.string.drillgame)).putExtra("url", "https://apis.vendor.example/fitness_article/fitness_cut_wight_8.html"));
                break;
            case R.id.tv_video_2:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra("title", getResources().getString(R.string.drillgame)).putExtra("url", "https://apis.vendor.example/fitness_article/fitness_cut_wight_7.html"));
                break;
            case R.id.tv_video_3:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra("title", getResources().getString(R.string.drillgame)).putExtra("url","https://apis.vendor.example/fitness_article/fitness_cut_wight_6.html"));
                break;
            case R.id.lv_top_ble_tip:
                startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "step-ble"));
                break;
        }
    }


    
    /**
     * Reuses one inflated view and detaches it from any previous parent before returning it, since
     * a view can belong to only one container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView==null) {
            rootView=inflater.inflate(R.layout.fragment_sport_stepper,container,false);
        }
        ViewGroup parent=(ViewGroup)rootView.getParent();
        if(parent!=null){
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Re-checks the stored stepper address on every resume, so the tip hides once a device is
     * saved on the scan screen; the rootView check skips this before any view exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(rootView!=null){
            if(SettingsStore.getInstance().getStepperBleAdress().equals("")){
                bleTipLayout.setVisibility(View.VISIBLE);
            }else {
                bleTipLayout.setVisibility(View.GONE);
            }

        }
    }
}
