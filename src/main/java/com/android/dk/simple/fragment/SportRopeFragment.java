/*
 * Shows a jump-rope screen with three parts: today's results from the server, adjustable count and
 * time goals, and entry points to device screens. On each resume, fetchSportData reads the stats
 * on a worker thread and hands the body to a Handler; parseResponse and updateRecordView then draw
 * a highlighted summary and a progress ring against a daily target that is the stored setting
 * times 50. Four plus/minus buttons change count and hours: a quick tap steps once on release,
 * while a held button gets a repeat thread that posts one step to the UI thread every 100 ms until
 * the pressed flag clears. Clicks open help and news pages, the BLE scan screen when no rope
 * address is stored, or a rope sport screen chosen by the stored device name. initViews must run
 * before initRuler and updateRecordView, because both read target and the views it binds.
 */
package com.android.dk.simple.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.dk.simple.R;
import com.android.dk.simple.activity.HelpPageActivity;
import com.android.dk.simple.activity.NewsActivity;
import com.android.dk.simple.activity.RopeBleActivity;
import com.android.dk.simple.activity.RopeBleForSportActivity;
import com.android.dk.simple.ble.BLEDeviceScanActivity;
import com.android.dk.simple.last.SmallSportDevice3DActivity;
import com.android.dk.simple.last.SportTramissionBle3DActivity;
import com.android.dk.simple.views.RoundProgressBar;
import com.android.dk.simple.views.RulerView;

import app.database.SettingsStore;
import app.database.SportDataDao;

import app.net.ApiClient;
import app.net.ApiUrls;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.DebugLog;

/**
 * Implements OnClickListener so that a single onClick switch serves every tap target that
 * initViews registers with this.
 */
