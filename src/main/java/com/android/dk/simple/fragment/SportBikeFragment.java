/*
 * Drives a bike workout home screen. It inflates one layout, makes this fragment the single click
 * listener for its buttons, and sends each click to a Bluetooth workout, game, match, map or
 * article activity. Routing re-reads shared state on every click: the saved BLE address and bike
 * BLE type from SettingsStore, plus name prefix tests through SportDataDao. In every
 * device-dependent case an empty saved address is tested first and opens BLEDeviceScanActivity.
 * onCreateView must set rootView before onActivityCreated binds views, and onResume re-syncs
 * pairing-dependent visibility each time the fragment returns.
 */
package com.android.dk.simple.fragment;

import app.net.ApiClient;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.BLEBicycleFor3DActivity;
import com.android.dk.simple.activity.BLEBicycleFor3DLastActivity;
import com.android.dk.simple.activity.BLETM3DActivity;
import com.android.dk.simple.activity.BLETramission3DActivity;
import com.android.dk.simple.activity.BicycleBleActivity;
import com.android.dk.simple.activity.BicycleLastBleActivity;
import com.android.dk.simple.activity.BoatMapBLEActivity;
import com.android.dk.simple.activity.BoatMapTMBLEActivity;
import com.android.dk.simple.activity.BoatMapTramissionBLEActivity;
import com.android.dk.simple.activity.EllipticalbTramissionBleEleActivity;
import com.android.dk.simple.activity.HelpPageActivity;
import com.android.dk.simple.activity.NewsActivity;
import com.android.dk.simple.activity.TMTramissionBleActivity;
import com.android.dk.simple.ble.BLEDeviceScanActivity;
import com.android.dk.simple.html.GameHeartActivity;
import com.android.dk.simple.html.GameKnodTramissionActivity;
import com.android.dk.simple.html.GameSmartActivity;
import com.android.dk.simple.html.SaishiHeartActivity;
import com.android.dk.simple.html.SaishiKnobActivity;
import com.android.dk.simple.html.SaishiSmartActivity;
import com.android.dk.simple.last.HeartBle3DActivity;
import com.android.dk.simple.last.HeartBleActivity;
import com.android.dk.simple.last.QIaoshanBLEBicycleFor3DActivity;
import com.android.dk.simple.last.QiaoshanBicycleBleActivity;
import com.android.dk.simple.last.SportTramissionBle3DActivity;
import com.android.dk.simple.last.SportTramissionBleActivity;

import app.database.SportDataDao;
import app.database.SettingsStore;

import app.util.AppUtils;

/**
 * onClick's switch on the view id is the only dispatch point for every view bound in bindViews, so
 * a newly bound view needs a matching case or its clicks do nothing.
 */
