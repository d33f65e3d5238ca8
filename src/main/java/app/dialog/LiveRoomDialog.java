/*
 * Shows a live room as a right-anchored dialog with a video player, a chat log that shows icons
 * and adds on-video barrage, a text input, a viewer count and a notice cover. At construction it
 * builds the views, opens a Socket.IO client, registers a listener for each server event and
 * connects. It then checks on a background thread whether the account may chat and fetches a
 * product list. Socket listeners run off the main thread, so they only parse the payload and post
 * a numbered message to messageHandler, which does the view work. Fields such as liveTime and
 * isLive are written before posting and read when the message is handled.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.database.SettingsStore;
import app.database.SportDataDao;
import io.socket.emitter.Emitter;
import app.net.ApiClient;
import cn.jzvd.Jzvd;
import io.socket.client.Socket;
import io.socket.client.IO;
import app.util.AppUtils;
import app.util.DebugLog;

import com.android.dk.simple.R;
import com.android.dk.simple.bean.MallBean;
import com.android.dk.simple.live.MyJzvdStd;
import com.bumptech.glide.Glide;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义对话框
 */
public class LiveRoomDialog extends Dialog {
    Context context;
    TextView titleView;    //标签
    ImageView watchButton; //观看直播按钮
    TextView userCountView;
    TextView endedHint;
    TextView chatView;
    EditText inputBox;    //输入框
    Button sendButton;     //发送
    ImageView coverImage;
    MyJzvdStd player;
    /**
     * Set by message 0 and message 3. Once true it stays true, because message 0 ORs each new
     * result into it. It decides whether the keyboard opens and whether sendMessage emits
     * anything.
     */
    boolean isBlackListUser = false;


    /**
     * Created by connectSocket. registerListeners, the listeners and emitChatMessage use it
     * without a null check, so connectSocket has to run before any of them.
     */
    private Socket socketClient;
    /**
     * Set true by connectListener on every connect; nothing in this class sets it back to false.
     */
    private boolean connected = false;
    /**
     * liveTime and announcement come from liveInfoListener, and noticeImage from message 1.
     * Message 4 reuses noticeImage to show the cover when the stream ends.
     */
    String liveTime, announcement, noticeImage;
    /**
     * Written by liveInfoListener on the socket thread before message 1 is posted. Messages 4 and
     * 5 later flip isLive, while isSportLive is only stored.
     */
    boolean isLive, isSportLive;

    @SuppressLint("ClickableViewAccessibility")
    public LiveRoomDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;

        setContentView(R.layout.live_room);
        getWindow().setGravity(Gravity.RIGHT);


        // The order matters. The views must exist before any socket message reaches the handler,
        // and connectSocket must create socketClient before registerListeners uses it and
        // connects. The handler and listener fields are already set, because field initializers
        // run before this body.
        initViews();
        connectSocket();
        registerListeners();
        // Both calls run on their own threads. The blacklist answer comes back as message 0, and
        // that message is what first enables the send button.
        checkBlackList();

