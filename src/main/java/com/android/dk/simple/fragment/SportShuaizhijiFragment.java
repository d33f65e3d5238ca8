/*
 * Builds a workout setup screen with a repetition target and a minute target, adjusted with plus
 * and minus buttons, plus buttons that open device, article and news activities. Holding a plus or
 * minus button starts a background thread that posts a one-step change to the UI thread every 100
 * ms, while a short tap changes the value by one on release. The touch handlers and the threads
 * share the direction flags, the step counters and the current-thread fields. The count is shown
 * multiplied by 50 and the time with ":00" appended, and both are read from and written back to
 * SettingsStore. Every device start path first checks the saved Hula BLE address and opens the
 * scan screen with type "shuaizhiji" when it is empty.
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

import com.android.dk.simple.R;
import com.android.dk.simple.activity.BLEBicycleFor3DActivity;
import com.android.dk.simple.activity.HelpPageActivity;
import com.android.dk.simple.activity.HulaBleActivity;
import com.android.dk.simple.activity.NewsActivity;
import com.android.dk.simple.ble.BLEDeviceScanActivity;

import app.database.SettingsStore;
import app.util.DebugLog;

/**
 * Serves as the click listener for the start, news, article and tip views, while the four
 * plus/minus buttons use the touch listeners instead so presses and releases can be told apart.
 */
