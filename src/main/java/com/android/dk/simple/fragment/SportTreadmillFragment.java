/*
 * Shows the treadmill sports page and turns each tap into the launch of a workout, game, 3D scene,
 * article, program or news screen. For the device-bound entries the stored treadmill Bluetooth
 * address decides first: while it is empty they open the scan screen with type "mec-treadmill-ble"
 * instead. Otherwise the stored device name for that type is tested against name prefixes in a
 * fixed order, choosing between transmission, electric, heart-rate and default screens. The root
 * view is inflated once and reused, listeners are bound in onActivityCreated, and onResume
 * re-reads the stored address and name to show or hide the scan prompt and the connected controls.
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
import com.android.dk.simple.activity.BLEBicycleFor3DActivity;
import com.android.dk.simple.activity.BoatMapBLEActivity;
import com.android.dk.simple.activity.BoatMapTMBLEActivity;
import com.android.dk.simple.activity.BoatMapTramissionBLEActivity;
import com.android.dk.simple.activity.HelpPageActivity;
import com.android.dk.simple.activity.NewsActivity;
import com.android.dk.simple.activity.TreadmillMecBleActivity;
import com.android.dk.simple.ble.BLEDeviceScanActivity;
import com.android.dk.simple.html.GameHeartActivity;
import com.android.dk.simple.html.GameKnodTramissionActivity;
import com.android.dk.simple.html.GameSmartActivity;
import com.android.dk.simple.html.SaishiHeartActivity;
import com.android.dk.simple.html.SaishiKnobActivity;
import com.android.dk.simple.html.SaishiSmartActivity;
import com.android.dk.simple.last.ChoseProgramActivity;
import com.android.dk.simple.last.HeartBle3DActivity;
import com.android.dk.simple.last.HeartBleActivity;
import com.android.dk.simple.last.SportTramissionBle3DActivity;
import com.android.dk.simple.last.SportTramissionBleActivity;
import com.android.dk.simple.last.Treadmill3DActivity;
import com.android.dk.simple.last.TreadmillMapActivity;

import app.database.SettingsStore;
import app.database.SportDataDao;

import app.util.AppUtils;

public class SportTreadmillFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Program picker link; onResume makes it visible only when the stored device name matches the
     * sport03 or sport04 prefix.
     */
    TextView programText;

    private static SportTreadmillFragment instance = new SportTreadmillFragment();

    private View rootView;
    /**
     * scanLayout is the pairing prompt, visible only while no treadmill address is stored;
     * connectedLayout is shown only for sport03 or sport04 devices.
     */
    LinearLayout connectedLayout, scanLayout;
    TextView startText, connectText;
    /**
     * Name prefixes compared with the stored treadmill device name: connect_text maps S1 or S2 to
     * deviceTypeID "403" and S3 or S4 to "401", while treadmillGame2 tests only the shorter knobS.
     */
    public String knobS = "Knob-S";
    public String knobS1 = "Knob-S1";
    public String knobS3 = "Knob-S3";
    public String knobS2 = "Knob-S2";
    public String knobS4 = "Knob-S4";
    /**
     * A stored name starting with this prefix selects the heart-rate screen in each prefix chain,
     * unless an earlier test in the same chain has already matched.
     */
    public String heartPrefix = "ZY-HEART-";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated only on the first call; later calls return the same view, so its children and
        // bound listeners survive the fragment's view being recreated.
        if (rootView == null) rootView = inflater.inflate(R.layout.fragment_treadmill, viewGroup, false);
        // A View can have only one parent, and the cached root may still sit in the previous
        // container; the framework would throw when attaching it again, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (null != parent) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Registers this fragment as the click listener of every tappable control, so onClick
     * dispatches purely by view id. It needs rootView to be set, which onCreateView has done
     * before onActivityCreated calls this.
     */
    private void initViews() {
        rootView.findViewById(R.id.start_btn).setOnClickListener(this);
        rootView.findViewById(R.id.walk).setOnClickListener(this);
        connectText = rootView.findViewById(R.id.connect_text);
        connectText.setOnClickListener(this);
        rootView.findViewById(R.id.run).setOnClickListener(this);
        rootView.findViewById(R.id.ic_update).setOnClickListener(this);
        startText = rootView.findViewById(R.id.start_game);
        startText.setOnClickListener(this);
        connectedLayout = rootView.findViewById(R.id.connected_layout);
        programText = rootView.findViewById(R.id.program_text);
        programText.setOnClickListener(this);
        rootView.findViewById(R.id.treadmill3D).setOnClickListener(this);
        rootView.findViewById(R.id.list_layout1).setOnClickListener(this);
        rootView.findViewById(R.id.treadmillGame2).setOnClickListener(this);
        rootView.findViewById(R.id.hiit_pro).setOnClickListener(this);
        rootView.findViewById(R.id.article_1).setOnClickListener(this);
        rootView.findViewById(R.id.article_2).setOnClickListener(this);
        rootView.findViewById(R.id.article_3).setOnClickListener(this);
        scanLayout = rootView.findViewById(R.id.scan_layout);
        scanLayout.setOnClickListener(this);
        // An empty stored address means no treadmill is paired, so the scan prompt is shown;
        // onResume repeats the same test later.
        if (!SettingsStore.getInstance().getTreadmillBleAdress().equals("")) {
            scanLayout.setVisibility(View.GONE);
        } else {
            scanLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null adapter means the device has no Bluetooth and only a toast appears. A present but
     * disabled adapter gets enable(), which returns before the radio is on, and callers start
     * their activity straight after without waiting.
     */
    private void enableBluetooth() {
        BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), R.string.bluetooth_not_supported, Toast.LENGTH_SHORT).show();
        } else if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }


    /**
     * Network is required for the boat map: when offline only a throttled toast appears and no
     * activity starts.
     */
    private void startBoatMapIfConnected(String deviveid, String deviceType, String Tramission) {
        if (!ApiClient.isNetworkAvailable(getActivity())) {
            AppUtils.showToastThrottled(getString(R.string.network_unavailable));
        } else {
            startBoatMap(deviveid, deviceType, Tramission);
        }
    }

    /**
     * Tramission picks the screen: "ELE" opens the transmission map, "TM" the TM map, and any
     * other value the plain map; all three receive the same three extras. Tramission must not be
     * null, since equals is called on it. Example: start_game passes "", which matches neither
     * test and opens BoatMapBLEActivity.
     */
    private void startBoatMap(String deviveid, String deviceType, String Tramission) {
        if (Tramission.equals("ELE")) {
            startActivity(new Intent(getActivity(), BoatMapTramissionBLEActivity.class).putExtra
                    ("deviveId", deviveid).putExtra("productId", deviceType).putExtra("Tramission", Tramission));
        } else if (Tramission.equals("TM")) {
            startActivity(new Intent(getActivity(), BoatMapTMBLEActivity.class).putExtra
                    ("deviveId", deviveid).putExtra("productId", deviceType).putExtra("Tramission", Tramission));

        } else {
            startActivity(new Intent(getActivity(), BoatMapBLEActivity.class).putExtra
                    ("deviveId", deviveid).putExtra("productId", deviceType).putExtra("Tramission", Tramission));

        }
    }

    /**
     * The mode value goes to TreadmillMapActivity as the "mode" extra. walk passes 3, run 4,
     * hiit_pro 2, and an electric treadmill on start_btn 1.
     */
    private void startTreadmillMode(int mode) {
        enableBluetooth();
        startActivity(new Intent(getActivity(), TreadmillMapActivity.class).putExtra("mode", mode));
    }

    /**
     * The 3D launchers share one pattern: ask for Bluetooth, then open the screen with the
     * caller's type string; the transmission and heart variants also send deviceType "treadmill".
     */
    private void startBicycle3D(String frommap) {
        enableBluetooth();
        startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", frommap));
    }

    private void startTramission3D(String frommap) {
        enableBluetooth();
        startActivity(new Intent(getActivity(), SportTramissionBle3DActivity.class).putExtra("type", frommap).putExtra("deviceType", "treadmill"));
    }

    private void startHeart3D(String frommap) {
        enableBluetooth();
        startActivity(new Intent(getActivity(), HeartBle3DActivity.class).putExtra("type", frommap).putExtra("deviceType", "treadmill"));
    }

    /**
     * Views are bound here, after onCreateView, so each time the activity is created the cached
     * root gets its listeners and field references set again.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onClick(View v) {
        // Branches that need a paired treadmill first test the stored address; walk, run,
        // hiit_pro, the articles, ic_update, program_text and scan_layout open their screens
        // unconditionally.
        switch (v.getId()) {
            case R.id.walk:
                startTreadmillMode(3);
                break;
            case R.id.run:
                startTreadmillMode(4);
                break;
            // Needs a paired treadmill and then a network. The heart prefix is tested first, then
            // knobS or sport0Prefix, otherwise the smart screen; every target gets gameType
            // "Treadmill", deviveId "3", deviceTypeID "400" and the same url.
            case R.id.treadmillGame2:
                if (SettingsStore.getInstance().getTreadmillBleAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class)
                            .putExtra("type", "mec-treadmill-ble"));
                } else {
                    if (!ApiClient.isNetworkAvailable(getActivity())) {
                        AppUtils.showToastThrottled(getString(R.string.network_unavailable));
                    } else {
                        // Each test builds a new SportDataDao and checks the stored
                        // "mec-treadmill-ble" name; order matters because a name matching several
                        // prefixes takes the first branch that fits.
                        if (new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", heartPrefix))
                            startActivity(new Intent(getActivity(), SaishiHeartActivity.class).putExtra
                                    ("gameType", "Treadmill").putExtra("deviveId", "3").putExtra("deviceTypeID", "400")
                                    .putExtra("url", "https://app.vendor.example/match_app_web/#/pages/index/index"));

                        else if (new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", knobS) ||
                                new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", BLEDeviceScanActivity.sport0Prefix))
                            startActivity(new Intent(getActivity(), SaishiKnobActivity.class).putExtra
                                    ("gameType", "Treadmill").putExtra("deviveId", "3").putExtra("deviceTypeID", "400")
                                    .putExtra("url", "https://app.vendor.example/match_app_web/#/pages/index/index"));
                        else
                            startActivity(new Intent(getActivity(), SaishiSmartActivity.class).putExtra("gameType", "Treadmill").putExtra("deviveId", "3").putExtra("deviceTypeID", "400")
                                    .putExtra("url", "https://app.vendor.example/match_app_web/#/pages/index/index"));
                    }
                }

                break;
            // Same prefix chain as list_layout1 and start_btn: sport01, sport02, knobS1 or sport05
            // go to the transmission 3D screen, sport03 or sport04 to the electric one, the heart
            // prefix to the heart screen, else the bicycle 3D screen. Here the type is "3" with
            // fallback "15"; list_layout1 uses "1" and "6".
            case R.id.treadmill3D:
                if (SettingsStore.getInstance().getTreadmillBleAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class)
                            .putExtra("type", "mec-treadmill-ble"));
                } else {
                    if (new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", BLEDeviceScanActivity.sport01Prefix) ||
                            new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", BLEDeviceScanActivity.sport02Prefix)
                            || new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", BLEDeviceScanActivity.knobS1Prefix)
                            || new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", BLEDeviceScanActivity.sport05Prefix))
                        startTramission3D("3");
                    else if (new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", BLEDeviceScanActivity.sport03Prefix)
                            || new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", BLEDeviceScanActivity.sport04Prefix)) {
                        // The electric branch has no helper, so it requests Bluetooth inline
                        // before opening Treadmill3DActivity with deviceType "ele-treadmill".
                        enableBluetooth();
                        startActivity(new Intent(getActivity(), Treadmill3DActivity.class).putExtra("type", "3").putExtra("deviceType", "ele-treadmill"));
                    } else if (new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", heartPrefix)) {
                        startHeart3D("3");
                    } else startBicycle3D("15");
                }
                break;
            case R.id.hiit_pro:
                startTreadmillMode(2);
                break;
            // The three article entries share the treadmill fitness title and differ only in the
            // page they load.
            case R.id.article_1:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra
                        ("title", getResources().getString(R.string.treadmill_fitness)).putExtra("url", "https://app.vendor.example/fitness_article/treadmill_article1.html"));
                break;
            case R.id.article_2:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra
                        ("title", getResources().getString(R.string.treadmill_fitness)).putExtra("url", "https://app.vendor.example/fitness_article/treadmill_article2.html"));
                break;
            case R.id.article_3:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra
                        ("title", getResources().getString(R.string.treadmill_fitness)).putExtra("url", "https://app.vendor.example/fitness_article/treadmill_article3.html"));
                break;
            // News list for the treadmill section, selected by type "5".
            case R.id.ic_update:
                startActivity(new Intent(getActivity(), NewsActivity.class).putExtra("type", "5").putExtra("title", getResources().getString(R.string.treadmill_fitness)));
                break;
            // Mirrors treadmill3D step for step, with the electric screen also getting deviceType
            // "ele-treadmill".
            case R.id.list_layout1:
                if (SettingsStore.getInstance().getTreadmillBleAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class)
                            .putExtra("type", "mec-treadmill-ble"));
                } else {
                    if (new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", BLEDeviceScanActivity.sport01Prefix) ||
                            new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", BLEDeviceScanActivity.sport02Prefix)
                            || new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", BLEDeviceScanActivity.knobS1Prefix)
                            || new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", BLEDeviceScanActivity.sport05Prefix))
                        startTramission3D("1");
                    else if (new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", BLEDeviceScanActivity.sport03Prefix)
                            || new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", BLEDeviceScanActivity.sport04Prefix)) {
                        enableBluetooth();
                        startActivity(new Intent(getActivity(), Treadmill3DActivity.class).putExtra("type", "1").putExtra("deviceType", "ele-treadmill"));
                    } else if (new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", heartPrefix)) {
                        startHeart3D("1");
                    } else startBicycle3D("6");
                }
                break;
            // Needs a paired treadmill and then a network. Example: a stored name starting
            // "Knob-S3" skips the S1/S2 test and opens the knob screen with deviceTypeID "401";
            // knobS1Prefix gives "400", the heart prefix GameHeartActivity, and any other name
            // GameSmartActivity.
            case R.id.connect_text:
                if (SettingsStore.getInstance().getTreadmillBleAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class)
                            .putExtra("type", "mec-treadmill-ble"));
                } else {
                    if (!ApiClient.isNetworkAvailable(getActivity())) {
                        AppUtils.showToastThrottled(getString(R.string.network_unavailable));
                    } else {
                        if (new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", knobS1)
                                || new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", knobS2))
                            startActivity(new Intent(getActivity(), GameKnodTramissionActivity.class).putExtra
                                    ("gameType", "Treadmill").putExtra("deviveId", "3").putExtra("deviceTypeID", "403"));
                        else if (new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", knobS3)
                                || new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", knobS4))
                            startActivity(new Intent(getActivity(), GameKnodTramissionActivity.class).putExtra
                                    ("gameType", "Treadmill").putExtra("deviveId", "3").putExtra("deviceTypeID", "401"));
                        else if (new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", BLEDeviceScanActivity.knobS1Prefix))
                            startActivity(new Intent(getActivity(), GameKnodTramissionActivity.class).putExtra
                                    ("gameType", "Treadmill").putExtra("deviveId", "3").putExtra("deviceTypeID", "400"));
                        else if (new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", heartPrefix))
                            startActivity(new Intent(getActivity(), GameHeartActivity.class).putExtra
                                    ("gameType", "Treadmill").putExtra("deviveId", "3").putExtra("deviceTypeID", "400"));
                        else
                            startActivity(new Intent(getActivity(), GameSmartActivity.class).putExtra("gameType", "Treadmill").putExtra("deviveId", "3").putExtra("deviceTypeID", "400"));

                    }
                }
                break;

            // Reachable in practice only for sport03 or sport04 devices, because onResume hides
            // this link otherwise.
            case R.id.program_text:
                startActivity(new Intent(getActivity(), ChoseProgramActivity.class));
                break;

            // With a paired treadmill this goes through the network check to the boat map with
            // deviceId "3", type "treadmill" and an empty transmission value.
            case R.id.start_game:
                if (SettingsStore.getInstance().getTreadmillBleAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class)
                            .putExtra("type", "mec-treadmill-ble"));
                } else {
                    startBoatMapIfConnected("3", "treadmill", "");
                }
                break;
            case R.id.scan_layout:
                startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class)
                        .putExtra("type", "mec-treadmill-ble"));
                break;
            // Transmission-prefixed devices open SportTramissionBleActivity, sport03 or sport04 go
            // through startTreadmillMode with mode 1, heart devices open HeartBleActivity, and any
            // other name opens TreadmillMecBleActivity with no extras. Only the mode-1 path asks
            // for Bluetooth here.
            case R.id.start_btn:
                if (SettingsStore.getInstance().getTreadmillBleAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class)
                            .putExtra("type", "mec-treadmill-ble"));
                } else {
                    if (new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", BLEDeviceScanActivity.sport01Prefix) ||
                            new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", BLEDeviceScanActivity.sport02Prefix)
                            || new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", BLEDeviceScanActivity.knobS1Prefix)
                            || new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", BLEDeviceScanActivity.sport05Prefix))
                        startActivity(new Intent(getActivity(), SportTramissionBleActivity.class).putExtra("deviceType", "treadmill"));
                    else if (new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", BLEDeviceScanActivity.sport03Prefix)
                            || new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", BLEDeviceScanActivity.sport04Prefix))
                        startTreadmillMode(1);
                    else if (new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", heartPrefix))
                        startActivity(new Intent(getActivity(), HeartBleActivity.class).putExtra("deviceType", "treadmill"));
                    else
                        startActivity(new Intent(getActivity(), TreadmillMecBleActivity.class));

                }


                break;

        }
    }


    /**
     * Runs again on return from any launched screen, so a treadmill paired in the scan screen
     * changes the prompt and controls without rebuilding the view.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Skips the refresh when no view has been inflated, since the layout fields are read from
        // it.
        if (rootView != null) {
            if (SettingsStore.getInstance().getTreadmillBleAdress().equals("")) {
                scanLayout.setVisibility(View.VISIBLE);
            } else {
                scanLayout.setVisibility(View.GONE);
            }
            // sport03 or sport04 devices show the connected layout and program link and hide
            // connect_text; every other name gets the reverse. startText is INVISIBLE in both
            // branches, so it keeps its layout space but is never seen.
            if (new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", BLEDeviceScanActivity.sport03Prefix)
                    || new SportDataDao().isDeviceNameStartingWith("mec-treadmill-ble", BLEDeviceScanActivity.sport04Prefix)) {
                connectedLayout.setVisibility(View.VISIBLE);
                programText.setVisibility(View.VISIBLE);
                connectText.setVisibility(View.GONE);
                startText.setVisibility(View.INVISIBLE);
            } else {
                connectedLayout.setVisibility(View.GONE);
                programText.setVisibility(View.GONE);
                startText.setVisibility(View.INVISIBLE);
                connectText.setVisibility(View.VISIBLE);
            }
        }
    }
}
