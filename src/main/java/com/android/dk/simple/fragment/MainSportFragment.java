/*
 * Shows one card per paired fitness machine and sends each card's buttons to the matching workout,
 * map or statistics screen. onCreateView builds the root layout once and keeps it,
 * onActivityCreated sets up the title bar and the add-device button, and onResume rebuilds the
 * card list from SettingsStore each time, so the list follows the stored sort order and stored
 * device addresses. Every card button uses this fragment as its click listener, and onClick picks
 * a target activity from the button id, the stored BLE type string and, in many branches, a
 * SportDataDao device-name check. Map buttons go through a network check before openBoatMap, and
 * most 3D workout launches call initBluetooth first.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.AbdominalBleActivity;
import com.android.dk.simple.activity.AddDeviceActivity;
import com.android.dk.simple.activity.BLEBicycleFor3DActivity;
import com.android.dk.simple.activity.BLEBicycleFor3DLastActivity;
import com.android.dk.simple.activity.BLETM3DActivity;
import com.android.dk.simple.activity.BLETramission3DActivity;
import com.android.dk.simple.activity.BicycleBleActivity;
import com.android.dk.simple.activity.BicycleLastBleActivity;
import com.android.dk.simple.activity.BoatBleActivity;
import com.android.dk.simple.activity.BoatBleProActivity;
import com.android.dk.simple.activity.BoatMapBLEActivity;
import com.android.dk.simple.activity.BoatMapTMBLEActivity;
import com.android.dk.simple.activity.BoatMapTramissionBLEActivity;
import com.android.dk.simple.activity.EllipticabBleActivity;
import com.android.dk.simple.activity.EllipticabLastBleActivity;
import com.android.dk.simple.activity.EllipticalbTramissionBleEleActivity;
import com.android.dk.simple.activity.StepperBleActivity;
import com.android.dk.simple.activity.StepperLastBleActivity;
import com.android.dk.simple.activity.TMTramissionBleActivity;
import com.android.dk.simple.activity.TreadmillMecBleActivity;
import com.android.dk.simple.ble.BLEDeviceScanActivity;

import app.database.SettingsStore;
import app.database.SportDataDao;

import org.json.JSONArray;

import app.util.TitleBar;
import app.util.DebugLog;
import app.util.AppUtils;

/**
 * Acts as the click listener for the add-device button and for the buttons on the inflated cards,
 * so every click path in this class runs through onClick.
 */
public class MainSportFragment extends BaseFragment implements View.OnClickListener {
    View headerView;
    /**
     * Filled by initViews and emptied and refilled by refreshDeviceList; initViews runs from
     * onActivityCreated, which comes before onResume in the fragment lifecycle, so the field is
     * set before the first refresh.
     */
    LinearLayout listContainer;
    /**
     * Kept across view recreation, so the layout is inflated only the first time onCreateView runs
     * on this fragment instance.
     */
    private View rootView;
    private TitleBar titleBar;
    /**
     * Taken from getActivity in each onCreateView call and used by initBluetooth to get the system
     * service and to show its toast.
     */
    private Context activity;
    /**
     * Second argument to the SportDataDao name checks for bicycle, elliptical and stepper devices;
     * when a check returns true, the branches here choose the "Last" activities or show the
     * new-device tip.
     */
    final String smartKey = "SMART";

