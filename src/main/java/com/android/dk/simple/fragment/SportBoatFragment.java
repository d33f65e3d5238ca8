/*
 * Serves as the rowing-boat sport page. It inflates its layout once, connects its buttons to
 * onClick, and sends each tap to a screen chosen by two things: the stored boat Bluetooth address
 * and the name prefix of the saved boat device. When no address is stored, each device-dependent
 * button opens the Bluetooth scan screen with type "boat-ble" instead, so a device is paired
 * first. onCreateView must run before onActivityCreated, because initViews reads rootView;
 * onResume refreshes the no-device banner after the user comes back from scanning.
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
import com.android.dk.simple.activity.BoatBleActivity;
import com.android.dk.simple.activity.BoatBleProActivity;
import com.android.dk.simple.activity.HelpPageActivity;
import com.android.dk.simple.activity.NewsActivity;
import com.android.dk.simple.ble.BLEDeviceScanActivity;
import com.android.dk.simple.html.GameHeartActivity;
import com.android.dk.simple.html.GameKnodTramissionActivity;
import com.android.dk.simple.html.GameSmartActivity;
import com.android.dk.simple.html.SaishiHeartActivity;
import com.android.dk.simple.html.SaishiKnobActivity;
import com.android.dk.simple.html.SaishiSmartActivity;
import com.android.dk.simple.last.HeartBle3DActivity;
import com.android.dk.simple.last.HeartBleActivity;
import com.android.dk.simple.last.SportTramissionBle3DActivity;
import com.android.dk.simple.last.SportTramissionBleActivity;

import app.database.SettingsStore;
import app.database.SportDataDao;

import app.util.AppUtils;

public class SportBoatFragment extends BaseFragment implements View.OnClickListener {

    private static SportBoatFragment sInstance = new SportBoatFragment();


    /**
     * Inflated once by onCreateView and kept for later view recreations, so initViews and onResume
     * always work on the same view tree.
     */
    private View rootView;
    /**
     * Banner asking the user to pair a boat device; it is shown only while the stored boat address
     * is empty. It is assigned in initViews, and onResume later toggles it.
     */
    LinearLayout bleLayout;
    /**
     * Name prefixes passed to isDeviceNameStartingWith: knobS1 to knobS4 pick the knob game screen
     * under tvHeart, and knobS picks the knob match screen under txtindoor.
     */
    public String knobS = "Knob-S", knobS1 = "Knob-S1", knobS2 = "Knob-S2", knobS3 = "Knob-S3", knobS4 = "Knob-S4";

    /**
     * Prefix that sends the saved device to the heart-rate variants: HeartBleActivity,
     * GameHeartActivity, SaishiHeartActivity and the HeartBle3DActivity scene.
     */
    public String zyHeartPrefix = "ZY-HEART-";


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has inflated rootView; calling initViews earlier would
        // dereference a null view.
        initViews();
    }

    private void initViews() {

        TextView tvVr = rootView.findViewById(R.id.tvVrButton);
        tvVr.setOnClickListener(this);
        // The VR button is only ever switched to visible here; with the setting off it keeps
        // whatever visibility the layout gives it.
        if (SettingsStore.getInstance().isShowVRForBoat()) {
            tvVr.setVisibility(View.VISIBLE);
        }
        TextView tvRowingMicron = rootView.findViewById(R.id.tvRowingMicroMachine);
        tvRowingMicron.setOnClickListener(this);
        if (new SportDataDao().isDeviceNameStartingWith("boat-ble", BLEDeviceScanActivity.zyBleProPrefix)) {
            tvRowingMicron.setVisibility(View.VISIBLE);
        } else {
            tvRowingMicron.setVisibility(View.VISIBLE);
        }


        rootView.findViewById(R.id.tv1).setOnClickListener(this);
        rootView.findViewById(R.id.tvBodyShape).setOnClickListener(this);
        rootView.findViewById(R.id.tv3).setOnClickListener(this);
        rootView.findViewById(R.id.tvHeart).setOnClickListener(this);
        rootView.findViewById(R.id.txtindoor).setOnClickListener(this);
        rootView.findViewById(R.id.tvNews).setOnClickListener(this);
        rootView.findViewById(R.id.tvDes0).setOnClickListener(this);
        rootView.findViewById(R.id.tvDes1).setOnClickListener(this);
        rootView.findViewById(R.id.tvDes2).setOnClickListener(this);

        // Visibility is set from the stored address right away, and onResume repeats the same
        // check so the banner stays current after pairing.
        bleLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_ble);
        bleLayout.setOnClickListener(this);
        if (!SettingsStore.getInstance().getBoatBleAdress().equals("")) {
            bleLayout.setVisibility(View.GONE);
        } else {
            bleLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {

        Intent intent;
        // Each case handles one id from initViews. The branches that need a device first test for
        // an empty stored boat address and send the user to scanning instead.
        switch (v.getId()) {
            // The banner always opens the scan screen, with no address check, because it is only
            // visible while no address is stored.
            case R.id.ll_no_ble:
                intent = new Intent(getActivity(), BLEDeviceScanActivity.class);
                intent.putExtra("type", "boat-ble");
                startActivity(intent);
                break;

            // The three description entries open the help page with the boat title and a fixed
            // article address; none of them needs a paired device.
            case R.id.tvDes0:
                intent = new Intent(getActivity(), HelpPageActivity.class);
                intent.putExtra("title", getResources().getString(R.string.sport_boat));
                intent.putExtra("url", "https://content.vendor.example/fitness_article/Boat_article_11.html");
                startActivity(intent);
                break;
            case R.id.tvDes1:
                intent = new Intent(getActivity(), HelpPageActivity.class);
                intent.putExtra("title", getResources().getString(R.string.sport_boat));
                intent.putExtra("url", "https://content.vendor.example/fitness_article/Boat_article_15.html");
                startActivity(intent);
                break;
            case R.id.tvDes2:
                intent = new Intent(getActivity(), HelpPageActivity.class);
                intent.putExtra("title", getResources().getString(R.string.sport_boat));
                intent.putExtra("url", "https://content.vendor.example/fitness_article/Boat_article_6.html");
                startActivity(intent);
                break;
            case R.id.tvBodyShape:
                if (SettingsStore.getInstance().getBoatBleAdress().equals("")) {
                    intent = new Intent(getActivity(), BLEDeviceScanActivity.class);
                    intent.putExtra("type", "boat-ble");
                    startActivity(intent);
                } else {

                    // The prefix checks run in order and the first match wins. For example, a name
                    // matching sport0Prefix or knobS1Prefix opens SportTramissionBleActivity,
                    // zyHeartPrefix opens HeartBleActivity, zyBleProPrefix opens
                    // BoatBleProActivity, and any other name falls through to BoatBleActivity.
                    if (new SportDataDao().isDeviceNameStartingWith("boat-ble",BLEDeviceScanActivity.sport0Prefix)
                            ||  new SportDataDao().isDeviceNameStartingWith("boat-ble",BLEDeviceScanActivity.knobS1Prefix)){
                        startActivity(new Intent(getActivity(), SportTramissionBleActivity.class).putExtra("deviceType", "boat"));

                    }else if (new SportDataDao().isDeviceNameStartingWith("boat-ble", zyHeartPrefix)){
                        startActivity(new Intent(getActivity(), HeartBleActivity.class).putExtra("deviceType", "boat"));


                    }else if (new SportDataDao().isDeviceNameStartingWith("boat-ble",BLEDeviceScanActivity.zyBleProPrefix)) {
                        startActivity(new Intent(getActivity(), BoatBleProActivity.class));
                    } else{
                        startActivity(new Intent(getActivity(), BoatBleActivity.class));
                    }
                }
                break;
            case R.id.tvHeart:
                if (SettingsStore.getInstance().getBoatBleAdress().equals("")) {
                    intent = new Intent(getActivity(), BLEDeviceScanActivity.class);
                    intent.putExtra("type", "boat-ble");
                    startActivity(intent);
                } else {
                    // The game pages need a network connection
                    if (!ApiClient.isNetworkAvailable(getActivity())) {
                        AppUtils.showToastThrottled(getString(R.string.connect_error));
                        // Returns from onClick so no game screen opens while offline; because
                        // nothing follows the switch, this acts like break plus a skipped launch.
                        return;
                    }

                    // Only the zyBleProPrefix branch passes deviceTypeID "205"; every other game
                    // branch, the fallback included, passes "200" with the same gameType and
                    // deviveId extras.
                    if (new SportDataDao().isDeviceNameStartingWith("boat-ble",BLEDeviceScanActivity.zyBleProPrefix)) {
                        startActivity(new Intent(getActivity(), GameSmartActivity.class)
                                .putExtra("gameType", "Boat").putExtra("deviveId", "4").putExtra("deviceTypeID", "205"));
                    }else if (new SportDataDao().isDeviceNameStartingWith("boat-ble",zyHeartPrefix)){
                        startActivity(new Intent(getActivity(), GameHeartActivity.class)
                                .putExtra("gameType", "Boat").putExtra("deviveId", "4").putExtra("deviceTypeID", "200"));

                    }else if (new SportDataDao().isDeviceNameStartingWith("boat-ble",knobS1)
                            ||  new SportDataDao().isDeviceNameStartingWith("boat-ble",BLEDeviceScanActivity.sport02Prefix)
                            ||  new SportDataDao().isDeviceNameStartingWith("boat-ble",knobS2)
                            ||  new SportDataDao().isDeviceNameStartingWith("boat-ble",knobS3)
                            ||  new SportDataDao().isDeviceNameStartingWith("boat-ble",BLEDeviceScanActivity.sport01Prefix)
                            ||  new SportDataDao().isDeviceNameStartingWith("boat-ble",knobS4)){
                        startActivity(new Intent(getActivity(), GameKnodTramissionActivity.class)
                                .putExtra("gameType", "Boat").putExtra("deviveId", "4").putExtra("deviceTypeID", "200"));
                    }else{
                        startActivity(new Intent(getActivity(), GameSmartActivity.class)
                                .putExtra("gameType", "Boat").putExtra("deviveId", "4").putExtra("deviceTypeID", "200"));
                    }

                }
                break;
            case R.id.tvRowingMicroMachine:
                if (SettingsStore.getInstance().getBoatBleAdress().equals("")) {
                    intent = new Intent(getActivity(), BLEDeviceScanActivity.class);
                    intent.putExtra("type", "boat-ble");
                    startActivity(intent);
                } else {
                    // The four 3D buttons share one pattern. Heart and sport-transmission devices
                    // get one type value, and all others get the bicycle scene with a different
                    // one: 6 versus 27 here, 1 versus 4 for tv1, 3 versus 12 for tv3, and 5 for
                    // both on the VR button.
                    if (new SportDataDao().isDeviceNameStartingWith("boat-ble",zyHeartPrefix)){
                        launchHeart3D("6");
                    }else if (new SportDataDao().isDeviceNameStartingWith("boat-ble",BLEDeviceScanActivity.sport0Prefix)
                            ||  new SportDataDao().isDeviceNameStartingWith("boat-ble",BLEDeviceScanActivity.knobS1Prefix)) {
                        launchSportTransmission3D("6");
                    }
                    else {
                        launchBicycle3D("27");
                    }
                }
                break;
            case R.id.tv1:
                if (SettingsStore.getInstance().getBoatBleAdress().equals("")) {
                    intent = new Intent(getActivity(), BLEDeviceScanActivity.class);
                    intent.putExtra("type", "boat-ble");
                    startActivity(intent);
                } else {
                    if (new SportDataDao().isDeviceNameStartingWith("boat-ble",zyHeartPrefix)){
                        launchHeart3D("1");
                    }
                    else if (new SportDataDao().isDeviceNameStartingWith("boat-ble",BLEDeviceScanActivity.sport0Prefix)
                        ||  new SportDataDao().isDeviceNameStartingWith("boat-ble",BLEDeviceScanActivity.knobS1Prefix)) {
                        launchSportTransmission3D("1");
                    }
                    else {
                        launchBicycle3D("4");
                    }
                }
                break;

            case R.id.txtindoor:
                if (SettingsStore.getInstance().getBoatBleAdress().equals("")) {
                    intent = new Intent(getActivity(), BLEDeviceScanActivity.class);
                    intent.putExtra("type", "boat-ble");
                    startActivity(intent);
                } else {
                    // The match pages need a network connection
                    if (!ApiClient.isNetworkAvailable(getActivity())) {
                        AppUtils.showToastThrottled(getString(R.string.connect_error));
                        return;
                    }


                    // All four match branches pass the same match-page url and gameType, and
                    // differ only in activity and deviceTypeID. As in the game case,
                    // zyBleProPrefix alone gets "205".
                    if (new SportDataDao().isDeviceNameStartingWith("boat-ble",BLEDeviceScanActivity.zyBleProPrefix)) {
                        startActivity(new Intent(getActivity(), SaishiSmartActivity.class)
                                .putExtra("gameType", "Boat").putExtra("deviveId", "4").putExtra("url",
                                        "https://content.vendor.example/match_app_web/#/pages/index/index").putExtra("deviceTypeID", "205"));
                    }else if (new SportDataDao().isDeviceNameStartingWith("boat-ble",zyHeartPrefix)){




                        startActivity(new Intent(getActivity(), SaishiHeartActivity.class)
                                .putExtra("gameType", "Boat").putExtra("deviveId", "4").putExtra("url",
                                        "https://content.vendor.example/match_app_web/#/pages/index/index").putExtra("deviceTypeID", "200"));
                    }else if (new SportDataDao().isDeviceNameStartingWith("boat-ble",knobS)
                            || new SportDataDao().isDeviceNameStartingWith("boat-ble",BLEDeviceScanActivity.sport0Prefix)){

                        startActivity(new Intent(getActivity(), SaishiKnobActivity.class)
                                .putExtra("gameType", "Boat").putExtra("deviveId", "4").putExtra("url",
                                        "https://content.vendor.example/match_app_web/#/pages/index/index").putExtra("deviceTypeID", "200"));
                    }else{
                        startActivity(new Intent(getActivity(), SaishiSmartActivity.class)
                                .putExtra("gameType", "Boat").putExtra("deviveId", "4").putExtra("url",
                                        "https://content.vendor.example/match_app_web/#/pages/index/index").putExtra("deviceTypeID", "200"));
                    }

                }
                break;

            case R.id.tv3:
                if (SettingsStore.getInstance().getBoatBleAdress().equals("")) {
                    intent = new Intent(getActivity(), BLEDeviceScanActivity.class);
                    intent.putExtra("type", "boat-ble");
                    startActivity(intent);
                } else {
                    if (new SportDataDao().isDeviceNameStartingWith("boat-ble",zyHeartPrefix)){
                        launchHeart3D("3");
                    }
                    else if (new SportDataDao().isDeviceNameStartingWith("boat-ble",BLEDeviceScanActivity.sport0Prefix)
                            ||  new SportDataDao().isDeviceNameStartingWith("boat-ble",BLEDeviceScanActivity.knobS1Prefix)) {
                        launchSportTransmission3D("3");
                    }
                    else {
                        launchBicycle3D("12");
                    }
                }
                break;
            case R.id.tvVrButton:
                if (SettingsStore.getInstance().getBoatBleAdress().equals("")) {
                    intent = new Intent(getActivity(), BLEDeviceScanActivity.class);
                    intent.putExtra("type", "boat-ble");
                    startActivity(intent);
                } else {
                    if (new SportDataDao().isDeviceNameStartingWith("boat-ble",zyHeartPrefix)){
                        launchHeart3D("5");
                    }
                    else if (new SportDataDao().isDeviceNameStartingWith("boat-ble",BLEDeviceScanActivity.sport0Prefix)
                            ||  new SportDataDao().isDeviceNameStartingWith("boat-ble",BLEDeviceScanActivity.knobS1Prefix)) {
                        launchSportTransmission3D("5");
                    }
                    else {
                        launchBicycle3D("5");
                    }
                }
                break;
            case R.id.tvNews:
                // News opens with type "3" and the boat title, and needs no paired device.
                intent = new Intent(getActivity(), NewsActivity.class);
                intent.putExtra("type", "3");
                intent.putExtra("title", getResources().getString(R.string.sport_boat));
                startActivity(intent);
                break;
        }
    }

    /**
     * Looks up the adapter through the BLUETOOTH_SERVICE system service. The early return only
     * leaves this method, so callers still start their scene after the error toast. When the
     * adapter exists but is off, enable() only starts switching it on, and the callers launch
     * straight afterwards without waiting for it.
     */
    private void enableBluetooth(){
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // Shows an error when the device has no Bluetooth, otherwise switches it on.
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(),R.string.bluetooth_none_error,Toast.LENGTH_SHORT).show();
            return;
        }else if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }

    /**
     * Opens the 3D bicycle scene.
     * @param type value passed as the "type" extra
     */
    private void launchBicycle3D(String type){
        // Bluetooth is requested before the scene starts. Both branches below build the same
        // intent, carrying only the type extra and no deviceType.
        enableBluetooth();
        SportDataDao sportDataDao = new SportDataDao();
            if (sportDataDao.isDeviceNameStartingWith("boat-ble",BLEDeviceScanActivity.zyBleProPrefix)) {
                startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", type));
            }else{
                startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", type));
            }
    }

    /**
     * Opens the 3D sport transmission scene for the boat.
     * @param type value passed as the "type" extra
     */
    private void launchSportTransmission3D(String type){
        enableBluetooth();
        // Passes the caller's type value together with deviceType "boat" to the shared
        // sport-transmission 3D activity.
        startActivity(new Intent(getActivity(), SportTramissionBle3DActivity.class).putExtra("type", type).putExtra("deviceType", "boat"));

    }


    /**
     * Opens the 3D heart rate scene for the boat.
     * @param type value passed as the "type" extra
     */
    private void launchHeart3D(String type){
        enableBluetooth();
        // Like the sport-transmission helper, it tags the heart 3D scene with deviceType "boat"
        // besides the caller's type value.
        startActivity(new Intent(getActivity(), HeartBle3DActivity.class).putExtra("type", type).putExtra("deviceType", "boat"));
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates only on the first call; later calls reuse the cached tree, so its state
        // persists across view recreations.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_boat_layout, container, false);
        }

        // Detach the cached view from its previous parent
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A view can have only one parent; re-adding the cached view while it is still attached to
        // the old container would throw IllegalStateException, so it is detached first.
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // rootView is not cleared here, which lets the next onCreateView reuse it;
        // onActivityCreated then runs initViews again on the same views.
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check covers onResume running before any view was inflated; the address is
        // re-read so the banner disappears once scanning has saved a device.
        if (rootView != null) {
            if (!SettingsStore.getInstance().getBoatBleAdress().equals("")) {
                bleLayout.setVisibility(View.GONE);
            } else {
                bleLayout.setVisibility(View.VISIBLE);
            }
        }
    }


}
