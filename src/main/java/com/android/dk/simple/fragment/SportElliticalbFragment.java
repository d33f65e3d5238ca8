/*
 * Fragment for an elliptical trainer that turns each button tap into a launch of the activity that
 * fits the saved Bluetooth device. Every device button first checks the address stored in
 * SettingsStore and opens BLEDeviceScanActivity when it is empty. Otherwise it picks a target by
 * checking the saved device name against a series of prefixes through SportDataDao, then the
 * device type saved in SettingsStore, and falls back to a default activity. onCreateView must run
 * before onActivityCreated, whose initViews call reads rootView and sets loginPanel; onResume
 * later shows or hides that panel as the stored address changes.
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

import com.android.dk.simple.activity.BLEBicycleFor3DActivity;
import com.android.dk.simple.activity.BLEBicycleFor3DLastActivity;
import com.android.dk.simple.activity.BLETM3DActivity;
import com.android.dk.simple.activity.BLETramission3DActivity;
import com.android.dk.simple.activity.EllipticabBleActivity;
import com.android.dk.simple.activity.EllipticabLastBleActivity;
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
import com.android.dk.simple.last.SportTramissionBle3DActivity;
import com.android.dk.simple.last.SportTramissionBleActivity;

import app.database.SportDataDao;
import app.database.SettingsStore;

import app.util.AppUtils;

public class SportElliticalbFragment
  extends BaseFragment
  implements View.OnClickListener
{
  private static SportElliticalbFragment instance = new SportElliticalbFragment();
  private View rootView;
  final String smartDeviceName = "SMART";
  LinearLayout loginPanel;
  /**
   * Name prefixes passed to SportDataDao.isDeviceNameStartingWith in onClick; knobS is used for
   * matches, knobS1 and knobS2 for games.
   */
  public String knobS = "Knob-S";
  public String knobS1 = "Knob-S1";
  public String knobS2 = "Knob-S2";
  public String knobS3 = "Knob-S3";
  public String knobS4 = "Knob-S4";
  /**
   * Prefix that sends a device to the heart activities in every device branch of onClick.
   */
  public String zyHeartPrefix = "ZY-HEART-";
  
  /**
   * Asks the system to turn Bluetooth on before a 3D page opens. A null adapter gets a toast and
   * no further action. When the adapter is already on, nothing is done. The loop body returns on
   * its first pass, so it works as a single check.
   */
  private void enableBluetooth()
  {
    BluetoothAdapter bluetoothAdapter = ((BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    if (bluetoothAdapter == null) {
      Toast.makeText(getActivity(), 2131492941, Toast.LENGTH_SHORT).show();
      return;
    }
    while (bluetoothAdapter.isEnabled()) {
      return;
    }
    // enable() only starts switching the adapter on, so callers go on to start their activity
    // without waiting for it.
    bluetoothAdapter.enable();
  }
  
  /**
   * Registers this fragment as the click listener for the ten buttons whose ids are the cases in
   * onClick. It also caches loginPanel, which onResume needs.
   */
  private void initViews()
  {
    this.rootView.findViewById(2131231558).setOnClickListener(this);
    this.rootView.findViewById(2131231093).setOnClickListener(this);
    this.rootView.findViewById(2131231559).setOnClickListener(this);
    this.rootView.findViewById(2131231096).setOnClickListener(this);
    this.rootView.findViewById(2131231094).setOnClickListener(this);
    this.rootView.findViewById(2131231095).setOnClickListener(this);
    this.rootView.findViewById(2131231164).setOnClickListener(this);
    this.rootView.findViewById(2131231274).setOnClickListener(this);
    this.rootView.findViewById(2131231275).setOnClickListener(this);
    this.rootView.findViewById(2131231276).setOnClickListener(this);
    // loginPanel must be assigned here before onResume reads it, and that holds because
    // onActivityCreated runs before onResume.
    this.loginPanel = ((LinearLayout)this.rootView.findViewById(2131231072));
    this.loginPanel.setOnClickListener(this);
    // The connect panel is only shown while no device address is stored
    if (!SettingsStore.getInstance().getEllipticableBleAdress().equals("")) {
      this.loginPanel.setVisibility(View.GONE);
    } else {
      this.loginPanel.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Shared 3D launcher for devices that match the sport0 or knobS1 prefixes. Its callers pass "1",
   * "3" or "5" depending on the button, and every launch is tagged with deviceType "ellipticalb".
   */
  private void startSportTramission3D(String type)
  {
    enableBluetooth();
    startActivity(new Intent(getActivity(), SportTramissionBle3DActivity.class).putExtra("type", type).putExtra("deviceType", "ellipticalb"));
  }
  
  /**
   * Same as startSportTramission3D, but for devices whose names start with zyHeartPrefix. It opens
   * HeartBle3DActivity with the caller's type code.
   */
  private void startHeartBle3D(String type)
  {
    enableBluetooth();
    startActivity(new Intent(getActivity(), HeartBle3DActivity.class).putExtra("type", type).putExtra("deviceType", "ellipticalb"));
  }
  
  /**
   * Views are wired here rather than in onCreateView. By this point onCreateView has set rootView,
   * which initViews dereferences.
   */
  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    initViews();
  }
  
  /**
   * Each device case checks its conditions in a fixed order and stops at the first match.
   * Reordering the checks changes which activity a device reaches. Every name check builds a new
   * SportDataDao and queries the stored "ellipticalb-ble" record. Ids without a case fall to
   * default and do nothing.
   */
  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
    // The panel only opens the scanner while no address is stored. With an address it does
    // nothing, and initViews and onResume hide it then anyway.
    case 2131231072: 
      if (SettingsStore.getInstance().getEllipticableBleAdress().equals("")) {
        startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "ellipticalb-ble"));
      }
      return;
    // Games
    case 2131231093: 
      if (SettingsStore.getInstance().getEllipticableBleAdress().equals(""))
      {
        startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "ellipticalb-ble"));
        return;
      }
      // The games below need a network connection. Without one, a throttled toast is shown and no
      // activity starts.
      if (!ApiClient.isNetworkAvailable(getActivity()))
      {
        AppUtils.showToastThrottled(getString(2131492865));
        return;
      }
      // The game screen's deviceTypeID depends on the prefix group. knobS1 or knobS2 give "303",
      // the knobS3 and knobS5 scan prefixes give "301", sport01 or sport02 give "302", and sport05
      // gives "300". For example, a saved name starting with "Knob-S2" opens
      // GameKnodTramissionActivity with "303".
      if ((new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", this.knobS1)) || (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", this.knobS2)))
      {
        startActivity(new Intent(getActivity(), GameKnodTramissionActivity.class).putExtra("gameType", "Ellipticalb").putExtra("deviveId", "7").putExtra("deviceTypeID", "303"));
        return;
      }
      if ((new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", BLEDeviceScanActivity.knobS3Prefix)) || (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", BLEDeviceScanActivity.knobS5Prefix)))
      {
        startActivity(new Intent(getActivity(), GameKnodTramissionActivity.class).putExtra("gameType", "Ellipticalb").putExtra("deviveId", "7").putExtra("deviceTypeID", "301"));
        return;
      }
      if ((new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", BLEDeviceScanActivity.sport01Prefix)) || (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", BLEDeviceScanActivity.sport02Prefix)))
      {
        startActivity(new Intent(getActivity(), GameKnodTramissionActivity.class).putExtra("gameType", "Ellipticalb").putExtra("deviveId", "7").putExtra("deviceTypeID", "302"));
        return;
      }
      if (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", BLEDeviceScanActivity.sport05Prefix))
      {
        startActivity(new Intent(getActivity(), GameKnodTramissionActivity.class).putExtra("gameType", "Ellipticalb").putExtra("deviveId", "7").putExtra("deviceTypeID", "300"));
        return;
      }
      // Heart devices get their own game activity, with deviceTypeID "300".
      if (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", this.zyHeartPrefix))
      {
        startActivity(new Intent(getActivity(), GameHeartActivity.class).putExtra("gameType", "Ellipticalb").putExtra("deviveId", "7").putExtra("deviceTypeID", "300"));
        return;
      }
      // SMART devices and the three elliptical BLE types get a message instead of a game. The final
      // GameSmartActivity launch only runs when none of them match.
      if (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", "SMART"))
      {
        AppUtils.showToastThrottled(getString(2131493270));
        return;
      }
      if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele"))
      {
        AppUtils.showToastThrottled(getString(2131493270));
        return;
      }
      if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-TM"))
      {
        AppUtils.showToastThrottled(getString(2131493270));
        return;
      }
      if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele-zy"))
      {
        AppUtils.showToastThrottled(getString(2131493270));
        return;
      }
      // This is reached only when no prefix matched and the stored type is none of the three
      // listed above.
      startActivity(new Intent(getActivity(), GameSmartActivity.class).putExtra("gameType", "Ellipticalb").putExtra("deviveId", "7").putExtra("deviceTypeID", "300"));
      return;
    // Opens the 3D page for this button. The type codes are "14" for SMART and for the fallback,
    // "3" for heart and sport devices, "19" for the "ellipticalb-ble-ele" type, and "24" for both
    // the "-TM" and "-ele-zy" types.
    case 2131231094: 
      if (SettingsStore.getInstance().getEllipticableBleAdress().equals(""))
      {
        startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "ellipticalb-ble"));
        return;
      }
      // Bluetooth is requested once before branching, so every launch below gets it. The two
      // helper methods request it again, which returns early when the adapter is already on.
      enableBluetooth();
      if (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", "SMART"))
      {
        startActivity(new Intent(getActivity(), BLEBicycleFor3DLastActivity.class).putExtra("type", "14"));
        return;
      }
      if (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", this.zyHeartPrefix))
      {
        startHeartBle3D("3");
        return;
      }
      if ((new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", BLEDeviceScanActivity.sport0Prefix)) || (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", BLEDeviceScanActivity.knobS1Prefix)))
      {
        startSportTramission3D("3");
        return;
      }
      if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele"))
      {
        startActivity(new Intent(getActivity(), BLETramission3DActivity.class).putExtra("type", "19").putExtra("deviceType", "ellipticalb"));
        return;
      }
      // The "-TM" and "-ele-zy" types reach the same BLETM3DActivity with the same type code. They
      // are checked separately but handled the same way.
      if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-TM"))
      {
        startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", "24").putExtra("deviceType", "ellipticalb"));
        return;
      }
      if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele-zy"))
      {
        startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", "24").putExtra("deviceType", "ellipticalb"));
        return;
      }
      // SMART devices and this fallback send the same type "14" to different activities: the
      // "Last" variant for SMART, the plain one otherwise.
      startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", "14"));
      return;
    // Online matches
    case 2131231095: 
      if (SettingsStore.getInstance().getEllipticableBleAdress().equals(""))
      {
        startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "ellipticalb-ble"));
        return;
      }
      // Matches need a network connection. Unlike games, matches give no special handling to the
      // knobS1, knobS2, sport01, sport02 or stored-type devices.
      if (!ApiClient.isNetworkAvailable(getActivity()))
      {
        AppUtils.showToastThrottled(getString(2131492865));
        return;
      }
      // Heart devices are checked first, so a name matching both zyHeartPrefix and knobS opens the
      // heart match page.
      if (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", this.zyHeartPrefix))
      {
        startActivity(new Intent(getActivity(), SaishiHeartActivity.class).putExtra("gameType", "Ellipticalb").putExtra("deviveId", "7").putExtra("deviceTypeID", "300").putExtra("url", "https://apis.fitness.example/match_app_web/#/pages/index/index"));
        return;
      }
      if ((new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", this.knobS)) || (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", BLEDeviceScanActivity.sport0Prefix)))
      {
        startActivity(new Intent(getActivity(), SaishiKnobActivity.class).putExtra("gameType", "Ellipticalb").putExtra("deviveId", "7").putExtra("deviceTypeID", "300").putExtra("url", "https://apis.fitness.example/match_app_web/#/pages/index/index"));
        return;
      }
      // Fallback for every remaining device, including SMART names and all stored types.
      startActivity(new Intent(getActivity(), SaishiSmartActivity.class).putExtra("gameType", "Ellipticalb").putExtra("deviveId", "7").putExtra("deviceTypeID", "300").putExtra("url", "https://apis.fitness.example/match_app_web/#/pages/index/index"));
      return;
    // Follows the same order as the other 3D buttons but with its own codes. SMART and the
    // fallback use "10", heart and sport devices use "5", "ellipticalb-ble-ele" uses "17", and the
    // "-TM" and "-ele-zy" types use "22".
    case 2131231096: 
      if (SettingsStore.getInstance().getEllipticableBleAdress().equals(""))
      {
        startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "ellipticalb-ble"));
        return;
      }
      enableBluetooth();
      if (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", "SMART"))
      {
        startActivity(new Intent(getActivity(), BLEBicycleFor3DLastActivity.class).putExtra("type", "10"));
        return;
      }
      if (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", this.zyHeartPrefix))
      {
        startHeartBle3D("5");
        return;
      }
      if ((new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", BLEDeviceScanActivity.sport0Prefix)) || (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", BLEDeviceScanActivity.knobS1Prefix)))
      {
        startSportTramission3D("5");
        return;
      }
      if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele"))
      {
        startActivity(new Intent(getActivity(), BLETramission3DActivity.class).putExtra("type", "17").putExtra("deviceType", "ellipticalb"));
        return;
      }
      if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-TM"))
      {
        startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", "22").putExtra("deviceType", "ellipticalb"));
        return;
      }
      if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele-zy"))
      {
        startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", "22").putExtra("deviceType", "ellipticalb"));
        return;
      }
      startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", "10"));
      return;
    // Opens the news list with type "1" and a title from resources. It needs no stored device.
    case 2131231164: 
      startActivity(new Intent(getActivity(), NewsActivity.class).putExtra("type", "1").putExtra("title", getResources().getString(2131493524)));
      return;
    // The three article buttons share one title string and differ only in the url extra passed to
    // HelpPageActivity.
    case 2131231274: 
      startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra("title", getResources().getString(2131493524)).putExtra("url", "https://apis.fitness.example/fitness_article/article1.html"));
      return;
    case 2131231275: 
      startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra("title", getResources().getString(2131493524)).putExtra("url", "https://apis.fitness.example/fitness_article/article2.html"));
      return;
    case 2131231276: 
      startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra("title", getResources().getString(2131493524)).putExtra("url", "https://apis.fitness.example/fitness_article/article4.html"));
      return;
    // Device control page for the connected device type
    case 2131231558: 
      // Unlike the 3D buttons, this one does not call enableBluetooth before launching.
      if (SettingsStore.getInstance().getEllipticableBleAdress().equals(""))
      {
        startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "ellipticalb-ble"));
        return;
      }
      // The sport0 and knobS1 prefixes are checked before the heart and SMART prefixes here, which
      // is a different order from the 3D buttons. A name matching more than one prefix therefore
      // reaches the sport control page.
      if ((new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", BLEDeviceScanActivity.sport0Prefix)) || (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", BLEDeviceScanActivity.knobS1Prefix)))
      {
        startActivity(new Intent(getActivity(), SportTramissionBleActivity.class).putExtra("deviceType", "ellipticalb"));
        return;
      }
      if (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", this.zyHeartPrefix))
      {
        startActivity(new Intent(getActivity(), HeartBleActivity.class).putExtra("deviceType", "ellipticalb"));
        return;
      }
      if (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", "SMART"))
      {
        // The SMART page and the fallback EllipticabBleActivity receive no deviceType extra,
        // unlike the other control pages.
        startActivity(new Intent(getActivity(), EllipticabLastBleActivity.class));
        return;
      }
      if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele"))
      {
        startActivity(new Intent(getActivity(), EllipticalbTramissionBleEleActivity.class).putExtra("deviceType", "ellipticalb"));
        return;
      }
      if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-TM"))
      {
        startActivity(new Intent(getActivity(), TMTramissionBleActivity.class).putExtra("deviceType", "ellipticalb"));
        return;
      }
      if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele-zy"))
      {
        startActivity(new Intent(getActivity(), TMTramissionBleActivity.class).putExtra("deviceType", "ellipticalb"));
        return;
      }
      startActivity(new Intent(getActivity(), EllipticabBleActivity.class));
      return;
    // Another 3D button with the same decision order. SMART and the fallback use "9", heart and
    // sport devices use "1", "ellipticalb-ble-ele" uses "16", and the "-TM" and "-ele-zy" types
    // use "21".
    case 2131231559: 
      if (SettingsStore.getInstance().getEllipticableBleAdress().equals(""))
      {
        startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "ellipticalb-ble"));
        return;
      }
      enableBluetooth();
      if (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", "SMART"))
      {
        startActivity(new Intent(getActivity(), BLEBicycleFor3DLastActivity.class).putExtra("type", "9"));
        return;
      }
      if (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", this.zyHeartPrefix))
      {
        startHeartBle3D("1");
        return;
      }
      if ((new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", BLEDeviceScanActivity.sport0Prefix)) || (new SportDataDao().isDeviceNameStartingWith("ellipticalb-ble", BLEDeviceScanActivity.knobS1Prefix)))
      {
        startSportTramission3D("1");
        return;
      }
      if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele"))
      {
        startActivity(new Intent(getActivity(), BLETramission3DActivity.class).putExtra("type", "16").putExtra("deviceType", "ellipticalb"));
        return;
      }
      if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-TM"))
      {
        startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", "21").putExtra("deviceType", "ellipticalb"));
        return;
      }
      if (SettingsStore.getInstance().getEllipticableBleType().equals("ellipticalb-ble-ele-zy"))
      {
        startActivity(new Intent(getActivity(), BLETM3DActivity.class).putExtra("type", "21").putExtra("deviceType", "ellipticalb"));
        return;
      }
      startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", "9"));
      return;
    default: 
      return;
    }
  }
  
  /**
   * Inflates the layout only once and reuses it when the fragment's view is created again.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    if (this.rootView == null) {
      this.rootView = inflater.inflate(2131361929, container, false);
    }
    // An Android View can have only one parent. Detaching the cached view from its old container
    // is what lets the new container add it without an IllegalStateException.
    ViewGroup parent = (ViewGroup)this.rootView.getParent();
    if (parent != null) {
      parent.removeView(this.rootView);
    }
    return this.rootView;
  }
  
  /**
   * rootView is not cleared here, so the next onCreateView returns the same inflated view with its
   * listeners already attached.
   */
  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
  }
  
  /**
   * Runs on every return to this fragment, so the panel reflects an address saved or cleared while
   * another screen was in front, such as after a scan.
   */
  @Override
  public void onResume()
  {
    super.onResume();
    // The rootView check keeps this code from running before a view has been created. Once
    // rootView exists, onActivityCreated has already run initViews and set loginPanel.
    if (this.rootView != null)
    {
      if (SettingsStore.getInstance().getEllipticableBleAdress().equals("")) {
        this.loginPanel.setVisibility(View.VISIBLE);
      } else {
        this.loginPanel.setVisibility(View.GONE);
      }
    }
  }
}