    /**
     * Prepares Bluetooth before a workout screen opens. It shows a toast and returns when there is
     * no adapter, but the caller still goes on to start its activity afterwards.
     */
    private void initBluetooth() {
        BluetoothManager bluetoothManager;
        BluetoothAdapter bluetoothAdapter;
        bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // A null adapter means the phone has no Bluetooth hardware; only the toast marks this
        // case.
        if (bluetoothAdapter == null) {
            Toast.makeText(activity, R.string.ble_device_not_support, Toast.LENGTH_SHORT).show();
            return;
        }
        // BluetoothAdapter.enable returns at once and turns the radio on in the background, so the
        // radio may not be on yet when the next screen starts.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }
    
    /**
     * Rebuilds the card list from stored settings. Each entry of the stored sort array is compared
     * with a localized device name, and a card is added only when that device's stored address is
     * not empty, so cards follow the array order. For example, with an array naming the bicycle
     * and then the boat, and only a boat address saved, exactly one boat card is shown. Entries
     * that match no name add nothing.
     */
    private void refreshDeviceList() {
        // Clearing first keeps repeated onResume calls from stacking duplicate cards.
        listContainer.removeAllViews();
        DebugLog.log(SettingsStore.getInstance().getSportSort() + "   vvvvvvvvvvvvvvvvvvv");
        try {
            // The JSONArray constructor throws JSONException when the stored text is not a JSON
            // array; the catch below then leaves the container empty.
            JSONArray jsonArray = new JSONArray(SettingsStore.getInstance().getSportSort());
            DebugLog.log(SettingsStore.getInstance().getSportSort());
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < jsonArray.length(); i++) {
                // The match is against getString of the current resources, so a stored entry only
                // gets a card if it equals the device name text for the current locale.
                if (jsonArray.get(i).toString().equals(getResources().getString(R.string.bicycle))) {
                    // An empty bicycle address means no bicycle is paired, so no card is added.
                    if (!SettingsStore.getInstance().getBleAdress().equals("")) {
                        // Inflating with a null parent means layout_ attributes on the item's root
                        // element are not applied when it is added to the container.
                        View itemView = inflater.inflate(R.layout.device_item_bicycle, null);
                        TextView textTitle = (TextView) itemView.findViewById(R.id.tv_device);
                        // The card title comes from the stored bike BLE type; any type other than
                        // the three checked strings gets the default bicycle_3 label.
                        if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")){
                            textTitle.setText(getResources().getString(R.string.bicycle_5));
                        }else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")){
                            textTitle.setText(getResources().getString(R.string.x4_bike));
                        }else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")){
                            textTitle.setText(getResources().getString(R.string.zy_bike));
                        }else {
                            textTitle.setText(getResources().getString(R.string.bicycle_3));
                        }
                        // Each of these buttons is handled by id in onClick, where the bike type
                        // picks the type code that is passed on.
                        itemView.findViewById(R.id.btn_1on1).setOnClickListener(this);
                        itemView.findViewById(R.id.btn_rt).setOnClickListener(this);
                        itemView.findViewById(R.id.btn_addplan).setOnClickListener(this);
                        itemView.findViewById(R.id.btn_rt_fivefunkey).setOnClickListener(this);
                        itemView.findViewById(R.id.btn_last_plan).setOnClickListener(this);
                        itemView.findViewById(R.id.btn_statistics).setOnClickListener(this);
                        itemView.findViewById(R.id.btn_map).setOnClickListener(this);
                        listContainer.addView(itemView);
                    }
                } else if (jsonArray.get(i).toString().equals(getResources().getString(R.string.boat))) {
                    if (!SettingsStore.getInstance().getBoatBleAdress().equals("")) {
                        View itemView = inflater.inflate(R.layout.device_item_boat, null);
                        // The VR button always gets a listener, but it is made visible only when
                        // isShowVRForBoat is true; otherwise it keeps the visibility set in the
                        // item layout.
                        TextView in3D = (TextView) itemView.findViewById(R.id.btn_vr_world);
                        in3D.setOnClickListener(this);
                        if(SettingsStore.getInstance().isShowVRForBoat()){
                            in3D.setVisibility(View.VISIBLE);
                        }
                        TextView mapButton = (TextView) itemView.findViewById(R.id.btn_rt_tiao);
                        mapButton.setOnClickListener(this);
                        // The boat buttons lead to startBoatActivity, the 1on1 boat screens, or
                        // the map path through openBoatMapIfConnected.
                        itemView.findViewById(R.id.btn_rt_boat).setOnClickListener(this);
                        itemView.findViewById(R.id.btn_1on1_boat).setOnClickListener(this);
                        itemView.findViewById(R.id.btn_1on1_tiao).setOnClickListener(this);
                        itemView.findViewById(R.id.btn_rt_tiao).setOnClickListener(this);
                        listContainer.addView(itemView);
                    }
                } else if (jsonArray.get(i).toString().equals(getResources().getString(R.string.treadmill))) {
                    // The treadmill card only appears when a treadmill address is stored; its
                    // buttons go to startBleDeviceActivity, the treadmill screen or the treadmill
                    // map.
                    if (!SettingsStore.getInstance().getTreadmillBleAdress().equals("")) {
                        View itemView = inflater.inflate(R.layout.device_item_treadmill, null);
                        itemView.findViewById(R.id.btn_rt_treadmill).setOnClickListener(this);
                        itemView.findViewById(R.id.btn_entertainment).setOnClickListener(this);
                        itemView.findViewById(R.id.btn_1on1_treadmill).setOnClickListener(this);
                        itemView.findViewById(R.id.btn_1on1_treadmill).setOnClickListener(this);
                        itemView.findViewById(R.id.btn_map_treadmill).setOnClickListener(this);
                        listContainer.addView(itemView);
                    }
                } else if (jsonArray.get(i).toString().equals(getResources().getString(R.string.stepper))) {
                    if (!SettingsStore.getInstance().getStepperBleAdress().equals("")) {
                        // Stepper buttons in onClick split on the "step-ble" name check against
                        // smartKey.
                        View itemView = inflater.inflate(R.layout.device_item_stepper, null);
                        itemView.findViewById(R.id.btn_1on1_stepper).setOnClickListener(this);
                        itemView.findViewById(R.id.btn_last_plan_snj).setOnClickListener(this);
                        itemView.findViewById(R.id.btn_rt_snj).setOnClickListener(this);
                        itemView.findViewById(R.id.btn_1on1_snj).setOnClickListener(this);
                        itemView.findViewById(R.id.btn_map_snj).setOnClickListener(this);
                        listContainer.addView(itemView);
                    }
                }else if (jsonArray.get(i).toString().equals(getResources().getString(R.string.ellipticalb))) {
                    if (!SettingsStore.getInstance().getEllipticableBleAdress().equals("")) {
                        View itemView = inflater.inflate(R.layout.device_item_ellipticalb, null);
                        TextView textView = (TextView) itemView.findViewById(R.id.tv_device);
                        // The elliptical label follows the stored elliptical BLE type; unmatched
                        // types fall back to the ble_bike string.
                        if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-TM")){
                            textView.setText(getResources().getString(R.string.ellipticalb_tm));
                        }else if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele-zy")){
                            textView.setText(getResources().getString(R.string.ellipticalb_zy));
                        }else if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele")){
                            textView.setText(getResources().getString(R.string.ellipticalb_ele));
                        }else {
                            textView.setText(getResources().getString(R.string.ble_bike));
                        }
                        itemView.findViewById(R.id.btn_rt_ellipticalb).setOnClickListener(this);
                        itemView.findViewById(R.id.btn_1on1_ellipticalb).setOnClickListener(this);
                        itemView.findViewById(R.id.btn_last_plan_ellipticalb).setOnClickListener(this);
                        // btn_rt_stepper sits on the elliptical card, and its onClick case uses
                        // the elliptical type codes.
                        itemView.findViewById(R.id.btn_rt_stepper).setOnClickListener(this);
                        listContainer.addView(itemView);
                    }
                }else if (jsonArray.get(i).toString().equals(getResources().getString(R.string.abdominal_trainer))) {
                    if (!SettingsStore.getInstance().getAbdominalBLEAdress().equals("")) {
                        // The abdominal card has a single handled button, which opens
                        // AbdominalBleActivity.
                        View itemView = inflater.inflate(R.layout.device_item_abdominal, null);
                        itemView.findViewById(R.id.btn_1on1_ssj).setOnClickListener(this);
                        listContainer.addView(itemView);
                    }
                }else if (jsonArray.get(i).toString().equals(getResources().getString(R.string.jump_rope))) {
                    if (!SettingsStore.getInstance().getRopeBLEAdress().equals("")) {
                        // These cards are only inflated and added; this method attaches no click
                        // listener to anything inside them.
                        View itemView = inflater.inflate(R.layout.device_item_rope, null);
                        listContainer.addView(itemView);
                    }
                }else if (jsonArray.get(i).toString().equals(getResources().getString(R.string.hulahosp))) {
                    if (!SettingsStore.getInstance().getHulaBLEAdress().equals("")) {
                        View itemView = inflater.inflate(R.layout.device_item_hulahosp, null);
                        listContainer.addView(itemView);
                    }
                }else if (jsonArray.get(i).toString().equals(getResources().getString(R.string.arm_leg))) {
                    if (!SettingsStore.getInstance().getJianfulunBLEAdress().equals("")) {
                        View itemView = inflater.inflate(R.layout.device_item_jianfulun, null);
                        listContainer.addView(itemView);
                    }
                }else if (jsonArray.get(i).toString().equals(getResources().getString(R.string.boat_collection))) {
                    if (!SettingsStore.getInstance().getBengchuangBLEAdress().equals("")) {
                        View itemView = inflater.inflate(R.layout.device_item_boat_bengchuang, null);
                        listContainer.addView(itemView);
                    }
                }else if (jsonArray.get(i).toString().equals(getResources().getString(R.string.shuaizhiji))) {
                    if (!SettingsStore.getInstance().getShuaizhijiBLEAdress().equals("")) {
                        View itemView = inflater.inflate(R.layout.device_item_shuaizhiji, null);
                        listContainer.addView(itemView);
                    }
                }else if (jsonArray.get(i).toString().equals(getResources().getString(R.string.hua_xue_ji))) {
                    if (!SettingsStore.getInstance().getHuaxuejiBLEAdress().equals("")) {
                        View itemView = inflater.inflate(R.layout.device_item_huaxueji, null);
                        listContainer.addView(itemView);
                    }
                }else if (jsonArray.get(i).toString().equals(getResources().getString(R.string.lashenqi))) {
                    if (!SettingsStore.getInstance().getLashenqiBLEAdress().equals("")) {
                        View itemView = inflater.inflate(R.layout.device_item_lashenqi, null);
                        listContainer.addView(itemView);
                    }
                }else if (jsonArray.get(i).toString().equals(getResources().getString(R.string.niuyaopan))) {
                    if (!SettingsStore.getInstance().getNiuyaopanBLEAdress().equals("")) {
                        View itemView = inflater.inflate(R.layout.device_item_niuyaopan, null);
                        listContainer.addView(itemView);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getView is used for the TitleBar; it is valid here because this runs from onActivityCreated,
     * after onCreateView has returned rootView.
     */
    private void initViews() {
        headerView = rootView.findViewById(R.id.header_view);
        titleBar = new TitleBar(getView(), null, null);
        titleBar.setTitle(R.string.ble_device_list);
        listContainer = (LinearLayout) rootView.findViewById(R.id.list_view);
        // The add-device button lives in the fragment layout, not in a card, so it is wired once
        // here rather than on every refresh.
        rootView.findViewById(R.id.btn_add_device).setOnClickListener(this);
    }
    
    /**
     * Picks the map activity from the transmission string. "ELE" opens
     * BoatMapTramissionBLEActivity, "TM" opens BoatMapTMBLEActivity, and any other value,
     * including "" and "pro_map", opens BoatMapBLEActivity. All three get the same extras under
     * the keys "deviveId", "productId" and "Tramission", so any screen reading them must use those
     * exact strings. Example: btn_map with type "ble-bike-ele" passes ("2", "bike", "ELE") and
     * lands on BoatMapTramissionBLEActivity.
     */
    private void openBoatMap(String deviveId, String productId, String tramission) {
        if(tramission.equals("ELE")){
            startActivity(new Intent(getActivity(), BoatMapTramissionBLEActivity.class).putExtra("deviveId", deviveId).putExtra("productId", productId).putExtra("Tramission", tramission));
        }else if(tramission.equals("TM")){
            startActivity(new Intent(getActivity(), BoatMapTMBLEActivity.class).putExtra("deviveId", deviveId).putExtra("productId", productId).putExtra("Tramission", tramission));
        }else{
            startActivity(new Intent(getActivity(), BoatMapBLEActivity.class).putExtra("deviveId", deviveId).putExtra("productId", productId).putExtra("Tramission", tramission));
        }
    }

    /**
     * Gate for every map button in onClick: with no network it shows a throttled toast and opens
     * nothing.
     */
    private void openBoatMapIfConnected(String deviveId, String productId, String tramission) {
        if (!ApiClient.isNetworkAvailable(getActivity())) {
            AppUtils.showToastThrottled(getString(R.string.network_unavailable));
            return;
        }
        openBoatMap(deviveId, productId, tramission);
    }
    /**
     * Opens a bicycle 3D screen for a type code. After initBluetooth, a true "ble" name check
     * against smartKey sends the code to BLEBicycleFor3DLastActivity without a deviceType extra.
     * Otherwise the stored bike type picks the screen: "ble-bike-ele" goes to
     * BLETramission3DActivity, "ble-bike-TM" and "ble-bike-ele-zy" both go to BLETM3DActivity with
     * deviceType "bike", and other types go to BLEBicycleFor3DActivity. Example: btn_rt with
     * "ble-bike-TM" and a false check gives code "22" on BLETM3DActivity.
     */
    private void startBicycleActivity(String type) {
        initBluetooth();
        if (new SportDataDao().isDeviceNameStartingWith("ble", smartKey)) {
            DebugLog.log("wwwwww   新版蓝牙   " + type);
            startActivity(new Intent(getActivity(), BLEBicycleFor3DLastActivity.class).putExtra("type", type));
        } else {
            DebugLog.log("wwwwww   老老老老蓝牙  " + type);
            if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")){
                startActivity(new Intent(getActivity(), BLETramission3DActivity.class).putExtra("type", type).putExtra("deviceType", "bike"));
            }else if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")){
                startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", type).putExtra("deviceType", "bike"));
            }else if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")){
                startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", type).putExtra("deviceType", "bike"));
            }else{
                startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", type));
            }
        }
    }

    /**
     * Runs initBluetooth and then launches BLEBicycleFor3DActivity with the boat type code from
     * onClick.
     */
    private void startBoatActivity(String type) {
        initBluetooth();
        if (new SportDataDao().isDeviceNameStartingWith("boat-ble", BLEDeviceScanActivity.zyBleProPrefix)) {
            startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", type));
        } else {
            startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", type));
        }
    }
    /**
     * Used by the treadmill buttons: Bluetooth setup, then BLEBicycleFor3DActivity with the given
     * type code.
     */
    private void startBleDeviceActivity(String type) {
        initBluetooth();
        startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", type));
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_device:
                startActivity(new Intent(getActivity(), AddDeviceActivity.class));
                break;
            case R.id.btn_addplan:
                // Bicycle plan codes: "16" for ele, "21" for TM and for ele-zy, "1" for any other
                // type; the other bicycle buttons below follow the same three-way split with their
                // own codes.
                if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")){
                    startBicycleActivity("16");
                }else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")){
                    startBicycleActivity("21");
                }else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")){
                    startBicycleActivity("21");
                }else {
                    startBicycleActivity("1");
                }
                break;
            case R.id.btn_1on1:
                // The 1on1 bicycle path calls no initBluetooth. A false SMART check picks a screen
                // by bike type, with TM and ele-zy sharing TMTramissionBleActivity, and a true
                // check goes to BicycleLastBleActivity.
                if (!new SportDataDao().isDeviceNameStartingWith("ble", smartKey)) {
                    if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")){
                        startActivity(new Intent(getActivity(), EllipticalbTramissionBleEleActivity.class).putExtra("deviceType", "bike"));
                    }else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")){
                        startActivity(new Intent(getActivity(), TMTramissionBleActivity.class).putExtra("deviceType", "bike"));
                    }else  if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")){
                        startActivity(new Intent(getActivity(), TMTramissionBleActivity.class).putExtra("deviceType", "bike"));
                    }else {
                        startActivity(new Intent(getActivity(), BicycleBleActivity.class));
                    }
                } else {
                    startActivity(new Intent(getActivity(), BicycleLastBleActivity.class));
                }
                break;
            case R.id.btn_map:
                // When the SMART check is true, only the new_device_tips2 toast is shown and no
                // map opens.
                if (new SportDataDao().isDeviceNameStartingWith("ble", smartKey)) {
                    AppUtils.showToastThrottled(getResources().getString(R.string.new_device_tips2));
                }else{
                    if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")){
                        openBoatMapIfConnected("2", "bike","ELE");
                    }else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM") || SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")){
                        openBoatMapIfConnected("2", "bike","TM");
                    }else{
                        openBoatMapIfConnected("2", "bike","");
                    }
                }
                break;
            case R.id.btn_last_plan:
                if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")){
                    startBicycleActivity("18");
                }else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")){
                    startBicycleActivity("23");
                }else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")){
                    startBicycleActivity("23");
                }else {
                    startBicycleActivity("8");
                }
                break;
            case R.id.btn_statistics:
                if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")){
                    startBicycleActivity("19");
                }else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")){
                    startBicycleActivity("24");
                }else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")){
                    startBicycleActivity("24");
                }else {
                    startBicycleActivity("11");
                }
                break;
            case R.id.btn_rt_boat:
                // Boat type codes are fixed per button: "4" real time, "12" 1on1 map button, "5"
                // VR.
                startBoatActivity("4");
                break;
            case R.id.btn_1on1_boat:
                // The boat check compares against BLEDeviceScanActivity.zyBleProPrefix instead of
                // smartKey; true selects BoatBleProActivity.
                if (new SportDataDao().isDeviceNameStartingWith("boat-ble", BLEDeviceScanActivity.zyBleProPrefix)) {
                    startActivity(new Intent(getActivity(), BoatBleProActivity.class));
                }else{
                    startActivity(new Intent(getActivity(), BoatBleActivity.class));
                }
                break;
            case R.id.btn_rt_tiao:
                if (new SportDataDao().isDeviceNameStartingWith("boat-ble", BLEDeviceScanActivity.zyBleProPrefix)) {
                    // "pro_map" matches neither "ELE" nor "TM" in openBoatMap, so both branches
                    // open BoatMapBLEActivity and differ only in the Tramission extra.
                    openBoatMapIfConnected("4", "boat", "pro_map");
                }else{
                    openBoatMapIfConnected("4", "boat","");
                }
                break;
            case R.id.btn_1on1_tiao:
                startBoatActivity("12");
                break;
            case R.id.btn_vr_world:
                startBoatActivity("5");
                break;
            case R.id.btn_rt_stepper:
                // Elliptical real time: SMART true gives "14" on BLEBicycleFor3DLastActivity;
                // otherwise ele gives "19" on BLETramission3DActivity, TM and ele-zy give "24" on
                // BLETM3DActivity, and other types give "14" on BLEBicycleFor3DActivity.
                initBluetooth();
                if (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", smartKey)) {
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DLastActivity.class).putExtra("type", "14"));
                } else if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele")) {
                    startActivity(new Intent(getActivity(), BLETramission3DActivity.class).putExtra("type", "19").putExtra("deviceType", "ellipticalb"));
                } else if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-TM")) {
                    startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", "24").putExtra("deviceType", "ellipticalb"));
                }else if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele-zy")) {
                    startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", "24").putExtra("deviceType", "ellipticalb"));
                }else {
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", "14"));
                }
                break;
            case R.id.btn_last_plan_ellipticalb:
                initBluetooth();
                // Elliptical last plan uses the same split, with codes "10", "17" and "22".
                if (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", smartKey)) {
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DLastActivity.class).putExtra("type", "10"));
                }else{
                    if(SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele")){
                        startActivity(new Intent(getActivity(), BLETramission3DActivity.class).putExtra("type", "17").putExtra("deviceType", "ellipticalb"));
                    }else if(SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-TM")){
                        startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", "22").putExtra("deviceType", "ellipticalb"));
                    }else if(SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele-zy")){
                        startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", "22").putExtra("deviceType", "ellipticalb"));
                    }else{
                        startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", "10"));
                    }
                }
                break;
            case R.id.btn_map_snj:
                // initBluetooth runs before the SMART check, so Bluetooth is prepared even when
                // only the tip toast appears.
                initBluetooth();
                if (new SportDataDao().isDeviceNameStartingWith("step-ble", smartKey)) {
                    AppUtils.showToastThrottled(getResources().getString(R.string.new_device_tips2));
                }else{
                    // Stepper maps always pass an empty transmission, so they open
                    // BoatMapBLEActivity once the network check passes.
                    openBoatMapIfConnected("6","stepper","");
                }
                break;
            case R.id.btn_1on1_snj:
                initBluetooth();
                // Stepper 1on1 passes code "13" on both paths; only the activity class depends on
                // the check.
                if (new SportDataDao().isDeviceNameStartingWith("step-ble", smartKey)) {
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DLastActivity.class).putExtra("type", "13"));
                }else{
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", "13"));
                }
                break;
            case R.id.btn_last_plan_snj:
                initBluetooth();
                // Stepper last plan uses code "26" on both paths.
                if (new SportDataDao().isDeviceNameStartingWith("step-ble", smartKey)) {
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DLastActivity.class).putExtra("type", "26"));
                }else {
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", "26"));
                }
                break;
            case R.id.btn_rt_fivefunkey:
                // Five-function-key codes: "20" for ele, "25" for TM and ele-zy, "3" otherwise.
                if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")){
                    startBicycleActivity("20");
                }else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")){
                    startBicycleActivity("25");
                }else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")){
                    startBicycleActivity("25");
                }else {
                    startBicycleActivity("3");
                }
                break;
            case R.id.btn_map_treadmill:
                // Treadmill map: device id "3", product "treadmill", empty transmission, so
                // BoatMapBLEActivity after the network check.
                openBoatMapIfConnected("3", "treadmill", "");
                break;
            case R.id.btn_1on1_treadmill:
                // Treadmill 1on1 goes through startBleDeviceActivity with code "15".
                startBleDeviceActivity("15");
                break;
            case R.id.btn_rt:
                // Bicycle real time codes: "17" for ele, "22" for TM and ele-zy, "2" otherwise.
                if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")){
                    startBicycleActivity("17");
                }else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")){
                    startBicycleActivity("22");
                }else if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")){
                    startBicycleActivity("22");
                }else {
                    startBicycleActivity("2");
                }
                break;
            case R.id.btn_1on1_ssj:
                startActivity(new Intent(getActivity(), AbdominalBleActivity.class));
                break;
            case R.id.btn_rt_ellipticalb:
                // Elliptical 1on1 runs no initBluetooth. A false SMART check picks a screen by
                // elliptical type, with TM and ele-zy sharing TMTramissionBleActivity, and a true
                // check goes to EllipticabLastBleActivity.
                if (!new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", smartKey)) {
                    if(SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele")){
                        startActivity(new Intent(getActivity(), EllipticalbTramissionBleEleActivity.class).putExtra("deviceType", "ellipticalb"));
                    }else if(SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-TM")){
                        startActivity(new Intent(getActivity(), TMTramissionBleActivity.class).putExtra("deviceType", "ellipticalb"));
                    }else if(SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele-zy")){
                        startActivity(new Intent(getActivity(), TMTramissionBleActivity.class).putExtra("deviceType", "ellipticalb"));
                    }else{
                        startActivity(new Intent(getActivity(), EllipticabBleActivity.class));
                    }
                } else {
                    startActivity(new Intent(getActivity(), EllipticabLastBleActivity.class));
                }
                break;
            case R.id.btn_1on1_ellipticalb:
                // Elliptical plan codes: SMART true gives "9" on the Last activity, ele gives
                // "16", TM and ele-zy give "21", and other types give "9" on
                // BLEBicycleFor3DActivity.
                initBluetooth();
                if (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", smartKey)) {
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DLastActivity.class).putExtra("type", "9"));
                }else {
                    if(SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele")){
                        startActivity(new Intent(getActivity(), BLETramission3DActivity.class).putExtra("type", "16").putExtra("deviceType", "ellipticalb"));
                    }else if(SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-TM")){
                        startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", "21").putExtra("deviceType", "ellipticalb"));
                    }else if(SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele-zy")){
                        startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", "21").putExtra("deviceType", "ellipticalb"));
                    }else{
                        startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", "9"));
                    }
                }
                break;
            case R.id.btn_1on1_stepper:
                // The stepper 1on1 choice depends only on the "step-ble" name check, with no
                // Bluetooth setup first.
                if (!new SportDataDao().isDeviceNameStartingWith("step-ble", smartKey)) {
                    startActivity(new Intent(getActivity(), StepperBleActivity.class));
                }else{
                    startActivity(new Intent(getActivity(), StepperLastBleActivity.class));
                }
                break;
            case R.id.btn_rt_snj:
                initBluetooth();
                // Stepper real time passes code "7" on both paths after initBluetooth.
                if (new SportDataDao().isDeviceNameStartingWith("step-ble", smartKey)) {
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DLastActivity.class).putExtra("type", "7"));
                }else{
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", "7"));
                }
                break;
            case R.id.btn_entertainment:
                // Treadmill entertainment passes code "6", the same string the stepper map passes
                // as a device id, but here it is a type extra.
                startBleDeviceActivity("6");
                break;
            case R.id.btn_rt_treadmill:
                // Opens TreadmillMecBleActivity directly, with no initBluetooth and no extras.
                startActivity(new Intent(getActivity(), TreadmillMecBleActivity.class));
                break;

            // Clicks from any other view are ignored.
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        if (rootView == null) {
            //Load the layout
            rootView = inflater.inflate(R.layout.fragment_main_sport, container, false);
        }
        // The cached root view may still be attached to a previous parent
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // Adding a view that still has a parent throws IllegalStateException, so the cached root
        // is detached before it is returned to the fragment manager.
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshDeviceList();
    }
}
