/*
 * Shows a settings screen for the jianfulun device where the user picks a target count and a
 * target time, then starts a workout, opens course pages or binds a device. The plus and minus
 * buttons share one long-press scheme. A touch-down starts a worker thread that posts a one-step
 * change to the UI thread every 100 ms, and the release applies a single step only if no tick has
 * changed the value. Count and time are loaded from SettingsStore in bindViews, kept in fields,
 * and written back when their start button is clicked. Start actions first check for a stored
 * device address and open the device scan screen when there is none.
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
import com.android.dk.simple.last.SmallSportDevice3DActivity;
import com.android.dk.simple.activity.HelpPageActivity;
import com.android.dk.simple.activity.JianfulunBleActivity;
import com.android.dk.simple.activity.NewsActivity;
import com.android.dk.simple.ble.BLEDeviceScanActivity;

import app.database.SettingsStore;
import app.util.DebugLog;

public class SportJianfulunFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Inflated once and cached across view recreation; onCreateView detaches it from any old
     * parent before returning it again.
     */
    private View rootView;

    /**
     * Prompt to bind a device, shown only while no device address is stored; visibility is set in
     * bindViews and checked again in onResume.
     */
    LinearLayout deviceBindLayout;


    //固定次数的加十和减十
    ImageView reduceCountButton;


    ImageView reduceTimeButton;

    ImageView addTimeButton;

    ImageView addCountButton;
    /**
     * Start buttons for the count, time and free modes, all handled in onClick.
     */
    ImageView countButton;
    ImageView timeButton;
    ImageView freeButton;

    /**
     * countText shows countValue times ten, and timeText shows timeValue followed by ":00".
     */
    TextView countText;
    TextView timeText;

    //加十按钮和减十按钮的状态
    volatile boolean countAdding;
    /**
     * Set on the UI thread and read by the worker threads, hence volatile; a worker loops only
     * while its flag stays true.
     */
    volatile boolean countReducing;
    /**
     * Holds the current count worker; a worker stops once this field no longer points to it, so
     * starting a new one retires the previous one.
     */
    volatile Thread countLoopThread;

    /**
     * Time press flags, cleared on release; the time workers loop only while the matching flag is
     * true.
     */
    boolean timeAdding;
    boolean timeReducing;
    volatile Thread timeLoopThread;

    /**
     * One listener instance serves both count buttons and tells them apart by view id.
     */
    CountTouchListener countTouchListener = new CountTouchListener();
    TimeTouchListener timeTouchListener = new TimeTouchListener();

    //次数限制
    int maxCount = 100;
    /**
     * The count stays between 1 and 100 steps, which appear on screen as 10 to 1000.
     */
    int minCount = 1;

    //时间限制
    int maxTime = 100;
    /**
     * Time bounds in whole units, each shown as "N:00".
     */
    int minTime = 1;

    /**
     * Working values, overwritten from SettingsStore in bindViews; these defaults matter only
     * before that runs.
     */
    int timeValue = 1;
    int countValue = 1;

    /**
     * False only while a button is held. The increment and decrement methods change a value only
     * when this is false, so a tick that reaches the UI thread after release just redraws the
     * text.
     */
    boolean countIdle = true;
    boolean timeIdle = true;

    //长按过程中已调整的步数，为0时松开按钮按单击处理
    int countPressTicks = 0;
    int timePressTicks = 0;


    /**
     * Turns Bluetooth on if the adapter is off, without waiting for the switch to finish. With no
     * adapter it shows a toast and returns, and the caller still carries on.
     */
    private void ensureBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), R.string.bt_not_test_tip, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }


    /**
     * Finds the views, wires the click and touch listeners and loads the saved count and time. It
     * runs from onActivityCreated, so if it runs again, a value changed on screen but not yet
     * saved by a start click is replaced by the stored one.
     */
    private void bindViews() {


        reduceCountButton = rootView.findViewById(R.id.iv_reduce1);
        reduceTimeButton = rootView.findViewById(R.id.iv_reduce2);

        addTimeButton = rootView.findViewById(R.id.iv_add2);
        addCountButton = rootView.findViewById(R.id.iv_add1);
        countButton = rootView.findViewById(R.id.btn_start_sport_count);
        timeButton = rootView.findViewById(R.id.btn_start_sport_time);
        freeButton = rootView.findViewById(R.id.btn_start_sport_free);

        countText = rootView.findViewById(R.id.tv_value1);
        timeText = rootView.findViewById(R.id.tv_value2);

        countButton.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        freeButton.setOnClickListener(this);

        //从配置信息中获取默认的配置信息
        countText.setText(String.valueOf(SettingsStore.getInstance().getJianfulunCount() * 10));
        timeText.setText(String.valueOf(SettingsStore.getInstance().getJianfulunTime()) + ":00");

        countValue = SettingsStore.getInstance().getJianfulunCount();
        timeValue = SettingsStore.getInstance().getJianfulunTime();

        addCountButton.setOnTouchListener(countTouchListener);
        reduceCountButton.setOnTouchListener(countTouchListener);

        addTimeButton.setOnTouchListener(timeTouchListener);
        reduceTimeButton.setOnTouchListener(timeTouchListener);

        rootView.findViewById(R.id.btn_sport_course).setOnClickListener(this);

        rootView.findViewById(R.id.ll_row1_col1).setOnClickListener(this);
        rootView.findViewById(R.id.ll_row2_col1).setOnClickListener(this);
        rootView.findViewById(R.id.ll_row1_col2).setOnClickListener(this);

        rootView.findViewById(R.id.tv_item_desc1).setOnClickListener(this);
        rootView.findViewById(R.id.tv_item_desc2).setOnClickListener(this);
        rootView.findViewById(R.id.tv_item_desc3).setOnClickListener(this);

        deviceBindLayout = rootView.findViewById(R.id.ll_device_bind);
        deviceBindLayout.setOnClickListener(this);

        // An empty stored address means no device is bound, so the bind prompt is shown.
        if (!SettingsStore.getInstance().getJianfulunBLEAdress().equals("")) {
            deviceBindLayout.setVisibility(View.GONE);
        } else {
            deviceBindLayout.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Launches the 3D device screen with the given mode code in "type". Bluetooth is asked to turn
     * on first, but the launch goes ahead even when the phone has no adapter.
     */
    private void startBicycleActivity(String type) {
        ensureBluetoothEnabled();
        Intent intent = new Intent(getActivity(), SmallSportDevice3DActivity.class);
        intent.putExtra("type", type).putExtra("deviceType", "jianfulun");
        startActivity(intent);
    }

    /**
     * Runs on the UI thread for each touch event of a count button; tag names which button was
     * touched.
     */
    private void handleCountTouch(String tag, int action) {
        if (action == MotionEvent.ACTION_DOWN) {
            //获取焦点后设置为false
            countIdle = false;

            // Both flags are cleared first, so only the pressed button's flag is set afterwards.
            countAdding = false;
            countReducing = false;

            if (tag.equals("iv_add1")) {
                countAdding = true;
                // Assigning the field retires any earlier count worker, because each worker checks
                // that it is still the current one.
                countLoopThread = new CountIncrementThread();
                countLoopThread.start();
            } else if (tag.equals("iv_reduce1")) {
                countReducing = true;
                countLoopThread = new CountDecrementThread();
                countLoopThread.start();
            }


        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

            // A release with no ticks counts as a tap, and one step is applied here, clamped to 1
            // for minus and to maxCount for plus. Example: tapping plus at 5 within 100 ms gives
            // 6. Holding it for about 350 ms lets three ticks take it to 8, and the release adds
            // nothing.
            if (countReducing) {
                if (countPressTicks == 0) {
                    countValue = countValue - 1 > 1 ? countValue - 1 : 1;
                }
            } else {
                if (countAdding) {
                    if (countPressTicks == 0) {
                        countValue = countValue + 1 < maxCount ? countValue + 1 : maxCount;
                    }
                }
            }

            //重置循环状态
            countPressTicks = 0;
            // Clearing the flags ends the worker's loop. A worker still in its sleep posts one
            // more tick, and with countIdle now true that tick only redraws the text with the
            // final value.
            countIdle = true;
            countAdding = false;
            countReducing = false;
        } else if (action == MotionEvent.ACTION_MOVE) {

            // A move re-asserts the flag for the held button, so its worker keeps looping while
            // the finger slides.
            if (tag.equals("iv_reduce1")) {
                countReducing = true;
            } else if (tag.equals("iv_add1")) {
                countAdding = true;
            }

        }
    }


    /**
     * Same press scheme as handleCountTouch, applied to the time buttons, with minTime and maxTime
     * as the tap bounds.
     */
    private void handleTimeTouch(String tag, int action) {
        if (action == MotionEvent.ACTION_DOWN) {
            //获取焦点后设置为false
            timeIdle = false;

            timeAdding = false;
            timeReducing = false;

            if (tag.equals("iv_add2")) {
                timeAdding = true;
                timeLoopThread = new TimeIncrementThread();
                timeLoopThread.start();
            } else if (tag.equals("iv_reduce2")) {
                timeReducing = true;
                timeLoopThread = new TimeDecrementThread();
                timeLoopThread.start();
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

            // Example: a tap on minus at 3 gives 2, and at 1 the value stays at minTime.
            if (timeReducing) {

                if (timePressTicks == 0) {
                    timeValue = timeValue - 1 > minTime ? timeValue - 1 : minTime;
                }
            } else {
                if (timeAdding) {
                    if (timePressTicks == 0) {
                        timeValue = timeValue + 1 < maxTime ? timeValue + 1 : maxTime;
                    }
                }
            }

            //重置循环状态
            timePressTicks = 0;

            timeIdle = true;
            timeAdding = false;
            timeReducing = false;

        } else if (action == MotionEvent.ACTION_MOVE) {
            if (tag.equals("iv_reduce2")) {
                timeReducing = true;
            } else if (tag.equals("iv_add2")) {
                timeAdding = true;
            }

        }
    }


    /**
     * Views are bound here, after onCreateView has returned the cached rootView.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();

    }

    /**
     * Called on the UI thread by TimeDecrementThread ticks. At or below the lower bound it only
     * redraws; otherwise, while a button is held, it removes one unit and counts a tick.
     */
    private void decrementTime() {
        //已经最小值了，显示最小值即可
        if (timeValue <= minCount) {
            timeText.setText(String.valueOf(timeValue) + ":00");
            return;
        }

        //按下后开始递减
        if (!timeIdle) {
            timeValue--;
            timePressTicks++;
        }

        timeText.setText(String.valueOf(timeValue) + ":00");
    }

    /**
     * Count counterpart of decrementTime. The text shows the value times ten, so holding minus at
     * 5 shows 40, 30, 20, then 10 and stops.
     */
    private void decrementCount() {
        //已经最小值了，显示最小值即可
        if (countValue <= minCount) {
            countText.setText(String.valueOf(countValue * 10));
            return;
        }

        //按下后开始递减
        if (!countIdle) {
            countValue--;
            countPressTicks++;
        }

        countText.setText(String.valueOf(countValue * 10));

    }


    /**
     * Briefly scales the view to 110 percent around its centre over 100 ms, then lets it snap
     * back. The touch listeners call this on every event, so each move restarts the pulse.
     */
    private void playClickAnimation(View view) {
        if (view == null)
            return;

        Animation an = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        an.setDuration(100);
        an.setRepeatCount(0);//不重复
        an.setInterpolator(new LinearInterpolator());
        an.setFillAfter(false);//执行完以后不停留在动画最后的一张图片//

        view.startAnimation(an);
    }

    /**
     * Worker for a held time minus button. Every 100 ms it posts decrementTime to the UI thread,
     * for as long as timeReducing is true and it is still timeLoopThread.
     */
    class TimeDecrementThread extends Thread {
        @Override
        public void run() {
            while (timeReducing && timeLoopThread == this) {
                try {
                    Thread.sleep(100);
                    Activity activity = getActivity();
                    // Stops once the fragment has no activity to post to, or once a newer worker
                    // has replaced it.
                    if (activity == null || timeLoopThread != this) break;
                    DebugLog.log("开始发送");
                    activity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    decrementTime();
                                }
                            }
                    );

                } catch (InterruptedException e) {
                    // An interrupt only skips this tick; the loop goes on while its conditions
                    // hold.
                    e.printStackTrace();
                }
                super.run();
            }
        }
    }

    /**
     * Worker for a held time plus button; it runs the same loop and posts incrementTime.
     */
    class TimeIncrementThread extends Thread {
        @Override
        public void run() {
            while (timeAdding && timeLoopThread == this) {
                try {
                    Thread.sleep(100);
                    Activity activity = getActivity();
                    if (activity == null || timeLoopThread != this) break;

                    activity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    incrementTime();
                                }
                            }
                    );

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                super.run();
            }
        }
    }

    /**
     * Worker for a held count plus button; it runs the same loop and posts incrementCount.
     */
    class CountIncrementThread extends Thread {
        @Override
        public void run() {
            while (countAdding && countLoopThread == this) {
                try {
                    Thread.sleep(100);
                    Activity activity = getActivity();
                    if (activity == null || countLoopThread != this) break;

                    activity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    incrementCount();
                                }
                            }
                    );

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                super.run();
            }
        }
    }

    /**
     * Worker for a held count minus button; it runs the same loop and posts decrementCount.
     */
    class CountDecrementThread extends Thread {
        @Override
        public void run() {
            while (countReducing && countLoopThread == this) {
                try {
                    Thread.sleep(100);
                    Activity activity = getActivity();
                    if (activity == null || countLoopThread != this) break;
                    activity.runOnUiThread(
                            new Runnable() {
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
     * Maps each count button's id to the tag handleCountTouch expects. It returns true for every
     * event, so the move and release events keep coming to it.
     */
    class CountTouchListener implements View.OnTouchListener {


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            playClickAnimation(v);
            switch (v.getId()) {
                case R.id.iv_add1:
                    handleCountTouch("iv_add1", event.getAction());
                    break;
                case R.id.iv_reduce1:
                    handleCountTouch("iv_reduce1", event.getAction());
                    break;
            }

            return true;
        }
    }

    /**
     * Same mapping for the time buttons, forwarding to handleTimeTouch.
     */
    class TimeTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {


            playClickAnimation(v);

            switch (v.getId()) {

                case R.id.iv_add2:
                    handleTimeTouch("iv_add2", event.getAction());
                    break;

                case R.id.iv_reduce2:
                    handleTimeTouch("iv_reduce2", event.getAction());
                    break;
            }

            return true;
        }
    }

    /**
     * Called by TimeIncrementThread ticks. At maxTime it only redraws, so holding plus at 98 shows
     * 99:00, then 100:00, and stays there.
     */
    private void incrementTime() {
        //已经最大值了，显示最大值即可
        if (timeValue >= maxTime) {
            timeText.setText(String.valueOf(timeValue) + ":00");
            return;
        }

        //按下后开始递增
        if (!timeIdle) {
            timeValue++;
            timePressTicks++;
        }

        timeText.setText(String.valueOf(timeValue) + ":00");
    }

    /**
     * Count counterpart of incrementTime; holding plus at 99 shows 1000 and stops there.
     */
    private void incrementCount() {
        //已经最大值了，显示最大值即可
        if (countValue >= maxCount) {
            countText.setText(String.valueOf(countValue * 10));
            return;
        }

        //按下后开始递增
        if (!countIdle) {
            countValue++;
            countPressTicks++;
        }

        countText.setText(String.valueOf(countValue * 10));
    }

    /**
     * The start buttons and the two device tiles need a bound device, and they open the scan
     * screen with "jianfulun" when the stored address is empty. The course and help entries open
     * content screens without that check.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start_sport_count:
                playClickAnimation(v);
                if (SettingsStore.getInstance().getJianfulunBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "jianfulun"));
                } else {
                    startActivity(new Intent(getActivity(), JianfulunBleActivity.class).putExtra("type", "count"));
                }

                // The chosen count is saved whichever screen was opened, so bindViews restores it
                // next time.
                SettingsStore.getInstance().setJianfulunCount(countValue);


                break;
            case R.id.btn_start_sport_free:
                playClickAnimation(v);
                if (SettingsStore.getInstance().getJianfulunBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "jianfulun"));
                } else {
                    startActivity(new Intent(getActivity(), JianfulunBleActivity.class).putExtra("type", "free"));
                }
                break;
            case R.id.btn_start_sport_time:
                playClickAnimation(v);
                if (SettingsStore.getInstance().getJianfulunBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "jianfulun"));
                } else {
                    startActivity(new Intent(getActivity(), JianfulunBleActivity.class).putExtra("type", "time"));
                }

                // The chosen time is saved the same way, whether the scan screen or the workout
                // screen opened.
                SettingsStore.getInstance().setJianfulunTime(timeValue);

                break;
            case R.id.ll_row1_col1:
                if (SettingsStore.getInstance().getJianfulunBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "jianfulun"));
                } else {
                    // With a device bound, the tile opens the 3D screen and passes its mode code.
                    startBicycleActivity("29");
                }
                break;

            case R.id.ll_row1_col2:
                if (SettingsStore.getInstance().getJianfulunBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "jianfulun"));
                } else {
                    startBicycleActivity("28");
                }
                break;

            case R.id.btn_sport_course:
                startActivity(new Intent(getActivity(), NewsActivity.class).putExtra("type", "11").putExtra("title", getResources().getString(R.string.sport_syllabus)));
                break;

            case R.id.tv_item_desc1:
                startActivity(new Intent(getActivity(), HelpPageActivity.class)
                        .putExtra("title", getResources().getString(R.string.sport_syllabus))
                        .putExtra("url", "https://articles.example/fitness_article/jfl-a1.html"));
                break;
            case R.id.tv_item_desc2:

                startActivity(new Intent(getActivity(), HelpPageActivity.class)
                        .putExtra("title", getResources().getString(R.string.sport_syllabus))
                        .putExtra("url", "https://articles.example/fitness_article/jfl-a2.html"));
                break;
            case R.id.tv_item_desc3:

                startActivity(new Intent(getActivity(), HelpPageActivity.class)
                        .putExtra("title", getResources().getString(R.string.sport_syllabus))
                        .putExtra("url", "https://articles.example/fitness_article/jfl-a3.html"));
                break;

            // Opens scanning directly, whether or not an address is already stored.
            case R.id.ll_device_bind:
                startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "jianfulun"));
                break;

        }
    }


    /**
     * Reuses the cached view so the layout is inflated only once per fragment instance. Removing
     * it from its old parent is required because a view cannot be added to a second parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sport_jianfulun, container, false);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }


    /**
     * The bind state may change while the scan screen is open, so visibility is checked again on
     * each resume. The null check skips this before any view exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (rootView != null) {

            if (SettingsStore.getInstance().getJianfulunBLEAdress().equals("")) {
                deviceBindLayout.setVisibility(View.VISIBLE);
            } else {
                deviceBindLayout.setVisibility(View.GONE);
            }
        }


    }


}