        loadMallProducts();

    }

    /**
     * Appends one chat line and, for ordinary user messages, adds a barrage to the player. The
     * line is built as "X  " + name + "：" + text + newline, and an ImageSpan draws an icon over
     * the leading X. Sex codes "1", "0" and "3" each pick their own drawable, and any other code
     * picks a fourth. Code "3" drops the name, enlarges the text and colours the whole line
     * orange. Code "2" colours the name and the text differently. Other codes colour the name
     * yellow for the user's own nickname and white otherwise.
     */
    private void appendChatMessage(String content, String userName, String sex) {

        // A null content adds nothing.
        if (content != null) {
            Drawable vipDrawable;
            String message;

            if (sex.equals("1")) {

                vipDrawable = context.getResources().getDrawable(R.drawable.home_niu);
                vipDrawable.setBounds(0, 0, 50, 50);
                message = "X  " + userName + "：" + content.trim() + "\n";

            } else if (sex.equals("0")) {
                vipDrawable = context.getResources().getDrawable(R.drawable.home_ma);
                vipDrawable.setBounds(0, 0, 50, 50);
                message = "X  " + userName + "：" + content.trim() + "\n";

            } else if (sex.equals("3")) {
                vipDrawable = context.getResources().getDrawable(R.drawable.icon_gz);
                vipDrawable.setBounds(0, 0, 55, 55);

                message = "X  " + content.trim() + "\n";

            } else {
                vipDrawable = context.getResources().getDrawable(R.drawable.home_gf);
                vipDrawable.setBounds(0, 0, 50, 50);
                message = "X  " + userName + "：" + content.trim() + "\n";

            }


            SpannableStringBuilder builder = new SpannableStringBuilder(message);


            ImageSpan imageSpan = new ImageSpan(vipDrawable);
            // The span 0..1 covers exactly the X, so the icon is drawn over it.
            builder.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (sex.equals("3")) {
                RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.3f);

                builder.setSpan(sizeSpan, 1, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.orange_f3941b)), 0,
                        message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                if (sex.equals("2")) {
                    // The name starts at index 3, so the range 1..name.length()+4 covers the two
                    // spaces, the name and the full-width colon. For name "Tom" and text "hi", the
                    // message "X  Tom：hi\n" has length 10. Blue runs over 1..7 and green over
                    // 7..9, which leaves the trailing newline uncoloured.
                    builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.blue_11a7f0)), 1,
                            userName.length() + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.green_49C7A5)), userName.length() + 4,
                            message.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    if (TextUtils.isEmpty(userName) || !userName.equals(SettingsStore.getInstance().getNickname())) {
                        builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.white)), 1,
                                userName.length() + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Other users' messages go into the barrage unhighlighted; the branch
                        // below passes true for the user's own nickname.
                        player.barrageView.addBarrage(content, false);
                    } else {
                        builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.yellow_cc)), 1,
                                userName.length() + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        player.barrageView.addBarrage(content, true);
                    }
                }
            }
            chatView.append(builder);
            //内容超出屏幕自动滚动到底部
            int scrollY = chatView.getLayout().getLineTop(chatView.getLineCount()) - chatView.getHeight();
            if (scrollY > 0) {
                chatView.scrollTo(0, scrollY);
            } else {
                chatView.scrollTo(0, 0);
            }
        }
    }

    /**
     * Filled by the loadMallProducts thread. It starts empty and only grows.
     */
    private List<MallBean> mallProducts = new ArrayList<>();

    /**
     * Fetches the product list once, off the main thread, and maps each entry of the JSON array to
     * a MallBean whose fourth and fifth arguments are empty strings. A body of two characters or
     * fewer, such as "[]", is skipped. A network or parse error is only printed, and the entries
     * already added stay in the list.
     */
    private void loadMallProducts() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String body = ApiClient.getWithParams("https://api.server.example/liveRoom/api/obtainProductList", null);
                    DebugLog.log("######248 " + body);
                    if (body != null && body.length() > 2) {

                        JSONArray array = new JSONArray(body);

                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);
                                MallBean bean = new MallBean(item.optString("productTitle", ""),
                                        item.optString("productImage", ""),
                                        item.optString("productUrl", ""), "",
                                        "", item.optString("originalCost")
                                        , item.optString("currentPrice")
                                        , item.optString("index"));
                                mallProducts.add(bean);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * 初始化
     */
    private void initViews() {


        player = (MyJzvdStd) findViewById(R.id.play_view);
        // The count view sits inside the player's own layout, which is why it is looked up through
        // player.
        userCountView = (TextView) player.findViewById(R.id.live_count);
        endedHint = findViewById(R.id.iv_end_tip);
        // SAVE_PROGRESS is a static field, so this setting applies to every Jzvd player. It is set
        // before initPlayer runs.
        Jzvd.SAVE_PROGRESS = false;
        player.initPlayer();

        RelativeLayout topLayer = findViewById(R.id.layout_top);
        // The top layer and the player each get half the screen height, for example 1000 px each
        // on a 2000 px screen.
        int screenHeight = AppUtils.getScreenHeight(context);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, screenHeight / 2);
        lp.height = screenHeight / 2;
        topLayer.setLayoutParams(lp);

        RelativeLayout.LayoutParams pLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, screenHeight / 2);
        pLp.height = screenHeight / 2;
        player.setLayoutParams(pLp);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In fullscreen, back only leaves fullscreen. Otherwise playback is released and
                // the dialog is hidden rather than dismissed, so the socket stays connected and
                // resumePlayback can restart the stream later.
                if (player.isFullscreen) {
                    Jzvd.backPress();
                } else {
                    exitLive();

                    hide();
                }
            }
        });
        titleView = (TextView) findViewById(R.id.tv_title);
        watchButton = (ImageView) findViewById(R.id.iv_watch);
        // Hidden from the start, and its click only logs through showWatchLive.
        watchButton.setVisibility(View.GONE);
        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWatchLive();
            }
        });
        coverImage = (ImageView) findViewById(R.id.iv_cover);

        chatView = (TextView) findViewById(R.id.text_content);
        inputBox = (EditText) findViewById(R.id.et_content);
        sendButton = (Button) findViewById(R.id.btn_send);
        // Stays disabled until message 0 reports that the account is not blacklisted. If that
        // check fails or returns nothing, it remains disabled.
        sendButton.setEnabled(false);

        // Lets the user scroll the chat log by touch.
        chatView.setMovementMethod(ScrollingMovementMethod.getInstance());

        inputBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击输入框时显示键盘
                if (!isBlackListUser) {
                    // A blacklisted user gets no keyboard.
                    showKeyboard(inputBox);
                }
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击发送按钮
                sendMessage();
            }
        });

        //点击软键盘上的发送按钮时处理
        inputBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only action id 4 sends. Returning true marks every editor action as handled,
                // whatever its id.
                if (actionId == 4) {
                    sendMessage();
                }
                return true;
            }
        });
    }

    /**
     * Asks the server, off the main thread, whether this account is blacklisted, and posts the
     * answer as message 0. A null or empty body, or any error, posts nothing.
     */
    private void checkBlackList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "https://live.server.example:9797/isVerificationBlacklist?accountId=" +
                        SettingsStore.getInstance().getAccountId();
                try {
                    String body = ApiClient.getBody(url);
                    DebugLog.log(body + "   XXXXX");

                    if (body == null) {
                        return;
                    }

                    if (body.length() <= 0) {
                        return;
                    }

                    JSONObject result = new JSONObject(body);
                    // optBoolean gives false when the key is missing.
                    final boolean blackListUser = result.optBoolean("isBlackListUser");

                    messageHandler.obtainMessage(0, blackListUser).sendToTarget();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * 发送消息
     */
    private void sendMessage() {
        // Read before the input is cleared at the end; this final copy is what the delayed task
        // sends.
        final String message = inputBox.getText().toString();

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard up and then hides it from the input's window, so it ends closed.
        imm.showSoftInput(inputBox, InputMethodManager.SHOW_FORCED);
        imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
        // Empty text, or a blacklisted user, sends nothing, but the input is cleared in every
        // case.
        if (!TextUtils.isEmpty(message) && !isBlackListUser) {
            // A Handler on the clicking thread's looper runs the emit 500 ms later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    emitChatMessage(message);
                }
            }, 500);     //500后执行

        }
        inputBox.setText("");
    }

    /**
     * Sends one chat message as a broadcastMessage event carrying the nickname, the text under the
     * key chateMessage, the account id and a sex field. The sex field is "1" only when the local
     * user row's sex is "1"; any other value, including null, becomes "0". A JSONException is
     * printed and nothing is emitted.
     */
    private void emitChatMessage(String message) {


        JSONObject object = new JSONObject();

        try {

            SportDataDao sportDataDao = new SportDataDao();
            sportDataDao.getUserRow();
            String sex = sportDataDao.getUserField("sex");

            object.put("userName", SettingsStore.getInstance().getNickname());
            object.put("chateMessage", message);
            object.put("accountId", SettingsStore.getInstance().getAccountId());
            object.put("sex", "1".equals(sex) ? "1" : "0");

            socketClient.emit("broadcastMessage", object);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void connectSocket() {
        try {
            // Uses the server address from settings, or a built-in default when that address is
            // empty. A malformed URI is rethrown unchecked, so the constructor fails.
            socketClient = IO.socket(SettingsStore.getInstance().getServerAddress().isEmpty() ? "https://live.server.example:8383" : SettingsStore.getInstance().getServerAddress());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }


    public void release() {
        // Stops every Jzvd video, then removes the socket listeners, which also disconnects the
        // socket.
        Jzvd.releaseAllVideos();

        unregisterListeners();
    }

    public void registerListeners() {

        // Binds each server event to its listener and connects only at the end, so every listener
        // is in place before any event can arrive. Both connect_error and connect_timeout go to
        // connectErrorListener.
        socketClient.on("connect", connectListener);
        socketClient.on("disconnect", disconnectListener);
        socketClient.on("connect_error", connectErrorListener);
        socketClient.on("connect_timeout", connectErrorListener);


        socketClient.on("liveInfo", liveInfoListener);
        socketClient.on("changeLiveUrl", changeUrlListener);
        socketClient.on("IsLiving", isLivingListener);
        socketClient.on("systemMsgAndType", systemMsgListener);
        socketClient.on("chatMessge", chatListener);
        socketClient.on("pullBlackList", blackListListener);
        socketClient.on("Liveing", livingListener);
        socketClient.on("LiveEnd", liveEndListener);
        socketClient.on("system", systemListener);
        socketClient.on("liveNumber", liveNumberListener);

        socketClient.connect();
    }


    public void exitLive() {
        // Only releases playback; the socket and the dialog are left as they are.
        Jzvd.releaseAllVideos();
    }

    public void showWatchLive() {
        DebugLog.log("sssssssss   showWatchLive");
    }

    /**
     * 显示键盘函数
     */
    public void showKeyboard(EditText et) {
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        et.requestFocus();
        //获取输入法弹出软键盘管理器
        InputMethodManager inputManager = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        //	控制软键盘是否弹出
        inputManager.showSoftInput(et, 0);
    }

    public void resumePlayback() {
        // The stream is known only once the room's info has come; before that there is nothing to
        // play.
        if (player.jzDataSource != null) player.startVideo();
    }

    /**
     * Removes the listeners, then disconnects. This list must mirror registerListeners.
     */
    public void unregisterListeners() {
        socketClient.off("connect", connectListener);
        socketClient.off("disconnect", disconnectListener);
        socketClient.off("connect_error", connectErrorListener);
        socketClient.off("connect_timeout", connectErrorListener);
        socketClient.off("liveInfo", liveInfoListener);
        socketClient.off("changeLiveUrl", changeUrlListener);
        socketClient.off("IsLiving", isLivingListener);
        socketClient.off("systemMsgAndType", systemMsgListener);
        socketClient.off("chatMessge", chatListener);
        socketClient.off("pullBlackList", blackListListener);
        socketClient.off("Liveing", livingListener);
        socketClient.off("LiveEnd", liveEndListener);
        socketClient.off("system", systemListener);
        socketClient.off("liveNumber", liveNumberListener);
        // Last, so the disconnect listener (which reconnects) is already gone.
        socketClient.disconnect();
    }


    /**
     * 监听器
     */

    private Emitter.Listener isLivingListener = new Emitter.Listener() {
        // The IsLiving event is received but ignored.
        @Override
        public void call(Object... args) {
        }
    };

    private Emitter.Listener systemMsgListener = new Emitter.Listener() {
        // Only logs the systemMsgAndType payload; nothing is shown to the user.
        @Override
        public void call(final Object... args) {

            try {
                // Parsing args[0].toString() works whether the payload arrives as a JSON object or
                // as a string holding one. A payload that is not a JSON object is printed and
                // dropped.
                JSONObject result = new JSONObject(args[0].toString());

                if (result != null) {
                    DebugLog.log("CCCCCCCC   systemMsgAndType  " + result.toString());

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    //房间信息
    private Emitter.Listener liveInfoListener = new Emitter.Listener() {
        // Stores the room's time, announcement and live flags on the socket thread before posting
        // message 1, so the handler sees them when it sets the title and the visibility.
        @Override
        public void call(final Object... args) {
            try {
                JSONObject data = new JSONObject(args[0].toString());

                DebugLog.log(args[0].toString());
                liveTime = data.optString("liveBroadcastTime");
                announcement = data.optString("announcement");
                isLive = data.optBoolean("IsLive");
                isSportLive = data.optBoolean("IsSportLive");


                Message msg = messageHandler.obtainMessage(1, data);
                msg.sendToTarget();


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    //变链接
    private Emitter.Listener changeUrlListener = new Emitter.Listener() {
        // Posts the payload as message 8, which loads the new stream URL.
        @Override
        public void call(final Object... args) {

            try {
                JSONObject data = new JSONObject(args[0].toString());

                DebugLog.log(" &&&&&&&&&11111 " + data.toString());

                Message msg = messageHandler.obtainMessage(8, data);
                msg.sendToTarget();


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    //聊天
    private Emitter.Listener chatListener = new Emitter.Listener() {
        // Passes the whole chat payload as message 2; the handler reads its nested data object.
        @Override
        public void call(final Object... args) {
            try {
                JSONObject result = new JSONObject(args[0].toString());

                if (result != null) {
                    DebugLog.log("CCCCCCCC   " + result.toString());
                    Message msg = messageHandler.obtainMessage(2, result);
                    msg.sendToTarget();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    };


    //拉黑
    private Emitter.Listener blackListListener = new Emitter.Listener() {
        // Any pullBlackList event, whatever its payload, posts message 3 and locks the chat input.
        @Override
        public void call(final Object... args) {
            Message msg = messageHandler.obtainMessage(3);
            msg.sendToTarget();
        }
    };


    //直播结束
    private Emitter.Listener liveEndListener = new Emitter.Listener() {
        // Posts message 4 and ignores the payload.
        @Override
        public void call(final Object... args) {
            Message msg = messageHandler.obtainMessage(4);
            msg.sendToTarget();
        }
    };

    //直播中
    private Emitter.Listener livingListener = new Emitter.Listener() {
        // Posts message 5 and ignores the payload.
        @Override
        public void call(final Object... args) {

            Message msg = messageHandler.obtainMessage(5);
            msg.sendToTarget();

        }
    };

    //系统消息
    private Emitter.Listener systemListener = new Emitter.Listener() {
        // Passes only the message text as message 7, which shows it in the chat log as a system
        // notice.
        @Override
        public void call(final Object... args) {

            try {
                JSONObject result = new JSONObject(args[0].toString());

                Message msg = messageHandler.obtainMessage(7, result.optString("message"));
                msg.sendToTarget();

                DebugLog.log("CCCCCCCC   " + result.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    //房间人数
    private Emitter.Listener liveNumberListener = new Emitter.Listener() {
        // Posts userCount as a string in message 6; optString gives an empty string when the key
        // is missing.
        @Override
        public void call(final Object... args) {

            try {
                JSONObject result = new JSONObject(args[0].toString());

                if (result != null) {
                    DebugLog.log("CCCCCCCC   " + result.toString());

                    Message msg = messageHandler.obtainMessage(6, result.optString("userCount"));
                    msg.sendToTarget();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Runs on every connect, including reconnects, and announces the user with a whoComing event
     * that carries the nickname.
     */
    private Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            connected = true;

            try {
                JSONObject object = new JSONObject();
                object.put("userName", SettingsStore.getInstance().getNickname());
                socketClient.emit("whoComing", object);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            DebugLog.log("ggggggggg   连接上了  1181");


        }
    };

    /**
     * Reconnects after every disconnect for as long as this listener is registered.
     */
    private Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            socketClient.connect();

        }
    };
    String placeholder = "";
    /**
     * Connect errors and timeouts both call connect again at once.
     */
    private Emitter.Listener connectErrorListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            socketClient.connect();

        }

    };

    /**
     * Performs the view updates for socket events and background results. The no-argument Handler
     * binds to the looper of the thread that constructs the dialog, so that thread must have one.
     * The codes are: 0 blacklist check, 1 room info, 2 chat, 3 pulled into blacklist, 4 live
     * ended, 5 live started, 6 viewer count, 7 system notice, 8 new stream URL.
     */
    Handler messageHandler = new Handler() {

        @SuppressLint("ResourceAsColor")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // ORed so that a later false from the check cannot undo a blacklisting from
                    // message 3 or from an earlier true.
                    isBlackListUser = isBlackListUser || (Boolean) msg.obj;

                    if (isBlackListUser) {
                        inputBox.setClickable(false);
                        sendButton.setEnabled(false);
                        // A blacklisted user sees the cannot-send text in a fully disabled input.
                        // The else branch below is the only place that enables the send button.
                        inputBox.setText(context.getResources().getString(R.string.could_not_send_msg));
                        inputBox.setCursorVisible(false);
                        inputBox.setFocusable(false);
                        inputBox.setFocusableInTouchMode(false);
                        inputBox.setEnabled(false);

                    } else {
                        inputBox.setClickable(true);
                        sendButton.setEnabled(true);
                        inputBox.setCursorVisible(true);
                        inputBox.setFocusable(true);
                        inputBox.setFocusableInTouchMode(true);
                    }
                    break;
                case 1:
                    //liveInfoListener
                    JSONObject data = (JSONObject) msg.obj;
                    // liveTime was set by liveInfoListener before this message was posted.
                    titleView.setText(liveTime + context.getResources().getString(R.string.live_title));

                    // Loads the stream into the player without starting it here.
                    player.setUp(data.optString("liveAddress"), "", 0);

                    noticeImage = data.optString("noticeImg");
                    Glide.with(context).load(noticeImage).into(player.thumbImageView);

                    // isLive, also set by liveInfoListener, decides between showing the player and
                    // showing the ended hint with the notice image as cover.
                    if (isLive) {
                        endedHint.setVisibility(View.GONE);
                        coverImage.setVisibility(View.GONE);
                        //开播
                        player.setVisibility(View.VISIBLE);
                    } else {
                        player.setVisibility(View.GONE);
                        endedHint.setVisibility(View.VISIBLE);
                        //直播未开始
                        coverImage.setVisibility(View.VISIBLE);
                        Glide.with(context).load(data.optString("noticeImg")).into(coverImage);
                    }


                    break;
                case 2:
                    JSONObject result = (JSONObject) msg.obj;

                    try {
                        // A payload without a data object throws here, and the message is dropped
                        // after printing.
                        appendChatMessage(result.getJSONObject("data").optString("chateMessage"),
                                result.getJSONObject("data").optString("userName"),
                                result.getJSONObject("data").optString("sex"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    break;
                case 3:
                    // Unlike the blacklisted path of message 0, the input keeps its text and is
                    // not disabled. Only its clicks, focus and cursor, and the send button, are
                    // turned off.
                    isBlackListUser = true;

                    inputBox.setClickable(false);
                    sendButton.setEnabled(false);
                    inputBox.setCursorVisible(false);
                    inputBox.setFocusable(false);
                    inputBox.setFocusableInTouchMode(false);
                    break;
                case 4:

                    // The cover uses noticeImage from the last room info, and the stream is
                    // released. Message 5 later only shows the player; it does not start it.
                    isLive = false;

                    player.setVisibility(View.GONE);
                    endedHint.setVisibility(View.VISIBLE);
                    //直播未开始
                    coverImage.setVisibility(View.VISIBLE);
                    Glide.with(context).load(noticeImage).into(coverImage);

                    Jzvd.releaseAllVideos();
                    break;
                case 5:
                    isLive = true;
                    endedHint.setVisibility(View.GONE);
                    coverImage.setVisibility(View.GONE);
                    //开播
                    player.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    // The count goes to the view inside the player.
                    userCountView.setText((String) msg.obj);
                    break;
                case 7:
                    String notice = (String) msg.obj;
                    // Code "2" gives the system-notice label and the text two colours and keeps
                    // the line out of the barrage.
                    appendChatMessage(notice, context.getResources().getString(R.string.system_notice), "2");


                    break;
                case 8:
                    JSONObject newUrl = (JSONObject) msg.obj;

                    // Switches the player to the new URL. Playback restarts at once only while the
                    // dialog shows; a hidden one starts it in resumePlayback when shown again.
                    player.setUp(newUrl.optString("url"), "", 0);
                    if (isShowing()) player.startVideo();

                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
