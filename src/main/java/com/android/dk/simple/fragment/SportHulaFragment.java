/*
 * Builds a hula screen where two press-and-hold steppers set a target count (shown as the value
 * times 50) and a target duration (shown as "N:00"), and buttons open workout, scan, news and help
 * screens. Pressing a stepper starts a worker thread that, every 100 ms, posts one step to the UI
 * thread while a volatile flag stays set. Releasing clears the flag and applies a single step if
 * no timed step ran. The values are loaded from SettingsStore in initViews and written back only
 * when the matching workout button is tapped. Each workout button first checks the stored hula
 * Bluetooth address and opens device scanning when it is empty.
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

public class SportHulaFragment extends BaseFragment implements View.OnClickListener{

    ImageView hulaCountMin, hulaCountMax, hulaTimeMin, hulaTimeMax;
    ImageView freeExercises, timeExercises, countExercises;
    TextView hulaCountTV, hulaTimeTV;
    LinearLayout ll_banner_hula;
    CountTouchListener countTouchListener = new CountTouchListener();
    TimeTouchListener timeTouchListener = new TimeTouchListener();
    /**
     * Written on the UI thread by the touch handlers and read by the repeat threads as their loop
     * conditions, hence volatile; the 1 suffix belongs to the count stepper and the 2 suffix to
     * the time stepper.
     */
    volatile boolean reducing1 = false, adding1 = false, adding2 = false, reducing2 = false;
    volatile Thread countRepeatThread, timeRepeatThread;
    /**
     * Bounds for the steppers; the count bound is in units of 50, so 100 shows as 5000.
     */
    int hulaMaxCount = 100, hulaMinCount = 1, hulaMaxTime = 100, hulaMinTime = 1;
    /**
     * Working values for the steppers, overwritten from SettingsStore in initViews before any
     * touch can change them.
     */
    int hulaTimeTemp = 1, hulaCountTemp = 1;
    /**
     * True while no press is active; the step methods change values only when this is false, so a
     * tick posted after release only redraws the text.
     */
    boolean hulaCountTouch = true, hulaTimeTouch = true;
    /**
     * Number of timed steps made during the current press; zero on release means it was a short
     * tap.
     */
    int runCountTemp = 0, runTimeTemp = 0;

    /**
     * Shows a toast when the device has no Bluetooth adapter, otherwise turns the adapter on if it
     * is off; it does not stop the caller from going on.
     */
    private void checkBluetoothEnabled() {
        BluetoothManager mBLEManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mAdapter = mBLEManager.getAdapter();
        if (mAdapter == null) {
            Toast.makeText(getActivity(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            return;
        } else if (!mAdapter.isEnabled()) {
            mAdapter.enable();
        }
    }

    /**
     * 初始化View
     */
    private void initViews() {
        // Going by the ids: iv_reduce1 and iv_add1 are the count buttons and go to
        // countTouchListener, iv_reduce2 and iv_add2 are the time buttons and go to
        // timeTouchListener, whatever the field names say.
        hulaCountMin = rootView.findViewById(R.id.iv_reduce1);
        hulaCountMax = rootView.findViewById(R.id.iv_reduce2);
        hulaTimeMin = rootView.findViewById(R.id.iv_add1);
        hulaTimeMax = rootView.findViewById(R.id.iv_add2);
        freeExercises = rootView.findViewById(R.id.iv_free);
        timeExercises = rootView.findViewById(R.id.iv_time);
        countExercises = rootView.findViewById(R.id.iv_count);
        hulaCountTV = rootView.findViewById(R.id.tv_hula_count);
        hulaTimeTV = rootView.findViewById(R.id.tv_hula_time);
        freeExercises.setOnClickListener(this);
        timeExercises.setOnClickListener(this);
        countExercises.setOnClickListener(this);
        // The stored count is in units of 50, so a stored 3 is shown as 150.
        hulaCountTV.setText(String.valueOf(SettingsStore.getInstance().getHulaCount() * 50));
        hulaTimeTV.setText(String.valueOf(SettingsStore.getInstance().getHulaTime()) + ":00");
        hulaCountTemp = SettingsStore.getInstance().getHulaCount();
        hulaTimeTemp = SettingsStore.getInstance().getHulaTime();

        hulaTimeMin.setOnTouchListener(countTouchListener);
        hulaCountMin.setOnTouchListener(countTouchListener);
        hulaTimeMax.setOnTouchListener(timeTouchListener);
        hulaCountMax.setOnTouchListener(timeTouchListener);

        ll_banner_hula = rootView.findViewById(R.id.ll_banner_hula);
        // The banner that leads to hula device scanning is shown only while no device address is
        // stored; onResume repeats this check.
        if (SettingsStore.getInstance().getHulaBLEAdress().equals("")) {
            ll_banner_hula.setVisibility(View.VISIBLE);
        } else {
            ll_banner_hula.setVisibility(View.GONE);
        }

        ll_banner_hula.setOnClickListener(this);
        rootView.findViewById(R.id.ll_banner).setOnClickListener(this);
        rootView.findViewById(R.id.iv_flywheel).setOnClickListener(this);
        rootView.findViewById(R.id.iv_cycle).setOnClickListener(this);
        rootView.findViewById(R.id.iv_bicycle).setOnClickListener(this);
        rootView.findViewById(R.id.tv_more1).setOnClickListener(this);
        rootView.findViewById(R.id.tv_more2).setOnClickListener(this);
        rootView.findViewById(R.id.tv_more3).setOnClickListener(this);
    }

    /**
     * 计数呼啦圈特效
     */
    class CountTouchListener implements View.OnTouchListener{

        /**
         * Plays the scale effect on every event, including moves, then hands the raw action code
         * to handleCountTouch. Returning true consumes the event, so the button keeps getting the
         * move and up events of the gesture.
         */
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            playClickAnimation(view);
            switch (view.getId()) {
                case R.id.iv_reduce1:
                    handleCountTouch("iv_reduce1", motionEvent.getAction());
                    break;
                case R.id.iv_add1:
                    handleCountTouch("iv_add1", motionEvent.getAction());
                    break;
            }

            return true;
        }
    }

    class TimeTouchListener implements View.OnTouchListener{

        /**
         * Same as the count listener, but for the time buttons, and it hands the action code to
         * handleTimeTouch.
         */
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            playClickAnimation(view);
            switch (view.getId()) {
                case R.id.iv_reduce2:
                    handleTimeTouch("iv_reduce2", motionEvent.getAction());
                    break;
                case R.id.iv_add2:
                    handleTimeTouch("iv_add2", motionEvent.getAction());
                    break;
            }

            return true;
        }
    }

    /**
     * 计数增加减少
     */
    private void handleCountTouch(String rootName, int simpleAction) {
        // Action codes are the MotionEvent values: 0 down, 1 up, 2 move, 3 cancel. On down both
        // flags are cleared first, so only the pressed direction runs, and a new thread replaces
        // any older one. The older thread stops on its next tick through its identity check.
        if (simpleAction == 0) {
            hulaCountTouch = false;
            adding1 = false;
            reducing1 = false;
            if (rootName.equals("iv_add1")) {
                adding1 = true;
                countRepeatThread = new AddCountThread();
                countRepeatThread.start();
            } else if (rootName.equals("iv_reduce1")) {
                reducing1 = true;
                countRepeatThread = new ReduceCountThread();
                countRepeatThread.start();
            }
        } else if (simpleAction == 3 || simpleAction == 1) {
            if (reducing1) {
                if (runCountTemp == 0) {
                    hulaCountTemp = hulaCountTemp - 1 > 1 ? hulaCountTemp - 1 : 1;
                }
            } else if (adding1) {
                if (runCountTemp == 0) {
                    hulaCountTemp = hulaCountTemp + 1 < hulaMaxCount ? hulaCountTemp + 1 : hulaMaxCount;
                }

            }
            // Resetting these ends the worker loop and makes any tick still queued on the UI
            // thread a redraw only. Example: holding add for about 350 ms from 2 gives three ticks
            // to 5 (shown as 250), and because runCountTemp is 3 no extra step is added here.
            runCountTemp = 0;
            hulaCountTouch = true;
            adding1 = false;
            reducing1 = false;
        } else if (simpleAction == 2) {
            // Moves keep the flag of the button under the finger set during the drag.
            if (rootName.equals("iv_reduce1")) {
                reducing1 = true;
            } else if (rootName.equals("iv_add1")) {
                adding1 = true;
            }
        }
    }

    /**
     * 时间增加与减少
     */
    private void handleTimeTouch(String rootName, int simpleAction) {
        // Same press, tap and hold scheme as handleCountTouch, applied to the time value with its
        // own flags, thread and runTimeTemp counter.
        if (simpleAction == 0) {
            hulaTimeTouch = false;
            adding2 = false;
            reducing2 = false;
            if (rootName.equals("iv_add2")) {
                adding2 = true;
                timeRepeatThread = new AddTimeThread();
                timeRepeatThread.start();
            } else if (rootName.equals("iv_reduce2")) {
                reducing2 = true;
                timeRepeatThread = new ReduceTimeThread();
                timeRepeatThread.start();
            }
        } else if (simpleAction == 3 || simpleAction == 1) {
            if (reducing2) {
                if (runTimeTemp == 0) {
                    // Short tap on reduce: one step down, not below hulaMinTime.
                    hulaTimeTemp = hulaTimeTemp - 1 > hulaMinTime ? hulaTimeTemp - 1 : hulaMinTime;
                }
            } else if (adding2) {
                if (runTimeTemp == 0) {
                    hulaTimeTemp = hulaTimeTemp+1 < hulaMaxTime ? hulaTimeTemp+1 : hulaMaxTime;
                }

            }
            runTimeTemp = 0;
            hulaTimeTouch = true;
            adding2 = false;
            reducing2 = false;
        } else if (simpleAction == 2) {
            if (rootName.equals("iv_reduce2")) {
                reducing2 = true;
            } else if (rootName.equals("iv_add2")) {
                adding2 = true;
            }
        }
    }

    /**
     * 减少时间
     */
    private void decreaseTime() {
        // Runs on the UI thread for each tick of ReduceTimeThread; it stops stepping once the
        // value is 1 or less and always redraws the text.
        if (hulaTimeTemp <= hulaMinCount) {
            hulaTimeTV.setText(hulaTimeTemp+":00");
        } else {
            if (!hulaTimeTouch) {
                hulaTimeTemp -= 1;
                runTimeTemp += 1;
            }
            hulaTimeTV.setText(hulaTimeTemp+":00");
        }
    }

    /**
     * 减少计数
     */
    private void decreaseCount() {
        // Runs on the UI thread for each tick of ReduceCountThread; it lowers the value by one
        // only while a press is active and the value is above 1, and counts the step in
        // runCountTemp.
        if (hulaCountTemp <= hulaMinCount) {
            hulaCountTV.setText(String.valueOf(hulaCountTemp*50));
        } else {
            if (!hulaCountTouch) {
                hulaCountTemp -= 1;
                runCountTemp += 1;
            }
            hulaCountTV.setText(String.valueOf(hulaCountTemp*50));
        }
    }

    /**
     * 增加计数
     */
    private void increaseCount() {
        // Runs on the UI thread for each tick of AddCountThread; it stops at hulaMaxCount and
        // shows the value times 50.
        if (hulaCountTemp >= hulaMaxCount) {
            hulaCountTV.setText(String.valueOf(hulaCountTemp*50));
        } else {
            if (!hulaCountTouch) {
                hulaCountTemp += 1;
                runCountTemp += 1;
            }
            hulaCountTV.setText(String.valueOf(hulaCountTemp*50));
        }
    }

    /**
     * 增加时间
     */
    private void increaseTime() {
        // Runs on the UI thread for each tick of AddTimeThread; it stops at hulaMaxTime and shows
        // the value as "N:00".
        if (hulaTimeTemp >= hulaMaxTime) {
            hulaTimeTV.setText(hulaTimeTemp+":00");
        } else {
            if (!hulaTimeTouch) {
                hulaTimeTemp += 1;
                runTimeTemp += 1;
            }
            hulaTimeTV.setText(hulaTimeTemp+":00");
        }
    }

    /**
     * 跳转自转车
     */
    private void startBicycleActivity(String type) {
        // The Bluetooth check only shows a toast or asks the adapter to turn on; the bicycle
        // activity is started either way, with type as its only extra.
        checkBluetoothEnabled();
        startActivity(new Intent(getActivity(), BLEBicycleFor3DActivity.class).putExtra("type", type));
    }

    /**
     * Repeats an add step every 100 ms while adding1 stays true. The step runs through
     * runOnUiThread because it changes views.
     */
    class AddCountThread extends Thread{

        @Override
        public void run() {
            while (adding1) {
                try {
                    Thread.sleep(100);
                    Activity activity = getActivity();
                    // Leaves when the fragment no longer has an activity, or when a newer press
                    // has replaced this thread. This keeps two threads from stepping the same
                    // value.
                    if (activity == null || countRepeatThread != this) {
                        break;
                    }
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

    class AddTimeThread extends Thread{

        @Override
        public void run() {
            while (adding2) {
                try {
                    Thread.sleep(100);
                    Activity activity = getActivity();
                    if (activity == null || timeRepeatThread != this) {
                        break;
                    }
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

    class ReduceCountThread extends Thread{

        @Override
        public void run() {
            // Loop condition is reducing1, which handleCountTouch clears on up or cancel.
            while (reducing1) {
                try {
                    Thread.sleep(100);
                    Activity activity = getActivity();
                    if (activity == null || countRepeatThread != this) {
                        break;
                    }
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

    class ReduceTimeThread extends Thread{

        @Override
        public void run() {
            // Same scheme as the other repeat threads; it also writes a debug log entry on each
            // tick before the checks.
            while (reducing2) {
                try {
                    Thread.sleep(100);
                    DebugLog.log("开始发送");
                    Activity activity = getActivity();
                    if (activity == null || timeRepeatThread != this) {
                        break;
                    }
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

    //按钮点击特效
    private void playClickAnimation(View v) {
        if (v == null)
            return;
        // Grows the view to 110 percent around its centre over 100 ms, once. With fill-after off
        // it snaps back to normal size when the effect ends.
        Animation animation = new ScaleAnimation(1.0f,  1.1f, 1.0f,  1.1f, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        animation.setDuration(100);//设置动画持续周期
        animation.setRepeatCount(0);//设置重复次数
        animation.setInterpolator(new LinearInterpolator());
        animation.setFillAfter(false);
        v.startAnimation(animation);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews needs rootView, which onCreateView has set by the time this callback runs.
        initViews();
    }

    @Override
    public void onClick(View view) {
        // Each workout case routes to device scanning with type "hula-ble" when no hula address is
        // stored, otherwise to the workout activity.
        switch (view.getId()){
            case R.id.iv_free:
                playClickAnimation(view);
                if (SettingsStore.getInstance().getHulaBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "hula-ble"));
                } else {
                    // The chosen count is saved after the launch call whichever screen was opened,
                    // so the workout screen reads it when it starts rather than here.
                    startActivity(new Intent(getActivity(), HulaBleActivity.class).putExtra("type", "count"));
                }
                SettingsStore.getInstance().setHulaCount(hulaCountTemp);
                break;
            //自行车
            case R.id.iv_bicycle:
                if (SettingsStore.getInstance().getHulaBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "hula-ble"));
                } else {
                    // The string passed as the bicycle type differs between this button and the
                    // flywheel button; it is only forwarded as an intent extra.
                    startBicycleActivity("28");
                }
                break;
            case R.id.iv_flywheel:
                if (SettingsStore.getInstance().getHulaBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "hula-ble"));
                } else {
                    startBicycleActivity("29");
                }
                break;
            case R.id.iv_time:
                playClickAnimation(view);
                if (SettingsStore.getInstance().getHulaBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "hula-ble"));
                } else {
                    startActivity(new Intent(getActivity(), HulaBleActivity.class).putExtra("type", "time"));
                }
                // Saves the chosen duration; the count stepper value is not saved from this
                // button.
                SettingsStore.getInstance().setHulaTime(hulaTimeTemp);
                break;
            case R.id.iv_count:
                playClickAnimation(view);
                if (SettingsStore.getInstance().getHulaBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "hula-ble"));
                } else {
                    // This button saves neither stepper value.
                    startActivity(new Intent(getActivity(), HulaBleActivity.class).putExtra("type", "free"));
                }
                break;
            case R.id.ll_banner_hula:
                startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "hula-ble"));
                break;
            case R.id.ll_banner:
                startActivity(new Intent(getActivity(), NewsActivity.class).putExtra("type", "2").putExtra("title", getResources().getString(R.string.my_sports_title2)));
                break;
            case R.id.tv_more1:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra("title", getResources().getString(R.string.my_sports_title2)).putExtra("url", "https://articles.example/fitness_article/fitness_cut_wight_8.html"));
                break;
            case R.id.tv_more2:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra("title", getResources().getString(R.string.my_sports_title2)).putExtra("url", "https://articles.example/fitness_article/fitness_cut_wight_7.html"));
                break;
            case R.id.tv_more3:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra("title", getResources().getString(R.string.my_sports_title2)).putExtra("url", "https://articles.example/fitness_article/fitness_cut_wight_6.html"));
                break;
        }
    }

    /**
     * Kept across view re-creation so the inflated layout and its listeners are reused.
     */
    private View rootView;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates only once; on later calls the cached view is reused.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.fragment_sports_hula, container, false);
        }

        // A reused view may still be attached to the old container, and a view that already has a
        // parent cannot be added again, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the banner on each return to this screen, since an address may have been
        // stored while the scan screen was open; the null check skips this when no view has been
        // built.
        if (rootView != null) {
            if (SettingsStore.getInstance().getHulaBLEAdress().equals("")) {
                ll_banner_hula.setVisibility(View.VISIBLE);
            } else {
                ll_banner_hula.setVisibility(View.GONE);
            }
        }
    }
}
