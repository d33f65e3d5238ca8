/*
 * Runs a live-stream room over a Socket.IO connection, which delivers stream info, live and
 * offline switches, viewer counts, chat and blacklist pushes. Each listener parses its JSON
 * payload where it is called, then applies view changes through runOnUiThread. appendChatMessage
 * builds chat lines as icon-and-colour spans in a scrolling TextView, and non-system lines also go
 * to the player's barrage overlay. onCreate binds views before it creates the socket and registers
 * listeners, since the listeners touch the views; onDestroy detaches every listener before
 * disconnecting. Background threads fetch the blacklist status, which can lock chat input, and the
 * mall product list.
 */
package com.android.dk.simple.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jzvd.Jzvd;

import app.dialog.MallDialog;
import app.database.SettingsStore;
import app.database.SportDataDao;
import app.net.ApiClient;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;
import com.android.dk.simple.bean.MallBean;
import com.android.dk.simple.live.MyJzvdStd;
import com.bumptech.glide.Glide;

import io.socket.client.Socket;
import io.socket.client.IO;

import io.socket.emitter.Emitter;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.DebugLog;

public class LiveActivity extends BaseActivity {
    /**
     * View references are bound once in initViews, and the socket listeners write to them, so no
     * listener may run before initViews; onCreate keeps that order.
     */
    TextView broadcastTimeText, viewerCountText, chatView;
    ImageView backButton, mallButton;
    TextView offlineText;
    EditText messageInput;
    ImageView noticeImage;
    Button sendButton;
    MyJzvdStd player;
    /**
     * Assigned from the liveInfo payload on the listener's calling thread, then read by the UI
     * runnable that listener posts.
     */
    String liveBroadcastTime;
    /**
     * isLive follows liveInfo, Liveing and LiveEnd; isSportLive comes only from liveInfo, where it
     * decides whether the mall button is shown.
     */
    boolean isLive, isSportLive;
    /**
     * noticeImageUrl is stored by liveInfo so that LiveEnd can reload the same notice image
     * without needing a payload of its own.
     */
    String noticeImageUrl, announcement;
    /**
     * Once true it stays true: the pullBlackList push sets it, and checkBlacklist ORs the server
     * answer into it rather than overwriting it. showKeyboard and sendChatMessage both check it.
     */
    boolean isBlackListed = false;
    // Socket
    private Socket socket;
    private boolean hasSentWhoComing = false;

    // Socket事件监听
    private Emitter.Listener isLivingListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Only reveals the mall button; the player, the layout and isLive are left as they
            // are.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mallButton.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    private Emitter.Listener systemMsgListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            try {
                // args[0] is turned into a string and parsed again, so either a JSONObject or a
                // JSON string payload works; malformed JSON is logged and the message is dropped.
                final JSONObject json = new JSONObject(args[0].toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Type "3" with no name renders as an enlarged, single-coloured system
                        // line that never reaches the barrage overlay.
                        appendChatMessage(json.optString("message"), "", "3");
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };
    private Emitter.Listener liveInfoListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                // Missing keys fall back to the empty string from optString and false from
                // optBoolean, so an empty payload leaves the room in the offline layout with the
                // mall button hidden.
                JSONObject data = new JSONObject(args[0].toString());
                liveBroadcastTime = data.optString("liveBroadcastTime");
                announcement = data.optString("announcement");
                isLive = data.optBoolean("IsLive");
                isSportLive = data.optBoolean("IsSportLive");
                final JSONObject finalData = data;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        broadcastTimeText.setText(liveBroadcastTime);
                        // Every liveInfo resets the player to the given address, even while a
                        // stream is playing; unlike changeLiveUrl, it does not start playback.
                        player.setUp(finalData.optString("liveAddress"), "直播", 0);
                        noticeImageUrl = finalData.optString("noticeImg");
                        // The notice image also becomes the player's thumbnail, so it shows before
                        // playback begins.
                        Glide.with(LiveActivity.this)
                                .load(noticeImageUrl)
                                .into(player.thumbImageView);
                        // The two layouts exclude each other: live shows only the player, while
                        // offline hides the player and shows the offline text, the notice image
                        // and a back button.
                        if (isLive) {
                            offlineText.setVisibility(View.GONE);
                            noticeImage.setVisibility(View.GONE);
                            player.setVisibility(View.VISIBLE);
                            backButton.setVisibility(View.GONE);
                        } else {
                            player.setVisibility(View.GONE);
                            offlineText.setVisibility(View.VISIBLE);
                            noticeImage.setVisibility(View.VISIBLE);
                            backButton.setVisibility(View.VISIBLE);
                            Glide.with(LiveActivity.this)
                                    .load(finalData.optString("noticeImg"))
                                    .into(noticeImage);
                        }


