/*
 * Sets up a workout screen for a "bengchuang" device. Plus and minus buttons adjust a count and a
 * time, and other buttons start a workout, start a BLE device scan, or open news and help pages.
 * Touch events go to handleCountTouch or handleTimeTouch, which set direction flags and start a
 * repeat thread. While its flag holds and it is still the current thread, that thread posts a
 * one-step change to the UI thread every 100 ms. Both values are loaded from SettingsStore in
 * bindViews and saved back when a count or time workout is started. Whether a stored BLE address
 * is empty decides between the scan screen and the workout screens.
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
import app.util.DebugLog;

import com.android.dk.simple.R;
import com.android.dk.simple.last.SmallSportDevice3DActivity;
import com.android.dk.simple.activity.BengChuangBleActivity;
import com.android.dk.simple.activity.HelpPageActivity;
import com.android.dk.simple.activity.NewsActivity;
import com.android.dk.simple.ble.BLEDeviceScanActivity;

public class SportBengchuangFragment extends BaseFragment implements View.OnClickListener{

    private View rootView;
    ImageView reduceButton1,reduceButton2;
    ImageView addButton1,addButton2;
    ImageView countButton,timeButton,freeButton;
    TextView countText,timeText;
    LinearLayout deviceLayout;
    /**
     * Direction flags. Each DOWN or MOVE sets one of them and each UP or CANCEL clears them. The
     * repeat threads use them as their loop condition.
     */
    boolean countIncreasing,countDecreasing,timeIncreasing,timeDecreasing;
    // The repeat thread started by the latest DOWN; an older thread ends once it is replaced.
    volatile Thread countThread,timeThread;
    CountTouchListener countTouchListener=new CountTouchListener();
    TimeTouchListener timeTouchListener=new TimeTouchListener();
    /**
     * Bounds for the two values. The count is shown multiplied by 10, so countValue 5 reads "50".
     * The time is shown as whole minutes, so timeValue 5 reads "5:00".
     */
    int maxCount=100;
    int minCount=1;
    int maxTime=100;
    int minTime=1;
    int timeValue=1;
    int countValue=1;
    /**
     * False from DOWN until UP. The increment and decrement methods change a value only while
     * these are false, so a runnable that runs after release only redraws the text.
     */
    boolean countIdle=true,timeIdle=true;
    // Steps made by the auto-repeat threads while a button is held
    int countSteps=0;
    int timeSteps=0;


    /**
     * Shows a toast and returns when the device has no Bluetooth adapter. Otherwise it switches
     * the adapter on if it is off. It needs an attached activity to reach the system service.
     */
    private void enableBluetooth(){
        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        if(!mBluetoothAdapter.isEnabled()){
            mBluetoothAdapter.enable();
        }
    }

    /**
     * Runs from onActivityCreated, after onCreateView has inflated rootView. It wires the
     * listeners, copies the stored count and time into the fields and labels, and sets the
     * no-device banner.
     */
    private void bindViews(){
        reduceButton1=rootView.findViewById(R.id.iv_reduce1);
        reduceButton2=rootView.findViewById(R.id.iv_reduce2);
        addButton2=rootView.findViewById(R.id.iv_add2);
        addButton1=rootView.findViewById(R.id.iv_add1);
        countButton=rootView.findViewById(R.id.iv_count);
        timeButton=rootView.findViewById(R.id.iv_time);
        freeButton=rootView.findViewById(R.id.iv_free);
        countText=rootView.findViewById(R.id.textview_count);
        timeText=rootView.findViewById(R.id.textview_time);

        countButton.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        freeButton.setOnClickListener(this);

        // The stored count is shown times ten, which matches the format used by incrementCount and
        // decrementCount.
        countText.setText(String.valueOf(SettingsStore.getInstance().getBengchuangCount()*10));
        timeText.setText(String.valueOf(SettingsStore.getInstance().getBengchuangTime())+":00");
        countValue=SettingsStore.getInstance().getBengchuangCount();
        timeValue=SettingsStore.getInstance().getBengchuangTime();

        addButton1.setOnTouchListener(countTouchListener);
        reduceButton1.setOnTouchListener(countTouchListener);
        addButton2.setOnTouchListener(timeTouchListener);
        reduceButton2.setOnTouchListener(timeTouchListener);

        rootView.findViewById(R.id.tv_news_more).setOnClickListener(this);

        rootView.findViewById(R.id.tv_news2).setOnClickListener(this);
        rootView.findViewById(R.id.tv_news3).setOnClickListener(this);
        rootView.findViewById(R.id.tv_news4).setOnClickListener(this);

        rootView.findViewById(R.id.tv_item1).setOnClickListener(this);
        rootView.findViewById(R.id.tv_item2).setOnClickListener(this);
        rootView.findViewById(R.id.tv_item3).setOnClickListener(this);

        deviceLayout=(LinearLayout)rootView.findViewById(R.id.layout_no_device);
        deviceLayout.setOnClickListener(this);

        // An empty stored address means no device is paired, so the banner that leads to the scan
        // screen stays visible.
        if(!SettingsStore.getInstance().getBengchuangBLEAdress().equals("")){
            deviceLayout.setVisibility(View.GONE);
        }else {
            deviceLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Turns Bluetooth on before launching the 3D activity. It passes the given type code and marks
     * the device type as "bengchuang".
     */
    private void start3DBicycle(String type){
        enableBluetooth();
        startActivity(new Intent(getActivity(),SmallSportDevice3DActivity.class).putExtra("type",type).putExtra("deviceType","bengchuang"));
    }

    /**
     * Plays the scale animation for every event, including MOVE. Returning true consumes the
     * gesture, which Android requires for MOVE and UP to reach this listener after DOWN.
     */
    class CountTouchListener implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            playClickAnimation(v);
            switch (v.getId()){
                case R.id.iv_add1:
                    handleCountTouch("iv_add1",event.getAction());
                    break;
                case R.id.iv_reduce1:
                    handleCountTouch("iv_reduce1",event.getAction());
                    break;
            }
            return true;
        }
    }

    class TimeTouchListener implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            playClickAnimation(v);
            switch (v.getId()){
                case R.id.iv_add2:
                    handleTimeTouch("iv_add2",event.getAction());
                    break;
                case R.id.iv_reduce2:
                    handleTimeTouch("iv_reduce2",event.getAction());
                    break;
            }
            return true;
        }
    }

    /**
     * On DOWN, both flags are cleared, one is set, and countThread is replaced, so any earlier
     * thread sees it is no longer current and exits. On UP, the flags are cleared. If the thread
     * has not made its first step, it still wakes after its sleep and posts one incrementCount or
     * decrementCount. With countIdle true, that call only redraws the label, which shows the tap's
     * new value.
     */
    private void handleCountTouch(String id,int action){
        if(action==MotionEvent.ACTION_DOWN){
            countIdle=false;
            countIncreasing=false;
            countDecreasing=false;
            if(id.equals("iv_add1")){
                countIncreasing=true;
                countThread=new IncreaseCountThread();
                countThread.start();
            }else if(id.equals("iv_reduce1")){
                countDecreasing=true;
                countThread=new DecreaseCountThread();
                countThread.start();
            }
        }else if(action==MotionEvent.ACTION_MOVE){
            if(id.equals("iv_reduce1")){
                countDecreasing=true;
            }else if(id.equals("iv_add1")){
                countIncreasing=true;
            }
        }else if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL){
            // A short tap without auto-repeat steps still moves by one
            if(countDecreasing){
                if(countSteps==0){
                    // Clamped at 1. For example, countValue 1 gives 0 > 1, which is false, so it
                    // stays 1. countValue 4 becomes 3.
                    countValue=countValue-1>1?countValue-1:1;
                }
            }else if(countIncreasing){
                if(countSteps==0){
                    // Clamped at maxCount. For example, 100 + 1 < 100 is false, so it stays 100,
                    // while 42 becomes 43.
                    countValue=countValue+1<maxCount?countValue+1:maxCount;
                }
            }
            countSteps=0;
            countIdle=true;
            countIncreasing=false;
            countDecreasing=false;
        }
    }

    /**
     * Mirrors handleCountTouch for the time value, with the tap step clamped to minTime and
     * maxTime.
     */
    private void handleTimeTouch(String id,int action){
        if(action==MotionEvent.ACTION_DOWN){
            timeIdle=false;
            timeIncreasing=false;
            timeDecreasing=false;
            if(id.equals("iv_add2")){
                timeIncreasing=true;
                timeThread=new IncreaseTimeThread();
                timeThread.start();
            }else if(id.equals("iv_reduce2")){
                timeDecreasing=true;
                timeThread=new DecreaseTimeThread();
                timeThread.start();
            }
        }else if(action==MotionEvent.ACTION_MOVE){
            if(id.equals("iv_reduce2")){
                timeDecreasing=true;
            }else if(id.equals("iv_add2")){
                timeIncreasing=true;
            }
        }else if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL){
            if(timeDecreasing){
                if(timeSteps==0){
                    timeValue=timeValue-1>minTime?timeValue-1:minTime;
                }
            }else if(timeIncreasing){
                if(timeSteps==0){
                    timeValue=timeValue+1<maxTime?timeValue+1:maxTime;
                }
            }
            timeSteps=0;
            timeIdle=true;
            timeIncreasing=false;
            timeDecreasing=false;
        }
    }

    /**
     * Each pass sleeps 100 ms, then stops if the fragment has lost its activity or a newer DOWN
     * has replaced countThread. Otherwise it posts incrementCount to the UI thread. An interrupt
     * is printed and the loop rechecks its condition. Holding for one second gives about ten
     * steps, so the count rises by 10 and the label by 100.
     */
    class IncreaseCountThread extends Thread{
        @Override
        public void run() {
            while(countIncreasing&&countThread==this){
                try {
                    Thread.sleep(100);
                    Activity activity=getActivity();
                    if(activity==null||countThread!=this) break;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            incrementCount();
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
     * Same loop as IncreaseCountThread, but it runs while countDecreasing holds and posts
     * decrementCount.
     */
    class DecreaseCountThread extends Thread{
        @Override
        public void run() {
            while(countDecreasing&&countThread==this){
                try {
                    Thread.sleep(100);
                    Activity activity=getActivity();
                    if(activity==null||countThread!=this) break;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            decrementCount();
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
     * Same loop for the time value, running while timeIncreasing holds and timeThread is this
     * thread.
     */
    class IncreaseTimeThread extends Thread{
        @Override
        public void run() {
            while(timeIncreasing&&timeThread==this){
                try {
                    Thread.sleep(100);
                    Activity activity=getActivity();
                    if(activity==null||timeThread!=this) break;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            incrementTime();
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
     * Same loop for decreasing the time. It also writes a debug log line before each post.
     */
    class DecreaseTimeThread extends Thread{
        @Override
        public void run() {
            while(timeDecreasing&&timeThread==this){
                try {
                    Thread.sleep(100);
                    Activity activity=getActivity();
                    if(activity==null||timeThread!=this) break;
                    DebugLog.log("开始发送");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            decrementTime();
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
     * Runs on the UI thread. At or below minCount it only redraws, so holding minus from 2 gives 1
     * and then stays at 1. Between DOWN and UP it steps down and counts the step for
     * handleCountTouch. After release it only redraws.
     */
    private void decrementCount(){
        if(countValue<=minCount){
            countText.setText(String.valueOf(countValue*10));
        }else if(!countIdle){
            countValue--;
            countSteps++;
            countText.setText(String.valueOf(countValue*10));
        }else {
            countText.setText(String.valueOf(countValue*10));
        }

    }

    /**
     * Steps the time down only between DOWN and UP, and stops once timeValue is at or below
     * minCount. Every branch redraws the "N:00" label.
     */
    private void decrementTime(){
        if(timeValue<=minCount){
            timeText.setText(timeValue+":00");
        }else if(!timeIdle){
            timeValue--;
            timeSteps++;
            timeText.setText(timeValue+":00");
        }else {
            timeText.setText(timeValue+":00");
        }

    }

    /**
     * Scales the view to 110% about its centre over 100 ms, once and linearly. Because fill-after
     * is off, the view returns to normal size when the animation ends.
     */
    private void playClickAnimation(View button){
        if (button == null) {
            return;
        }
        Animation mScaleAnimation = new ScaleAnimation(1F,1.1F,1F,1.1F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        mScaleAnimation.setDuration(100);
        mScaleAnimation.setRepeatCount(0);
        mScaleAnimation.setInterpolator(new LinearInterpolator());
        mScaleAnimation.setFillAfter(false);
        button.startAnimation(mScaleAnimation);
    }

    /**
     * Caps at maxCount. For example, 99 becomes 100 and shows "1000", and later ticks only redraw.
     * It steps only while a button is held, and each step counts toward countSteps.
     */
    private void incrementCount(){
        if(countValue>=maxCount){
            countText.setText(String.valueOf(countValue*10));
        }else if(!countIdle){
            countValue++;
            countSteps++;
            countText.setText(String.valueOf(countValue*10));
        }else {
            countText.setText(String.valueOf(countValue*10));
        }

    }

    /**
     * Caps at maxTime and otherwise follows incrementCount, showing the value as "N:00".
     */
    private void incrementTime(){
        if(timeValue>=maxTime){
            timeText.setText(timeValue+":00");
        }else if(!timeIdle){
            timeValue++;
            timeSteps++;
            timeText.setText(timeValue+":00");
        }else {
            timeText.setText(timeValue+":00");
        }

    }

    /**
     * Views are bound here rather than in onCreateView. By this point rootView exists and the host
     * activity is created.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
    }

    /**
     * The count, time and free buttons open the BLE scan when no address is stored. Otherwise they
     * open BengChuangBleActivity with the matching mode. News and help items open pages titled
     * with the sport name.
     */
    @Override
    public void onClick(View view) {
        Intent intent=new Intent();
        switch (view.getId()){
            case R.id.iv_count:
                playClickAnimation(view);
                if(SettingsStore.getInstance().getBengchuangBLEAdress().equals("")){
                    intent.setClass(getActivity(), BLEDeviceScanActivity.class).putExtra("type","bengchuang");
                    startActivity(intent);
                }else {
                    intent.setClass(getActivity(), BengChuangBleActivity.class).putExtra("type","count");
                    startActivity(intent);
                }
                // Saves the count whether the scan or the workout opened, so bindViews restores it
                // next time. The free mode saves nothing.
                SettingsStore.getInstance().setBengchuangCount(countValue);
                break;
            case R.id.iv_time:
                playClickAnimation(view);
                if(SettingsStore.getInstance().getBengchuangBLEAdress().equals("")){
                    intent.setClass(getActivity(),BLEDeviceScanActivity.class).putExtra("type","bengchuang");
                    startActivity(intent);
                }else {
                    intent.setClass(getActivity(),BengChuangBleActivity.class).putExtra("type","time");
                    startActivity(intent);
                }
                // Saves the chosen time the same way the count is saved above.
                SettingsStore.getInstance().setBengchuangTime(timeValue);
                break;
            case R.id.iv_free:
                playClickAnimation(view);
                if(SettingsStore.getInstance().getBengchuangBLEAdress().equals("")){
                    intent.setClass(getActivity(), BLEDeviceScanActivity.class).putExtra("type","bengchuang");
                    startActivity(intent);
                }else {
                    intent.setClass(getActivity(),BengChuangBleActivity.class).putExtra("type","free");
                    startActivity(intent);
                }
                break;
            case R.id.tv_news_more:
                // Opens the news list with a fixed type code and the sport name as its title.
                startActivity(new Intent(getActivity(),NewsActivity.class).putExtra("type","12").putExtra("title",getResources().getString(R.string.sport_bengchuang)));
                break;
            case R.id.layout_no_device:
                // The no-device banner always goes to the scan screen tagged "bengchuang".
                intent.setClass(getActivity(), BLEDeviceScanActivity.class).putExtra("type","bengchuang");
                startActivity(intent);
                break;
            case R.id.tv_item1:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra("title",getResources().getString(R.string.sport_bengchuang)).putExtra("url", "https://apis.fitness.example/fitness_article/bengchuang1.html"));
                break;
            case R.id.tv_item2:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra("title",getResources().getString(R.string.sport_bengchuang)).putExtra("url", "https://apis.fitness.example/fitness_article/bengchuang2.html"));
                break;
            case R.id.tv_item3:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra("title",getResources().getString(R.string.sport_bengchuang)).putExtra("url", "https://apis.fitness.example/fitness_article/bengchuang3.html"));
                break;
            case R.id.tv_news1:
                if(SettingsStore.getInstance().getBengchuangBLEAdress().equals("")){
                    intent.setClass(getActivity(), BLEDeviceScanActivity.class).putExtra("type","bengchuang");
                    startActivity(intent);
                }else {
                    intent.setClass(getActivity(),BengChuangBleActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.tv_news2:
                if(SettingsStore.getInstance().getBengchuangBLEAdress().equals("")){
                    intent.setClass(getActivity(), BLEDeviceScanActivity.class).putExtra("type","bengchuang");
                    startActivity(intent);
                }else {
                    // With a stored address, this launches the 3D activity with type code "29".
                    // Bluetooth is turned on first inside start3DBicycle.
                    start3DBicycle("29");
                }
                break;
            case R.id.tv_news3:
                if(SettingsStore.getInstance().getBengchuangBLEAdress().equals("")){
                    intent.setClass(getActivity(), BLEDeviceScanActivity.class).putExtra("type","bengchuang");
                    startActivity(intent);
                }else {
                    // Same as above, with type code "28".
                    start3DBicycle("28");
                }
                break;
        }
    }

    /**
     * Inflates once and reuses rootView across view recreations. A view that still has a parent
     * cannot be attached again, so it is detached from its old parent first.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sport_bengchuang,container,false);
        }
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;

    }

    /**
     * Recomputes the banner each time the screen returns, so an address stored or cleared while
     * another screen was showing takes effect. The rootView check skips this before any view has
     * been created.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(rootView!=null){
            if(SettingsStore.getInstance().getBengchuangBLEAdress().equals("")){
                deviceLayout.setVisibility(View.VISIBLE);
            }else {
                deviceLayout.setVisibility(View.GONE);
            }
        }
    }
}
