/*
 * Shows a sport screen with one card per configured exercise machine and launches the matching
 * workout activity when a card button is tapped. onCreateView inflates the layout once.
 * onActivityCreated calls initViews, which binds the title bar and the deviceList container. Each
 * onResume rebuilds that list from the stored sort-order JSON array, adding a card only when the
 * machine's BLE address is saved. Every card button uses this fragment as its click listener.
 * onClick picks the target activity and its "type" extra from the stored BLE type strings and a
 * SportDataDao device-name check, often through the start helper methods at the bottom.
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
import app.util.AppUtils;

/**
 * Acts as the single click handler for the add-device button and for every button inflated into
 * the device cards, so onClick must know each of those view ids.
 */
public class SportFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Built in initViews around the fragment's root view; only its title text is set here.
     */
    private TitleBar titleBar;
    /**
     * Taken from getActivity() in onCreateView; enableBluetooth uses it to reach the Bluetooth
     * system service and to show its toast.
     */
    private Context context;
    /**
     * Cached across view recreation so the layout is inflated only once per fragment instance.
     */
    private View rootView;
    /**
     * Passed as the second argument to SportDataDao.isDeviceNameStartingWith for the bike, stepper
     * and elliptical checks; the boat checks pass BLEDeviceScanActivity.zyBleProPrefix instead.
     */
    final  String mode="SMART";

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews reads rootView, so it depends on onCreateView having run first; it also
        // assigns deviceList, which refreshDeviceList in onResume needs.
        initViews();
    }

    /**
     * Assigned the titleBarHeader view in initViews.
     */
    View headerView;
    /**
     * Vertical container that holds the device cards; it is emptied and refilled on every resume.
     */
    LinearLayout deviceList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        // Inflating only when rootView is null lets a recreated view hierarchy reuse the same tree
        // and its already-wired listeners.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.fragment_sport,
                    container, false);
        }

        // A reused rootView may still be attached to the container from an earlier view creation,
        // so it is detached before being returned. A ViewGroup refuses to add a child that already
        // has a parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (null != parent) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Makes sure the Bluetooth adapter is switched on before a BLE workout screen is started;
     * every caller starts its activity afterwards regardless of the outcome here.
     */
    private void enableBluetooth() {
        BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter();
        // A null adapter means the device has no Bluetooth. The user gets the not_support_ble
        // toast and the method returns, but the caller still launches its activity.
        if (mBluetoothAdapter == null) {
            Toast.makeText(context, R.string.not_support_ble,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // enable() is called only when the adapter is off and does not wait for it to finish
        // powering up, so the launched activity can open before Bluetooth is ready.
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }

    /**
     * Rebuilds the card list. The stored sort order is a JSON array whose string elements are
     * compared with localized label resources, so cards appear in that stored order, entries
     * matching no label are skipped, and a repeated label yields a repeated card. For example, if
     * the array holds the boat label followed by the bike label, and only a bike address is saved,
     * exactly one bike card is added.
     */
    private void refreshDeviceList() {
        // Clearing the container first stops each resume from adding a second copy of every card.
        deviceList.removeAllViews();
        try {
            // An unparsable sort string throws here; the catch below then leaves the list empty.
            JSONArray typeItem=new JSONArray(SettingsStore.getInstance().getSportSort());
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < typeItem.length(); i++) {
                // Each element is converted with toString, so the stored entries must equal the
                // text of the localized label resource, not a resource id.
                if (typeItem.get(i).toString().equals(getResources().getString(R.string.sport_bike))) {
                    // The bike card is shown only when a non-empty bike BLE address is stored.
                    if(!SettingsStore.getInstance().getBleAdress().equals("")){
                        View item = inflater.inflate(R.layout.view_sport_bike, null);
                        TextView title=(TextView)item.findViewById(R.id.view_pop_image_item_tv);
                        // The card title follows the stored bike BLE type. For example,
                        // "ble-bike-TM" gives sport_ele_tm and "ble-bike-ele" gives
                        // sport_bike_tramission_ele. Any other value, including an empty one,
                        // falls through to sport_bike_normal.
                        if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")){
                            title.setText(getResources().getString(R.string.sport_ele_tm));
                        }else if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")){
                            title.setText(getResources().getString(R.string.sport_bike_tramission_ele));
                        }else if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")){
                            title.setText(getResources().getString(R.string.sport_bike_ele));
                        }else{
                            title.setText(getResources().getString(R.string.sport_bike_normal));
                        }
                        // All seven bike buttons are dispatched in onClick, where each picks a
                        // type code by the same stored bike BLE type.
                        item.findViewById(R.id.itemBicycle1).setOnClickListener(this);
                        item.findViewById(R.id.itemBicycle2).setOnClickListener(this);
                        item.findViewById(R.id.itemBicycle3).setOnClickListener(this);
                        item.findViewById(R.id.itemBicycle4).setOnClickListener(this);
                        item.findViewById(R.id.itemBicycle5).setOnClickListener(this);
                        item.findViewById(R.id.itemBicycle6).setOnClickListener(this);
                        item.findViewById(R.id.itemBicycle7).setOnClickListener(this);
                        deviceList.addView(item);
                    }
                }
                else if(typeItem.get(i).toString().equals(getResources().getString(R.string.sport_boat))){
                    // The boat card depends on the separately stored boat BLE address.
                    if(!SettingsStore.getInstance().getBoatBleAdress().equals("")){
                        View item = inflater.inflate(R.layout.view_sport_boat, null);
                        TextView bleDeviceBoat=(TextView)item.findViewById(R.id.itemBoat5);
                        bleDeviceBoat.setOnClickListener(this);
                        // The itemBoat5 button always gets its click listener, but it is made
                        // visible here only when isShowVRForBoat is true; otherwise it keeps the
                        // visibility set in its layout.
                        if(SettingsStore.getInstance().isShowVRForBoat()){
                            bleDeviceBoat.setVisibility(View.VISIBLE);
                        }
                        TextView bleBoat=(TextView)item.findViewById(R.id.itemBoat4);
                        bleBoat.setOnClickListener(this);
                        item.findViewById(R.id.itemBoat1).setOnClickListener(this);
                        item.findViewById(R.id.itemBoat2).setOnClickListener(this);
                        item.findViewById(R.id.itemBoat3).setOnClickListener(this);
                        deviceList.addView(item);
                    }
                }
                else if(typeItem.get(i).toString().equals(getResources().getString(R.string.sport_step))){
                    // The step card is gated by the treadmill BLE address.
                    if(!SettingsStore.getInstance().getTreadmillBleAdress().equals("")){
                        View item = inflater.inflate(R.layout.view_sport_step, null);
                        item.findViewById(R.id.itemStep1).setOnClickListener(this);
                        item.findViewById(R.id.view_pop_image_item_tv1).setOnClickListener(this);
                        item.findViewById(R.id.itemStep2).setOnClickListener(this);
                        item.findViewById(R.id.itemStep2).setOnClickListener(this);
                        item.findViewById(R.id.itemStep3).setOnClickListener(this);
                        deviceList.addView(item);
                    }

                }else if(typeItem.get(i).toString().equals(getResources().getString(R.string.sport_ellipticalb))){
                    // The sport_ellipticalb card is gated by the stepper BLE address, and its
                    // buttons use the "step-ble" name check in onClick.
                    if(!SettingsStore.getInstance().getStepperBleAdress().equals("")){
                        View item = inflater.inflate(R.layout.view_sport_ellipticalb, null);
                        item.findViewById(R.id.itemEllipticalbTM).setOnClickListener(this);
                        item.findViewById(R.id.itemStep6).setOnClickListener(this);
                        item.findViewById(R.id.itemEllipticalbTMTramission).setOnClickListener(this);
                        item.findViewById(R.id.itemEllipticalb2).setOnClickListener(this);
                        item.findViewById(R.id.itemEllipticalb3).setOnClickListener(this);
                        deviceList.addView(item);
                    }
                }else if(typeItem.get(i).toString().equals(getResources().getString(R.string.sport_ellipticalb_))){
                    // The sport_ellipticalb_ card is gated by the ellipticable BLE address and
                    // titled by its stored type, as with the bike card.
                    if(!SettingsStore.getInstance().getEllipticableBleAdress().equals("")){
                        View item = inflater.inflate(R.layout.view_sport_eleliptical, null);
                        TextView title=(TextView)item.findViewById(R.id.view_pop_image_item_tv);
                        // For example, "ellipticalb-ble-ele-zy" gives sport_ellipticalb_ele, and
                        // an unrecognised type gives sport_ellipticalb_normal.
                        if(SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-TM")){
                            title.setText(getResources().getString(R.string.sport_ele_tm_ellipticalb));
                        }else if(SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele")){
                            title.setText(getResources().getString(R.string.sport_ellipticalb_tramission));
                        }else if(SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele-zy")){
                            title.setText(getResources().getString(R.string.sport_ellipticalb_ele));
                        }else{
                            title.setText(getResources().getString(R.string.sport_ellipticalb_normal));
                        }
                        item.findViewById(R.id.itemEllipticalb).setOnClickListener(this);
                        item.findViewById(R.id.itemEllipticalb12).setOnClickListener(this);
                        item.findViewById(R.id.itemEllipticalb1).setOnClickListener(this);
                        item.findViewById(R.id.itemEllipticalb13).setOnClickListener(this);
                        deviceList.addView(item);
                    }
                }
                else if(typeItem.get(i).toString().equals(getResources().getString(R.string.sport_abdominal))){
                    // The abdominal card has a single button, which opens AbdominalBleActivity.
                    if(!SettingsStore.getInstance().getAbdominalBLEAdress().equals("")) {
                            View item = inflater.inflate(R.layout.view_sport_abdominal, null);
                            item.findViewById(R.id.itemAbdominal).setOnClickListener(this);
                            deviceList.addView(item);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume lets devices added in AddDeviceActivity, or changes to the
        // sort order, show up when the user returns to this screen.
        refreshDeviceList();
    }

    /**
     * Binds the views that outlive list refreshes; it runs once per activity creation, after
     * rootView exists.
     */
    private void initViews() {
        headerView = rootView.findViewById(R.id.titleBarHeader);
        // getView() returns the view onCreateView produced, which is rootView, so the title bar is
        // built from the same tree.
        titleBar = new TitleBar(getView(), null, null);
        titleBar.setTitle(R.string.sport_title);
        deviceList=(LinearLayout)rootView.findViewById(R.id.deviceList);
        // The addDevice view opens AddDeviceActivity through onClick.
        View headerView = rootView.findViewById(R.id.addDevice);
        headerView.setOnClickListener(this);

    }

    /**
     * Dispatches on the tapped view's id. Most branches choose between a "Last" activity and a
     * per-type activity using SportDataDao.isDeviceNameStartingWith with a name prefix and a
     * second argument, then pass a string "type" code as an extra. Ids not listed fall to the
     * default case and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addDevice:
                startActivity(new Intent(getActivity(), AddDeviceActivity.class));
                break;
            // The type code depends on the bike BLE type: "ble-bike-ele" gives "16", "ble-bike-TM"
            // and "ble-bike-ele-zy" both give "21", and anything else gives "1". For example, with
            // "ble-bike-ele" and a false name check, start3DBicycle opens BLETramission3DActivity
            // with type "16" and deviceType "bike".
            case R.id.itemBicycle1:
                if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")) {
                    start3DBicycle("16");
                }else if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")){
                    start3DBicycle("21");
                }else if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")){
                    start3DBicycle("21");
                }
                else{
                    start3DBicycle("1");
                }
                break;
            case R.id.itemBicycle2:
                if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")) {
                    start3DBicycle("17");
                }else if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")){
                    start3DBicycle("22");
                }else if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")){
                    start3DBicycle("22");
                }
                else {
                    start3DBicycle("2");
                }
                break;
            case R.id.itemBicycle3:
                if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")) {
                    start3DBicycle("18");
                }else if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")){
                    start3DBicycle("23");
                }else if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")){
                    start3DBicycle("23");
                }
                else {
                    start3DBicycle("8");
                }
                break;
            // Unlike the 3D buttons, a false name check routes by bike BLE type to a transmission
            // activity with deviceType "bike" or to BicycleBleActivity, while a true check opens
            // BicycleLastBleActivity.
            case R.id.itemBicycle4:
                if(!(new SportDataDao().isDeviceNameStartingWith("ble",mode))) {
                    if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")) {
                        startActivity(new Intent(getActivity(), EllipticalbTramissionBleEleActivity.class).putExtra("deviceType","bike"));
                    }else if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")){
                        startActivity(new Intent(getActivity(), TMTramissionBleActivity.class).putExtra("deviceType","bike"));
                    }else if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")){
                        startActivity(new Intent(getActivity(), TMTramissionBleActivity.class).putExtra("deviceType","bike"));
                    }
                    else{
                        startActivity(new Intent(getActivity(), BicycleBleActivity.class));
                    }
                }else{
                    startActivity(new Intent(getActivity(), BicycleLastBleActivity.class));
                }
                break;
            // When the "ble" name check holds, only a throttled tip toast is shown. Otherwise the
            // map opens with deviceId "2" and product "bike". "ble-bike-TM" and "ble-bike-ele-zy"
            // both map to tramission "TM", "ble-bike-ele" maps to "ELE", and all other types map
            // to "".
            case R.id.itemBicycle5:
                if(new SportDataDao().isDeviceNameStartingWith("ble",mode)){
                    AppUtils.showToastThrottled(getResources().getString(R.string.selfsport_last_device_tip));
                }else{
                    if (SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")) {
                        startBoatMapIfNetwork("2", "bike", "ELE");
                    }else if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")||SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")){
                        startBoatMapIfNetwork("2", "bike", "TM");
                    }else{
                        startBoatMapIfNetwork("2", "bike", "");
                    }
                }

                break;
            case R.id.itemBicycle6:
                if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")) {
                    start3DBicycle("19");
                }else if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")){
                    start3DBicycle("24");
                }else if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")){
                    start3DBicycle("24");
                }
                else{
                    start3DBicycle("11");
                }
                break;
            case R.id.itemBicycle7:
                if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")) {
                    start3DBicycle("20");
                }else if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")){
                    start3DBicycle("25");
                }else if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")){
                    start3DBicycle("25");
                }
                else {
                    start3DBicycle("3");
                }
                break;
            // The boat 3D buttons go through startBoatActivity with codes "4", "5" or "12", which
            // first turns Bluetooth on.
            case R.id.itemBoat1:
                startBoatActivity("4");
                break;
            case R.id.itemBoat2:
                // The name check here uses the "boat-ble" prefix with zyBleProPrefix to choose
                // between BoatBleProActivity and BoatBleActivity; this branch does not call
                // enableBluetooth.
                if(new SportDataDao().isDeviceNameStartingWith("boat-ble",BLEDeviceScanActivity.zyBleProPrefix)) {
                    startActivity(new Intent(getActivity(), BoatBleProActivity.class));
                }else {
                    startActivity(new Intent(getActivity(), BoatBleActivity.class));
                }
                break;
            case R.id.itemBoat5:
                startBoatActivity("5");
                break;
            case R.id.itemBoat3:
                startBoatActivity("12");
                break;
            case R.id.itemBoat4:
                startBoatMapIfNetwork("4", "boat", "");
                break;
            // The treadmill button opens its activity directly, without enabling Bluetooth or
            // checking the device name.
            case R.id.itemStep1:
                startActivity(new Intent(getActivity(), TreadmillMecBleActivity.class));
                break;
            case R.id.itemStep2:
                startBicycle3DActivity("15");
                break;
            case R.id.itemStep3:
                // The step map needs a network connection and uses deviceId "3" with product
                // "treadmill".
                startBoatMapIfNetwork("3", "treadmill", "");
                break;
            case R.id.itemAbdominal:
                startActivity(new Intent(getActivity(), AbdominalBleActivity.class));
                break;
            // This button sits on the stepper-gated card, so it checks the "step-ble" prefix; the
            // Last activity and the regular 3D activity both receive type "13".
            case R.id.itemEllipticalb2:
                enableBluetooth();
                if(new SportDataDao().isDeviceNameStartingWith("step-ble",mode)) {
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DLastActivity.class).putExtra("type", "13"));
                }else{
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", "13"));
                }
                break;
            case R.id.itemEllipticalb3:
                enableBluetooth();
                if(new SportDataDao().isDeviceNameStartingWith("step-ble",mode)) {
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DLastActivity.class).putExtra("type", "26"));
                }else{
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", "26"));
                }
                break;
            // A false "ellipticalb-ble" check selects by elliptical BLE type:
            // "ellipticalb-ble-ele" opens EllipticalbTramissionBleEleActivity,
            // "ellipticalb-ble-TM" and "ellipticalb-ble-ele-zy" open TMTramissionBleActivity, and
            // other types open EllipticabBleActivity. A true check opens
            // EllipticabLastBleActivity.
            case R.id.itemEllipticalb:
                if(!(new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble",mode))) {
                    if(SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele")){
                        startActivity(new Intent(getActivity(), EllipticalbTramissionBleEleActivity.class).putExtra("deviceType","ellipticalb"));
                    }else if(SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-TM")){
                        startActivity(new Intent(getActivity(), TMTramissionBleActivity.class).putExtra("deviceType","ellipticalb"));
                    }else if(SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele-zy")){
                        startActivity(new Intent(getActivity(), TMTramissionBleActivity.class).putExtra("deviceType","ellipticalb"));
                    }
                    else {
                        startActivity(new Intent(getActivity(), EllipticabBleActivity.class));
                    }
                }else {
                    startActivity(new Intent(getActivity(), EllipticabLastBleActivity.class));
                }

                break;
            // The name check comes first, so a true result opens the Last activity with type "9"
            // whatever the stored type. Otherwise "ellipticalb-ble-ele" sends type "16" to
            // BLETramission3DActivity, the TM and ele-zy types send "21" to BLETM3DActivity, and
            // other types send "9".
            case R.id.itemEllipticalb12:
                    enableBluetooth();
                    if (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", mode)) {
                        startActivity(new Intent(getActivity(), BLEBicycleFor3DLastActivity.class).putExtra("type", "9"));
                    } else if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele")) {
                        startActivity(new Intent(getActivity(), BLETramission3DActivity.class).putExtra("type", "16").putExtra("deviceType", "ellipticalb"));
                    } else if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-TM")) {
                        startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", "21").putExtra("deviceType", "ellipticalb"));
                    }else if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele-zy")) {
                        startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", "21").putExtra("deviceType", "ellipticalb"));
                    } else {
                        startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", "9"));
                    }
                break;
            // Same precedence as itemEllipticalb12 with codes "10", "17" and "22".
            case R.id.itemEllipticalb1:
                            enableBluetooth();
                            if (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", mode)) {
                                startActivity(new Intent(getActivity(), BLEBicycleFor3DLastActivity.class).putExtra("type", "10"));
                            } else if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele")) {
                                startActivity(new Intent(getActivity(), BLETramission3DActivity.class).putExtra("type", "17").putExtra("deviceType", "ellipticalb"));
                            } else if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-TM")) {
                                startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", "22").putExtra("deviceType", "ellipticalb"));
                            } else if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele-zy")) {
                                startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", "22").putExtra("deviceType", "ellipticalb"));
                            } else {
                                startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", "10"));
                            }
                break;
            // Same precedence again with codes "14", "19" and "24".
            case R.id.itemEllipticalb13:
                enableBluetooth();
                if (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", mode)) {
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DLastActivity.class).putExtra("type", "14"));
                } else if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele")) {
                    startActivity(new Intent(getActivity(), BLETramission3DActivity.class).putExtra("type", "19").putExtra("deviceType", "ellipticalb"));
                } else if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-TM")) {
                    startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", "24").putExtra("deviceType", "ellipticalb"));
                }else if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele-zy")) {
                    startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", "24").putExtra("deviceType", "ellipticalb"));
                } else {
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", "14"));
                }
                break;
            // This label on the step card is clickable and starts the 3D screen with type "6".
            case R.id.view_pop_image_item_tv1:
                startBicycle3DActivity("6");
                break;
            // On a true "step-ble" check only the tip toast appears; otherwise the map opens with
            // deviceId "6" and product "stepper", provided a network is available.
            case R.id.itemStep6:
                enableBluetooth();
                if(new SportDataDao().isDeviceNameStartingWith("step-ble",mode)){
                    AppUtils.showToastThrottled(getResources().getString(R.string.selfsport_last_device_tip));
                }else{
                    startBoatMapIfNetwork("6", "stepper", "");
                }
                break;
            // Despite its id, this button is on the stepper-gated card and uses the "step-ble"
            // check, sending type "7" to either 3D activity.
            case R.id.itemEllipticalbTMTramission:
                enableBluetooth();
                if(new SportDataDao().isDeviceNameStartingWith("step-ble",mode)) {
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DLastActivity.class).putExtra("type", "7"));
                }
                else{
                    startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", "7"));
                }
                break;
            // The "step-ble" check picks StepperLastBleActivity when true and StepperBleActivity
            // when false.
            case R.id.itemEllipticalbTM:
                if(!(new SportDataDao().isDeviceNameStartingWith("step-ble",mode))) {
                    startActivity(new Intent(getActivity(), StepperBleActivity.class));
                }else{
                    startActivity(new Intent(getActivity(), StepperLastBleActivity.class));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 启动地图
     */
    private void startBoatMap(String deviceId, String productId, String tramission){
        // The tramission string picks the map activity: "ELE" gives BoatMapTramissionBLEActivity,
        // "TM" gives BoatMapTMBLEActivity, and any other value, including "", gives
        // BoatMapBLEActivity. The extras are keyed "deviveId", "productId" and "Tramission", so
        // the receiving activities must read those exact spellings.
        if(tramission.equals("ELE")) {
            startActivity(new Intent(getActivity(), BoatMapTramissionBLEActivity.class).putExtra("deviveId", deviceId).putExtra("productId", productId).putExtra("Tramission",tramission));
        }else if(tramission.equals("TM")) {
            startActivity(new Intent(getActivity(), BoatMapTMBLEActivity.class).putExtra("deviveId", deviceId).putExtra("productId", productId).putExtra("Tramission",tramission));
        }
        else {
            startActivity(new Intent(getActivity(), BoatMapBLEActivity.class).putExtra("deviveId", deviceId).putExtra("productId", productId).putExtra("Tramission",tramission));
        }
    }

    /**
     * Checks connectivity through ApiClient before opening a map. Without a network it shows the
     * no-network toast and returns, so no map activity starts.
     */
    private void startBoatMapIfNetwork(String deviceId, String productId, String tramission) {
        if (!ApiClient.isNetworkAvailable(getActivity())) {
            AppUtils.showToastThrottled(getString(R.string.selfsport_main_no_network));
            return;
        }
        startBoatMap(deviceId, productId, tramission);
    }

    /**
     * 按自行车传动类型启动3D运动界面
     * @param deviceType 运动类型
     */
    private void start3DBicycle(String deviceType) {
        // Bluetooth is switched on first. A true "ble" name check then wins over the stored bike
        // type and opens BLEBicycleFor3DLastActivity. Otherwise "ble-bike-ele" opens
        // BLETramission3DActivity, "ble-bike-TM" and "ble-bike-ele-zy" open BLETM3DActivity with
        // deviceType "bike", and any other type opens BLEBicycleFor3DActivity. Each gets
        // deviceType as its "type" extra.
        enableBluetooth();
        if(new SportDataDao().isDeviceNameStartingWith("ble",mode)) {
            startActivity(new Intent(getActivity(), BLEBicycleFor3DLastActivity.class).putExtra("type", deviceType));
        }else if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele")){
            startActivity(new Intent(getActivity(), BLETramission3DActivity.class).putExtra("type", deviceType).putExtra("deviceType","bike"));
        }else if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-TM")){
            startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", deviceType).putExtra("deviceType","bike"));
        }else if(SettingsStore.getInstance().getBikeBLEType().equals("ble-bike-ele-zy")){
            startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", deviceType).putExtra("deviceType","bike"));
        }
        else {
            startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", deviceType));
        }
    }

    /**
     * Turns Bluetooth on and opens BLEBicycleFor3DActivity with deviceType as its "type" extra;
     * for example, the itemBoat3 button arrives here with "12".
     */
    private void startBoatActivity(String deviceType){
        enableBluetooth();
        if(new SportDataDao().isDeviceNameStartingWith("boat-ble",BLEDeviceScanActivity.zyBleProPrefix)) {
            startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", deviceType));
        }else{
            startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", deviceType));
        }
    }
    /**
     * 启动蓝牙后打开3D运动界面
     * @param deviceType 运动类型
     */
    private void startBicycle3DActivity(String deviceType) {
        // Unlike start3DBicycle, this helper skips the name check and the stored type and always
        // opens BLEBicycleFor3DActivity, for example with "15" from itemStep2.
        enableBluetooth();
        startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", deviceType));
    }

}