                        if (isSportLive) {
                            mallButton.setVisibility(View.VISIBLE);
                        } else {
                            mallButton.setVisibility(View.GONE);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener changeLiveUrlListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            try {
                final JSONObject json = new JSONObject(args[0].toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike liveInfo, this swaps the source and starts playback at once,
                        // whatever isLive currently holds.
                        player.setUp(json.optString("url"), "直播", 0);
                        player.startVideo();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private Emitter.Listener chatListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            try {
                final JSONObject json = new JSONObject(args[0].toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The fields sit under a nested data object; if data is missing,
                            // getJSONObject throws and the inner catch drops the line. sex doubles
                            // as the type code, so values other than "0" and "1" fall into other
                            // icon and colour branches.
                            appendChatMessage(json.getJSONObject("data").optString("chateMessage"),
                                    json.getJSONObject("data").optString("userName"),
                                    json.getJSONObject("data").optString("sex"));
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

    private Emitter.Listener blackListListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The flag is set first, so sendChatMessage and the input's click handler
                    // refuse at once; the input then shows a string resource and can no longer
                    // take focus.
                    isBlackListed = true;
                    messageInput.setClickable(false);
                    sendButton.setEnabled(false);
                    messageInput.setText(getString(2131493191));
                    messageInput.setCursorVisible(false);
                    messageInput.setFocusable(false);
                    messageInput.setFocusableInTouchMode(false);

                }
            });
        }
    };

