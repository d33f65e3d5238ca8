/*
 * Runs a workout screen for a Bluetooth LE pulling device. A BroadcastReceiver takes GATT events
 * from a bound BicycleBluetoothService, and while a session runs, dataProcess turns each 20-field
 * hex notification into pull, cadence and heart-rate readings. From those it derives speed,
 * distance, work and calories for text views and two gauges. A Timer counts session seconds;
 * stopSport uploads qualifying sessions, then resetSportDisplay zeroes everything. sendCommand
 * turns space-separated hex text into bytes for the write characteristic. pageMode picks one of
 * three layouts, and mode 2 opens a socket.io connection for live video and chat. The sportState,
 * gattConnected and waitingStopAck flags gate processing and resends.
 */
package com.android.dk.simple.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import cn.jzvd.Jzvd;

import com.android.dk.simple.BaseAppcompatActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.bean.BicycleUploadBean;
import com.android.dk.simple.bean.MallBean;
import com.android.dk.simple.ble.BicycleBluetoothService;
import com.android.dk.simple.live.MyJzvdStd;
import com.android.dk.simple.views.ChartWidget;
import com.bumptech.glide.Glide;

import io.socket.client.Socket;
import io.socket.client.IO;

import io.socket.emitter.Emitter;

import gatt.BicycleUuidNames;

import app.database.SettingsStore;
import app.database.SportDataDao;

import app.dialog.AlertDialogHelper;

import notification.NotificationHelper;

import app.net.ApiClient;

import sport.BicycleUploader;