public class SportBikeFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Android recreates fragments through a public no-argument constructor, so this must stay
     * public and empty.
     */
    public SportBikeFragment(){}
    private static SportBikeFragment instance = new SportBikeFragment();
    /**
     * Inflated once and kept after the view is destroyed, so onCreateView can return the same tree
     * on later calls; bindViews and onResume look up child views from it.
     */
    private View rootView;
    /**
     * Called before each 3D workout launch. With no adapter it shows a toast and returns;
     * otherwise it asks an off adapter to turn on. Callers get no result back, so the launch that
     * follows happens in both cases.
     */
    private void checkBluetoothEnabled() {
        // Needs the fragment attached, because the system service comes from getActivity().
        android.bluetooth.BluetoothManager bluetoothManager = (android.bluetooth.BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        android.bluetooth.BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter == null) {
            // Device does not support Bluetooth
            Toast.makeText(getActivity(), R.string.device_no_bluetooth, Toast.LENGTH_SHORT).show();
            return;
        }
        // enable() only starts switching the radio on and returns at once; callers go on to start
        // the next activity without waiting.
        if (!adapter.isEnabled()) adapter.enable();
    }
    /**
     * Prompt bar shown only while no BLE address is saved; its visibility is set in bindViews and
     * again in onResume.
     */
    LinearLayout deviceBar;
    /**
     * Bound to plat_pro, whose click routes to the game screens.
     */
    TextView statusText ;
    /**
     * Runs from onActivityCreated after onCreateView has set rootView. Each lookup expects the id
     * to exist in fragment_bike_sport; a missing id gives null, and the setOnClickListener call on
     * it throws.
     */
    private void bindViews() {
        statusText = rootView.findViewById(R.id.plat_pro);
        statusText.setOnClickListener(this);
        rootView.findViewById(R.id.app_connect).setOnClickListener(this);
        rootView.findViewById(R.id.start_workout_predict).setOnClickListener(this);
        rootView.findViewById(R.id.more_pro_pk).setOnClickListener(this);
        rootView.findViewById(R.id.three_distance_px).setOnClickListener(this);
        rootView.findViewById(R.id.three_hours_mor).setOnClickListener(this);
        rootView.findViewById(R.id.three_cal_mor).setOnClickListener(this);
        rootView.findViewById(R.id.boat_map).setOnClickListener(this);
        rootView.findViewById(R.id.three_speed_mor).setOnClickListener(this);
        rootView.findViewById(R.id.date_three).setOnClickListener(this);
        rootView.findViewById(R.id.game_one_mor).setOnClickListener(this);
        rootView.findViewById(R.id.game_two_mor).setOnClickListener(this);
        rootView.findViewById(R.id.game_three_mor).setOnClickListener(this);
        deviceBar= rootView.findViewById(R.id.device_bar);
        deviceBar.setOnClickListener(this);
        // Same rule as onResume, with the test reversed: a non-empty address hides the bar and an
        // empty one shows it.
        if(!SettingsStore.getInstance().getBleAdress().equals("")){
            deviceBar.setVisibility(View.GONE);
        }else {
            deviceBar.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Picks the map activity from the transmission code. "ELE" opens BoatMapTramissionBLEActivity,
     * "TM" opens BoatMapTMBLEActivity, and anything else, including the empty string boat_map
     * passes, opens BoatMapBLEActivity. All three get the same extras under the keys deviveId,
     * productId and Tramission, so receivers must read those exact spellings. Callers pass
     * literals, so Tramission is never null here.
     */
    private void openBoatMap(String deviceId,String deviveType,String Tramission){
        if(Tramission.equals("ELE")){
            startActivity(new Intent(getActivity(),BoatMapTramissionBLEActivity.class).putExtra("deviveId",deviceId).putExtra("productId",deviveType).putExtra("Tramission",Tramission));
        }else if(Tramission.equals("TM")){
            startActivity(new Intent(getActivity(),BoatMapTMBLEActivity.class).putExtra("deviveId",deviceId).putExtra("productId",deviveType).putExtra("Tramission",Tramission));
        }else {
            startActivity(new Intent(getActivity(),BoatMapBLEActivity.class).putExtra("deviveId",deviceId).putExtra("productId",deviveType).putExtra("Tramission",Tramission));
        }
    }
    /**
     * Network gate for the map: with no network it shows a throttled toast and launches nothing.
     */
    private void openBoatMapWithNetworkCheck(String deviceId, String deviveType, String Tramission) {
        if (!ApiClient.isNetworkAvailable(getActivity())) {
            AppUtils.showToastThrottled(getString(R.string.network_not_available));
            return;
        }
        openBoatMap(deviceId, deviveType, Tramission);
    }
    /**
     * Launches a 3D bike workout with tag as the type extra. The SMART name prefix is tested
     * before the bike BLE type. So for a SMART-named device whose type is ble-bike-ele, tag "16"
     * from start_workout_predict lands in BLEBicycleFor3DLastActivity, not
     * BLETramission3DActivity. Only the Tramission and TM branches also add deviceType "bike".
     */
    private void startBicycle3D(String tag) {
        checkBluetoothEnabled();
        // Reads the smartType field declared further down; a new SportDataDao is built for each
        // prefix test.
        if (new SportDataDao().isDeviceNameStartingWith("ble", smartType)) {
            startActivity(new Intent(getActivity(), BLEBicycleFor3DLastActivity.class).putExtra("type", tag));
        } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")) {
            startActivity(new Intent(getActivity(), BLETramission3DActivity.class).putExtra("type", tag).putExtra("deviceType", "bike"));
        } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")) {
            startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", tag).putExtra("deviceType", "bike"));
        } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")) {
            // ele-zy 也遵循 TM 方式
            startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", tag).putExtra("deviceType", "bike"));
        } else {
            startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", tag));
        }
    }
    
    /**
     * Used for devices matching sport0Prefix or knobS1Prefix; the tag comes from the clicked card
     * ("1" to "5").
     */
    private void startSportTramission3D(String tag) {
        checkBluetoothEnabled();
        startActivity(new Intent(getActivity(), SportTramissionBle3DActivity.class)
                .putExtra("type", tag)
                .putExtra("deviceType", "bike"));
    }
    
    /**
     * Used for names matching qsBikePrefix; those cases pass the same short tags as the heart and
     * sport paths.
     */
    private void startQiaoshanBicycle3D(String tag) {
        checkBluetoothEnabled();
        startActivity(new Intent(getActivity(), QIaoshanBLEBicycleFor3DActivity.class)
                .putExtra("type", tag)
                .putExtra("deviceType", "bike"));
    }
    
    /**
     * Used for names matching zyHeartPrefix; this is tested first in every 3D card case.
     */
    private void startHeartBicycle3D(String tag) {
        checkBluetoothEnabled();
        startActivity(new Intent(getActivity(), HeartBle3DActivity.class)
                .putExtra("type", tag)
                .putExtra("deviceType", "bike"));
    }
    /**
     * Binding here follows onCreateView. Because rootView is reused, lookups and listeners are
     * simply applied again on each view recreation.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
    }
    /**
     * Name prefix for SMART devices. It is tested in startBicycle3D and in the plat_pro, boat_map
     * and date_three cases.
     */
    final String smartType="SMART";
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Order: heart prefix, then sport0/knobS1, then bike BLE type, then qsBike, then the
            // default. The 3D cards share this layout and differ only in their tags. This card
            // passes "1" to the heart, sport and qsBike paths, "16" for ble-bike-ele, "21" for TM
            // and ele-zy, and "1" by default.
            case R.id.start_workout_predict:
                if (SettingsStore.getInstance().getBleAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "ble"));
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.zyHeartPrefix)) {
                    startHeartBicycle3D("1");
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.sport0Prefix) || new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.knobS1Prefix)) {
                    startSportTramission3D("1");
                } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")) {
                    startBicycle3D("16");
                } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")) {
                    startBicycle3D("21");
                } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")) {
                    startBicycle3D("21");
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.qsBikePrefix)) {
                    startQiaoshanBicycle3D("1");
                } else {
                    startBicycle3D("1");
                }
                break;

            // The network is checked only after the address, so an unpaired user reaches scanning
            // even offline. Knob S2/S4 give deviceTypeID "103", S3/S5 "101", sport01/02 "102" and
            // sport05 "100", all in GameKnodTramissionActivity. A heart name opens
            // GameHeartActivity. SMART names and the three bike BLE types get the not-supported
            // toast, and every other device opens GameSmartActivity.
            case R.id.plat_pro:
                if (SettingsStore.getInstance().getBleAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "ble"));
                } else if (!ApiClient.isNetworkAvailable(getActivity())) {
                    AppUtils.showToastThrottled(getString(R.string.network_not_available));
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.knobS2Prefix) || new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.knobS4Prefix)) {
                    startActivity(new Intent(getActivity(),  GameKnodTramissionActivity.class).putExtra("gameType", "Bike").putExtra("deviveId", "2").putExtra("deviceTypeID", "103"));
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.knobS3Prefix) || new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.knobS5Prefix)) {
                    startActivity(new Intent(getActivity(),  GameKnodTramissionActivity.class).putExtra("gameType", "Bike").putExtra("deviveId", "2").putExtra("deviceTypeID", "101"));
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.sport01Prefix) || new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.sport02Prefix)) {
                    startActivity(new Intent(getActivity(),  GameKnodTramissionActivity.class).putExtra("gameType", "Bike").putExtra("deviveId", "2").putExtra("deviceTypeID", "102"));
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.sport05Prefix)) {
                    startActivity(new Intent(getActivity(),  GameKnodTramissionActivity.class).putExtra("gameType", "Bike").putExtra("deviveId", "2").putExtra("deviceTypeID", "100"));
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.zyHeartPrefix)) {
                    startActivity(new Intent(getActivity(),  GameHeartActivity.class).putExtra("gameType", "Bike").putExtra("deviveId", "2").putExtra("deviceTypeID", "100"));
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", smartType)) {
                    AppUtils.showToastThrottled(getString(R.string.not_support_smart_tip));
                } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")) {
                    AppUtils.showToastThrottled(getString(R.string.not_support_smart_tip));
                } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")) {
                    AppUtils.showToastThrottled(getString(R.string.not_support_smart_tip));
                } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")) {
                    AppUtils.showToastThrottled(getString(R.string.not_support_smart_tip));
                } else {
                    startActivity(new Intent(getActivity(),  GameSmartActivity.class).putExtra("gameType", "Bike").putExtra("deviveId", "2").putExtra("deviceTypeID", "100"));
                }
                break;
            // Same address-then-network gate as plat_pro. A heart prefix opens
            // SaishiHeartActivity; the knobType or sport0 prefix opens SaishiKnobActivity;
            // everything else opens SaishiSmartActivity. All three receive the same fixed url,
            // gameType, deviveId and deviceTypeID extras.
            case R.id.app_connect:
                if (SettingsStore.getInstance().getBleAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "ble"));
                } else if (!ApiClient.isNetworkAvailable(getActivity())) {
                    AppUtils.showToastThrottled(getString(R.string.network_not_available));
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.zyHeartPrefix)) {
                    startActivity(new Intent(getActivity(), SaishiHeartActivity.class).putExtra("gameType", "Bike").putExtra("deviveId", "2").putExtra("deviceTypeID", "100").putExtra("url", "https://apis.vendor.example/match_app_web/#/pages/index/index"));
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", knobType) || new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.sport0Prefix)) {
                    startActivity(new Intent(getActivity(), SaishiKnobActivity.class).putExtra("gameType", "Bike").putExtra("deviveId", "2").putExtra("deviceTypeID", "100").putExtra("url", "https://apis.vendor.example/match_app_web/#/pages/index/index"));
                } else {
                    startActivity(new Intent(getActivity(), SaishiSmartActivity.class).putExtra("gameType", "Bike").putExtra("deviveId", "2").putExtra("deviceTypeID", "100").putExtra("url", "https://apis.vendor.example/match_app_web/#/pages/index/index"));
                }
                break;
            // SMART names get the map-not-supported toast before any network check. ble-bike-ele
            // maps to "ELE", TM and ele-zy both map to "TM", and the rest pass "". Each of those
            // three is then network-gated in openBoatMapWithNetworkCheck.
            case R.id.boat_map:
                if (SettingsStore.getInstance().getBleAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "ble"));
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", smartType)) {
                    AppUtils.showToastThrottled(getResources().getString(R.string.not_support_smart_tip_map));
                } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")) {
                    openBoatMapWithNetworkCheck("2", "bike", "ELE");
                } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM") || SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")) {
                    openBoatMapWithNetworkCheck("2", "bike", "TM");
                } else {
                    openBoatMapWithNetworkCheck("2", "bike", "");
                }
                break;
            // Article and news cards need no device or network check; the three HelpPageActivity
            // cases differ only in their url extra.
            case R.id.game_one_mor:

                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra("title",getResources().getString(R.string.helpCentre) ).putExtra("url", "https://apis.vendor.example/fitness_article/article1.html"));
                break;
            // Opens NewsActivity with type "1" and the help-centre title, unlike the other cards
            // here, which open HelpPageActivity with a url.
            case R.id.three_speed_mor:
                startActivity(new Intent(getActivity(), NewsActivity.class).putExtra("type", "1").putExtra("title",getResources().getString(R.string.helpCentre) ));
                break;
            case R.id.game_two_mor:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra("title",getResources().getString(R.string.helpCentre) ).putExtra("url", "https://apis.vendor.example/fitness_article/article2.html"));
                break;
            case R.id.game_three_mor:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra("title",getResources().getString(R.string.helpCentre) ).putExtra("url", "https://apis.vendor.example/fitness_article/article4.html"));
                break;

            // Acts only while no address is saved. Once paired, the bar is hidden, and a click
            // that still arrives does nothing.
            case R.id.device_bar:
                if (SettingsStore.getInstance().getBleAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "ble"));
                }
                break;
            // 3D card with tags "2" for the heart, sport and qsBike paths, "18" for ble-bike-ele,
            // "23" for TM and ele-zy, and "8" by default.
            case R.id.three_distance_px:
                if (SettingsStore.getInstance().getBleAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "ble"));
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.zyHeartPrefix)) {
                    startHeartBicycle3D("2");
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.sport0Prefix) || new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.knobS1Prefix)) {
                    startSportTramission3D("2");
                } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")) {
                    startBicycle3D("18");
                } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")) {
                    startBicycle3D("23");
                } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")) {
                    startBicycle3D("23");
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.qsBikePrefix)) {
                    startQiaoshanBicycle3D("2");
                } else {
                    startBicycle3D("8");
                }
                break;
            // 3D card with tags "3" for the heart, sport and qsBike paths, "19" for ble-bike-ele,
            // "24" for TM and ele-zy, and "11" by default.
            case R.id.three_hours_mor:
                if (SettingsStore.getInstance().getBleAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "ble"));
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.zyHeartPrefix)) {
                    startHeartBicycle3D("3");
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.sport0Prefix) || new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.knobS1Prefix)) {
                    startSportTramission3D("3");
                } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")) {
                    startBicycle3D("19");
                } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")) {
                    startBicycle3D("24");
                } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")) {
                    startBicycle3D("24");
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.qsBikePrefix)) {
                    startQiaoshanBicycle3D("3");
                } else {
                    startBicycle3D("11");
                }
                break;

            // 3D card with tags "5" for the heart, sport and qsBike paths, "17" for ble-bike-ele,
            // "22" for TM and ele-zy, and "2" by default.
            case R.id.three_cal_mor:
                if (SettingsStore.getInstance().getBleAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "ble"));
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.zyHeartPrefix)) {
                    startHeartBicycle3D("5");
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.sport0Prefix) || new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.knobS1Prefix)) {
                    startSportTramission3D("5");
                } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")) {
                    startBicycle3D("17");
                } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")) {
                    startBicycle3D("22");
                } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")) {
                    startBicycle3D("22");
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.qsBikePrefix)) {
                    startQiaoshanBicycle3D("5");
                } else {
                    startBicycle3D("2");
                }
                break;

            // 3D card with tags "4" for the heart, sport and qsBike paths, "20" for ble-bike-ele,
            // "25" for TM and ele-zy, and "3" by default.
            case R.id.more_pro_pk:
                if (SettingsStore.getInstance().getBleAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "ble"));
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.zyHeartPrefix)) {
                    startHeartBicycle3D("4");
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.sport0Prefix) || new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.knobS1Prefix)) {
                    startSportTramission3D("4");
                } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")) {
                    startBicycle3D("20");
                } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")) {
                    startBicycle3D("25");
                } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")) {
                    startBicycle3D("25");
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.qsBikePrefix)) {
                    startQiaoshanBicycle3D("4");
                } else {
                    startBicycle3D("3");
                }
                break;

            // Opens the non-3D workout screens, and its test order differs from the 3D cards:
            // sport0/knobS1 comes before heart, and SMART names come before the bike BLE type. So
            // a SMART device with ble-bike-TM opens BicycleLastBleActivity. checkBluetoothEnabled
            // is not called here.
            case R.id.date_three:
                if (SettingsStore.getInstance().getBleAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "ble"));
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.sport0Prefix) || new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.knobS1Prefix)) {
                    startActivity(new Intent(getActivity(), SportTramissionBleActivity.class).putExtra("deviceType", "bike"));
                } else if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.zyHeartPrefix)) {
                    startActivity(new Intent(getActivity(), HeartBleActivity.class).putExtra("deviceType", "bike"));
                } else {
                    // Neither QiaoshanBicycleBleActivity nor BicycleLastBleActivity receives a
                    // deviceType extra.
                    if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.qsBikePrefix)) {
                        startActivity(new Intent(getActivity(), QiaoshanBicycleBleActivity.class));
                    } else if (new SportDataDao().isDeviceNameStartingWith("ble", smartType)) {
                    startActivity(new Intent(getActivity(), BicycleLastBleActivity.class));
                    } else {
                        // ble-bike-ele opens EllipticalbTramissionBleEleActivity; TM and ele-zy
                        // both open TMTramissionBleActivity; any other type opens
                        // BicycleBleActivity with no extras.
                        if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")) {
                            startActivity(new Intent(getActivity(), EllipticalbTramissionBleEleActivity.class).putExtra("deviceType", "bike"));
                        } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")) {
                            startActivity(new Intent(getActivity(), TMTramissionBleActivity.class).putExtra("deviceType", "bike"));
                        } else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")) {
                            startActivity(new Intent(getActivity(), TMTramissionBleActivity.class).putExtra("deviceType", "bike"));
                        } else {
                            startActivity(new Intent(getActivity(), BicycleBleActivity.class));
                        }
                    }
                }
                break;
        }
    }
    /**
     * Inflates only the first time, with attachToRoot false. On later calls the cached tree may
     * still sit in the previous container, so it is detached first: handing back a view that
     * already has a parent makes the framework throw IllegalStateException when it adds it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(null==rootView){
            rootView = inflater.inflate(R.layout.fragment_bike_sport,container,false);

        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if(null != parent){
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Leaves rootView set, which is what lets onCreateView reuse the tree.
     */
    @Override
    public void onDestroyView() {
      super.onDestroyView();
    }
    /**
     * Broad knob prefix, read only by the app_connect case.
     */
    public String knobType="Knob-S";
    @Override
    public void onResume() {
        super.onResume();
        if (rootView != null) {
            if (SettingsStore.getInstance().getBleAdress().equals("")) {
                deviceBar.setVisibility(View.VISIBLE);
            }else {
                deviceBar.setVisibility(View.GONE);
            }
            // Looked up on every resume rather than cached. Names matching qsBikePrefix hide this
            // container, and all other states show it.
            LinearLayout sport_connects = rootView.findViewById(R.id.start_workout);
            if (new SportDataDao().isDeviceNameStartingWith("ble", BLEDeviceScanActivity.qsBikePrefix)) {
                sport_connects.setVisibility(View.GONE);
            }else {
               sport_connects.setVisibility(View.VISIBLE);
            }
        }

    }
}