    /**
     * Switches back to the offline layout using the last liveInfo notice image, then releases
     * playback through Jzvd.
     */
    private Emitter.Listener liveEndListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isLive = false;
                    player.setVisibility(View.GONE);
                    mallButton.setVisibility(View.GONE);
                    offlineText.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                    noticeImage.setVisibility(View.VISIBLE);
                    // Reuses the URL stored by the last liveInfo, since nothing is read from this
                    // event's payload.
                    Glide.with(LiveActivity.this)
                            .load(noticeImageUrl)
                            .into(noticeImage);
                    // Releasing after the layout switch stops any stream that liveInfo or
                    // changeLiveUrl set up.
                    Jzvd.releaseAllVideos();
                }
            });
        }
    };
    private Emitter.Listener livingListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Switches to the live layout only; the stream source and playback are left to
                    // liveInfo or changeLiveUrl, and the mall button is not touched.
                    isLive = true;
                    offlineText.setVisibility(View.GONE);
                    noticeImage.setVisibility(View.GONE);
                    player.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.GONE);
                }
            });
        }
    };


    private Emitter.Listener liveNumberListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            try {
                final JSONObject json = new JSONObject(args[0].toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // userCount is shown as sent; a missing key shows an empty string.
                        viewerCountText.setText(json.optString("userCount"));
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private Emitter.Listener systemListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            try {
                final JSONObject json = new JSONObject(args[0].toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Type "2" gives the sender name, taken from a string resource, and the
                        // text separate colours, and keeps the line off the barrage overlay.
                        appendChatMessage(json.optString("message"), getString(2131493194), "2");
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            hasSentWhoComing = true;
            try {
                // Runs on every connect, including reconnects started by disconnectListener and
                // connectErrorListener, so the server receives the nickname each time.
                JSONObject result = new JSONObject();
                result.put("userName", SettingsStore.getInstance().getNickname());
                socket.emit("whoComing", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Builds the broadcastMessage payload from the stored nickname, the account id and the sex
     * field read through SportDataDao. Nothing is appended to chatView here; the chat view changes
     * only when socket events arrive.
     */
    private void sendBroadcastMessage(final String text) {
        JSONObject result = new JSONObject();
        try {
            SportDataDao daoSession = new SportDataDao();

            String sex = daoSession.getUserField("sex");
            result.put("userName", SettingsStore.getInstance().getNickname());
            result.put("chateMessage", text);
            result.put("accountId", SettingsStore.getInstance().getAccountId());

            // Any sex value other than "1", null included, is sent as "0", which keeps the field
            // to the two codes appendChatMessage maps to user icons.
            result.put("sex", "1".equals(sex) ? "1" : "0");

            socket.emit("broadcastMessage", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls connect again from inside the callback on any drop, with no delay or retry count of
     * its own.
     */
    private Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            socket.connect();
        }
    };

    /**
     * Shared by connect_error and connect_timeout; each failure triggers another connect attempt
     * straight from the callback.
     */
    private Emitter.Listener connectErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            socket.connect();
        }
    };

    /**
     * Only creates the client; no connection is made until registerSocketListeners calls connect.
     * An empty stored server address falls back to a fixed default, and a malformed address throws
     * an unchecked exception out of onCreate.
     */
    private void connectSocket() {
        try {
            socket = IO.socket(SettingsStore.getInstance().getServerAddress().isEmpty() ? "https://socket-server.example:8383" : SettingsStore.getInstance().getServerAddress());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }


    // type "3" shows only the text, "2" colours name and text separately, others colour the name
    private void appendChatMessage(String text, String userName, String sex) {
        // Null text is ignored. The leading "X" is a placeholder that the ImageSpan over 0..1
        // replaces with the icon, and the later spans use fixed offsets: for userName "Ann", "X
        // Ann：" puts the colon at index 6, so 1..userName.length()+4 = 1..7 covers the two spaces,
        // the name and the colon.
        if (text != null) {
            Drawable icon = null;
            String AtText = null;
            // "1" and "0" each get their own 50-pixel icon, "3" gets a 55-pixel icon and a line
            // without the name, and any other value gets a default icon.
            if (sex.equals("1")) {
                icon = getResources().getDrawable(2131165450);
                icon.setBounds(0, 0, 50, 50);
                AtText = "X  " + userName + "：" + text.trim() + "\n";
            } else if (sex.equals("0")) {
                icon = getResources().getDrawable(2131165449);
                icon.setBounds(0, 0, 50, 50);
                AtText = "X  " + userName + "：" + text.trim() + "\n";
            } else if (sex.equals("3")) {
                icon = getResources().getDrawable(2131165490);
                icon.setBounds(0, 0, 55, 55);
                AtText = "X  " + text.trim() + "\n";
            } else {
                icon = getResources().getDrawable(2131165601);
                icon.setBounds(0, 0, 50, 50);
                AtText = "X  " + userName + "：" + text.trim() + "\n";
            }

            SpannableStringBuilder ss = new SpannableStringBuilder(AtText);
            ImageSpan span = new ImageSpan(icon);
            ss.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Type "3" enlarges everything after the icon by 1.3 and colours the whole line, icon
            // included.
            if (sex.equals("3")) {
                ss.setSpan(new RelativeSizeSpan(1.3f), 1, AtText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(getResources().getColor(2131034213)), 0, AtText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (sex.equals("2")) {
                // The name part 1..length+4 and the message part up to length-1 get different
                // colours, and length-1 leaves the trailing newline unspanned. With "Ann" and
                // "hi", AtText has 10 characters, so the message span is 7..9.
                ss.setSpan(new ForegroundColorSpan(getResources().getColor(2131034211)), 1, userName.length() + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(getResources().getColor(2131034212)), userName.length() + 4, AtText.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // Only this branch feeds player.barrageView, so system lines of type "2" and "3"
                // never reach the overlay. A line from the user's own nickname is coloured
                // differently and passed with true.
                if (!TextUtils.isEmpty(userName) && userName.equals(SettingsStore.getInstance().getNickname())) {
                    ss.setSpan(new ForegroundColorSpan(getResources().getColor(2131034210)), 1, userName.length() + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    player.barrageView.addBarrage(text, true);
                } else {
                    ss.setSpan(new ForegroundColorSpan(getResources().getColor(2131034209)), 1, userName.length() + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    player.barrageView.addBarrage(text, false);
                }
            }
            chatView.append(ss);
            // getLineTop(lineCount) is the bottom of the last line, so maxY is how far the text
            // overflows the view: 800 pixels of text in a 500-pixel view scrolls to 300, while
            // shorter text stays at 0.
            int maxY = chatView.getLayout().getLineTop(chatView.getLineCount()) - chatView.getHeight();
            if (maxY > 0) {
                chatView.scrollTo(0, maxY);
            } else {
                chatView.scrollTo(0, 0);
            }
        }
    }

    /**
     * Filled by the loadMallProducts thread; the same list object is passed to MallDialog when the
     * dialog is first created.
     */
    private List<MallBean> mallProducts = new ArrayList<>();


    /**
     * Fetches the product list once on a background thread. A body of two characters or fewer,
     * such as "[]", is skipped; otherwise each array entry becomes a MallBean with optString
     * defaults. Any exception ends the loop and keeps the products added so far.
     */
    private void loadMallProducts() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = ApiClient.getWithParams("https://backend.example/liveRoom/api/obtainProductList", null);
                    if (result != null && result.length() > 2) {
                        JSONArray messageArray = new JSONArray(result);
                        if (messageArray.length() > 0) {
                            for (int i = 0; i < messageArray.length(); i++) {
                                JSONObject item = messageArray.getJSONObject(i);
                                MallBean mallBean = new MallBean(item.optString("productTitle", ""),
                                        item.optString("productImage", ""), item.optString("productUrl", ""),
                                        "", "", item.optString("originalCost"), item.optString("currentPrice"),
                                        item.optString("index"));
                                mallProducts.add(mallBean);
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
     * Binds views and click handlers. The send button starts disabled, and only checkBlacklist
     * enables it, once the server reports that the account is not blacklisted; if that request
     * fails, sending stays off.
     */
    private void initViews() {
        player = findViewById(R.id.player_std);
        // The viewer count lives inside the player's layout, so it is looked up on the player
        // rather than on the activity.
        viewerCountText = player.findViewById(R.id.live_count);
        offlineText = findViewById(R.id.offlineText);
        backButton = findViewById(R.id.back_img);
        // Turns off saved playback position, a static setting shared by every Jzvd player.
        Jzvd.SAVE_PROGRESS = false;
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.fullscreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves fullscreen if the current Jzvd player is in it; otherwise closes the
                // screen.
                if (Jzvd.CURRENT_JZVD != null && Jzvd.CURRENT_JZVD.screen == Jzvd.SCREEN_FULLSCREEN) {
                    Jzvd.backPress();
                } else {
                    finish();
                }
            }
        });
        broadcastTimeText = findViewById(R.id.live_time);
        //商城按钮
        mallButton = findViewById(R.id.btn_go_mall);
        // Stays hidden until liveInfo reports IsSportLive or an IsLiving event arrives; LiveEnd
        // hides it again.
        mallButton.setVisibility(View.GONE);
        mallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMallDialog();
            }
        });
        //直播公告
        noticeImage = findViewById(R.id.notice_image);
        chatView = findViewById(R.id.chat_message_list);
        messageInput = findViewById(R.id.chat_input);

        sendButton = findViewById(R.id.send_btn);
        sendButton.setEnabled(false);

        // Lets the user drag-scroll the chat TextView.
        chatView.setMovementMethod(ScrollingMovementMethod.getInstance());
        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blacklisted users get no keyboard, because showKeyboard would make the locked
                // input focusable again.
                if (!isBlackListed) {
                    showKeyboard(messageInput);
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChatMessage();
            }
        });
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action is reported as handled by returning true, but only the send
                // action sends.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendChatMessage();
                }
                return true;
            }
        });
    }

    /**
     * Queries the blacklist endpoint with the account id on a background thread, then applies the
     * answer on the UI thread. A null or empty body, an IOException or unparsable JSON leaves the
     * input as it is.
     */
    private void checkBlacklist() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "https://socket-server.example:9797/isVerificationBlacklist?accountId=" + SettingsStore.getInstance().getAccountId();
                String statusCode = null;
                try {
                    statusCode = ApiClient.getBody(url);
                    DebugLog.log(statusCode + "   XXXXX");
                    if (statusCode == null) return;
                    if (statusCode.length() <= 0) return;
                    try {
                        JSONObject response = new JSONObject(statusCode);
                        final boolean blackListUser = response.optBoolean("isBlackListUser");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // ORing keeps an earlier pullBlackList push from being undone by a
                                // not-blacklisted answer.
                                isBlackListed = isBlackListed || blackListUser;
                                if (isBlackListed) {
                                    messageInput.setClickable(false);
                                    sendButton.setEnabled(false);
                                    messageInput.setText(getString(2131493191));
                                    messageInput.setCursorVisible(false);
                                    messageInput.setFocusable(false);
                                    messageInput.setFocusableInTouchMode(false);
                                    messageInput.setEnabled(false);
                                } else {
                                    // Only this path enables the send button.
                                    messageInput.setClickable(true);
                                    sendButton.setEnabled(true);
                                    messageInput.setCursorVisible(true);
                                    messageInput.setFocusable(true);
                                    messageInput.setFocusableInTouchMode(true);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Hides the keyboard, then sends non-empty text after 500 ms unless the user is blacklisted;
     * the input is cleared in every case.
     */
    private void sendChatMessage() {
        // Captured before the field is cleared below, so the delayed send still has the text.
        final String draftText = messageInput.getText().toString();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard ends up hidden: it is first shown and then hidden through the input's
        // window token.
        imm.showSoftInput(messageInput, InputMethodManager.SHOW_FORCED);
        imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);

        if (!TextUtils.isEmpty(draftText) && !isBlackListed) {
            // new Handler() binds to the calling thread's looper, which is the main thread for
            // click and editor callbacks, so the send runs there 500 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendBroadcastMessage(draftText);
                }
            }, 500);
        }
        messageInput.setText("");
    }

    String draftText = "";

    MallDialog mallDialog;

    /**
     * Creates the dialog on first use with the shared product list, then sets fresh selection and
     * cancel listeners on each show. Selecting a product emits userGoBuyMessage with the nickname.
     */
    public void showMallDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mallDialog == null) {
                    mallDialog = new MallDialog(LiveActivity.this, mallProducts,
                            2131558762);
                }
                mallDialog.setListener(new MallDialog.ProductSelectListener() {
                    @Override
                    public void onProductSelected() {
                        JSONObject result = new JSONObject();
                        try {
                            result.put("nickName", SettingsStore.getInstance().getNickname());
                            socket.emit("userGoBuyMessage", result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                mallDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mallDialog.dismiss();
                    }
                });
                mallDialog.show();
            }
        });
    }

    /**
     * Undoes the unfocusable state set for blacklisted users, then requests focus and asks the
     * input method to show the keyboard for this field.
     */
    public void showKeyboard(EditText ed) {
        ed.setFocusable(true);
        ed.setFocusableInTouchMode(true);
        ed.requestFocus();
        InputMethodManager manager = (InputMethodManager) ed.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(ed, 0);
    }

    /**
     * Removes the fourteen handlers that registerSocketListeners adds, using the same event names
     * and listener objects; connectErrorListener is removed twice because it serves two events.
     */
    public void unregisterSocketListeners() {
        socket.off("connect", connectListener);
        socket.off("disconnect", disconnectListener);
        socket.off("connect_error", connectErrorListener);
        socket.off("connect_timeout", connectErrorListener);
        socket.off("liveInfo", liveInfoListener);
        socket.off("changeLiveUrl", changeLiveUrlListener);
        socket.off("IsLiving", isLivingListener);
        socket.off("systemMsgAndType", systemMsgListener);
        socket.off("chatMessge", chatListener);
        socket.off("pullBlackList", blackListListener);
        socket.off("Liveing", livingListener);
        socket.off("LiveEnd", liveEndListener);
        socket.off("system", systemListener);
        socket.off("liveNumber", liveNumberListener);
        // Last, so the disconnect listener (which reconnects) is already gone.
        socket.disconnect();
    }

    /**
     * When Jzvd handles the press, the activity stays open.
     */
    @Override
    public void onBackPressed() {
        if (Jzvd.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持亮屏
        setContentView(2131361853);
        // Views come first because the socket listeners write to them; the socket must exist
        // before listeners are registered, and registering also connects.
        initViews();
        // Initialize socket connection
        connectSocket();
        registerSocketListeners();
        // Each of these starts a background thread and returns at once.
        checkBlacklist();
        loadMallProducts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The socket lives exactly as long as the activity: it is created in onCreate and shut
        // down here.
        unregisterSocketListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops and releases every Jzvd player whenever the screen is left.
        Jzvd.releaseAllVideos();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Listeners are attached before connect, so the connect event and early pushes such as
     * liveInfo are handled. Event names must match the server's exactly as spelled here, and this
     * list must stay in step with unregisterSocketListeners.
     */
    public void registerSocketListeners() {
        socket.on("connect", connectListener);
        socket.on("disconnect", disconnectListener);
        socket.on("connect_error", connectErrorListener);
        socket.on("connect_timeout", connectErrorListener);
        socket.on("liveInfo", liveInfoListener);
        socket.on("changeLiveUrl", changeLiveUrlListener);
        socket.on("IsLiving", isLivingListener);
        socket.on("systemMsgAndType", systemMsgListener);
        socket.on("chatMessge", chatListener);
        socket.on("pullBlackList", blackListListener);
        socket.on("Liveing", livingListener);
        socket.on("LiveEnd", liveEndListener);
        socket.on("system", systemListener);
        socket.on("liveNumber", liveNumberListener);
        socket.connect();
    }
}