public class SportShuaizhijiFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Inflated once and kept across view recreation; see onCreateView.
     */
    private View rootView;
    ImageView reduceCountButton;
    ImageView reduceTimeButton;
    ImageView addTimeButton;
    ImageView addCountButton;
    ImageView startCountButton;
    ImageView startTimeButton;
    ImageView startFreeButton;
    TextView countText;
    TextView timeText;
    /**
     * One listener instance serves both count buttons and tells them apart by view id;
     * timeTouchListener does the same for the two time buttons.
     */
    CountTouchListener countTouchListener=new CountTouchListener();
    TimeTouchListener timeTouchListener=new TimeTouchListener();
    /**
     * Bounds for count and time: both values are clamped to 1..100, so the displayed count ranges
     * from 50 to 5000.
     */
    int maxCount=100;
    int minCount=1;
    int maxTime=100;
    int minTime=1;
    /**
     * Working values in setting units; initViews overwrites them from SettingsStore, so these
     * defaults only hold before that call.
     */
    int time=1;
    int count=1;
    /**
     * False from ACTION_DOWN until release. increaseCount and its siblings only change the value
     * while this is false, so a repeat post arriving after release just redraws the text.
     */
    boolean countIdle=true;
    boolean timeIdle=true;
    /**
     * Number of steps the repeat thread applied during the current press; zero at release means
     * the press was a tap, which gets a single step instead.
     */
    int countSteps=0;
    int timeSteps=0;
    /**
     * Direction flags for the current press, one per direction for count and for time;
     * countTouchListenerRunning is the count increase flag. A repeat thread loops only while its
     * flag stays true.
     */
    boolean countTouchListenerRunning;
    boolean reduceCountRunning;
    boolean addTimeRunning;
    boolean reduceTimeRunning;
    // The repeat thread started by the latest DOWN; an older thread ends once it is replaced.
    volatile Thread countThread,timeThread;
    /**
     * Prompt to pick a device, visible only while no Hula BLE address is stored.
     */
    LinearLayout bleTipLayout;
    
    private void initViews(){

        reduceCountButton=rootView.findViewById(R.id.iv_reduce1);
        reduceTimeButton=rootView.findViewById(R.id.iv_reduce2);
        addTimeButton=rootView.findViewById(R.id.iv_add2);
        addCountButton=rootView.findViewById(R.id.iv_add1);
        startCountButton=rootView.findViewById(R.id.iv_start1);
        startTimeButton=rootView.findViewById(R.id.iv_start2);
        startFreeButton=rootView.findViewById(R.id.iv_start3);

        countText=rootView.findViewById(R.id.tv_count);
        timeText=rootView.findViewById(R.id.tv_time);
        startCountButton.setOnClickListener(this);
        startTimeButton.setOnClickListener(this);
        startFreeButton.setOnClickListener(this);
        // The count is displayed as the stored value times 50, e.g. a stored 4 shows "200"; the
        // time is displayed as minutes, e.g. 5 shows "5:00".
        countText.setText(String.valueOf(SettingsStore.getInstance().getHulaCount()*50));
        timeText.setText(String.valueOf(SettingsStore.getInstance().getHulaTime())+":00");
        // Because the working values are loaded here, each call restores the values last saved by
        // the start buttons, not edits that were never saved.
        count=SettingsStore.getInstance().getHulaCount();
        time=SettingsStore.getInstance().getHulaTime();
        // Touch listeners rather than click listeners are needed so that the press starts the
        // repeat thread and the release stops it.
        addCountButton.setOnTouchListener(countTouchListener);
        reduceCountButton.setOnTouchListener(countTouchListener);
        addTimeButton.setOnTouchListener(timeTouchListener);
        reduceTimeButton.setOnTouchListener(timeTouchListener);

        rootView.findViewById(R.id.rl_news).setOnClickListener(this);
        rootView.findViewById(R.id.iv_start).setOnClickListener(this);
        rootView.findViewById(R.id.iv_start_direct).setOnClickListener(this);
        rootView.findViewById(R.id.iv_side_step).setOnClickListener(this);
        rootView.findViewById(R.id.tv_video_1).setOnClickListener(this);
        rootView.findViewById(R.id.tv_video_2).setOnClickListener(this);
        rootView.findViewById(R.id.tv_video_3).setOnClickListener(this);

        bleTipLayout=rootView.findViewById(R.id.lv_top_ble_tip);
        bleTipLayout.setOnClickListener(this);
        // Hidden when a BLE address is saved; onResume repeats this check when the screen comes
        // back.
        if(!SettingsStore.getInstance().getHulaBLEAdress().equals("")){
            bleTipLayout.setVisibility(View.GONE);
        }else {
            bleTipLayout.setVisibility(View.VISIBLE);
        }
    
    }

    /**
     * Turns Bluetooth on if it is off; shows a toast when the device has no Bluetooth.
     */
    private void checkBluetoothEnabled() {
    
        // Requires the fragment to be attached, because getActivity() is dereferenced directly.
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

    
    @Override
    public void onClick(View v) {
        // The device buttons share one rule: with no saved BLE address they open the scan screen
        // tagged "shuaizhiji" and go no further, otherwise they open their own activity.
        switch (v.getId()) {

            case R.id.iv_start_direct:
                if(SettingsStore.getInstance().getHulaBLEAdress().equals("")){
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "shuaizhiji"));
                    return;
                }
                // Passes "29" here, and "28" for iv_start, as the type extra for
                // BLEBicycleFor3DActivity.
                startBicycleActivity("29");
                break;
            case R.id.iv_start:
                if(SettingsStore.getInstance().getHulaBLEAdress().equals("")){
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "shuaizhiji"));
                    return;
                }
                startBicycleActivity("28");
                break;
            case R.id.iv_hula_ble:
                if(SettingsStore.getInstance().getHulaBLEAdress().equals("")){
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "shuaizhiji"));
                    return;
                }
                startActivity(new Intent(getActivity(), HulaBleActivity.class));
                break;

            // Count mode. Unlike iv_start3 there is no return after opening the scan screen, so
            // the chosen count is saved in both branches.
            case R.id.iv_start1:
                playClickAnimation(v);
                if(SettingsStore.getInstance().getHulaBLEAdress().equals("")){
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "shuaizhiji"));
                }else {
                    startActivity(new Intent(getActivity(),HulaBleActivity.class).putExtra("type","count"));
                }
                
                // Persists the working count so the next initViews restores it; this is the only
                // place the count is written back.
                SettingsStore.getInstance().setHulaCount(this.count);
                break;
            case R.id.iv_start2:
                playClickAnimation(v);
                if(SettingsStore.getInstance().getHulaBLEAdress().equals("")){
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "shuaizhiji"));
                }else {
                    startActivity(new Intent(getActivity(),HulaBleActivity.class).putExtra("type","time"));
                }
                // Likewise saves the time for the "time" mode button, whether or not a device is
                // saved.
                SettingsStore.getInstance().setHulaTime(time);
                break;
            // Free mode stores neither value.
            case R.id.iv_start3:
                playClickAnimation(v);
                if(SettingsStore.getInstance().getHulaBLEAdress().equals("")){
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "shuaizhiji"));
                    return;
                }
                startActivity(new Intent(getActivity(),HulaBleActivity.class).putExtra("type","free"));
                break;
            // The news and article entries need no device and open at once; each article passes
            // its page address as the "url" extra.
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
            // Tapping the tip goes straight to scanning.
            case R.id.lv_top_ble_tip:
                startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "shuaizhiji"));
                break;
                
        }
    }

    /**
     * Turns Bluetooth on if it is off and then opens the 3D activity; the activity is started even
     * after the no-Bluetooth toast.
     */
    private void startBicycleActivity(String type) {
        checkBluetoothEnabled();
        
        
        startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type",type));
    }

    /**
     * Routes each touch event on the two count buttons to handleCountTouch and consumes it by
     * returning true, which keeps the MOVE and UP events of the gesture coming to this listener.
     * The scale animation restarts on every event, including each MOVE.
     */
    class CountTouchListener implements View.OnTouchListener{

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            playClickAnimation(view);
            switch (view.getId()){
                case R.id.iv_add1:
                    handleCountTouch("iv_add1",motionEvent.getAction());
                    break;
                case R.id.iv_reduce1:
                    handleCountTouch("iv_reduce1",motionEvent.getAction());
                    break;
            }
            return true;
        }
    }

    // Holding a button repeats the change in a thread; a short tap without repeats changes the value by one on release.
    private void handleCountTouch(String viewTag,int action) {
        switch (action) {
            // DOWN clears both direction flags before setting one, so a leftover flag from the
            // other button cannot keep its thread looping. The new thread replaces countThread,
            // which makes any older thread stop at its next check.
            case MotionEvent.ACTION_DOWN:
                countIdle=false;
                countTouchListenerRunning=false;
                reduceCountRunning=false;
                if(viewTag.equals("iv_add1")){
                    countTouchListenerRunning=true;
                    countThread=new IncreaseCountThread();
                    countThread.start();
                }
                else if(viewTag.equals("iv_reduce1")){
                    reduceCountRunning=true;
                    countThread=new DecreaseCountThread();
                    countThread.start();
                }
                break;
            // MOVE only reasserts the flag for the touched button; it does not start another
            // thread.
            case MotionEvent.ACTION_MOVE:
                if(viewTag.equals("iv_reduce1"))
                    reduceCountRunning=true;
                else if (viewTag.equals("iv_add1"))
                    countTouchListenerRunning=true;
                break;
            // CANCEL is handled like UP, so a press taken over by a parent view still ends the
            // repeat.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if(reduceCountRunning){
                    // A countSteps of zero means the thread applied no step, i.e. the button was
                    // released within about 100 ms. E.g. count 2 becomes 1, while count 1 stays 1
                    // because the result is clamped at minCount.
                    if(countSteps==0){
                        count=count-1>minCount?count-1:minCount;
                    }
                }
                else if(countTouchListenerRunning){
                    if(countSteps==0){
                        // E.g. count 99 becomes 100, and count 100 stays 100. The text is not set
                        // here: the repeat thread, still sleeping, normally posts one more
                        // increaseCount after its sleep, which finds countIdle true and only
                        // redraws the new value.
                        count=count+1<maxCount?count+1:maxCount;
                    }
                }
                // Resetting the counter and flags ends the press: the thread's while loop sees its
                // flag false at its next check and exits.
                countSteps=0;
                countIdle=true;
                countTouchListenerRunning=false;
                reduceCountRunning=false;
                break;
        }
    }

    /**
     * Same as CountTouchListener for the two time buttons, feeding handleTimeTouch.
     */
    class TimeTouchListener implements View.OnTouchListener{

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            playClickAnimation(view);
            switch (view.getId()){
                case R.id.iv_add2:
                    handleTimeTouch("iv_add2",motionEvent.getAction());
                    break;
                case R.id.iv_reduce2:
                    handleTimeTouch("iv_reduce2",motionEvent.getAction());
                    break;
            }
            return true;
        }
    }

    /**
     * Mirrors handleCountTouch for the minute value, using addTimeRunning and reduceTimeRunning as
     * flags, timeSteps as the step counter and timeThread as the current repeat thread. E.g. a tap
     * on minus at time 5 gives 4, and at time 1 it stays 1.
     */
    private void handleTimeTouch(String viewTag,int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                timeIdle=false;
                addTimeRunning=false;
                reduceTimeRunning=false;
                if(viewTag.equals("iv_add2")){
                    addTimeRunning=true;
                    timeThread=new IncreaseTimeThread();
                    timeThread.start();
                }
                else if(viewTag.equals("iv_reduce2")){
                    reduceTimeRunning=true;
                    timeThread=new DecreaseTimeThread();
                    timeThread.start();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(viewTag.equals("iv_reduce2"))
                    reduceTimeRunning=true;
                else if (viewTag.equals("iv_add2"))
                    addTimeRunning=true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if(reduceTimeRunning){
                    if(timeSteps==0){
                        time=time-1>minTime?time-1:minTime;
                    }
                }
                else if(addTimeRunning){
                    if(timeSteps==0){
                        time=time+1<maxTime?time+1:maxTime;
                    }
                }
                timeSteps=0;
                timeIdle=true;
                addTimeRunning=false;
                reduceTimeRunning=false;
                break;
        }
    }

    /**
     * Repeat loop for holding plus. Every 100 ms it posts increaseCount to the UI thread, so all
     * value and text changes happen there; holding for about a second applies roughly ten steps,
     * which is 500 on the display. It stops when the fragment has no activity, when a newer press
     * has replaced countThread, or when countTouchListenerRunning turns false.
     */
    class IncreaseCountThread extends Thread{
        @Override
        public void run() {
            while (countTouchListenerRunning){
                try {
                    Thread.sleep(100);
                    Activity activity=getActivity();
                    if(activity==null||countThread!=this) break;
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
     * Same loop for holding minus: it posts decreaseCount while reduceCountRunning stays true and
     * countThread still points at this thread.
     */
    class DecreaseCountThread extends Thread{
        @Override
        public void run() {
            while (reduceCountRunning){
                try {
                    Thread.sleep(100);
                    Activity activity=getActivity();
                    if(activity==null||countThread!=this) break;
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
     * Same loop for the time plus button, keyed on addTimeRunning and timeThread.
     */
    class IncreaseTimeThread extends Thread{
        @Override
        public void run() {
            while (addTimeRunning){
                try {
                    Thread.sleep(100);
                    Activity activity=getActivity();
                    if(activity==null||timeThread!=this) break;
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
     * Same loop for the time minus button, keyed on reduceTimeRunning; it also writes a debug log
     * line on each tick.
     */
    class DecreaseTimeThread extends Thread{
        @Override
        public void run() {
            while (reduceTimeRunning){
                try {
                    Thread.sleep(100);
                    DebugLog.log("开始发送");
                    Activity activity=getActivity();
                    if(activity==null||timeThread!=this) break;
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
     * Runs on the UI thread from the repeat loop. At maxCount it only redraws, and after release
     * (countIdle true) it redraws without stepping, so countSteps counts only real steps during a
     * press. E.g. count 99 during a press becomes 100 and shows "5000".
     */
    private void increaseCount(){
        if(count>=maxCount){
            countText.setText(String.valueOf(count*50));
            return;
        }
        if(!countIdle){
            count++;
            countSteps=countSteps+1;
        }
        countText.setText(String.valueOf(count*50));
    }

    /**
     * Mirror for minus that stops at minCount: e.g. count 2 becomes 1 and shows "50", and later
     * ticks only redraw.
     */
    private void decreaseCount(){
        if(count<=minCount){
            countText.setText(String.valueOf(count*50));
            return;
        }
        if(!countIdle){
            count--;
            countSteps=countSteps+1;
        }
        countText.setText(String.valueOf(count*50));
    }

    /**
     * Time counterpart with the same guards: e.g. time 99 becomes 100 and shows "100:00", after
     * which ticks only redraw.
     */
    private void increaseTime(){
        if(time>=maxTime){
            timeText.setText(String.valueOf(time)+":00");
            return;
        }
        if(!timeIdle){
            time++;
            timeSteps=timeSteps+1;
        }
        timeText.setText(String.valueOf(time)+":00");
    }

    /**
     * Lowers the time by one per tick down to minTime, e.g. 2 becomes 1, shown as "1:00".
     */
    private void decreaseTime(){
        if(time<=minTime){
            timeText.setText(String.valueOf(time)+":00");
            return;
        }
        if(!timeIdle){
            time--;
            timeSteps=timeSteps+1;
        }
        timeText.setText(String.valueOf(time)+":00");
    }
    
    /**
     * Scales the view to 110% around its center over 100 ms, then snaps back because fillAfter is
     * false; a null view is ignored.
     */
    private void playClickAnimation(View view) {
    if (view == null) {
        return;
    }
    Animation scaleAnimation = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    scaleAnimation.setDuration(100);
    scaleAnimation.setRepeatCount(0);
    scaleAnimation.setInterpolator(new LinearInterpolator());
    scaleAnimation.setFillAfter(false);
    view.startAnimation(scaleAnimation);
}

    /**
     * Views are bound here rather than in onCreateView, so rootView already exists. This runs on
     * each activity creation and rebinds the listeners on the reused view.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    /**
     * Reuses the same inflated view across calls. A view can have only one parent, so it is
     * detached from its previous container before being returned; adding it again would otherwise
     * throw.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView==null) {
            rootView=inflater.inflate(R.layout.fragment_sport_shuaizhiji,container,false);
        }
        ViewGroup parent=(ViewGroup)rootView.getParent();
        if(parent!=null){
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Refreshes the tip on return from other screens, e.g. it hides once a device has been saved
     * on the scan screen. The rootView check skips this before any view exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(rootView!=null){
            if(SettingsStore.getInstance().getHulaBLEAdress().equals("")){
                bleTipLayout.setVisibility(View.VISIBLE);
            }else {
                bleTipLayout.setVisibility(View.GONE);
            }

        }
    }
}
