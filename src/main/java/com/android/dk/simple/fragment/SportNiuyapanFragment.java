/*
 * Settings screen for a rotating exercise device: two press-and-hold steppers adjust a repetition
 * count (shown times ten) and a duration in hours (shown as "h:00"), and buttons open a training,
 * scan or help screen. On a press, a touch listener sets a held flag and starts a worker thread.
 * Every 100 ms that thread posts one step to the UI thread until the flag clears or a newer thread
 * replaces it. The UI-thread step methods and the release handler share the count, hours, idle
 * flags and step counters. A quick tap that produced no timed step gets one step on release.
 * Buttons check the stored device address to choose between scanning and training, and save the
 * chosen count or hours to SettingsStore.
 */
package com.android.dk.simple.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.database.SettingsStore;

import com.android.dk.simple.R;
import com.android.dk.simple.last.SmallSportDevice3DActivity;
import com.android.dk.simple.activity.HelpPageActivity;
import com.android.dk.simple.activity.NewsActivity;
import com.android.dk.simple.activity.NiuyaopanBleActivity;
import com.android.dk.simple.ble.BLEDeviceScanActivity;

import app.util.DebugLog;

/**
 * Fragment that owns the stepper state and acts as click listener for every button registered in
 * initViews.
 */
public class SportNiuyapanFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Inflated once and reused across view recreations; see onCreateView.
     */
    private View rootView;
    ImageView reduceCountIcon;
    ImageView reduceHoursIcon;
    ImageView increaseHoursIcon;
    ImageView increaseCountIcon;
    ImageView countButton;
    ImageView timeButton;
    ImageView freeButton;
    TextView countText;
    TextView timeText;
    /**
     * Held flags are set by the touch handlers on the UI thread and polled by the worker threads;
     * each loop ends once its flag turns false.
     */
    boolean increaseCountHeld;
    boolean decreaseCountHeld;
    boolean increaseHoursHeld;
    boolean decreaseHoursHeld;
    /**
     * The latest repeat thread per stepper. A worker keeps running only while it is still the
     * thread stored here, so a new press makes the older one stop at its next check.
     */
    volatile Thread countThread;
    volatile Thread hoursThread;
    CountTouchListener countTouchListener =new CountTouchListener();
    HoursTouchListener hoursTouchListener =new HoursTouchListener();
    /**
     * Both values are clamped to 1..100 by the step methods and the release handler.
     */
    int maxCount=100;
    int minCount=1;
    int maxHours=100;
    int minHours=1;
    int hours=1;
    int count=1;
    /**
     * False while a finger is down. Steps posted after release still refresh the label but no
     * longer change the value.
     */
    boolean countIdle=true;
    boolean hoursIdle=true;
    /**
     * Number of timed steps applied during the current hold; zero on release means the press was a
     * tap.
     */
    int countHoldSteps=0;
    int hoursHoldSteps=0;
    LinearLayout connectLayout;


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    /**
     * Turns on Bluetooth before a training screen opens. If there is no adapter, the user gets a
     * toast and nothing else happens.
     */
    private void enableBluetooth() {
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), R.string.deviceNotSupportBLE, Toast.LENGTH_SHORT).show();
            return;
        }
        // enable() is asked for only when the adapter is off, so an adapter that is already on is
        // left alone.
        if (bluetoothAdapter.isEnabled() == false) {
            bluetoothAdapter.enable();
        }
    }

    /**
     * Binds the views, loads the saved count and hours from SettingsStore into both the labels and
     * the fields, and wires the listeners.
     */
    private void initViews() {
        reduceCountIcon = (ImageView) rootView.findViewById(R.id.iv_reduce1);
        reduceHoursIcon = (ImageView) rootView.findViewById(R.id.iv_reduce2);
        increaseHoursIcon = (ImageView) rootView.findViewById(R.id.iv_add2);
        increaseCountIcon = (ImageView) rootView.findViewById(R.id.iv_add1);
        countButton = (ImageView) rootView.findViewById(R.id.ib1);
        timeButton = (ImageView) rootView.findViewById(R.id.ib2);
        freeButton = (ImageView) rootView.findViewById(R.id.ib3);
        countText = (TextView) rootView.findViewById(R.id.tv_count);
        timeText =(TextView)rootView.findViewById(R.id.tv_time);
        countButton.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        freeButton.setOnClickListener(this);
        // The count label is the stored count times ten; for example, a stored 5 shows "50".
        countText.setText(String.valueOf(SettingsStore.getInstance().getNiuyaopanCount()*10));
        timeText.setText(String.valueOf(SettingsStore.getInstance().getNiuyaopanTime())+":00");
        count=SettingsStore.getInstance().getNiuyaopanCount();
        hours=SettingsStore.getInstance().getNiuyaopanTime();
        // Add and reduce share one listener per stepper, which tells them apart by view id.
        increaseCountIcon.setOnTouchListener(countTouchListener);
        reduceCountIcon.setOnTouchListener(countTouchListener);
        increaseHoursIcon.setOnTouchListener(hoursTouchListener);
        reduceHoursIcon.setOnTouchListener(hoursTouchListener);

        rootView.findViewById(R.id.iv_config_time).setOnClickListener(this);
        rootView.findViewById(R.id.tv_more).setOnClickListener(this);
        rootView.findViewById(R.id.iv_config).setOnClickListener(this);
        rootView.findViewById(R.id.iv_config_count).setOnClickListener(this);
        rootView.findViewById(R.id.iv_nyp_picture1_img).setOnClickListener(this);
        rootView.findViewById(R.id.iv_nyp_picture2_img).setOnClickListener(this);
        rootView.findViewById(R.id.iv_nyp_picture3_img).setOnClickListener(this);
        connectLayout =(LinearLayout)rootView.findViewById(R.id.ll_connect);
        connectLayout.setOnClickListener(this);
        // The connect banner shows only when no device address is stored; onResume repeats this
        // check.
        if (!SettingsStore.getInstance().getNiuyaopanBLEAdress().equals("")){
            connectLayout.setVisibility(View.GONE);
        }else
            connectLayout.setVisibility(View.VISIBLE);

    }


    /**
     * Repeats a one-hour decrease every 100 ms while the reduce-hours icon is held. Each tick
     * posts decreaseHours to the UI thread, because the fields and views are touched there.
     */
    class DecreaseHoursThread extends Thread{
        @Override
        public void run() {
            // The loop runs while the button is held and this is still the current hours thread.
            while (decreaseHoursHeld && hoursThread == this){
                try {
                    Thread.sleep(100);
                    Activity activity = getActivity();
                    // Stops once the fragment is detached (no activity) or a newer press has
                    // replaced this thread.
                    if (activity == null || hoursThread != this) break;
                    DebugLog.log("开始发送");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            decreaseHours();
                        }
                    });
                } catch (InterruptedException e) {
                    // An interrupt does not end the loop; only the flag or thread checks do.
                    e.printStackTrace();
                }
                super.run();
            }
        }
    }

    /**
     * Same repeat loop as DecreaseHoursThread, but it calls decreaseCount and is tied to
     * countThread.
     */
    class DecreaseCountThread extends Thread{
        @Override
        public void run() {
            while (decreaseCountHeld && countThread == this){
                try {
                    Thread.sleep(100);
                    Activity activity = getActivity();
                    if (activity == null || countThread != this) break;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            decreaseCount();
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                super.run();
            }
        }
    }

    /**
     * Repeat loop for the add-count icon, tied to countThread.
     */
    class IncreaseCountThread extends Thread{
        @Override
        public void run() {
            while (increaseCountHeld && countThread == this){
                try {
                    Thread.sleep(100);
                    Activity activity = getActivity();
                    if (activity == null || countThread != this) break;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            increaseCount();
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                super.run();
            }
        }
    }

    /**
     * Repeat loop for the add-hours icon, tied to hoursThread.
     */
    class IncreaseHoursThread extends Thread{
        @Override
        public void run() {
            while (increaseHoursHeld && hoursThread == this){
                try {
                    Thread.sleep(100);
                    Activity activity = getActivity();
                    if (activity == null || hoursThread != this) break;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            increaseHours();
                        }
                    });

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                super.run();
            }
        }
    }



    /**
     * Maps the two count icons to tags and forwards every motion action to onCountTouch.
     */
    class CountTouchListener implements ImageView.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The pulse runs on every event, including each move while held.
            animateClick(v);
            switch (v.getId()){
                case R.id.iv_add1:
                    onCountTouch("iv_add1",event.getAction());
                    break;
                case R.id.iv_reduce1:
                    onCountTouch("iv_reduce1",event.getAction());
                    break;

            }
            // Returning true consumes the gesture, so the view keeps receiving MOVE and the final
            // UP or CANCEL that stop the repeat.
            return true;
        }
    }

    class HoursTouchListener implements ImageView.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            animateClick(v);
            switch (v.getId()){
                case R.id.iv_add2:
                    onHoursTouch("iv_add2",event.getAction());
                    break;
                case R.id.iv_reduce2:
                    onHoursTouch("iv_reduce2",event.getAction());
                    break;
            }
            return true;
        }
    }

    /**
     * Drives the hours stepper from raw touch actions. DOWN starts the repeat thread, MOVE
     * re-asserts the held flag, and UP or CANCEL ends the hold.
     */
    private void onHoursTouch(String tag,int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Both flags are cleared first, so only the direction just pressed stays set.
                hoursIdle =false;
                increaseHoursHeld =false;
                decreaseHoursHeld=false;
                if (tag.equals("iv_add2")){
                    increaseHoursHeld =true;
                    hoursThread = new IncreaseHoursThread();
                    hoursThread.start();
                }else if (tag.equals("iv_reduce2")){
                    decreaseHoursHeld=true;
                    hoursThread = new DecreaseHoursThread();
                    hoursThread.start();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (tag.equals("iv_reduce2")){
                    decreaseHoursHeld=true;
                }else if (tag.equals("iv_add2")){
                    increaseHoursHeld =true;
                }
                break;
            // Cancel is handled like a release, so an interrupted gesture still ends the repeat.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // If no timed step ran (release before the first 100 ms tick), one step is applied
                // here. For example, tapping add at hours 4 gives 5, and tapping reduce at hours 1
                // gives 0 > 1, which is false, so it stays at minHours 1.
                if (decreaseHoursHeld==true) {
                    //松开的时候，最后也要走一遍这个系数
                    if (hoursHoldSteps == 0) {
                        hours = hours - 1 > minHours ? hours - 1 : minHours;
                    }
                }else if (increaseHoursHeld==true){
                    if (hoursHoldSteps==0) {
                        hours = hours + 1 < maxHours ? hours + 1 : maxHours;
                    }
                }
                // Clearing the flags lets the worker exit at its next loop check. Resetting the
                // counter makes the next press count as a tap until a tick lands.
                hoursHoldSteps=0;
                hoursIdle =true;
                increaseHoursHeld =false;
                decreaseHoursHeld=false;
                break;
        }
    }

    /**
     * Count counterpart of onHoursTouch, driven by the add and reduce count icons.
     */
    private void onCountTouch(String tag,int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                countIdle=false;
                increaseCountHeld =false;
                decreaseCountHeld=false;
                if (tag.equals("iv_add1")){
                    increaseCountHeld =true;
                    countThread = new IncreaseCountThread();
                    countThread.start();
                }else if (tag.equals("iv_reduce1")){
                    decreaseCountHeld=true;
                    countThread = new DecreaseCountThread();
                    countThread.start();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (tag.equals("iv_reduce1")){
                    decreaseCountHeld=true;
                }else if (tag.equals("iv_add1")){
                    increaseCountHeld =true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL://比如来了一个电话
                if (decreaseCountHeld==true) {
                    //松开的时候，最后也要走一遍这个系数
                    if (countHoldSteps == 0) {
                        // The floor is a literal 1, the same value as minCount. For example,
                        // tapping add at 100 gives 101 < 100, which is false, so the count stays
                        // at maxCount 100.
                        count = count - 1 > 1 ? count - 1 : 1;
                    }
                }else if (increaseCountHeld==true){
                    if (countHoldSteps==0) {
                        count = count + 1 < maxCount ? count + 1 : maxCount;
                    }
                }

                countHoldSteps=0;
                countIdle=true;
                increaseCountHeld =false;
                decreaseCountHeld=false;
                break;
        }
    }

    /**
     * Inflates the layout only on the first call and reuses it afterward, so the view fields bound
     * in initViews stay tied to the same hierarchy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sport_niuyaopan, container, false);
        }
        // A reused view may still be attached to an old container and must be detached before it
        // is returned, or adding it again would fail.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }


    /**
     * Brief pulse: scales the view from 1.0 to 1.1 around its center over 100 ms, then returns to
     * normal size because fillAfter is false.
     */
    private void animateClick(View view) {
        if (view == null) {
            return;
        }

        ScaleAnimation tagAnim = new ScaleAnimation(1, 1.1F, 1, 1.1F, ScaleAnimation.RELATIVE_TO_SELF,
                0.5F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
        tagAnim.setDuration(100);
        tagAnim.setRepeatCount(0);
        tagAnim.setInterpolator(new LinearInterpolator());
        tagAnim.setFillAfter(false);
        view.startAnimation(tagAnim);
    }

    /**
     * Runs on the UI thread for each timed tick. At or below the lower bound it only refreshes the
     * label. Otherwise, while a finger is down, it steps once and records the step so release adds
     * no extra step.
     */
    private void decreaseHours() {
        if (hours<=minCount){
            timeText.setText(hours+":00");
            return;
        }
        // After release a late tick may still arrive; the idle check keeps it from changing the
        // value.
        if (!hoursIdle){
            hours-=1;
            hoursHoldSteps+=1;
        }

        timeText.setText(hours+":00");
    }

    /**
     * Count step down, shown times ten; for example, going from 3 to 2 shows "20".
     */
    private void decreaseCount() {
        if (count<=minCount){
            countText.setText(String.valueOf(count*10));
            return;
        }
        if (!countIdle){
            count-=1;
            countHoldSteps+=1;
        }

        countText.setText(String.valueOf(count*10));
    }

    /**
     * Hours step up with a ceiling of maxHours; for example, holding add for about 350 ms from 1
     * applies three ticks and shows "4:00".
     */
    private void increaseHours() {
       if (hours>=maxHours){
            timeText.setText(hours+":00");
            return;
        }
        if (!hoursIdle){
           hours+=1;
           hoursHoldSteps+=1;
        }

        timeText.setText(hours+":00");
    }

    /**
     * Count step up, stopping at maxCount 100, which shows "1000".
     */
    private void increaseCount() {
        if (count>=maxCount){
            countText.setText(String.valueOf(count*10));
            return;
        }
        if (!countIdle){
            count+=1;
            countHoldSteps+=1;
        }
        countText.setText(String.valueOf(count*10));
    }

    /**
     * Turns on Bluetooth, then opens the 3D device screen with the given type code and this device
     * kind.
     */
    private void openBicycleActivity(String leve){
        enableBluetooth();
        startActivity(new Intent(getActivity(), SmallSportDevice3DActivity.class).putExtra("type",leve).putExtra("deviceType","niuyaopan"));
    }

    /**
     * Routes taps. When the stored device address is empty, each device-related button opens the
     * device scan instead of training.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_more:
                startActivity(new Intent(getActivity(), NewsActivity.class).putExtra("type","2").putExtra("title",getResources().getString(R.string.rehabilitation)));
                break;
            case R.id.ib1:
                //连接蓝牙开始训练
                animateClick(v);
                if (SettingsStore.getInstance().getNiuyaopanBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "niuyaopan"));
                } else {
                    startActivity(new Intent(getActivity(), NiuyaopanBleActivity.class).putExtra("type", "count"));
                }
                // The current count is saved whether the scan or the training screen was opened.
                // The time button saves hours the same way.
                SettingsStore.getInstance().setNiuyaopanCount(count);
                break;
            case R.id.ib2:
                animateClick(v);
                if (SettingsStore.getInstance().getNiuyaopanBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "niuyaopan"));
                } else {
                    startActivity(new Intent(getActivity(), NiuyaopanBleActivity.class).putExtra("type", "time"));
                }
                SettingsStore.getInstance().setNiuyaopanTime(hours);
                break;
            // Free mode opens the training screen without saving count or hours.
            case R.id.ib3:
                animateClick(v);
                if (SettingsStore.getInstance().getNiuyaopanBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "niuyaopan"));
                } else {
                    startActivity(new Intent(getActivity(), NiuyaopanBleActivity.class).putExtra("type", "free"));
                }
                break;
            case R.id.tv_connect:
                if (SettingsStore.getInstance().getNiuyaopanBLEAdress().equals(""))
                    //跳去连接设备
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type","niuyaopan"));

                else {
                    startActivity(new Intent(getActivity(), NiuyaopanBleActivity.class));
                }
                break;
            // With a device address stored, the two config icons open the 3D screen, and only the
            // type code passed differs.
            case R.id.iv_config:
                if (SettingsStore.getInstance().getNiuyaopanBLEAdress().equals(""))
                    //跳去连接设备
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type","niuyaopan"));
                else
                {
                    openBicycleActivity("28");
                }
                break;
            case R.id.iv_config_count:
                if (SettingsStore.getInstance().getNiuyaopanBLEAdress().equals(""))
                    //跳去连接设备
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type","niuyaopan"));
                else
                {
                    openBicycleActivity("29");
                }
                break;
            // The three picture tiles open the help page with the same title and different article
            // addresses.
            case R.id.iv_nyp_picture1_img:
                startActivity(new Intent(getActivity(), HelpPageActivity.class)
                        .putExtra("title",getResources().getString(R.string.rehabilitation))
                        .putExtra("url","https://api.vendor.example/fitness_article/fitness_cut_wight_8.html"));
                break;
            case R.id.iv_nyp_picture2_img:
                startActivity(new Intent(getActivity(), HelpPageActivity.class)
                        .putExtra("title",getResources().getString(R.string.rehabilitation))
                        .putExtra("url","https://api.vendor.example/fitness_article/fitness_cut_wight_7.html"));
                break;
            case R.id.iv_nyp_picture3_img:
                startActivity(new Intent(getActivity(), HelpPageActivity.class)
                        .putExtra("title",getResources().getString(R.string.rehabilitation))
                        .putExtra("url","https://api.vendor.example/fitness_article/fitness_cut_wight_6.html"));
                break;
            // The banner always starts a new scan, even if an address is already stored.
            case R.id.ll_connect:
                startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type","niuyaopan"));
                break;

        }
    }

    /**
     * Re-checks the stored address on return, for example after a scan screen saved one, so the
     * connect banner hides or shows to match.
     */
    @Override
    public void onResume() {
        super.onResume();
        // rootView is null only before the first onCreateView, and connectLayout is bound only
        // after the view exists.
        if (rootView!=null) {
            if (SettingsStore.getInstance().getNiuyaopanBLEAdress().equals("")) {
                connectLayout.setVisibility(View.VISIBLE);
            } else connectLayout.setVisibility(View.GONE);
        }
    }
}