public class SportRopeFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    RoundProgressBar progressBar;
    TextView percentText, greetingText, timeText, countText, dateText, summaryText, targetText, weekText;
    RelativeLayout resultLayout, clockInLayout;
    LinearLayout bindHintLayout;
    ImageView addOneButton, addTwoButton, reduceOneButton, reduceTwoButton, countButton, timeButton, freeButton;

    /**
     * Last completion percentage computed by updateRecordView, from circleCount against target.
     */
    int percent;
    /**
     * Daily goal in jumps, equal to the stored day target times 50 (4 gives 200). It is the
     * divisor in updateRecordView, so initViews sets it before any server data arrives.
     */
    int target = 0;
    /**
     * Written by the network thread in fetchSportData and read by parseResponse on the handler's
     * thread after message 0 arrives.
     */
    String response = "";
    RulerView rulerView;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, so
     * parseResponse touches the views there and not on the network thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 0 is the only message sent, by fetchSportData. Its obj carries the body,
                // but parseResponse reads the response field instead.
                case 0:
                    parseResponse();
                    break;
            }
        }
    };
    /**
     * Filled by parseResponse from countCircle, countDuration and rCount. durationMinutesSeconds
     * is treated as whole seconds and split into minutes and seconds by updateRecordView.
     */
    int circleCount = 0, durationMinutesSeconds, roundCount;
    //是否按下操作按钮
    boolean addOnePressed, reduceOnePressed, addTwoPressed, reduceTwoPressed;
    // The repeat thread started by the latest DOWN; an older thread ends once it is replaced.
    volatile Thread countThread, timeThread;
    //按钮点击监听
    ButtonTouchListener touchListener = new ButtonTouchListener();
    //跳绳数量最大值
    int maxCount = 100;
    //跳绳数量最小值
    int minCount = 1;
    //时间最大值
    int maxHours = 100;
    //时间最小值
    int minHours = 1;
    //总小时数
    int hours = 1;
    //总跳绳数量
    int count = 1;
    //是否没有按钮被按下
    boolean idle = true;
    //长按时跳绳数量的调整次数
    int countAdjustments = 0;
    //长按时时间的调整次数
    int timeAdjustments = 0;

    /**
     * 启用蓝牙
     */
    private void enableBluetooth() {
        // Looks up the adapter through the system BluetoothManager. Without an adapter it shows a
        // toast and returns, and the caller still opens its 3D screen afterwards.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return ;
        }

        // enable() only requests that Bluetooth be switched on. The caller goes on to start its
        // activity without waiting for the adapter to come up.
        if (!mBluetoothAdapter.isEnabled()) {
            // 没有开启蓝牙.
            mBluetoothAdapter.enable();
        }
    }

    /**
     * Builds a GET URL from today's date, the fixed equipType and the account id, then fetches it
     * on a new thread so the UI thread never blocks on the network. On IOException only a stack
     * trace is printed and the screen keeps its previous values.
     */
    private void fetchSportData() {
        if (ApiClient.isNetworkAvailable(getActivity())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = ApiUrls.EQUIP_COUNT_URL;
                    url += "?dayDate=" + DateUtils.formatDate(System.currentTimeMillis());
                    url += "&equipType=9";
                    url += "&userId=" + SettingsStore.getInstance().getAccountId();
                    try {
                        response = ApiClient.getBody(url);
                        DebugLog.log(url + "  bbbbbbbbbbbb    " + response);
                        // Bodies of two characters or fewer, such as "{}" or an empty string, are
                        // dropped, so nothing is posted and the last display stays. The null check
                        // on handler guards the post.
                        if(response != null && response.length() > 2 && handler != null){
                            handler.obtainMessage(0, response).sendToTarget();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            // Offline, a throttled toast is shown and the result panel is hidden rather than left
            // showing stale numbers.
            AppUtils.showToastThrottled(getResources().getString(R.string.empty_network));
            resultLayout.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        //每日运动报告
        summaryText = (TextView)rootView.findViewById(R.id.summary_text);
        dateText = (TextView)rootView.findViewById(R.id.date_text);
        weekText = (TextView)rootView.findViewById(R.id.week_text);
        String currentDay = DateUtils.formatDate(System.currentTimeMillis());
        // The weekday label is derived from today's date formatted the same way as the request
        // date in fetchSportData.
        weekText.setText(DateUtils.getChineseWeekday(currentDay));


        clockInLayout = (RelativeLayout)rootView.findViewById(R.id.clockin_layout);
        String today = DateUtils.getCurrentDay();
        dateText.setText(today);

        clockInLayout.setOnClickListener(this);
        greetingText = (TextView)rootView.findViewById(R.id.greeting_text);
        resultLayout = (RelativeLayout)rootView.findViewById(R.id.result_layout);
        percentText = (TextView)rootView.findViewById(R.id.percent_text);
        progressBar = (RoundProgressBar)rootView.findViewById(R.id.day_roundProgressBar);

        // The stored target is in units of 50 jumps; a stored 4 becomes a target of 200. The ring
        // starts at 0 of target and shows 0% until parseResponse supplies real counts.
        target = SettingsStore.getInstance().getRopeDayTarget()*50;
        progressBar.setMax(target);
        progressBar.setValue(0);
        percentText.setText("0%");

        reduceOneButton = (ImageView)rootView.findViewById(R.id.iv_reduce1);
        reduceTwoButton = (ImageView)rootView.findViewById(R.id.iv_reduce2);
        addTwoButton = (ImageView)rootView.findViewById(R.id.iv_add2);
        addOneButton = (ImageView)rootView.findViewById(R.id.iv_add1);

        countButton = (ImageView)rootView.findViewById(R.id.iv_icon1);
        timeButton = (ImageView)rootView.findViewById(R.id.iv_icon2);
        freeButton = (ImageView)rootView.findViewById(R.id.iv_icon3);
        rootView.findViewById(R.id.iv_3d1).setOnClickListener(this);
        rootView.findViewById(R.id.iv_3d2).setOnClickListener(this);
        countText = (TextView)rootView.findViewById(R.id._count_text);
        timeText = (TextView)rootView.findViewById(R.id.time_text);
        countButton.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        freeButton.setOnClickListener(this);
        // The count field keeps the stored unit while the label shows that unit times 50; a stored
        // 3 displays 150. The same times-50 rule is applied by increaseCount and decreaseCount.
        countText.setText(String.valueOf(SettingsStore.getInstance().getRopeCount()*50));
        // Hours are shown as whole hours with ":00" appended, a format shared by increaseTime and
        // decreaseTime.
        timeText.setText(String.valueOf(SettingsStore.getInstance().getRopeTime()) + ":" + "00");
        count = SettingsStore.getInstance().getRopeCount();
        hours = SettingsStore.getInstance().getRopeTime();

        // The four plus/minus buttons use the touch listener instead of click listeners, because a
        // hold must be told apart from a tap through DOWN and UP events.
        addOneButton.setOnTouchListener(touchListener);
        reduceOneButton.setOnTouchListener(touchListener);
        addTwoButton.setOnTouchListener(touchListener);
        reduceTwoButton.setOnTouchListener(touchListener);
        rootView.findViewById(R.id.iv_srword1).setOnClickListener(this);
        rootView.findViewById(R.id.tv_srtitle2).setOnClickListener(this);
        rootView.findViewById(R.id.tv_srtitle3).setOnClickListener(this);
        rootView.findViewById(R.id.tv_srtitle4).setOnClickListener(this);
        bindHintLayout = (LinearLayout)rootView.findViewById(R.id.bind_hint_layout);
        bindHintLayout.setOnClickListener(this);
        // The bind hint shows only while no rope BLE address is stored. onResume repeats this
        // check, so the hint hides after a device is bound on the scan screen and the user
        // returns.
        if(!SettingsStore.getInstance().getRopeBLEAdress().equals("")){
            bindHintLayout.setVisibility(View.GONE);
        }else{
            bindHintLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests Bluetooth, then opens the small-device 3D screen with the given type code and
     * deviceType "rope". onClick picks this or openDevice3D according to the stored device name
     * prefix.
     */
    private void openSmallDevice3D(String sportType){
        enableBluetooth();
        startActivity(new Intent(getActivity(), SmallSportDevice3DActivity.class)
                .putExtra("type", sportType)
                .putExtra("deviceType", "rope"));
    }
    /**
     * Same as openSmallDevice3D, but it opens SportTramissionBle3DActivity. Both pass the sport
     * type code through unchanged.
     */
    private void openDevice3D(String sportType){
        enableBluetooth();
        startActivity(new Intent(getActivity(), SportTramissionBle3DActivity.class)
                .putExtra("type", sportType)
                    .putExtra("deviceType", "rope"));
    }


    /**
     * 调整小时和跳绳数
     */
    private void handleTouch(String buttonName, int motionEventType) {
        // Drives the press state shared with the repeat threads and the step methods. idle and the
        // four pressed flags are written here, and the threads loop while their flag stays true.
        switch (motionEventType) {
            // Clears all four flags first, so only the button just pressed is active. The new
            // thread is stored in countThread or timeThread, and that replacement makes any older
            // thread of the same kind stop at its next check.
            case MotionEvent.ACTION_DOWN:
                idle = false;
                addOnePressed =  false;
                reduceOnePressed =  false;
                addTwoPressed =  false;
                reduceTwoPressed =  false;
                if (buttonName.equals("iv_add1")) {
                    addOnePressed = true;
                    countThread = new AutoIncreaseCountThread();
                    countThread.start();
                } else if (buttonName.equals("iv_reduce1")) {
                    reduceOnePressed = true;
                    countThread = new AutoDecreaseCountThread();
                    countThread.start();
                }
                if (buttonName.equals("iv_add2")) {
                    addTwoPressed = true;
                    timeThread = new AutoIncreaseTimeThread();
                    timeThread.start();
                } else if (buttonName.equals("iv_reduce2")) {
                    reduceTwoPressed = true;
                    timeThread = new AutoDecreaseTimeThread();
                    timeThread.start();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            // A release or cancel ends the press. If no repeat step ran, the adjustment counter is
            // still 0 and the press counts as a tap, stepping once with the same clamping as the
            // repeat path.
            case MotionEvent.ACTION_UP:
                if (reduceOnePressed) {
                    if (countAdjustments == 0) {
                        // Clamps to minCount: with count 5 a tap gives 4, and with count 1 the
                        // value 0 is not above 1, so count stays 1.
                        count = count - 1 > minCount ? count - 1 : minCount;
                    }
                } else if (addOnePressed) {
                    if (countAdjustments == 0) {
                        // Clamps to maxCount: with count 99 a tap gives 100, because 100 < 100 is
                        // false and maxCount is taken; at 100 it stays 100.
                        count = count + 1 < maxCount ? count + 1 : maxCount;
                    }
                }

                if (reduceTwoPressed) {
                    if (timeAdjustments == 0) {
                        hours = hours - 1 > minHours ? hours - 1 : minHours;
                    }
                } else if (addTwoPressed) {
                    if (timeAdjustments == 0) {
                        hours = hours + 1 < maxHours ? hours + 1 : maxHours;
                    }
                }
                // The counters are reset for the next press. Setting idle true and clearing the
                // flags ends the repeat loops, and any step still posted then only redraws text.
                // Redrawing is also what shows a tap's new value, since this method does not touch
                // the labels.
                countAdjustments = 0;
                timeAdjustments = 0;
                idle = true;
                addOnePressed =  false;
                reduceOnePressed =  false;
                addTwoPressed =  false;
                reduceTwoPressed =  false;
                break;

            // MOVE sets the flag of the touched button again without starting a thread, so the
            // running repeat loop keeps its condition true while the finger moves on the button.
            case MotionEvent.ACTION_MOVE:
                if (buttonName.equals("iv_reduce1")) {
                    reduceOnePressed = true;
                } else if (buttonName.equals("iv_add1")) {
                    addOnePressed = true;
                }

                if (buttonName.equals("iv_reduce2")) {
                    reduceTwoPressed = true;
                } else if (buttonName.equals("iv_add2")) {
                    addTwoPressed = true;
                }
                break;
        }
    }


    /**
     * Runs on the UI thread when a repeat thread posts it. At or below the floor it only redraws.
     * It changes count only while a press is active (idle false), and it bumps countAdjustments so
     * the release is not treated as a tap. Holding from 3 gives 2, then 1, then redraws only.
     */
    private void decreaseCount() {
        if (count <= minCount) {
            countText.setText(String.valueOf(count*50));
            return;
        }
        if (!idle) {
            count = count - 1 > minCount ? count - 1 : minCount;
            countAdjustments += 1;
        }
        countText.setText(String.valueOf(count*50));
    }


    /**
     * Mirror of decreaseCount for hours. It stops at 1 and adds each held step to timeAdjustments
     * so the release skips the tap step.
     */
    private void decreaseTime() {
        if (hours <= minCount) {
            timeText.setText(hours + ":" + "00");
            return;
        }
        if (!idle) {
            hours = hours - 1 > minHours ? hours - 1 : minHours;
            timeAdjustments += 1;
        }
        timeText.setText(hours + ":" + "00");
    }



    /**
     * Runs through the handler after a body longer than two characters arrives. The greeting is
     * always set. The stats are shown only for rcode 0; optInt gives 0 for missing fields. On a
     * JSON error only the greeting changes.
     */
    private void parseResponse(){
        greetingText.setText("Hi," + SettingsStore.getInstance().getNickname());
        try {
            JSONObject responseObj = new JSONObject(response);
            //获取运动记录
            int rcode = responseObj.optInt("rcode");
            // Any other rcode leaves the result panel and the stored counts as they were.
            if(rcode == 0){
                resultLayout.setVisibility(View.VISIBLE);
                circleCount = responseObj.optInt("countCircle");
                durationMinutesSeconds = responseObj.optInt("countDuration");
                roundCount = responseObj.optInt("rCount");
                updateRecordView();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 按钮缩放动画
     */
    private void animateClick(View view) {
        // The null check lets callers pass views directly, without checking them first.
        if(view==null){
            return;
        }
        // Scales from 1.0 to 1.1 about the view's centre over 100 ms. setFillAfter(false) lets the
        // view snap back to normal size. The listener calls this on every DOWN, MOVE and UP event,
        // so a drag keeps restarting it.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, Animation
                .RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(100);
        scaleAnimation.setRepeatCount(0);
        scaleAnimation.setInterpolator(new LinearInterpolator());
        scaleAnimation.setFillAfter(false);
        view.startAnimation(scaleAnimation);
    }


    /**
     * Shared by all four plus/minus buttons. It maps each view id to the name string that
     * handleTouch compares against.
     */
    class ButtonTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            animateClick(v);
            switch (v.getId()) {
                case R.id.iv_add1:
                    handleTouch("iv_add1", event.getAction());
                    break;

                case R.id.iv_reduce1:
                    handleTouch("iv_reduce1", event.getAction());
                    break;

                case R.id.iv_add2:
                    handleTouch("iv_add2", event.getAction());
                    break;

                case R.id.iv_reduce2:
                    handleTouch("iv_reduce2", event.getAction());
                    break;
            }

            // Returning true consumes the DOWN event. Without that, the view would not receive the
            // following MOVE, UP or CANCEL events, and the press would never end.
            return true;
        }
    }


    /**
     * Repeat loop for holding the count plus button. Each pass sleeps 100 ms, so roughly ten steps
     * a second are posted to the UI thread while addOnePressed is true.
     */
    class AutoIncreaseCountThread extends Thread {
        public void run() {
            while (addOnePressed) {
                try {
                    Thread.sleep(100);
                    Activity activity = getActivity();
                    // The loop stops when the fragment is detached (no activity to post to) or
                    // when a newer DOWN has replaced countThread, so two loops never both step the
                    // count.
                    if (activity == null || countThread != this) {
                        break;
                    }
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            increaseCount();
                        }
                    });
                } catch (InterruptedException e) {
                    // An interrupt only prints a trace; the loop then checks its flag again and
                    // keeps running while the button is held.
                    e.printStackTrace();
                }
                super.run();
            }
        }
    }


    /**
     * Mirror of decreaseCount at the top bound. Holding from 98 gives 99, then 100, and after that
     * it only redraws 5000.
     */
    private void increaseCount() {
        if (count >= maxCount) {
            countText.setText(String.valueOf(count*50));
            return;
        }
        if (!idle) {
            count = count + 1 < maxCount ? count + 1 : maxCount;
            countAdjustments += 1;
        }
        countText.setText(String.valueOf(count*50));
    }

    /**
     * Mirror of decreaseTime at the top bound. Hours climb by one per posted step up to maxHours
     * and then only redraw.
     */
    private void increaseTime() {
        if (hours >= maxHours) {
            timeText.setText(hours + ":" + "00");
            return;
        }
        if (!idle) {
            hours = hours + 1 < maxHours ? hours + 1 : maxHours;
            timeAdjustments += 1;
        }
        timeText.setText(hours + ":" + "00");
    }


    /**
     * Same loop as AutoIncreaseCountThread, but it runs while reduceOnePressed is true and posts
     * decreaseCount.
     */
    class AutoDecreaseCountThread extends Thread {

        public void run() {
            while (reduceOnePressed) {
                try {
                    Thread.sleep(100);
                    Activity activity = getActivity();
                    if (activity == null || countThread != this) {
                        break;
                    }
                    activity.runOnUiThread(new Runnable() {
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
     * Time counterpart of the count loops. It checks timeThread instead of countThread, so a
     * running count thread does not stop it.
     */
    class AutoIncreaseTimeThread extends Thread {
        public void run() {
            while (addTwoPressed) {
                try {
                    Thread.sleep(100);
                    Activity activity = getActivity();
                    if (activity == null || timeThread != this) {
                        break;
                    }
                    activity.runOnUiThread(new Runnable() {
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
     * Runs while reduceTwoPressed is true and posts decreaseTime every 100 ms until released,
     * detached or replaced.
     */
    class AutoDecreaseTimeThread extends Thread {

        public void run() {
            while (reduceTwoPressed) {
                try {
                    Thread.sleep(100);
                    Activity activity = getActivity();
                    if (activity == null || timeThread != this) {
                        break;
                    }
                    activity.runOnUiThread(new Runnable() {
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


    private void updateRecordView() {
        // Integer division truncates: 150 jumps against a target of 200 gives 75, and 199 against
        // 200 gives 99.
        percent = circleCount * 100/target;
        int minutes = 0, second = 0;
        // A zero or negative duration leaves the display at 0 minutes and 0 seconds; otherwise 330
        // seconds becomes 5 minutes 30 seconds.
        if(durationMinutesSeconds > 0){
            minutes = durationMinutesSeconds/60;
            second = durationMinutesSeconds%60;

        }
        // Digit counts of each number. The span offsets below depend on them, because the numbers
        // sit between fixed-length literal pieces of the summary text.
        int summaryStringlength1=(circleCount+"").length();
        int summaryStringlength2=(percent+"").length();
        int summaryStringlength3=(minutes+"").length();
        int summaryStringlength4=(second+"").length();
        int summaryStringlength5=(roundCount+"").length();
        String summaryString1="今日跳绳"+circleCount+"个";
        SpannableString summaryString = new SpannableString(summaryString1+",目标完成"+percent+"%"+"\n"+
                "运动总时长为"+minutes+"分"+second+"秒"+"\n"+"已累计跳绳"+roundCount+"个");
        DebugLog.log("SSSSSSSSSS  "+summaryString+"");
        //各个数字在文本中的起止位置
        int countStart = 4;
        int countEnd = summaryStringlength1 + 4;
        int percentStart = summaryStringlength1 + 10;
        int percentEnd = percentStart + summaryStringlength2 + 1;
        int minutesStart = summaryStringlength1 + 18 + summaryStringlength2;
        int minutesEnd = minutesStart + summaryStringlength3;
        int secondStart = summaryStringlength1 + 19 + summaryStringlength2 + summaryStringlength3;
        int secondEnd = secondStart + summaryStringlength4;
        int roundStart = summaryStringlength1 + 26 + summaryStringlength2 + summaryStringlength3 + summaryStringlength4;
        int roundEnd = summaryStringlength5 + roundStart;
        // Each of the five numbers gets the same pair of spans: 1.2 times the text size and the
        // sport colour.
        summaryString.setSpan(new RelativeSizeSpan(1.2f), countStart, countEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        summaryString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sport_color)), countStart, countEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        summaryString.setSpan(new RelativeSizeSpan(1.2f), percentStart, percentEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        summaryString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sport_color)), percentStart, percentEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        summaryString.setSpan(new RelativeSizeSpan(1.2f), minutesStart, minutesEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        summaryString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sport_color)), minutesStart, minutesEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        summaryString.setSpan(new RelativeSizeSpan(1.2f), secondStart, secondEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        summaryString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sport_color)), secondStart, secondEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        summaryString.setSpan(new RelativeSizeSpan(1.2f), roundStart, roundEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        summaryString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sport_color)), roundStart, roundEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        summaryText.setText(summaryString);
        summaryText.setMovementMethod(LinkMovementMethod.getInstance());
        // Resets the ring's maximum because initRuler can change target after initViews set it.
        // The label uses the same truncating formula as percent.
        progressBar.setMax(target);
        progressBar.setValue(circleCount);
        percentText.setText(circleCount * 100/target + "%");

    }

    /**
     * Binds the target ruler. Each change stores the raw ruler unit, shows the target times 50 and
     * redraws the summary with the current stats, which are zeros until the server answers.
     */
    public void initRuler() {
        rulerView = (RulerView) rootView.findViewById(R.id.ruler_view);
        targetText = (TextView)rootView.findViewById(R.id.target_text);
        rulerView.setOnValueChangeListener(new RulerView.OnValueChangeListener() {
            @Override
            public void onValueChange(float value) {
                // The cast applies before the multiplication, so the float is truncated first: 4.7
                // becomes 4 and then a target of 200.
                target = (int) value*50;
                targetText.setText(target + "个");
                SettingsStore.getInstance().setRopeDayTarget((int) value);
                updateRecordView();
            }
        });

        // Starts the ruler from the stored unit so it matches the target already computed by
        // initViews.
        rulerView.setup(SettingsStore.getInstance().getRopeDayTarget(), 1, 5000, 1);
        // Shows the target computed in initViews, since this runs after it in onActivityCreated.
        targetText.setText(target + "个");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // initViews runs before initRuler because the ruler text and its listener depend on target
        // and the views bound there.
        super.onActivityCreated(savedInstanceState);
        initViews();
        initRuler();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so inflation happens only once per
        // fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sportrope, container, false);
        }
        // 缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootView已经有parent的错误。
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }


    @Override
    public void onClick(View v) {
        // Every tap target registered with this lands here: help and news pages, the clock-in
        // page, BLE binding, the three sport modes and two 3D screens.
        switch (v.getId()){
            case R.id.tv_srtitle2:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra("title", getResources().getString(R.string.sport_usage2))
                        .putExtra("url", "https://api.fitness-app.example/fitness_article/rope_b8.html"));
                break;
            case R.id.tv_srtitle3:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra("title", getResources().getString(R.string.sport_usage2))
                        .putExtra("url", "https://api.fitness-app.example/fitness_article/rope_b11.html"));
                break;
            case R.id.tv_srtitle4:
                startActivity(new Intent(getActivity(), HelpPageActivity.class).putExtra("title", getResources().getString(R.string.sport_usage2))
                        .putExtra("url", "https://api.fitness-app.example/fitness_article/rope_b16.html"));
                break;
            case R.id.iv_srword1:
                startActivity(new Intent(getActivity(), NewsActivity.class).putExtra("type", "9")
                        .putExtra("title", getResources().getString(R.string.sport_usage2)));
                break;
            // The clock-in page title joins the nickname and the clock-in label, and the account
            // id goes into the page URL.
            case R.id.clockin_layout:
                startActivity(new Intent(getActivity(), HelpPageActivity.class)
                        .putExtra("title", SettingsStore.getInstance().getNickname()+"的"+getResources().getString(R.string.clock_in))
                        .putExtra("url", "https://api.fitness-app.example/shareappweb/#/pages/clock_in_data/clock_in_data?userId="+
                                SettingsStore.getInstance().getAccountId()+"&equipType=0"));
                break;
            case R.id.bind_hint_layout:
                startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "rope-ble"));
                break;

            // With no stored rope address the scan screen opens instead. Otherwise
            // RopeBleForSportActivity is chosen when the stored rope-ble device name starts with
            // sport01Prefix, and RopeBleActivity is chosen in all other cases. The mode is passed
            // as "count".
            case R.id.iv_icon1:
                animateClick(v);
                if (SettingsStore.getInstance().getRopeBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "rope-ble"));
                } else {
                    if(new SportDataDao().isDeviceNameStartingWith("rope-ble", BLEDeviceScanActivity.sport01Prefix)){
                        startActivity(new Intent(getActivity(), RopeBleForSportActivity.class).putExtra("type", "count"));
                    }else{
                        startActivity(new Intent(getActivity(), RopeBleActivity.class).putExtra("type", "count"));
                    }
                }
                // Saves the raw count unit, not the times-50 label, in every branch, including
                // when the scan screen was opened.
                SettingsStore.getInstance().setRopeCount(count);
                break;
            case R.id.iv_icon2:
                animateClick(v);
                if (SettingsStore.getInstance().getRopeBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "rope-ble"));
                } else {
                    if(new SportDataDao().isDeviceNameStartingWith("rope-ble", BLEDeviceScanActivity.sport01Prefix)){
                        startActivity(new Intent(getActivity(), RopeBleForSportActivity.class).putExtra("type", "time"));
                    }else{
                        startActivity(new Intent(getActivity(), RopeBleActivity.class).putExtra("type", "time"));
                    }
                }
                // Saves the current hours in every branch, the same way the count branch saves its
                // goal.
                SettingsStore.getInstance().setRopeTime(hours);
                break;
            // Free mode has no goal, so nothing is saved after choosing the screen.
            case R.id.iv_icon3:
                animateClick(v);
                if (SettingsStore.getInstance().getRopeBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "rope-ble"));
                } else {
                    if(new SportDataDao().isDeviceNameStartingWith("rope-ble", BLEDeviceScanActivity.sport01Prefix)){
                        startActivity(new Intent(getActivity(), RopeBleForSportActivity.class).putExtra("type", "free"));
                    }else{
                        startActivity(new Intent(getActivity(), RopeBleActivity.class).putExtra("type", "free"));
                    }
                }
                break;
            // Uses the same address check and prefix test as the mode buttons. The prefix decides
            // between openDevice3D and openSmallDevice3D, each with its own type code.
            case R.id.iv_3d1:
                if (SettingsStore.getInstance().getRopeBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "rope-ble"));
                } else {
                    if(new SportDataDao().isDeviceNameStartingWith("rope-ble", BLEDeviceScanActivity.sport01Prefix)){
                        openDevice3D("1");
                    }else{
                        openSmallDevice3D("29");
                    }
                }
                break;
            case R.id.iv_3d2:
                if (SettingsStore.getInstance().getRopeBLEAdress().equals("")) {
                    startActivity(new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "rope-ble"));
                } else {
                    if(new SportDataDao().isDeviceNameStartingWith("rope-ble", BLEDeviceScanActivity.sport01Prefix)){
                        openDevice3D("3");
                    }else{
                        openSmallDevice3D("28");
                    }
                }
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // initViews has bound bindHintLayout by this point. The check repeats on every resume so
        // binding changes made elsewhere show up, and the day's stats are fetched again each time
        // the screen returns.
        if(rootView !=null){
            if (SettingsStore.getInstance().getRopeBLEAdress().equals("")) {
                bindHintLayout.setVisibility(View.VISIBLE);
            }else{
                bindHintLayout.setVisibility(View.GONE);
            }
            fetchSportData();
        }
    }


}