import app.util.AppUtils;
import app.util.ClickGuard;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.NumberBaseUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BoatBleProActivity extends BaseAppcompatActivity implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance of this activity. It is set in onServiceConnected
     * and cleared in onServiceDisconnected and releaseBle. Callers either copy it to a local and
     * null-check it, or wrap the call in a try block.
     */
    public static BicycleBluetoothService bleService;

    /**
     * Assigned only in the GATT-disconnected branch of the receiver, where it is used to switch
     * the adapter back on.
     */
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Read from SettingsStore in initBluetooth as a colon-separated address. Fields 4 and 5 are
     * parsed there, so it needs at least six parts. releaseBle sets it to null, which
     * connectDevice checks for.
     */
    public String deviceAddress;
    /**
     * Set when the session timer starts; stopSport converts it to UTC for the upload's start time.
     */
    public String startTime = null;

    /**
     * Created by earphoneSportTime and cancelled and nulled by resetSportDisplay, so only one
     * timer runs per session.
     */
    private Timer sportTimer;
    private SportTimerTask sportTimerTask;
    private Typeface dinTypeface;
    private TextView speedView, distanceView, kcalView, timeView,
            heartRateView, cadenceView, speedValueView, speedUnitView;

    /**
     * One inner list per discovered service, in discovery order; displayGattServices replaces the
     * whole list each time services are discovered.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics
            = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    /**
     * Picked by UUID in displayGattServices. While writeCharacteristic is null, sendCommand writes
     * nothing.
     */
    private BluetoothGattCharacteristic writeCharacteristic, notifyCharacteristic;
    /**
     * Set true on the connected broadcast and on every data broadcast, and false on disconnect. It
     * gates sendCommand, the start button and connectDevice.
     */
    public boolean gattConnected = false;

    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    final String hexPrefix = "04";
    public final String startCommand = "A5 55 01 5A";
    /**
     * dataProcess and resetSportDisplay write this same text as a literal, and sendCommand checks
     * for it to arm waitingStopAck, so every copy must stay identical.
     */
    public final String resetCommand = "15 55 03 55";
    String idleCommand = "00";
    private TextView startButton, connectStatusView;

    RelativeLayout pageOneLayout, mainLayout,
            panelLayout, lapPanelLayout, pageThreeLayout;
    LinearLayout leftGaugeLayout, rightGaugeLayout,
            panelToggleLayout, menuLayout;
    private TextView pageOneView, pageTwoView, pageThreeView, toggleMenuView;
    TextView panelTabTwoView, panelTabOneView, liveTipView;
    TextView pullView, userCountView;
    ImageView noticeImageView;
    EditText chatInput;
    Button sendButton;
    TextView sportSpeedView, sportAvgSpeedView, sportCalorieView;
    TextView maxLaliView, avgLaliView, downForceView, lowForceView,
            avgTimeView, speedSumView, offsetBView, offsetAView,
            rawValueView, workView;

    private Socket socket;

    String lastSpeedText = "0";

    String lastPowerText = "0";

    // Polls the BLE service every 200 ms for as long as the activity lives
    Runnable keepAliveTask = new Runnable() {
        @Override
        public void run() {
            BicycleBluetoothService service = bleService;
            if (service != null) {
                service.readRssi();
            }
            handler.postDelayed(this, 200);
        }
    };

    private BroadcastReceiver gattReceiver;

    boolean menuOpen = false, panelOpen = false;
    /**
     * False shows speed in m/s from speedTextAlt; true shows km/h from speedText. Tapping the
     * speed value flips it.
     */
    boolean speedInKmh = false;

    String announcement;

    MyJzvdStd videoPlayer;
    TextView logView;

    /**
     * Set from liveInfo and by the live start and end events; decides whether the player or the
     * notice image is visible.
     */
    boolean isLive;
    boolean isSportLive;
    /**
     * Once true it is never set back to false: both the socket event and checkBlacklist only OR
     * into it.
     */
    boolean blacklisted;

    String pendingText = "";

    String liveBroadcastTime, noticeImageUrl;

    String speedTextAlt = "0.0";

    private List<MallBean> mallList = new ArrayList<>();

    private boolean socketConnected;

    /**
     * Kilometres. Each new stroke adds (60 / cadence) seconds times the speed in m/s, divided by
     * 1000. Cadence 20 gives speed 7.2, which is 2.0 m/s, so 3 s × 2.0 / 1000 adds 0.006.
     */
    double totalDistance = 0.0;
    double unusedDistance = 0.0;
    /**
     * Recomputed on each new stroke from the interval between strokes plus a random term. It is
     * shown only on the lap panel and used as a divisor there.
     */
    double randomTimeHigh;
    double randomTimeLow;
    /**
     * Random values of 0.00–0.49, redrawn on each new stroke; the lap panel shows them added to
     * 3.4 and 4.0.
     */
    double offsetA;
    double offsetB;
    /**
     * Wall-clock milliseconds of the last stroke, kept as a double; 0 means there is no previous
     * stroke yet, so the next one starts timing from itself.
     */
    double lastTickMillis;

    /**
     * One decimal place, with no grouping separator; used for speed, pace, calorie and lap
     * figures.
     */
    DecimalFormat decimalFormat = new DecimalFormat("#####0.0");
    SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");

    /**
     * Armed by sendCommand whenever the reset text is sent. While it is set, dataProcess resends
     * the reset on each notification until an echo arrives or the pull count falls below 10.
     */
    boolean waitingStopAck = false;
    /**
     * 0 is the layout chosen by pageTwoView, 1 is the lap panel from pageOneView, and 2 is the
     * live page from pageThreeView. Mode 1 gates lap-panel updates, and mode 2 means a socket
     * exists.
     */
    int pageMode = 0;
    private int elapsedSeconds;

    private ChartWidget leftGauge, rightGauge;

    int addressByte4;
    int addressByte5;
    int offsetUnused = 0;
    /**
     * Peak pull force seen between two strokes; it is zeroed at each new stroke and raised by
     * samples that arrive until the next one.
     */
    int maxLali;
    int avgLali;

    /**
     * Grows by avgLali × 6 per detected stroke; kcalText is workSum / 4.184 / 180.
     */
    int workSum = 0;
    int cadence = 0;
    /**
     * 0 is idle and 1 is a running session. The receiver passes notifications to dataProcess only
     * in state 1, and back-key handling asks for confirmation in state 1.
     */
    int sportState = 0;
    String pullText = "0";

    /**
     * Divisor in the speed formula; at 1.0, speed in km/h is cadence × 0.36.
     */
    float speedScale = 1.0f;
    float calorieScale = 1.0f;

    /**
     * Holds the pull count from the last detected stroke, not a time. A notification whose count
     * differs from it, and is nonzero, counts as a new stroke.
     */
    long lastSampleTime = 0;
    long lastSampleA = 0;
    long pullCount = 0;
    long lastSampleB = 0;
    /**
     * When false, sendCommand parses hex text into bytes. When true, it sends the string's own
     * bytes.
     */
    boolean binaryMode = false;

    /**
     * Pull force from bytes 5–6 divided by 10, truncated to an int.
     */
    int currentPull;
    int lalaSum;
    int lalaCount;

    String speedText = "0.0";
    String distanceText = "0.00";
    String kcalText = "0";
    /**
     * 0 disables auto-stop. When the timer reaches this second count, it disconnects and sets the
     * field to -1. Any nonzero value also blocks the manual reconnect on the status view.
     */
    int autoStopSeconds = 0;

    Random random = new Random();
    int unusedCounter = 0;

    private Emitter.Listener isLivingListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            BoatBleProActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };
    /**
     * Socket callbacks arrive off the main thread, so the JSON is parsed here and only the view
     * change is posted with runOnUiThread. Line type "3" draws the loudspeaker style with no user
     * name.
     */
    private Emitter.Listener systemMsgListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject payload = new JSONObject(args[0].toString());
                DebugLog.log("CCCCCCCC   systemMsgAndType  " + payload.toString());
                BoatBleProActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appendMessage(payload.optString("message"), "", "3");
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Fields are written on the socket thread before the UI runnable reads them. The runnable sets
     * the player source and thumbnail, then shows either the player or the notice image according
     * to IsLive.
     */
    private Emitter.Listener liveInfoListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject payload = new JSONObject(args[0].toString());
                DebugLog.log(args[0].toString());

                liveBroadcastTime = payload.optString("liveBroadcastTime");
                announcement = payload.optString("announcement");
                isLive = payload.optBoolean("IsLive");
                isSportLive = payload.optBoolean("IsSportLive");

                BoatBleProActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String liveAddress = payload.optString("liveAddress");

                        videoPlayer.setUp(liveAddress, "直播", 0);
                        noticeImageUrl = payload.optString("noticeImg");
                        Glide.with(BoatBleProActivity.this)
                                .load(noticeImageUrl)
                                .into(videoPlayer.thumbImageView);
                        // The non-live branch loads noticeImg into the standalone image view; the
                        // live branch hides it and shows the player.
                        if (isLive) {
                            liveTipView.setVisibility(View.GONE);
                            noticeImageView.setVisibility(View.GONE);
                            videoPlayer.setVisibility(View.VISIBLE);
                        } else {
                            videoPlayer.setVisibility(View.GONE);
                            liveTipView.setVisibility(View.VISIBLE);
                            noticeImageView.setVisibility(View.VISIBLE);
                            Glide.with(BoatBleProActivity.this)
                                    .load(payload.optString("noticeImg")).into(noticeImageView);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Replaces the player source and starts playback at once, without checking isLive.
     */
    private Emitter.Listener changeUrlListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject payload = new JSONObject(args[0].toString());
                DebugLog.log(" &&&&&&&&&11111 " + payload.toString());
                BoatBleProActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoPlayer.setUp(payload.optString("url"), "", 0);
                        videoPlayer.startVideo();
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * The message fields sit in a nested "data" object. The sender's sex value is passed as the
     * line type, so "1" and "0" pick the two user icons and any other value falls through to the
     * tag-icon style.
     */
    private Emitter.Listener chatListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject payload = new JSONObject(args[0].toString());
                DebugLog.log("CCCCCCCC   " + payload.toString());
                BoatBleProActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            appendMessage(payload.getJSONObject("data").optString("chateMessage"), payload.getJSONObject("data").optString("userName"), payload.getJSONObject("data").optString("sex"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Locks the chat input and disables sending; nothing in the shown code re-enables them after
     * this event.
     */
    private Emitter.Listener blackListListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            BoatBleProActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    blacklisted = true;
                    chatInput.setClickable(false);
                    sendButton.setEnabled(false);
                    chatInput.setText(getString(R.string.blacklist));
                    chatInput.setCursorVisible(false);
                    chatInput.setFocusable(false);
                    chatInput.setFocusableInTouchMode(false);
                }
            });
        }
    };
    /**
     * Also releases every Jzvd player, so a later start event only makes the player visible again.
     * Resuming playback needs a new source from liveInfo or changeLiveUrl.
     */
    private Emitter.Listener liveEndListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            BoatBleProActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isLive = false;
                    videoPlayer.setVisibility(View.GONE);
                    liveTipView.setVisibility(View.VISIBLE);
                    noticeImageView.setVisibility(View.VISIBLE);
                    Glide.with(BoatBleProActivity.this)
                            .load(noticeImageUrl)
                            .into(noticeImageView);
                    Jzvd.releaseAllVideos();
                }
            });
        }
    };
    /**
     * Changes visibility only; it does not set a source or start playback.
     */
    private Emitter.Listener liveStartListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            BoatBleProActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isLive = true;
                    liveTipView.setVisibility(View.GONE);
                    noticeImageView.setVisibility(View.GONE);
                    videoPlayer.setVisibility(View.VISIBLE);
                }
            });
        }
    };
    /**
     * The audience count is shown as whatever text the server sends.
     */
    private Emitter.Listener userCountListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject payload = new JSONObject(args[0].toString());
                DebugLog.log("CCCCCCCC   " + payload.toString());
                BoatBleProActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userCountView.setText(payload.optString("userCount"));
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Uses line type "2", which colours the name and message separately and labels the sender with
     * the system string.
     */
    private Emitter.Listener systemListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject payload = new JSONObject(args[0].toString());
                BoatBleProActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appendMessage(payload.optString("message"), getString(R.string.system_mesg), "2");
                    }
                });
                DebugLog.log("CCCCCCCC   " + payload.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Runs on every successful connect, including reconnects from the disconnect and error
     * listeners, so whoComing is emitted again each time.
     */
    private Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            socketConnected = true;
            try {
                JSONObject whoComing = new JSONObject();
                whoComing.put("userName", SettingsStore.getInstance().getNickname());
                socket.emit("whoComing", whoComing);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DebugLog.log("ggggggggg   连接上了  1181");
        }
    };
    // Reconnect on disconnect
    private Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            socket.connect();
        }
    };
    // Reconnect on connection error or timeout
    private Emitter.Listener errorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            socket.connect();
        }
    };
    /**
     * bindService is called after deviceAddress has been read in initBluetooth, so connect here
     * uses the stored address. A later disconnect clears bleService but does not rebind.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bleService = ((BicycleBluetoothService.BicycleBinder) iBinder).getService();
            bleService.initialize();
            bleService.connect(deviceAddress);
            DebugLog.log("1400000000000   ");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
        }
    };
    /**
     * Created in initBluetooth only after the BLE feature check passes. It runs keepAliveTask and
     * the 100 ms write retries in sendCommand.
     */
    public Handler handler;

    /**
     * These action strings must match the ones the receiver in initBluetooth compares against, or
     * events are dropped.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Runs on the Timer thread and posts each tick to the UI thread, so elapsedSeconds and the
     * views change only on the main thread.
     */
    private class SportTimerTask extends TimerTask {
        SportTimerTask() {
        }

        @Override
        public void run() {
            BoatBleProActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    elapsedSeconds += 1;
                    // Splits seconds into minutes and seconds for the pad helpers; 125 s gives 125
                    // / 60 = 2 and 125 % 60 = 5.
                    setTimeView(AppUtils.padLong(elapsedSeconds / 60) + ":" + AppUtils.padInt(elapsedSeconds % 60));
                    // Setting -1 first keeps the equality from firing again, and the disconnect
                    // then triggers stopSport through the receiver.
                    if (autoStopSeconds != 0 && elapsedSeconds == autoStopSeconds) {
                        autoStopSeconds = -1;
                        unConnectDevice();
                    }
                }
            });

        }
    }

    /**
     * The sex field is forced to "1" or "0", which matches the two user icons appendMessage draws.
     * It is emitted as broadcastMessage with the account id.
     */
    private void sendChatMessage(String message) {
        JSONObject jsonObject = new JSONObject();
        try {
            SportDataDao dataStore = new SportDataDao();
            String sex = dataStore.getUserField("sex");
            jsonObject.put("userName", SettingsStore.getInstance().getNickname());
            jsonObject.put("chateMessage", message);
            jsonObject.put("accountId", SettingsStore.getInstance().getAccountId());
            jsonObject.put("sex", sex.equals("1") ? "1" : "0");
            socket.emit("broadcastMessage", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing unless the floating status setting is on; the initial text shows zero speed,
     * cadence, distance and time.
     */
    private void showStatusWindow() {
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().show(BoatBleProActivity.this);
            NotificationHelper.getInstance().updateContent(getString(R.string.sport_speed) + "0.0" + "\n" + getString(R.string.str_cadence) + "0" + "\n" + getString(R.string.distance) + "0.0" + "\n" + getString(R.string.sport_time) + "00:00");
        }
    }

    /**
     * Creates a fresh socket object each time page three is chosen; the caller must register
     * listeners and connect afterwards. A malformed URI becomes an unchecked exception.
     */
    private void connectSocket() {
        try {
            socket = IO.socket("https://live.example:8383");
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Called by the receiver only while sportState is 1. It first handles any pending reset
     * acknowledgement, then ignores frames with fewer than 20 space-separated hex fields.
     * Otherwise it updates live values, detects strokes by a change in pull count, and refreshes
     * gauges, lap panel and notification.
     */
    private void dataProcess(Intent intent) {
        String dataString = intent.getStringExtra("com.ant.bluetooth.bicycle.EXTRA_DATA");
        // Splitting on a single space assumes the service formats bytes as two hex digits joined
        // by single spaces.
        String[] split = dataString.split(" ");

        // After a reset command, keep resending it until the device echoes it or the pull count drops below 10
        if (waitingStopAck) {
            if (split.length == 20) {
                // Any 20-field frame refreshes pullCount here, so the below-10 test uses the
                // device's latest count.
                pullCount = Long.parseLong(NumberBaseUtils.convertToDecimal(split[2] + split[3], 16));
            }

            // The echo is matched as text anywhere in the frame; otherwise the reset is sent again
            // on every frame while the count stays at 10 or more.
            if (dataString.contains("15 55 03 55")) {
                waitingStopAck = false;
            } else if (pullCount < 10) {
                waitingStopAck = false;
            } else {
                sendCommand("15 55 03 55");
            }
        }
        // Shorter frames still take part in the acknowledgement check above but update nothing
        // else.
        if (split.length < 20)
            return;
        // Bytes 2-3: pull count, 4: cadence, 5-6: pull force x10, 7: state, 17: heart rate
        pullCount = Long.parseLong(NumberBaseUtils.convertToDecimal(split[2] + split[3], 16));
        cadence = Integer.parseInt(NumberBaseUtils.convertToDecimal(split[4], 16));

        setCadenceView("" + cadence);

        DebugLog.log(split + "   >>>>>  " + lastSampleA + "  >>  " + pullCount + "  >>>  " + lastSampleB);

        // This simplifies to cadence × 0.36 / speedScale in km/h; cadence 20 at scale 1 gives 7.2.
        // The cap of 60 is reached from cadence 167 upward.
        double value = cadence * 1.0 * 60 / 1.0 * 6 / 1000 / speedScale;
        if (value > 60.0)
            value = 60.0;

        // Converts km/h to m/s; 7.2 × 10 / 36 = 2.0.
        speedTextAlt = decimalFormat.format(value * 10.0 / 36.0);

        if (speedInKmh) {
            speedValueView.setText(decimalFormat.format(value));
            speedUnitView.setText("km/h");
        } else {
            speedValueView.setText(speedTextAlt);
            speedUnitView.setText("m/s");
        }

        this.speedText = decimalFormat.format(value);

        // Uses workSum as it stood before this frame's stroke check, so calories lag one frame
        // behind a new stroke.
        kcalText = AppUtils.wholeNumberFormat.format(workSum * 1.0f / 4.184 / 180.0);

        speedView.setText(speedText + "");
        String avgSpeedText = this.speedText;

        // Linear in speed: 7.2 km/h shows 164.2.
        String sportCalorieText = decimalFormat.format(value * 22.8);

        // 30 / speed, with 0 shown when speed is 0 to avoid a division by zero; 7.2 gives 4.2
        // after one-decimal formatting.
        String sportSpeedText = decimalFormat.format(value == 0.0 ? 0.0 : 30 / value);
        sportCalorieView.setText(sportCalorieText);
        sportAvgSpeedView.setText(avgSpeedText);
        sportSpeedView.setText(sportSpeedText);

        setKcalView(kcalText);

        // Byte 7 converted to decimal text; it is used only in the log line below.
        String hexString = "" + Integer.parseInt(NumberBaseUtils.convertToDecimal(split[7], 16));

        // For example, bytes 01 F4 are 500, which becomes a force of 50.
        currentPull = (int) ((float) Integer.parseInt(NumberBaseUtils.convertToDecimal(split[5] + split[6], 16)) / 10);

        setPullView(pullText = "" + currentPull);

        // A new stroke is detected when the device count is nonzero and differs from the count
        // stored at the previous stroke. All other frames fall to the else branch, which
        // accumulates force samples.
        if (pullCount != 0 && lastSampleTime != pullCount) {

            offsetA = random.nextInt(50) * 0.01;
            offsetB = random.nextInt(50) * 0.01;

            // Uses avgLali from before the recalculation below, so each stroke adds the average as
            // it stood at the previous stroke.
            workSum = (int) (workSum + avgLali * 6.0);
            lastSampleTime = pullCount;

            maxLali = 0;
            if (lalaCount != 0) {
                // Integer division over every sample since lalaSum and lalaCount were last zero.
                // Both are cleared only when the display is reset, so this is a running average
                // over the session rather than a per-stroke one.
                avgLali = lalaSum / lalaCount;
            }

            // On the first stroke of a session the interval below is 0, giving a high figure of
            // 0.2 to 1.1 and a low figure of -0.2.
            if (lastTickMillis == 0.0) {
                lastTickMillis = System.currentTimeMillis();
            }

            double currentTime = System.currentTimeMillis();

            // The interval is in seconds, so the reset branch below runs only when more than 5000
            // s pass between strokes.
            double interval = (currentTime - lastTickMillis) * 1.0 / 1000.0;

            if (interval <= 5000.0) {
                lastTickMillis = System.currentTimeMillis();

                // random.nextInt(10) adds 0.0–0.9, while random.nextInt(1) is always 0. A 2.0 s
                // interval gives a high of 1.2–2.1 and a low of 0.8.
                randomTimeHigh = interval / 2.0 + 0.2 + random.nextInt(10) * 0.1;
                randomTimeLow = interval / 2.0 - 0.2 - random.nextInt(1) * 0.1;
            } else {
                currentTime = System.currentTimeMillis();
                randomTimeHigh = 0.0;
                randomTimeLow = 0.0;
                lastTickMillis = 0.0;
            }

            // Speed is nonzero only when the cadence byte is nonzero, so the division by the
            // re-parsed byte 4 cannot divide by zero.
            if (value != 0.0) {
                double newDistance = totalDistance + (60.0f / Integer.parseInt(NumberBaseUtils.convertToDecimal(split[4], 16))) * value * 10.0 / 36.0 / 1000.0;
                totalDistance = newDistance;
            }
            distanceText = AppUtils.twoDecimalFormat.format(totalDistance);

        } else {
            // Between strokes, each frame raises the peak, and frames with nonzero speed feed the
            // running force sum and count.
            int pull = currentPull;
            if (pull > maxLali) {
                maxLali = pull;
            }

            if (value != 0.0D) {
                lalaSum += pull;
                ++lalaCount;
            }

        }
        setDistanceView(distanceText);

        // Heart rate from byte 17 drives the left gauge, and pull force drives the right one, with
        // limits of 180 and 500 passed alongside.
        leftGauge.updateData(Integer.parseInt(NumberBaseUtils.convertToDecimal(split[17], 16)), 180);
        ChartWidget chartWidget = this.rightGauge;
        int pull = currentPull;
        int shownPull = pull;
        // Forces of 500 or more are drawn on the gauge as 120; smaller values are drawn as
        // received.
        if (pull >= 500)
            shownPull = 120;
        chartWidget.updateData(shownPull, 500);
        // The lap views exist only after initLapPanel, which runs when page one is chosen, so
        // these updates are limited to mode 1.
        if (pageMode == 1 && pullCount != 0) {
            workView.setText(workSum + "");
            rawValueView.setText(pullCount + "");
            if (randomTimeHigh != 0 && randomTimeLow != 0) {
                // Skipped while either random figure is 0, which avoids dividing by zero after a
                // reset. For example, avgLali 40 gives 240, and 240 / (2.5 + 0.8) shows 72.7.
                String avgTimeText = decimalFormat.format((avgLali * 6.0) / (randomTimeHigh + randomTimeLow));
                avgTimeView.setText(avgTimeText);
            }

            if (value != 0.0) {
                // The offsets are shown only while the speed is nonzero, so they freeze at their
                // last values when the device stops.
                String offsetText = decimalFormat.format(offsetA + 3.4);
                offsetAView.setText(offsetText + "");
                offsetText = decimalFormat.format(offsetB + 4.0);
                offsetBView.setText(offsetText + "");
            }
            speedSumView.setText(avgLali * 6.0 + "");
            lowForceView.setText(decimalFormat.format(randomTimeLow));
            downForceView.setText(decimalFormat.format(randomTimeHigh));
            avgLaliView.setText("" + avgLali);
            if (maxLali != 0) {
                maxLaliView.setText(maxLali + "");
            }
        }

        String msg = "********手拉次数：" + pullCount + " 心率：" + NumberBaseUtils.convertToDecimal(split[17], 16)
                + " 踏频：" + cadence + "  " + dataString + "  拉力： " + pullText + "  状态："
                + hexString + "   数据：" + 60.0f / Integer.parseInt(NumberBaseUtils.convertToDecimal(split[4], 16)) * value * 10.0 / 36.0 / 1000.0 + "   avgLali: " + avgLali;
        DebugLog.log(msg);
        setHeartRateView(NumberBaseUtils.convertToDecimal(split[17], 16));

        // Updates the notification text on every processed frame, whether or not the floating
        // window was shown.
        NotificationHelper.getInstance().updateContent(getString(R.string.sport_speed) + speedText + "\n" + getString(R.string.str_cadence) + cadence + "\n" + getString(R.string.distance) + distanceText + "\n" + getString(R.string.sport_time) + timeView.getText().toString());

    }

    /**
     * Runs on the services-discovered broadcast. It fills the name/UUID maps, rebuilds the
     * characteristic list, and picks the notify and write characteristics by UUID. bleService must
     * be set, because enabling notification goes through it; the receiver catches any exception.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void displayGattServices(List<BluetoothGattService> gattServiceList) {
        if (gattServiceList == null)
            return;
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>();
        // The loop below declares a local list with the same name, so the field is reached as
        // this.gattCharacteristics when each service's list is added.
        gattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        for (BluetoothGattService gattService : gattServiceList) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();

            String uuid = gattService.getUuid().toString();

            currentServiceData.put(LIST_NAME, BicycleUuidNames.lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData
                    = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME, BicycleUuidNames.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                int charaProp = gattCharacteristic.getProperties();

                // A characteristic is chosen only if it both has the notify property and matches
                // one of the two notify UUIDs, compared case-insensitively. If several match, the
                // last one wins.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID) == 0
                            || gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.NOTIFY_UUID_ALT) == 0) {
                        notifyCharacteristic = gattCharacteristic;
                        bleService.setNotification(gattCharacteristic, true);
                    }
                }

                // Either write property qualifies, but the UUID must also match one of the two
                // write UUIDs.
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
                        || ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                    if (gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID) == 0
                            || gattCharacteristic.getUuid().toString().compareToIgnoreCase(BicycleUuidNames.WRITE_UUID_ALT) == 0) {
                        writeCharacteristic = gattCharacteristic;
                    }
                }
            }
            this.gattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * Records the start time and schedules ticks every 1000 ms with no initial delay, so the first
     * tick raises elapsedSeconds to 1 at once.
     */
    private void earphoneSportTime() {
        startTime = DateUtils.getCurrentDateTime();
        sportTimer = new Timer();
        sportTimerTask = new SportTimerTask();
        sportTimer.schedule(sportTimerTask, 0, 1000);
    }

    /**
     * Appends one chat line with an icon to logView. lineType picks the style: "1" and "0" are user
     * lines with different icons, "3" is a broadcast line without a name, "2" is a system line,
     * and anything else gets a tag icon. A null message is ignored.
     */
    private void appendMessage(String message, String userName, String lineType) {
        if (message != null) {
            Drawable icon;
            String line;
            if (lineType.equals("1")) {
                icon = this.getResources().getDrawable(R.drawable.icon_sex);
                icon.setBounds(0, 0, 40, 40);
                line = "X  " + userName + "：" + message.trim() + "\n";
            } else {
                if (lineType.equals("0")) {
                    icon = this.getResources().getDrawable(R.drawable.icon_women);
                    icon.setBounds(0, 0, 40, 40);
                    line = "X  " + userName + "：" + message.trim() + "\n";
                } else if (lineType.equals("3")) {
                    icon = this.getResources().getDrawable(R.drawable.icon_loudspeaker);
                    icon.setBounds(0, 0, 50, 50);
                    line = "X  " + message.trim() + "\n";
                } else {
                    icon = this.getResources().getDrawable(R.drawable.tag_icon_dark);
                    icon.setBounds(0, 0, 40, 40);
                    line = "X  " + userName + "：" + message.trim() + "\n";
                }
            }

            // The leading "X" is replaced by the icon
            SpannableStringBuilder builder = new SpannableStringBuilder(line);
            // The image covers index 0 only.
            builder.setSpan(new ImageSpan(icon), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (lineType.equals("3")) {
                // The character '\001' is used as the int 1, so the size span starts just after
                // the icon position.
                builder.setSpan(new RelativeSizeSpan(1.1f), '\001', line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPurple)), 0, line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                if (lineType.equals("2")) {
                    builder.setSpan(new RelativeSizeSpan(0.8f), '\001', line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The name starts at index 3, after the icon and two spaces, and the end index
                    // userName.length() + 4 covers the name and the full-width colon. With "Sys"
                    // the name is 3–5, the colon 6, and the message colour runs from 7 to before
                    // the trailing newline.
                    builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPower)), '\001', userName.length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorYellow)), userName.length() + 4, line.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    builder.setSpan(new RelativeSizeSpan(0.95f), '\001', line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // A line from the current nickname, or one with an empty name, decides the
                    // name colour and the flag passed to the barrage overlay; every user line also
                    // goes to the barrage.
                    if (TextUtils.isEmpty(userName) || !userName.equals(SettingsStore.getInstance().getNickname())) {
                        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorOrder)), 1, userName.length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        videoPlayer.barrageView.addBarrage(message, false);
                    } else {
                        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorOrderDB)), 1, userName.length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        videoPlayer.barrageView.addBarrage(message, true);
                    }
                }

            }
            logView.append(builder);
            // Scrolls so the last line sits at the bottom edge, or to the top when the text is
            // shorter than the view.
            int scrollY = this.logView.getLayout().getLineTop(this.logView.getLineCount()) - this.logView.getHeight();
            if (scrollY > 0) {
                this.logView.scrollTo(0, scrollY);
            } else {
                this.logView.scrollTo(0, 0);
            }
        }
    }

    /**
     * Sends the reset text, which also arms waitingStopAck when connected, stops the session
     * timer, and zeroes the session counters and views. It does not change sportState; stopSport
     * does that first.
     */
    private void resetSportDisplay() {
        sendCommand("15 55 03 55");
        if (sportTimer != null) {
            sportTimer.cancel();
            sportTimer = null;
        }
        if (sportTimerTask != null) {
            sportTimerTask.cancel();
            sportTimerTask = null;
        }
        sportCalorieView.setText("0");
        sportAvgSpeedView.setText("0.00");
        sportSpeedView.setText("00:00");

        // lastSampleTime is not cleared here, so the first frame of the next session whose count
        // differs from the last stored count is treated as a new stroke.
        elapsedSeconds = 0;
        avgLali = 0;
        lalaSum = 0;
        lalaCount = 0;
        lastTickMillis = 0;
        lastSampleA = 0;
        pullCount = 0;
        lastSampleB = 0;
        kcalText = "0";

        String zero = "0";

        speedView.setText("0.0");
        speedValueView.setText("0.0");

        setTimeView("00:00");

        setKcalView(zero);

        setDistanceView("0.00");

        setPullView("0");

        setHeartRateView("0");

        setCadenceView("000");
        distanceText = "0.00";
        totalDistance = 0;
        workSum = 0;

        // The lap views are zeroed only in mode 1, the only mode in which they have just been
        // inflated and are on screen.
        if (pageMode == 1) {
            maxLaliView.setText("0");
            avgLaliView.setText("0");
            downForceView.setText("0");
            lowForceView.setText("0");
            speedSumView.setText("0");
            offsetBView.setText("0");
            avgTimeView.setText("0");
            offsetAView.setText("0");
            rawValueView.setText("0");
            workView.setText("0");
        }
    }

    /**
     * Mirrors showStatusWindow: it acts only when the floating status setting is on.
     */
    private void dismissStatusWindow() {
        if (SettingsStore.getInstance().isFloatBallStatus()) {
            NotificationHelper.getInstance().hide();
            NotificationHelper.getInstance().updateContent("");
        }
    }

    /**
     * Reads the saved address, builds the GATT receiver, and then, if the device supports BLE,
     * enables the adapter, binds the service, starts the 200 ms keep-alive and registers the
     * receiver. Without BLE it returns early, leaving handler null, which onDestroy checks.
     */
    private void initBluetooth() {
        deviceAddress = SettingsStore.getInstance().getBoatBleAdress();
        // Parsing index 4 and 5 throws if the stored address has fewer than six colon-separated
        // parts, before any Bluetooth setup runs.
        addressByte4 = Integer.parseInt(NumberBaseUtils.convertToDecimal(deviceAddress.split(":")[4], 16));
        addressByte5 = Integer.parseInt(NumberBaseUtils.convertToDecimal(deviceAddress.split(":")[5], 16));

        DebugLog.log(deviceAddress + "   #####   ");

        gattReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.ant.bluetooth.bicycle.ACTION_GATT_CONNECTED".equals(action)) {
                    gattConnected = true;
                    connectStatusView.setText("");
                    // A reset is sent on every connect; if the write characteristic is not known
                    // yet, only the acknowledgement flag is armed.
                    sendCommand(resetCommand);
                    DebugLog.log(gattConnected + " ble   186186  isStart: ");
                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_DISCONNECTED".equals(action)) {
                    gattConnected = false;
                    connectStatusView.setText(getResources().getString(R.string.find_device));
                    // A disconnect ends any session through stopSport, which may upload it, and
                    // then tries to re-enable a disabled adapter.
                    stopSport();
                    DebugLog.log(gattConnected + " ble   186186  163: ");
                    try {
                        final BluetoothManager bluetoothManager =
                                (BluetoothManager) BoatBleProActivity.this.getSystemService(Context.BLUETOOTH_SERVICE);
                        bluetoothAdapter = bluetoothManager.getAdapter();

                        if (!bluetoothAdapter.isEnabled()) {
                            bluetoothAdapter.enable();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if ("com.ant.bluetooth.bicycle.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    try {
                        // Discovery events before the service is bound throw inside
                        // displayGattServices and are caught here.
                        displayGattServices(bleService.getServices());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("com.ant.bluetooth.bicycle.ACTION_DATA_AVAILABLE".equals(action)) {
                    gattConnected = true;
                    // Frames mark the link as connected even while idle, but are processed only
                    // during a session.
                    if (sportState == 1) {
                        dataProcess(intent);
                    }
                }
            }
        };

        try {
            // The feature check runs before enable and bind, so unsupported devices only see a
            // toast.
            if (!getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }
            BluetoothAdapter.getDefaultAdapter().enable();
            // BIND_AUTO_CREATE starts the service if needed; onServiceConnected then initializes
            // it and connects to deviceAddress.
            this.bindService(new Intent(this, BicycleBluetoothService.class), serviceConnection, BIND_AUTO_CREATE);
            handler = new Handler();
            handler.postDelayed(keepAliveTask, 200);
            registerReceiver(gattReceiver, makeGattUpdateIntentFilter());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates a fresh lap layout each time page one is chosen and points every lap field at the
     * new views. Other page switches clear the container, so these fields can refer to detached
     * views outside mode 1.
     */
    private void initLapPanel() {
        lapPanelLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        View lapView = inflater.inflate(R.layout.item_lap_data, null);

        maxLaliView = (TextView) lapView.findViewById(R.id.maxLaliView);
        avgLaliView = (TextView) lapView.findViewById(R.id.avgLaliView);
        downForceView = (TextView) lapView.findViewById(R.id.downForceView);
        lowForceView = (TextView) lapView.findViewById(R.id.lowForceView);
        speedSumView = (TextView) lapView.findViewById(R.id.speedSumView);
        offsetBView = (TextView) lapView.findViewById(R.id.offsetBView);
        avgTimeView = (TextView) lapView.findViewById(R.id.avgTimeView);
        offsetAView = (TextView) lapView.findViewById(R.id.offsetAView);
        rawValueView = (TextView) lapView.findViewById(R.id.rawValueView);
        workView = (TextView) lapView.findViewById(R.id.workView);

        maxLaliView.setTypeface(dinTypeface);
        avgLaliView.setTypeface(dinTypeface);
        downForceView.setTypeface(dinTypeface);
        lowForceView.setTypeface(dinTypeface);
        speedSumView.setTypeface(dinTypeface);
        offsetBView.setTypeface(dinTypeface);
        avgTimeView.setTypeface(dinTypeface);
        offsetAView.setTypeface(dinTypeface);
        rawValueView.setTypeface(dinTypeface);
        workView.setTypeface(dinTypeface);

        maxLaliView.setText("0");
        avgLaliView.setText("0");
        downForceView.setText("0");
        lowForceView.setText("0");
        speedSumView.setText("0");
        offsetBView.setText("0");
        avgTimeView.setText("0");
        offsetAView.setText("0");
        rawValueView.setText("0");
        workView.setText("0");

        lapPanelLayout.addView(lapView);
    }

    /**
     * Wires the live player, chat log and input. Sending stays disabled until checkBlacklist
     * reports the account is not blocked.
     */
    private void initVideoAndInput() {
        videoPlayer = (MyJzvdStd) findViewById(R.id.videoPlayer);
        userCountView = (TextView) videoPlayer.findViewById(R.id.live_count);
        liveTipView = (TextView) findViewById(R.id.liveTipView);
        Jzvd.SAVE_PROGRESS = false;
        videoPlayer.initPlayer();
        findViewById(R.id.bottomContainer).setVisibility(View.GONE);
        noticeImageView = (ImageView) findViewById(R.id.noticeImageView);
        logView = (TextView) findViewById(R.id.logView);
        chatInput = (EditText) findViewById(R.id.chatInput);
        sendButton = (Button) findViewById(R.id.sendButton);
        sendButton.setEnabled(false);

        logView.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Tapping the input opens the keyboard only when not blacklisted.
        chatInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!blacklisted) {
                    showKeyboard(chatInput);
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChatInput();
            }
        });

        chatInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true for every action consumes it.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendChatInput();
                }
                return true;
            }
        });
    }

    /**
     * Looks up the main views, attaches this activity as click listener, applies the asset font
     * and writes the zero display. onCreate calls it before initBluetooth, which needs
     * connectStatusView, and before initVideoAndInput.
     */
    private void initViews() {
        pageOneLayout = (RelativeLayout) findViewById(R.id.pageOneLayout);
        lapPanelLayout = (RelativeLayout) findViewById(R.id.lapPanelLayout);
        pageThreeLayout = (RelativeLayout) findViewById(R.id.pageThreeLayout);
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        panelLayout = (RelativeLayout) findViewById(R.id.panelLayout);
        leftGaugeLayout = (LinearLayout) findViewById(R.id.leftGaugeLayout);
        rightGaugeLayout = (LinearLayout) findViewById(R.id.rightGaugeLayout);
        pullView = (TextView) findViewById(R.id.pull_view);
        toggleMenuView = (TextView) findViewById(R.id.toggleMenuView);
        toggleMenuView.setOnClickListener(this);
        menuLayout = (LinearLayout) findViewById(R.id.menuLayout);
        panelToggleLayout = (LinearLayout) findViewById(R.id.panelToggleLayout);
        panelToggleLayout.setOnClickListener(this);

        panelTabOneView = (TextView) findViewById(R.id.panelTabOneView);
        panelTabTwoView = (TextView) findViewById(R.id.panelTabTwoView);
        pageTwoView = (TextView) findViewById(R.id.pageTwoView);
        pageOneView = (TextView) findViewById(R.id.pageOneView);
        pageThreeView = (TextView) findViewById(R.id.pageThreeView);
        pageThreeView.setOnClickListener(this);
        pageOneView.setOnClickListener(this);
        pageTwoView.setOnClickListener(this);
        startButton = (TextView) findViewById(R.id.button_start_stop);
        connectStatusView = (TextView) findViewById(R.id.connect_status_view);
        connectStatusView.setOnClickListener(this);
        findViewById(R.id.head_back_hide).setOnClickListener(this);
        findViewById(R.id.liveEnterView).setOnClickListener(this);
        findViewById(R.id.navigationEnterView).setOnClickListener(this);
        speedView = (TextView) findViewById(R.id.speed_view);
        speedView = (TextView) findViewById(R.id.speed_view);
        timeView = (TextView) findViewById(R.id.time);
        distanceView = (TextView) findViewById(R.id.distance_view);
        kcalView = (TextView) findViewById(R.id.kcal_view);
        heartRateView = (TextView) findViewById(R.id.heartRate_view);
        cadenceView = (TextView) findViewById(R.id.cadence_view);
        speedValueView = (TextView) findViewById(R.id.speed_value_view);
        speedUnitView = (TextView) findViewById(R.id.speed_unit_view);
        speedValueView.setOnClickListener(this);
        sportSpeedView = (TextView) findViewById(R.id.sportSpeedView);
        sportAvgSpeedView = (TextView) findViewById(R.id.sportAvgSpeedView);
        sportCalorieView = (TextView) findViewById(R.id.sportCalorieView);

        startButton.setOnClickListener(this);

        dinTypeface = Typeface.createFromAsset(getAssets(), "fonts/DINCond-Bold.otf");
        speedView.setTypeface(dinTypeface);
        speedValueView.setTypeface(dinTypeface);
        cadenceView.setTypeface(dinTypeface);
        timeView.setTypeface(dinTypeface);
        distanceView.setTypeface(dinTypeface);
        kcalView.setTypeface(dinTypeface);
        heartRateView.setTypeface(dinTypeface);
        pullView.setTypeface(dinTypeface);
        sportCalorieView.setTypeface(dinTypeface);
        sportAvgSpeedView.setTypeface(dinTypeface);
        sportSpeedView.setTypeface(dinTypeface);
        setTimeView("00:00");
        setKcalView("0");
        setDistanceView("0.00");
        setHeartRateView("0");
        setCadenceView("000");
        setPullView("0");
    }

    /**
     * Runs the HTTP check on a new thread and posts the result to the UI. A null or empty body, or
     * an IOException, leaves the input disabled as initVideoAndInput left it.
     */
    private void checkBlacklist() {
        Thread checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String blacklistUrl = "https://live.example:9797/isVerificationBlacklist?accountId=" + SettingsStore.getInstance().getAccountId();
                String response;
                try {
                    response = ApiClient.getBody(blacklistUrl);
                    DebugLog.log(response + "   XXXXX");
                    if (response == null) {
                        return;
                    }
                    if (response.length() <= 0) {
                        return;
                    }
                    try {
                        // A missing isBlackListUser key reads as false, which enables the input.
                        final boolean blackListUser = new JSONObject(response).optBoolean("isBlackListUser");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // ORing with the current flag keeps a block received earlier over
                                // the socket, even if this check returns false.
                                blacklisted = blacklisted || blackListUser;
                                if (blacklisted) {
                                    chatInput.setClickable(false);
                                    sendButton.setEnabled(false);
                                    chatInput.setText(getString(R.string.blacklist));
                                    chatInput.setCursorVisible(false);
                                    chatInput.setFocusable(false);
                                    chatInput.setFocusableInTouchMode(false);
                                    chatInput.setEnabled(false);
                                } else {
                                    chatInput.setClickable(true);
                                    sendButton.setEnabled(true);
                                    chatInput.setCursorVisible(true);
                                    chatInput.setFocusable(true);
                                    chatInput.setFocusableInTouchMode(true);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return;
                }
            }
        });
        checkThread.start();
    }

    /**
     * Captures the text before clearing the field, hides the keyboard, and sends after a 500 ms
     * delay. Empty text or a blacklisted account sends nothing, but the field is cleared either
     * way.
     */
    private void sendChatInput() {
        final String content = chatInput.getText().toString();
        InputMethodManager imm =
                (InputMethodManager) getSystemService(BoatBleProActivity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(chatInput, InputMethodManager.SHOW_FORCED);
        imm.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);

        if (!TextUtils.isEmpty(content) && !blacklisted) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendChatMessage(content);
                }
            }, 500);
        }
        chatInput.setText("");
    }

    /**
     * Ends a session: it restores the panel on the live page, sets sportState to 0, and uploads
     * when distance exceeds 0.1 km and time exceeds 5 s. If distance and time are both small but
     * nonzero, it warns instead. Finally it resets the display. It also runs on disconnect and in
     * onDestroy.
     */
    private void stopSport() {
        dismissStatusWindow();

        if (pageMode == 2) {
            panelLayout.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);
            panelTabTwoView.setTextColor(getColor(R.color.colorSelect));
            panelTabOneView.setTextColor(getColor(R.color.colorUnSelect));
        }

        // Clearing the state first stops the receiver from passing further frames to dataProcess.
        sportState = 0;

        sendCommand(resetCommand);
        startButton.setText(getResources().getString(R.string.sport_start));
        startButton.setBackgroundResource(R.drawable.btn_start);
        String totalTime = timeView.getText().toString().trim();
        // timeView must hold "m:s" text as written by setTimeView; "12:05" gives 12 × 60 + 5 = 725
        // seconds.
        String splitTime = totalTime.split(":")[0];
        String splitTimeTwo = totalTime.split(":")[1];
        int secondsPassed = Integer.valueOf(splitTime) * 60 + Integer.valueOf(splitTimeTwo);
        if (Double.parseDouble(distanceText) > 0.1 && secondsPassed > 5) {
            // Average speed is in km/h: 1.20 km over 600 s gives 3600 × 1.2 / 600 = 7.2.
            String avgSpeed = AppUtils.oneDecimalFormat.format((3600.0 * Double.valueOf(distanceText)) / secondsPassed);

            // Sessions averaging over 35 km/h are not uploaded; a throttled toast is shown
            // instead.
            if (3600.0 * Double.valueOf(distanceText) / secondsPassed > 35.0) {
                AppUtils.showToastThrottled(getResources().getString(R.string.over_length));
            } else {
                // The last argument is pulls per minute: 150 pulls over 600 s gives 150 / 600 × 60
                // = 15.
                BicycleUploader.upload(new BicycleUploadBean("00",
                        distanceText, kcalText, pullCount + "",
                        secondsPassed + "", DateUtils.dateTimeToUtc(startTime),
                        DateUtils.dateTimeToUtc(DateUtils.getCurrentDateTime()),
                        "4", avgSpeed, "", (int) (1.0f * pullCount / secondsPassed * 60.0f) + ""));
            }
            DebugLog.log("startTime: " + startTime + "   distance:   " + distanceText + "  "
                    + "totalTimes: " + totalTime + "  kcal: " + kcalText + "   end  " + DateUtils.getCurrentDateTime());
        } else if (Double.parseDouble(distanceText) > 0 && Double.parseDouble(distanceText) < 0.1
                && secondsPassed > 0 && secondsPassed < 5) {
            String low_time = getResources().getString(R.string.low_stop_time);
            AppUtils.showToastThrottled(low_time);
        }
        // Runs after either branch, so the counters are zeroed even when nothing was uploaded.
        resetSportDisplay();
    }

    /**
     * The true flag makes 30 a density-independent size; the other setters below use the same
     * span.
     */
    public void setHeartRateView(String value) {
        DebugLog.log("111111111111   心率：" + value);
        SpannableString spannableString = new SpannableString(value);

        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(30, true);

        spannableString.setSpan(absoluteSizeSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        heartRateView.setText(spannableString);
    }

    public void setDistanceView(String value) {
        SpannableString spannableString = new SpannableString(value);

        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(30, true);

        spannableString.setSpan(absoluteSizeSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        distanceView.setText(spannableString);
    }

    public void setKcalView(String value) {
        SpannableString spannableString = new SpannableString(value);

        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(30, true);

        spannableString.setSpan(absoluteSizeSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        kcalView.setText(spannableString);
    }

    public void setPullView(String value) {
        SpannableString spannableString = new SpannableString(value);

        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(30, true);

        spannableString.setSpan(absoluteSizeSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        pullView.setText(spannableString);
    }

    /**
     * Pads to at least three characters: "7" becomes "007" and "42" becomes "042", while longer
     * values are left unchanged.
     */
    public void setCadenceView(String value) {
        DebugLog.log("vvvvvvvvvvvvvv" + value);
        // Pad to three digits
        if (value.length() == 1) {
            value = "00" + value;
        } else if (value.length() == 2) {
            value = "0" + value;
        } else value = "" + value;
        SpannableString spannableString = new SpannableString(value);

        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(30, true);

        spannableString.setSpan(absoluteSizeSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        cadenceView.setText(spannableString);
    }

    public void setTimeView(String value) {
        SpannableString spannableString = new SpannableString(value);

        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(30, true);

        spannableString.setSpan(absoluteSizeSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        timeView.setText(spannableString);
    }

    /**
     * Restores focusability first, because the blacklist handlers turn it off.
     */
    public void showKeyboard(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * Removes each listener added in registerSocketListeners, then disconnects; the two lists must
     * stay in step. socket is set only once page three has been opened, which is why onDestroy
     * checks for mode 2.
     */
    public void unregisterSocketListeners() {
        socket.off("connect", connectListener);
        socket.off("disconnect", disconnectListener);
        socket.off("connect_error", errorListener);
        socket.off("connect_timeout", errorListener);
        socket.off("liveInfo", liveInfoListener);
        socket.off("changeLiveUrl", changeUrlListener);
        socket.off("IsLiving", isLivingListener);
        socket.off("systemMsgAndType", systemMsgListener);
        socket.off("chatMessge", chatListener);
        socket.off("pullBlackList", blackListListener);
        socket.off("Liveing", liveStartListener);
        socket.off("LiveEnd", liveEndListener);
        socket.off("system", systemListener);
        socket.off("liveNumber", userCountListener);
        socket.disconnect();
    }

    /**
     * Reconnects only while no link is up and an address is known. If bleService is null, the
     * exception is caught and nothing happens.
     */
    public void connectDevice() {
        if (!gattConnected) {
            try {
                if (deviceAddress != null) {
                    bleService.connect(deviceAddress);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true for an empty string, since the loop never runs. "1g" fails at the 'g'.
     */
    public boolean is_hex_char(String str) {
        int i = 0;
        while (i < str.length()) {
            char c = str.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) {
                ++i;
                continue;
            }
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Jzvd gets the back press first.
        if (!Jzvd.backPress()) {
            super.onBackPressed();
        }
    }

    /**
     * Page buttons tear down the socket and video when leaving mode 2 and switch layouts. The
     * start button toggles a session, and the speed value switches units.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back_hide:
                // During a session, leaving through the header asks for confirmation first.
                if (sportState == 1) {
                    confirmExit();
                } else {
                    finish();
                }
                break;
            case R.id.liveEnterView:
                startActivity(new Intent(this, LiveActivity.class));
                break;
            case R.id.navigationEnterView:
                startActivity(new Intent(this, NavigationActivity.class));
                break;
            case R.id.panelToggleLayout:
                if (panelOpen) {
                    panelOpen = false;
                    panelLayout.setVisibility(View.GONE);
                    mainLayout.setVisibility(View.VISIBLE);
                    panelTabOneView.setTextColor(getColor(R.color.colorSelect));
                    panelTabTwoView.setTextColor(getColor(R.color.colorUnSelect));
                } else {
                    panelOpen = true;
                    panelLayout.setVisibility(View.VISIBLE);
                    mainLayout.setVisibility(View.GONE);
                    panelTabTwoView.setTextColor(getColor(R.color.colorSelect));
                    panelTabOneView.setTextColor(getColor(R.color.colorUnSelect));
                }
                break;

            case R.id.pageThreeView:
                // Choosing page three again while on it removes the old socket's listeners and
                // disconnects it before a new socket is created below.
                if (pageMode == 2) {
                    unregisterSocketListeners();
                }
                pageMode = 2;
                menuOpen = false;
                toggleMenuView.setText(R.string.action_mode);
                menuLayout.setVisibility(View.GONE);
                panelToggleLayout.setVisibility(View.VISIBLE);
                pageOneLayout.setVisibility(View.GONE);
                lapPanelLayout.removeAllViews();
                pageThreeLayout.setVisibility(View.VISIBLE);
                panelLayout.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.GONE);
                panelOpen = true;
                panelLayout.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.GONE);
                panelTabTwoView.setTextColor(getColor(R.color.colorSelect));
                panelTabOneView.setTextColor(getColor(R.color.colorUnSelect));
                // The order matters: a socket must exist before listeners are added, and
                // registerSocketListeners connects last.
                connectSocket();
                registerSocketListeners();
                checkBlacklist();
                break;
            case R.id.pageTwoView:
                // Leaving mode 2 stops video and removes the socket listeners so no events reach
                // the hidden live views.
                if (pageMode == 2) {
                    Jzvd.releaseAllVideos();
                    unregisterSocketListeners();
                }
                pageMode = 0;
                menuOpen = false;
                panelOpen = false;
                toggleMenuView.setText(R.string.action_question);
                menuLayout.setVisibility(View.GONE);
                panelToggleLayout.setVisibility(View.INVISIBLE);
                pageOneLayout.setVisibility(View.VISIBLE);
                lapPanelLayout.removeAllViews();
                pageThreeLayout.setVisibility(View.GONE);
                panelLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.pageOneView:
                if (pageMode == 2) {
                    Jzvd.releaseAllVideos();
                    unregisterSocketListeners();
                }
                pageMode = 1;
                menuOpen = false;
                toggleMenuView.setText(R.string.action_tag);
                menuLayout.setVisibility(View.GONE);
                panelToggleLayout.setVisibility(View.INVISIBLE);
                pageOneLayout.setVisibility(View.GONE);
                pageThreeLayout.setVisibility(View.GONE);
                panelLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
                panelOpen = false;
                panelLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
                panelTabTwoView.setTextColor(getColor(R.color.colorUnSelect));
                panelTabOneView.setTextColor(getColor(R.color.colorSelect));
                // Must run after pageMode becomes 1, so the next dataProcess frame finds the lap
                // views.
                initLapPanel();
                break;
            case R.id.speed_value_view:
                // Uses the strings cached by the last frame, so the switch shows a value without
                // waiting for new data.
                if (speedInKmh) {
                    speedValueView.setText(speedTextAlt);
                    speedUnitView.setText("m/s");
                    speedInKmh = false;
                } else {
                    speedValueView.setText(speedText);
                    speedUnitView.setText("km/h");
                    speedInKmh = true;
                }
                break;
            case R.id.toggleMenuView:
                if (menuOpen) {
                    menuOpen = false;
                    menuLayout.setVisibility(View.GONE);
                } else {
                    menuOpen = true;
                    menuLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.button_start_stop:
                // Fast repeated taps only show a toast. A start requires a live link; otherwise a
                // reconnect is attempted and a tip is shown.
                if (!ClickGuard.isFastClick()) {
                    if (gattConnected) {
                        if (sportState != 0) {
                            stopSport();
                        } else {
                            startButton.setText(getResources().getString(R.string.stop));
                            startButton.setBackgroundResource(R.drawable.btn_stop);
                            // Zeroing before the timer starts makes the first tick show one
                            // second. The reset is sent before counting begins.
                            elapsedSeconds = 0;
                            sportState = 1;
                            sendCommand(resetCommand);
                            earphoneSportTime();
                            showStatusWindow();
                        }
                    } else {
                        connectDevice();
                        String tip = getResources().getString(2131493532);
                        AppUtils.showToastThrottled(tip);
                    }
                } else {
                    String tip = getResources().getString(R.string.hand_help);
                    AppUtils.showToastThrottled(tip);
                }
                break;
            case R.id.connect_status_view:
                // Manual reconnect is allowed only while auto-stop is disabled.
                if (autoStopSeconds == 0) {
                    connectDevice();
                }
                break;

            default:
                break;

        }
    }

    /**
     * Sets the window flags before setContentView, then initializes views, Bluetooth and chat in
     * that order. The gauges are built last, which is safe because dataProcess uses them only
     * after a session starts.
     */
    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AppUtils.hideNavigationBar(this);
        setContentView(R.layout.activity_boat_pro_ble);
        initViews();
        initBluetooth();
        initVideoAndInput();


        leftGauge = new ChartWidget(getApplicationContext(), leftGaugeLayout, 20, 190);
        leftGauge.show();
        rightGauge = new ChartWidget(getApplicationContext(), rightGaugeLayout, 20, 400);
        rightGauge.show();

    }

    /**
     * stopSport runs before releaseBle, so a running session is uploaded and a reset is sent while
     * the link still exists.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log("370  blebleble  onDestroy");
        stopSport();
        releaseBle();
        if (handler != null) {
            handler.removeCallbacks(keepAliveTask);
        }
        // A socket exists only after page three was opened; mode 2 at teardown means its listeners
        // are still registered.
        if (pageMode == 2) {
            unregisterSocketListeners();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here: during a session it opens the exit dialog, otherwise it
        // finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (sportState == 1) {
                confirmExit();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Video is released only on the live page, where it may be playing.
        if (pageMode == 2) {
            Jzvd.releaseAllVideos();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the start button with sportState after returning to the screen, and shows or
        // hides the floating status accordingly.
        if (sportState == 1) {
            startButton.setText(getResources().getString(R.string.stop));
            startButton.setBackgroundResource(R.drawable.btn_stop);

            if (NotificationHelper.getInstance().showing) {
                DebugLog.log("isWindowDismiss  true");
                showStatusWindow();
            }
        } else {
            startButton.setText(getResources().getString(R.string.sport_start));
            startButton.setBackgroundResource(R.drawable.btn_start);
            dismissStatusWindow();
        }
    }

    /**
     * These registrations must match unregisterSocketListeners one for one. connect_error and
     * connect_timeout share errorListener, so both trigger an immediate reconnect.
     */
    public void registerSocketListeners() {
        socket.on("connect", connectListener);
        socket.on("disconnect", disconnectListener);
        socket.on("connect_error", errorListener);
        socket.on("connect_timeout", errorListener);
        socket.on("liveInfo", liveInfoListener);
        socket.on("changeLiveUrl", changeUrlListener);
        socket.on("IsLiving", isLivingListener);
        socket.on("systemMsgAndType", systemMsgListener);
        socket.on("chatMessge", chatListener);
        socket.on("pullBlackList", blackListListener);
        socket.on("Liveing", liveStartListener);
        socket.on("LiveEnd", liveEndListener);
        socket.on("system", systemListener);
        socket.on("liveNumber", userCountListener);
        // Connecting after every listener is attached ensures the first connect event reaches
        // connectListener.
        socket.connect();
    }

    /**
     * Runs in order inside one try block, so an exception in an early step skips the steps after
     * it.
     */
    public void releaseBle() {
        try {
            unConnectDevice();
            unregisterReceiver(gattReceiver);
            unbindService(serviceConnection);
            bleService = null;
            deviceAddress = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The confirm button stops the session, hides the status window and finishes. The cancel
     * button sets the dialog's inherited mShowing field to true by reflection.
     */
    public void confirmExit() {
        new AlertDialogHelper(this,
                "",
                getString(R.string.exit_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopSport();
                        dismissStatusWindow();
                        finish();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Mark the dialog as still showing
                        try {
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);

                            field.set(dialog, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }).show();
    }

    /**
     * Writes only while gattConnected is true, and converts text only when a write characteristic
     * is known. A failed hex write is retried every 100 ms through the handler. Sending the reset
     * text arms waitingStopAck even when no characteristic has been found yet.
     */
    public void sendCommand(String command) {
        if (gattConnected) {
            if (writeCharacteristic != null) {

                if (command.length() == 0)
                    return;
                if (!binaryMode) {
                    // Space-separated hex bytes, e.g. "15 55 03 55"
                    byte[] bytes = new byte[command.length() / 3 + ((double) command.length() % 3 == 0.0 ? 0 : 1)];
                    for (int i = 0, p = 0; i < command.length(); i = i + 3, p++) {
                        String value;
                        // A short final token is taken as-is; "15 5" ends with "5", which becomes
                        // 0x05.
                        if (i + 2 > command.length()) {
                            value = command.substring(i, command.length());
                        } else {
                            value = command.substring(i, i + 2);
                        }
                        // A non-hex token returns from the whole method, so nothing is written and
                        // waitingStopAck is not armed.
                        if (!is_hex_char(value)) {
                            return;
                        }

                        // Extra tokens beyond the computed size are dropped.
                        if (p < bytes.length) {
                            bytes[p] = (byte) (Integer.parseInt(value, 16));
                        } else {
                            break;
                        }
                    }
                    if (writeCharacteristic != null && bleService != null) {
                        boolean result = bleService.writeCharacteristicWithResult(writeCharacteristic, bytes, "");
                        // A failed write is retried after 100 ms, with no limit, posted to the
                        // handler so the calling thread is not blocked.
                        if (!result) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendCommand(command);
                                }
                            }, 100);
                        }
                    }
                } else {
                    // Sends the string's own bytes with the plain write call and no retry.
                    byte[] re = new byte[command.length()];
                    re = command.getBytes();
                    bleService.writeCharacteristic(writeCharacteristic, re);
                }
            }

            // The reset text is matched anywhere in the command string.
            if (command.contains("15 55 03 55")) {
                waitingStopAck = true;
            }
        }
    }

    /**
     * Disconnects, then closes the GATT. A null bleService throws inside the try and is caught, so
     * both calls are skipped.
     */
    public void unConnectDevice() {
        try {
            bleService.disconnect();
            bleService.closeGatt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
