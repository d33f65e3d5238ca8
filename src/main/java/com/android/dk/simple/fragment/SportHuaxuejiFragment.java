/*
 * Shows two steppers, a count displayed as the stored step times 50 and a time displayed as
 * "N:00", both loaded from SettingsStore, and starts workout, news and help screens. Touches on
 * the plus and minus buttons go to handleCountTouch or handleTimeTouch. These set direction flags
 * and start a hold thread that, every 100 ms, posts increaseX or decreaseX to the UI thread. On
 * release the flags are cleared, and a press that produced no tick moves the value by one. Start
 * buttons save the values and open a device-scanning screen when no device address is stored,
 * otherwise the device screen. onCreateView must run before onActivityCreated, because initViews
 * reads rootView.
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
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.database.SettingsStore;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.BLEBicycleFor3DActivity;
import com.android.dk.simple.activity.HelpPageActivity;
import com.android.dk.simple.activity.HulaBleActivity;
import com.android.dk.simple.activity.NewsActivity;
import com.android.dk.simple.ble.BLEDeviceScanActivity;

import app.util.DebugLog;

public class SportHuaxuejiFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Kept across onCreateView calls, so later calls return the same view and its widget state
     * instead of inflating a new one.
     */
    private View rootView;
LinearLayout bleHintLayout;
    ImageView reduceButton1, reduceButton2, addButton2, addButton1, countButton, timeButton, freeButton;
    TextView countText, timeText;

    /**
     * Direction flags: set on ACTION_DOWN and ACTION_MOVE, cleared on ACTION_UP and ACTION_CANCEL,
     * and read by the hold threads as their loop condition, so clearing one ends the matching
     * thread after its current sleep.
     */
    boolean increasingCount;
    boolean decreasingCount;
    boolean increasingTime;
    boolean decreasingTime;

    /** Latest hold thread per stepper; a thread that is no longer the latest stops at its next tick. */
    volatile Thread countHoldThread;
    volatile Thread timeHoldThread;

    CountTouchListener countTouchListener = new CountTouchListener();
    TimeTouchListener timeTouchListener = new TimeTouchListener();

    /**
     * Values are stored in steps, not displayed units: time 3 shows "3:00".
     */
    int timeValue = 1;
    /**
     * A count of 3 shows "150", because every display path multiplies by 50.
     */
    int countValue = 1;

    /**
     * Inclusive bounds that the tick methods and the release step clamp to.
     */
    int maxCount = 100;
    int minCount = 1;
    int maxTime = 100;
    int minTime = 1;

    /**
     * While true, a tick that reaches the UI thread only refreshes the text, so a tick posted just
     * before release cannot move the value afterwards.
     */
    boolean countReleased = true;
    boolean timeReleased = true;

    /**
     * Ticks that changed the value during the current press. For example, a 350 ms hold gives
     * about 3 ticks, so release adds no extra step; a quick tap gives 0, so release applies
     * exactly one step.
     */
    int countChangedWhileHeld = 0;
    int timeChangedWhileHeld = 0;




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate only once; returning to this fragment reuses the earlier hierarchy.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.leftmenu_shuangzhuhulaquan_fragment_layout, container, false);
        }
        //复用的rootView若已有父布局, 先从中移除
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (null != parent) {
            parent.removeView(rootView);
        }
        return rootView;

    }




    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so rootView is non-null when initViews looks up its children.
        initViews();
    }

    /**
     * 检查蓝牙, 不支持时提示, 未开启时打开
     */
    private void checkBluetooth() {
        // getActivity() must be non-null here, so this is only reached from click handling while
        // the fragment is attached.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        } else {
            if (!mBluetoothAdapter.isEnabled()){
                // enable() only requests the adapter to turn on and returns at once, so Bluetooth
                // may still be off when the next activity starts.
                mBluetoothAdapter.enable();
            }
        }
    }

    /**
     * Binds every widget, loads the stored count and time into both the text and the fields, and
     * hooks up listeners. Plus and minus buttons get touch listeners for press-and-hold;
     * everything else gets this fragment as click listener.
     */
    private void initViews(){

        reduceButton1 = rootView.findViewById(R.id.iv_reduce1);
        reduceButton2 = rootView.findViewById(R.id.iv_reduce2);
        addButton2 = rootView.findViewById(R.id.iv_add2);
        addButton1 = rootView.findViewById(R.id.iv_add1);
        countButton = rootView.findViewById(R.id.iv_count);
        timeButton = rootView.findViewById(R.id.iv_time);
        freeButton = rootView.findViewById(R.id.iv_free);
        countText = rootView.findViewById(R.id.tv_count);
        timeText = rootView.findViewById(R.id.tv_time);

        countButton.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        freeButton.setOnClickListener(this);

        // The store holds the step value; the label shows it times 50, matching the format the
        // tick methods use.
        countText.setText(String.valueOf(SettingsStore.getInstance().getHulaCount() * 50));
        timeText.setText(SettingsStore.getInstance().getHulaTime() + ":00");
        // Overwrites the field defaults of 1, so steppers resume from the last saved values.
        countValue = SettingsStore.getInstance().getHulaCount();
        timeValue = SettingsStore.getInstance().getHulaTime();

        // One listener instance per stepper serves both its buttons; it tells them apart by view
        // id.
        addButton1.setOnTouchListener(countTouchListener);
        reduceButton1.setOnTouchListener(countTouchListener);
        addButton2.setOnTouchListener(timeTouchListener);
        reduceButton2.setOnTouchListener(timeTouchListener);


        rootView.findViewById(R.id.rl_news).setOnClickListener(this);

        rootView.findViewById(R.id.cv_mubiao_free).setOnClickListener(this);
        rootView.findViewById(R.id.cv_mubiao_3000).setOnClickListener(this);
        rootView.findViewById(R.id.cv_mubiao_1000).setOnClickListener(this);

        rootView.findViewById(R.id.tv_usehelp_1).setOnClickListener(this);
        rootView.findViewById(R.id.tv_usehelp_2).setOnClickListener(this);
        rootView.findViewById(R.id.tv_usehelp_3).setOnClickListener(this);

        bleHintLayout = rootView.findViewById(R.id.ll_bluetooth_hint);
        bleHintLayout.setOnClickListener(this);

        // The pairing hint is visible only while no device address is stored; onResume repeats
        // this check.
        if (!SettingsStore.getInstance().getHulaBLEAdress().equals("")){
            bleHintLayout.setVisibility(View.GONE);
        } else {
            bleHintLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Tries to power on Bluetooth and then opens the 3D activity, passing the given mode as the
     * "type" extra.
     */
    private void  openBicycleActivity(String model)
    {
        checkBluetooth();
        startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).
                putExtra("type",model));
    }

    class TimeTouchListener implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Runs on every touch event, including each ACTION_MOVE, so the scale animation
            // restarts while a finger moves.
            playClickAnimation(v);
            int id =v.getId();
            switch (id){
                case R.id.iv_add2:
                    handleTimeTouch("iv_add2", event.getAction());
                    break;
                case R.id.iv_reduce2:
                    handleTimeTouch("iv_reduce2", event.getAction());
                    break;
            }
            // Consuming every event keeps this listener receiving the rest of the gesture,
            // including the ACTION_UP that stops the hold.
            return  true;
        }
    }

    class CountTouchListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            playClickAnimation(v);
            int id = v.getId();
            switch (id){
                case R.id.iv_add1:
                    handleCountTouch("iv_add1", event.getAction());
                    break;
                case R.id.iv_reduce1:
                    handleCountTouch("iv_reduce1", event.getAction());
                    break;
            }
            return  true;
        }
    }

    /**
     * Ticks every 100 ms while increasingCount is set; the first change comes only after one full
     * sleep, and release handles shorter presses. Each tick is posted to the UI thread because
     * increaseCount changes views and fields that the touch handlers also use there.
     */
    class HoldIncreaseCountThread extends Thread{
        @Override
        public void run() {
            while (increasingCount){
            try {
                Thread.sleep(100);
                Activity activity = getActivity();
                // Checked after the sleep. The thread exits if the fragment has been detached, or
                // if a newer press has replaced countHoldThread, so an older thread never adds
                // ticks to a new press.
                if (activity == null || countHoldThread != this) break;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        increaseCount();
                    }
                });
            } catch (InterruptedException e) {
                // An interrupt only skips one tick; the loop keeps going while the flag stays set.
                e.printStackTrace();
            }
            super.run();
            }
        }
    }

    /*
    每100ms更新一次
     */
    class HoldDecreaseCountThread extends Thread{
        @Override
        public void run() {
            while (decreasingCount){
                try {
                    Thread.sleep(100);
                    Activity activity = getActivity();
                    if (activity == null || countHoldThread != this) break;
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
     * Same loop as the count threads, driving increaseTime and checking timeHoldThread.
     */
    class HoldIncreaseTimeThread extends Thread{
        @Override
        public void run() {
            while (increasingTime){
                try {
                    Thread.sleep(100);
                    Activity activity = getActivity();
                    if (activity == null || timeHoldThread != this) break;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            increaseTime();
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
     * Same loop, driving decreaseTime; each wake also writes a debug log line.
     */
    class HoldDecreaseTimeThread extends Thread{
        @Override
        public void run() {
            while (decreasingTime){
                try {
                    Thread.sleep(100);
                    DebugLog.log("开始发送");
                    Activity activity = getActivity();
                    if (activity == null || timeHoldThread != this) break;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            decreaseTime();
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
     * ACTION_DOWN clears both flags before setting the one for the pressed button, so one press
     * drives only one direction. Assigning countHoldThread retires any thread still running from
     * an earlier press.
     */
    private void handleCountTouch(String id, int action){
        switch (action){
            case MotionEvent.ACTION_DOWN:
                countReleased = false;
                increasingCount = false;
                decreasingCount = false;
                if (id.equals("iv_add1")){
                    increasingCount = true;
                    //长按每100ms触发一次
                    countHoldThread = new HoldIncreaseCountThread();
                    countHoldThread.start();
                } else if (id.equals("iv_reduce1")){
                    decreasingCount = true;
                    countHoldThread = new HoldDecreaseCountThread();
                    countHoldThread.start();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (decreasingCount) {
                    if (countChangedWhileHeld == 0) {
                        // Single-step decrement, used when no tick fired. For example, 5 becomes
                        // 4, and 2 becomes 1, because 1 > 1 is false and the fallback is the
                        // literal 1.
                        countValue = countValue - 1 > minCount ? countValue - 1 : 1;
                    }
                } else if (increasingCount){
                    if (countChangedWhileHeld == 0) {
                        // Single-step increment capped at maxCount: 99 becomes 100, and 100 stays
                        // 100.
                        countValue = countValue + 1 < maxCount ? countValue + 1 : maxCount;
                    }
                }
                // Reset before the next press, so its tap-versus-hold decision starts from zero.
                countChangedWhileHeld = 0;
                countReleased = true;
                increasingCount = false;
                decreasingCount = false;
                break;
            // ACTION_MOVE only re-sets the flag and starts no thread, so sliding the finger keeps
            // the current hold running.
            case MotionEvent.ACTION_MOVE:
                if (id.equals("iv_reduce1")){
                    decreasingCount = true;
                } else if (id.equals("iv_add1")){
                    increasingCount = true;
                }
                break;
        }
    }

    /**
     * Mirrors handleCountTouch for the time stepper, using timeHoldThread, timeReleased and
     * timeChangedWhileHeld.
     */
    private void handleTimeTouch(String id, int action){
        switch (action){
            case MotionEvent.ACTION_DOWN:
                timeReleased = false;
                increasingTime = false;
                decreasingTime = false;
                if (id.equals("iv_add2")){
                    increasingTime = true;
                    timeHoldThread = new HoldIncreaseTimeThread();
                    timeHoldThread.start();
                } else if (id.equals("iv_reduce2")){
                    decreasingTime = true;
                    timeHoldThread = new HoldDecreaseTimeThread();
                    timeHoldThread.start();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (decreasingTime) {
                    if (timeChangedWhileHeld == 0) {
                        // Clamps to minTime: 2 becomes 1, and 1 stays 1.
                        timeValue = timeValue - 1 > minTime ? timeValue - 1 : minTime;
                    }
                } else if (increasingTime){
                    if (timeChangedWhileHeld == 0) {
                        // Clamps to maxTime: 99 becomes 100, and 100 stays 100.
                        timeValue = timeValue + 1 < maxTime ? timeValue + 1 : maxTime;
                    }
                }
                timeChangedWhileHeld = 0;
                timeReleased = true;
                increasingTime = false;
                decreasingTime = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (id.equals("iv_reduce2")){
                    decreasingTime = true;
                } else if (id.equals("iv_add2")){
                    increasingTime = true;
                }
                break;
        }
    }

    /**
     * Runs on the UI thread for each hold tick. At the lower bound it only redraws; otherwise it
     * changes the value only while the button is still held, and counts the change so release
     * skips its single step.
     */
    private void decreaseCount(){
        if(countValue <= minCount){
            countText.setText(String.valueOf(countValue * 50));
            return;
        }

        if (!countReleased) {
            countValue--;
            countChangedWhileHeld++;
        }
        countText.setText(String.valueOf(countValue * 50));

    }

    /**
     * Lower-bound check compares against minCount, which holds 1, the same value as minTime.
     */
    private void decreaseTime(){
        if(timeValue <= minCount){
            timeText.setText(timeValue + ":00");
            return;
        }
        if(!timeReleased){
            timeValue--;
            timeChangedWhileHeld++;
        }
        timeText.setText(timeValue + ":00");
    }

    /**
     * Upper-bound counterpart of decreaseCount; at maxCount (100) the label stays at "5000".
     */
    private void increaseCount(){
        if(countValue >= maxCount){
            countText.setText(String.valueOf(countValue * 50));
            return;
        }
        if (!countReleased) {
            countValue++;
            countChangedWhileHeld++;
        }
        countText.setText(String.valueOf(countValue * 50));
    }

    /**
     * Upper-bound counterpart of decreaseTime; at maxTime (100) the label stays at "100:00".
     */
    private void increaseTime(){
        if(timeValue >= maxTime){
            timeText.setText(timeValue + ":00");
            return;
        }
        if (!timeReleased) {
            timeValue++;
            timeChangedWhileHeld++;
        }
        timeText.setText(timeValue + ":00");
    }

    /**
     * Scales the view from 1.0 to 1.1 about its centre over 100 ms. With fillAfter false it snaps
     * back to normal size, so repeated touches cause no lasting growth.
     */
    private void playClickAnimation(View button) {
        if (button == null) return;
        Animation anim = new ScaleAnimation(1f, 1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(100);
        anim.setRepeatCount(0);
        anim.setInterpolator(new LinearInterpolator());
        anim.setFillAfter(false);
        button.startAnimation(anim);
    }

    /**
     * For the start buttons, an empty stored address opens device scanning and a stored one opens
     * the device activity with a mode extra. The count and time buttons save their stepper value
     * in either branch.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_count:
                playClickAnimation(v);
                if(SettingsStore.getInstance().getHulaBLEAdress().equals("")){
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "huaxueji"));
                } else {
                    startActivity(new Intent(getActivity(), HulaBleActivity.class).putExtra("type", "count"));

                }
                // Persisting here lets initViews restore this value the next time the views are
                // built.
                SettingsStore.getInstance().setHulaCount(countValue);
                break;
            case R.id.iv_time:
                playClickAnimation(v);
                if(SettingsStore.getInstance().getHulaBLEAdress().equals("")){
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "huaxueji"));
                } else {
                    startActivity(new Intent(getActivity(), HulaBleActivity.class).putExtra("type", "time"));
                }
                SettingsStore.getInstance().setHulaTime(timeValue);
                break;
            case R.id.iv_free:
                playClickAnimation(v);
                if(SettingsStore.getInstance().getHulaBLEAdress().equals("")){
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "huaxueji"));
                } else {
                    startActivity(new Intent(getActivity(), HulaBleActivity.class).putExtra("type", "free"));
                }
                break;
            case R.id.rl_news:
                // Opens the news list with a fixed "type" of "2" and the fragment's title string.
                startActivity(new Intent(getActivity(), NewsActivity.class).putExtra("type", "2")
                        .putExtra("title", getResources().getString(R.string.hualaquan)));

                break;
            // Opens device scanning if nothing is paired; otherwise opens the 3D activity in mode
            // "28".
            case R.id.cv_mubiao_3000:
                if(SettingsStore.getInstance().getHulaBLEAdress().equals("")){
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "huaxueji"));
                } else {
                    openBicycleActivity("28");
                }
                break;
            // Opens the device activity with no "type" extra when a device address is stored.
            case R.id.rideTo:

                if(SettingsStore.getInstance().getHulaBLEAdress().equals("")){
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "huaxueji"));
                }else {
                    startActivity(new Intent(getActivity(), HulaBleActivity.class));
                }
                break;

            // Same pairing check as the other goal card, but opens the 3D activity in mode "29".
            case R.id.cv_mubiao_free:

                if(SettingsStore.getInstance().getHulaBLEAdress().equals("")){
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "huaxueji"));
                } else {
                    openBicycleActivity("29");
                }

                break;
            // Each help entry opens the same help page activity with the shared title and a
            // different article URL.
            case R.id.tv_usehelp_1:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).
                        putExtra("title", getResources().getString(R.string.hualaquan)).
                        putExtra("url", "https://apis.fitness-app.example/fitness_article/fitness_cut_wight_8.html"));
                break;
            case R.id.tv_usehelp_2:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).
                        putExtra("title", getResources().getString(R.string.hualaquan)).
                        putExtra("url", "https://apis.fitness-app.example/fitness_article/fitness_cut_wight_7.html"));
                break;
            case R.id.tv_usehelp_3:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).
                        putExtra("title", getResources().getString(R.string.hualaquan)).
                        putExtra("url", "https://apis.fitness-app.example/fitness_article/fitness_cut_wight_6.html"));
                break;
            // The hint opens device scanning directly, without checking the stored address.
            case R.id.ll_bluetooth_hint:
                startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "huaxueji"));
                break;

        }
    }

    /**
     * Re-checks the stored address on every resume, so the hint reflects an address saved while
     * the fragment was in the background. The rootView check skips this before views exist.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(rootView != null){
            if(SettingsStore.getInstance().getHulaBLEAdress().equals("")){
                bleHintLayout.setVisibility(View.VISIBLE);
            } else{
                bleHintLayout.setVisibility(View.GONE);
            }
        }
    }
}
