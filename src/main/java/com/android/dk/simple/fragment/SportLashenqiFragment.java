/*
 * Home screen for a stretching device. The fragment inflates its layout once, wires its buttons in
 * initViews and lets the user pick a target count (shown as count × 50) and a time (shown as
 * "N:00") before starting a session. Holding a plus or minus button starts a background thread
 * that posts one step to the UI thread every 100 ms. A short tap instead changes the value by one
 * on release, because no repeat step happened. The start buttons open the device scan screen when
 * no BLE address is saved, otherwise a session screen, and the hint banner follows that same saved
 * address.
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
import com.android.dk.simple.activity.BLEBicycleFor3DActivity;
import com.android.dk.simple.activity.HelpPageActivity;
import com.android.dk.simple.activity.HulaBleActivity;
import com.android.dk.simple.activity.NewsActivity;
import com.android.dk.simple.ble.BLEDeviceScanActivity;

/**
 * 拉伸器首页
 */
public class SportLashenqiFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Kept across onCreateView calls so the layout is inflated only once and then reused.
     */
    private View rootView;
    LinearLayout bleHintLayout;
    ImageView reduceCountView, reduceTimeView, addTimeView, addCountView, startCountView, startTimeView, startFreeView;
    TextView countText, timeText;

    /**
     * One listener serves both count buttons and tells them apart by view id.
     */
    CountTouchListener countTouchListener = new CountTouchListener();

    class CountTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The animation plays on every touch event of the gesture, including MOVE and UP, not
            // only on DOWN.
            playClickAnimation(v);
            switch (v.getId()) {
                case R.id.iv_reduce1:
                    handleCountTouch("iv_reduce1", event.getAction());
                    break;
                case R.id.iv_add1:
                    handleCountTouch("iv_add1", event.getAction());
                    break;
            }
            // Consuming the event keeps MOVE, UP and CANCEL coming for this gesture, and the
            // handler needs those to clear the flags that stop the repeat thread.
            return true;

        }
    }


    /**
     * Same pattern as the count listener, for the time buttons.
     */
    TimeTouchListener timeTouchListener = new TimeTouchListener();

    class TimeTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            playClickAnimation(v);
            switch (v.getId()) {
                case R.id.iv_reduce2:
                    handleTimeTouch("iv_reduce2", event.getAction());
                    break;
                case R.id.iv_add2:
                    handleTimeTouch("iv_add2", event.getAction());
                    break;
            }
            return true;

        }
    }

    /**
     * Direction flags read by the repeat threads. A thread keeps looping only while its flag is
     * true, and UP or CANCEL clears it.
     */
    boolean addingCount;
    boolean reducingCount;
    boolean addingTime;
    boolean reducingTime;

    /**
     * Count range 1..100 in internal units. The screen shows each unit as 50, so the range is
     * 50..5000.
     */
    int maxCount = 100;
    int minCount = 1;

    int maxTime = 100;
    int minTime = 1;

    int time = 1;
    int count = 1;
    /**
     * While a press is in progress the idle flag is false and step methods may change the value. A
     * step posted after release finds it true and only refreshes the text.
     */
    boolean countIdle = true, timeIdle = true;
    /**
     * The repeat thread of the latest count press. An older thread stops once it is replaced.
     */
    volatile Thread countThread;
    /**
     * The repeat thread of the latest time press. An older thread stops once it is replaced.
     */
    volatile Thread timeThread;
    /**
     * Steps made by the repeat thread during the current press. On release, zero means a quick tap
     * and the handler applies one step itself. For example, a hold of about 250 ms gives two
     * thread steps and release adds nothing, while a 50 ms tap gives zero steps and release
     * changes the value by one.
     */
    int countChanges = 0, timeChanges = 0;

    /**
     * Shows a toast when the device has no Bluetooth adapter. Otherwise it asks the adapter to
     * switch on if it is off, and does not wait for the result.
     */
    private void checkBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // 获取蓝牙适配器对象
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        } else {
            // 如果蓝牙功能未启用，则先启用蓝牙
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }
        }
    }

    /**
     * 开始运动
     *
     * @param type 运动模式
     */
    private void startHulaActivity(String type) {
        // The Bluetooth check runs before the session screen starts, and the mode string travels
        // as the "type" extra.
        checkBluetoothEnabled();
        Intent intent = new Intent(getActivity(), BLEBicycleFor3DActivity.class);
        startActivity(intent.putExtra("type", type));
    }

    private void initViews() {
        //设置监听
        reduceCountView = (ImageView) rootView.findViewById(R.id.iv_reduce1);
        reduceTimeView = (ImageView) rootView.findViewById(R.id.iv_reduce2);
        addTimeView = (ImageView) rootView.findViewById(R.id.iv_add2);
        addCountView = (ImageView) rootView.findViewById(R.id.iv_add1);
        startCountView = (ImageView) rootView.findViewById(R.id.iv_start_count);
        startTimeView = (ImageView) rootView.findViewById(R.id.iv_start_time);
        startFreeView = (ImageView) rootView.findViewById(R.id.iv_start_free);
        countText = (TextView) rootView.findViewById(R.id.tv_count_num);
        timeText = (TextView) rootView.findViewById(R.id.tv_count_time);
        startCountView.setOnClickListener(this);
        startTimeView.setOnClickListener(this);
        startFreeView.setOnClickListener(this);
        // The stored count is scaled for display, so a stored 3 shows "150".
        countText.setText(String.valueOf((SettingsStore.getInstance().getHulaCount() * 50)));
        timeText.setText(String.valueOf(SettingsStore.getInstance().getHulaTime()) + ":00");
        // The fields are loaded from the same stored values as the texts, so the display and the
        // values start in step.
        count = SettingsStore.getInstance().getHulaCount();
        time = SettingsStore.getInstance().getHulaTime();

        // The plus and minus buttons of one value share a listener, which keeps their flags and
        // thread in one place.
        addCountView.setOnTouchListener(countTouchListener);
        reduceCountView.setOnTouchListener(countTouchListener);
        addTimeView.setOnTouchListener(timeTouchListener);
        reduceTimeView.setOnTouchListener(timeTouchListener);
        rootView.findViewById(R.id.layout_news).setOnClickListener(this);
        rootView.findViewById(R.id.ib_mode1).setOnClickListener(this);

        rootView.findViewById(R.id.ib_mode2).setOnClickListener(this);
        rootView.findViewById(R.id.ib_mode3).setOnClickListener(this);
        rootView.findViewById(R.id.layout_article1).setOnClickListener(this);
        rootView.findViewById(R.id.layout_article2).setOnClickListener(this);
        rootView.findViewById(R.id.layout_article3).setOnClickListener(this);
        bleHintLayout = (LinearLayout) rootView.findViewById(R.id.ble_hint_layout);
        bleHintLayout.setOnClickListener(this);
        // The hint banner shows only when the saved address is an empty string.
        if (!SettingsStore.getInstance().getHulaBLEAdress().equals("")) {
            bleHintLayout.setVisibility(View.GONE);
        } else {
            bleHintLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 处理拉伸圈次数触摸事件
     *
     * @param ivId   id
     * @param action 触摸事件
     */
    private void handleCountTouch(String ivId, int action) {
        // DOWN clears both direction flags, sets the one for the pressed button and starts a new
        // repeat thread. Assigning countThread makes any older thread exit at its next check.
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                countIdle = false;
                addingCount = false;
                reducingCount = false;
                if (ivId.equals("iv_add1")) {
                    addingCount = true;
                    countThread = new AddCountThread();
                    countThread.start();
                } else if (ivId.equals("iv_reduce1")) {
                    reducingCount = true;
                    countThread = new ReduceCountThread();
                    countThread.start();
                }
                break;
            }
            // MOVE only re-asserts the direction flag and never starts a thread.
            case MotionEvent.ACTION_MOVE: {
                if (ivId.equals("iv_reduce1")) {
                    reducingCount = true;
                } else if (ivId.equals("iv_add1")) {
                    addingCount = true;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            // CANCEL is treated like UP, so the flags are also cleared when the gesture is taken
            // away from the view.
            case MotionEvent.ACTION_UP: {
                if (reducingCount) {
                    if (countChanges == 0) {
                        // Tap case with a floor of 1: count 5 becomes 4, and count 1 stays 1.
                        count = (count - 1) <= 1 ? 1 : (count - 1);
                    }
                } else if (addingCount) {
                    if (countChanges == 0) {
                        // Tap case with a ceiling of maxCount: 99 becomes 100, and 100 stays 100.
                        count = (count + 1) < maxCount ? (count + 1) : maxCount;
                    }
                }
                // The counter is reset here so the next press starts from zero and a later tap is
                // still recognised.
                countChanges = 0;
                countIdle = true;
                addingCount = false;
                reducingCount = false;
                break;
            }
        }
    }

    /**
     * Mirrors handleCountTouch using the time flags, timeThread and timeChanges. Its tap case
     * clamps the result to minTime..maxTime.
     */
    private void handleTimeTouch(String ivId, int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                timeIdle = false;
                addingTime = false;
                reducingTime = false;

                if (ivId.equals("iv_add2")) {
                    addingTime = true;
                    timeThread = new AddTimeThread();
                    timeThread.start();
                } else if (ivId.equals("iv_reduce2")) {
                    reducingTime = true;
                    timeThread = new ReduceTimeThread();
                    timeThread.start();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (ivId.equals("iv_reduce2")) {
                    reducingTime = true;
                } else if (ivId.equals("iv_add2")) {
                    addingTime = true;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (reducingTime) {
                    if (timeChanges == 0) {
                        // Tap case: time 5 becomes 4, and time 1 stays at minTime.
                        time = (time - 1) > minTime ? (time - 1) : minTime;
                    }
                } else if (addingTime) {
                    if (timeChanges == 0) {
                        time = (time + 1) < maxTime ? (time + 1) : maxTime;
                    }
                }
                timeChanges = 0;
                timeIdle = true;
                addingTime = false;
                reducingTime = false;
                break;
            }
        }
    }

    /**
     * Loops every 100 ms until reducingCount is cleared, a newer thread replaces this one, or the
     * fragment has no activity. Each step goes through runOnUiThread because it touches the
     * TextView and the shared fields.
     */
    class ReduceCountThread extends Thread {

        @Override
        public void run() {
            while (reducingCount && countThread == this) {
                try {
                    Thread.sleep(100);
                    Activity activity = getActivity();
                    // Checked again after the sleep, since the press may have ended or a newer
                    // thread may have taken over during it.
                    if (activity == null || countThread != this) break;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            decrementCount();
                        }
                    });
                } catch (InterruptedException e) {
                    // An interrupt is only logged. The loop then checks its condition again.
                    e.printStackTrace();
                }
                // The thread was built without a Runnable, so super.run() does nothing here.
                super.run();
            }
        }

    }

    /**
     * Same loop as the reduce thread but posts incrementCount. The 100 ms period gives about ten
     * steps a second, which is 500 on the display.
     */
    class AddCountThread extends Thread {

        @Override
        public void run() {
            while (addingCount && countThread == this) {
                try {
                    Thread.sleep(100);
                    Activity activity = getActivity();
                    if (activity == null || countThread != this) break;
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
     * Time counterpart of AddCountThread, governed by addingTime and timeThread.
     */
    class AddTimeThread extends Thread {

        @Override
        public void run() {
            while (addingTime && timeThread == this) {
                try {
                    Thread.sleep(100);
                    Activity activity = getActivity();
                    if (activity == null || timeThread != this) break;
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
     * Time counterpart of ReduceCountThread. It also writes a debug log line each cycle before
     * posting a step.
     */
    class ReduceTimeThread extends Thread {

        @Override
        public void run() {
            while (reducingTime && timeThread == this) {
                try {
                    Thread.sleep(100);
                    Activity activity = getActivity();
                    if (activity == null || timeThread != this) break;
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
     * 拉伸圈次数自减
     */
    private void decrementCount() {
        // At the floor it only refreshes the text, so repeated steps at 1 keep showing "50".
        if (count <= minCount) {
            countText.setText(String.valueOf(count * 50));
            return;
        }
        // A posted step can run after UP has set countIdle, and this guard keeps that late step
        // from changing count or countChanges.
        if (!countIdle) {
            count--;
            countChanges++;
        }
        countText.setText(String.valueOf(count * 50));
    }

    /**
     * 拉伸圈次数自增
     */
    private void incrementCount() {
        // At the ceiling of 100 the text stays at "5000" and no step is counted.
        if (count >= maxCount) {
            countText.setText(String.valueOf(count * 50));
            return;
        }
        if (!countIdle) {
            count++;
            countChanges++;
        }
        countText.setText(String.valueOf(count * 50));
    }

    /**
     * 拉伸圈时间自减
     */
    private void decrementTime() {
        // Same pattern as decrementCount for time: floor check, idle guard, then the text in
        // "N:00" form.
        if (time <= minCount) {
            timeText.setText(time + ":00");
            return;
        }
        if (!timeIdle) {
            time--;
            timeChanges++;
        }
        timeText.setText(time + ":00");
    }

    /**
     * 拉伸圈时间自增
     */
    private void incrementTime() {
        // The ceiling check, idle guard and "N:00" text follow incrementCount.
        if (time >= maxTime) {
            timeText.setText(time + ":00");
            return;
        }
        if (!timeIdle) {
            time++;
            timeChanges++;
        }
        timeText.setText(time + ":00");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has set rootView, because initViews looks up every view through
        // it. Each run rewires the listeners and reloads both values from settings.
        initViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first inflation is kept, and later calls reuse the same view tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.sport_lashenqi2, container, false);
        }

        // A reused view may still be attached to the container it had before. It is removed first,
        // because a view that already has a parent cannot be added again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner is re-read on every resume, not only at creation. The rootView check means
        // initViews has already set bleHintLayout.
        if (rootView != null) {
            if (SettingsStore.getInstance().getHulaBLEAdress().equals("")) {
                bleHintLayout.setVisibility(View.VISIBLE);
            } else {
                bleHintLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each start route first checks the saved address and sends the user to the scan screen
        // with the same "type" extra when it is empty.
        switch (v.getId()) {
            case R.id.ib_mode1:
                if (SettingsStore.getInstance().getHulaBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "lahsneqi"));
                } else {
                    startHulaActivity("29");
                }

                break;
            case R.id.ib_mode2:
                if (SettingsStore.getInstance().getHulaBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "lahsneqi"));
                } else {
                    startHulaActivity("28");
                }

                break;
            case R.id.layout_article1:
                // The article rows open the help page with the tab title and a fixed page address.
                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra("title", getResources().getString(R.string.tabLashenqi)).putExtra("url", "https://articles.example/fitness_article/fitness_cut_wight_8.html"));
                break;
            case R.id.layout_article2:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra("title", getResources().getString(R.string.tabLashenqi)).putExtra("url", "https://articles.example/fitness_article/fitness_cut_wight_7.html"));
                break;
            case R.id.layout_article3:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra("title", getResources().getString(R.string.tabLashenqi)).putExtra("url", "https://articles.example/fitness_article/fitness_cut_wight_6.html"));
                break;
            case R.id.ble_hint_layout:
                startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "lahsneqi"));
                break;
            case R.id.layout_news:
                startActivity(new Intent(getActivity(), NewsActivity.class).putExtra("type", "2").putExtra("title", getResources().getString(R.string.tabLashenqi)));
                break;
            case R.id.iv_start_count:
                playClickAnimation(v);
                if (SettingsStore.getInstance().getHulaBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "lahsneqi"));
                } else {
                    startActivity(new Intent(getActivity(), HulaBleActivity.class).putExtra("type", "count"));
                }
                // The count is saved whichever screen opens, so the chosen value is kept even when
                // the user is routed to scanning.
                SettingsStore.getInstance().setHulaCount(count);

                break;
            case R.id.iv_start_time:
                playClickAnimation(v);
                if (SettingsStore.getInstance().getHulaBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "lahsneqi"));
                } else {
                    startActivity(new Intent(getActivity(), HulaBleActivity.class).putExtra("type", "time"));
                }
                // The time is saved the same way, whether or not a device is known.
                SettingsStore.getInstance().setHulaTime(time);

                break;
            case R.id.iv_start_free:
                playClickAnimation(v);
                if (SettingsStore.getInstance().getHulaBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "lahsneqi"));
                } else {
                    // Free mode passes only its type and stores no value.
                    startActivity(new Intent(getActivity(), HulaBleActivity.class).putExtra("type", "free"));
                }
                break;
            // Opens the session screen without a "type" extra when an address is saved.
            case 2131231553:
                // 直接进入拉伸圈运动页面
                if (SettingsStore.getInstance().getHulaBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "lahsneqi"));
                } else {
                    startActivity(new Intent(getActivity(), HulaBleActivity.class));
                }
                break;
        }
    }

    /**
     * Scales the view to 110% about its centre for 100 ms, then snaps back because fillAfter is
     * false. A null view is ignored.
     */
    private void playClickAnimation(View v) {
        if(v == null){
            return ;
        }
        Animation animation = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(100);//设置动画持续时间
        animation.setRepeatCount(0);//设置重复次数
        animation.setInterpolator(new LinearInterpolator());
        animation.setFillAfter(false);//动画执行完后是否停留在执行完的状态
        v.startAnimation(animation);
    }
}
