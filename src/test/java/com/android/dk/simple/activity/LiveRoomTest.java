/*
 * Runs LiveActivity and LiveRoomDialog against the StubServer's live room, whose routes and
 * socket.io events supply room info, viewer counts, chat, the blacklist and products. A second
 * socket.io client acts as another viewer. Each test signs Ann in and creates the room in start.
 * Because the screens update from network threads, checks go through waitFor before asserting, and
 * the room's chat and blacklist records are read back from the server side. The stop method tears
 * things down in order: the extra client, the activity's lifecycle, the dialog, then the room and
 * the server.
 */
package com.android.dk.simple.activity;

import static com.android.dk.simple.activity.AccountFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.dk.simple.R;
import com.android.dk.simple.recycleview.MallProductAdapter;

import app.database.SettingsStore;
import app.dialog.LiveRoomDialog;
import app.dialog.MallDialog;
import cn.jzvd.Jzvd;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.ContentRoutes;
import server.StubServer;

/**
 * The live room (LiveActivity, and the dialog of the 3D screens) on the backend
 * replacement's live room: room info, viewer count, chat through socket.io, the blacklist and the
 * room's products.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomTest {
    private StubServer server;
    private StubServer.Account me;
    private ContentRoutes.LiveRoom room;
    /**
     * Kept as a controller so stop can run the activity through pause, stop and destroy.
     */
    private ActivityController<LiveActivity> screen;
    private LiveRoomDialog dialog;
    private Socket other;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        SettingsStore.getInstance().clearAll();
        SettingsStore.getInstance().setServerAddress(server.address());
        me = AccountFlowTest.signIn(server, "13912340041", "Ann");
        room = ContentRoutes.liveRoom(server);
    }

    @After
    public void stop() {
        // Each resource is checked for null because not every test creates all of them.
        if (other != null) {
            other.disconnect();
        }
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (dialog != null) {
            dialog.release();
        }
        room.stop();
        server.stop();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Another viewer of the room, on a client of its own: it says who it is once connected. */
    private Socket viewer(String name) throws Exception {
        // The viewer connects to the same server address the app uses.
        Socket socket = IO.socket(server.address());
        // whoComing is sent from the connect handler, so the viewer announces itself only once it
        // is connected. The listener cannot throw a checked exception, so JSONException is
        // wrapped.
        socket.on(Socket.EVENT_CONNECT, args -> {
            try {
                socket.emit("whoComing", new JSONObject().put("userName", name));
            } catch (org.json.JSONException e) {
                throw new RuntimeException(e);
            }
        });
        socket.connect();
        return socket;
    }

    /** Types a line and sends it; the app emits it half a second later. */
    private static void say(View root, int input, int send, String line) {
        ((EditText) root.findViewById(input)).setText(line);
        root.findViewById(send).performClick();
        // 600 ms covers the half-second delay before the app emits the line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void theRoomShowsItsInfoViewersChatAndProducts() throws Exception {
        room.startLive();
        // Both live states are started before the screen is built, so it opens on a running show.
        room.startSportLive();
        screen = Robolectric.buildActivity(LiveActivity.class).setup();
        LiveActivity live = screen.get();
        View root = live.getWindow().getDecorView();
        // A count of 1 is Ann alone. An enabled send button shows that the blacklist check has
        // passed.
        waitFor(() -> text(root, R.id.live_count).equals("1") && live.findViewById(R.id.send_btn).isEnabled());
        assertEquals("1", text(root, R.id.live_count));
        assertEquals(room.info.getString("liveBroadcastTime"), text(root, R.id.live_time));
        assertEquals(View.VISIBLE, live.findViewById(R.id.btn_go_mall).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.offlineText).getVisibility());
        assertTrue(text(root, R.id.chat_message_list).contains("Ann joined the live room"));

        // A second viewer comes in and says hello; then my own line reaches the room.
        other = viewer("Bob");
        waitFor(() -> text(root, R.id.live_count).equals("2"));
        assertEquals("2", text(root, R.id.live_count));
        // The payload uses the keys the app reads, chateMessage spelled as it stands.
        other.emit("broadcastMessage", new JSONObject().put("userName", "Bob").put("chateMessage", "Hi all")
                .put("accountId", "20001").put("sex", "1"));
        // Chat lines join the name and the message with a full-width colon.
        waitFor(() -> text(root, R.id.chat_message_list).contains("Bob：Hi all"));
        say(root, R.id.chat_input, R.id.send_btn, "Hello coach");
        waitFor(() -> text(root, R.id.chat_message_list).contains("Ann：Hello coach"));
        assertTrue(text(root, R.id.chat_message_list).contains("Ann：Hello coach"));
        // Entry 1 is Ann's line because Bob's came first. The app sends her account id and sex
        // "0".
        assertEquals(me.accountId, room.chat.getJSONObject(1).getString("accountId"));
        assertEquals("0", room.chat.getJSONObject(1).getString("sex"));
        other.disconnect();
        // When the second viewer leaves, the count drops back to Ann alone.
        waitFor(() -> text(root, R.id.live_count).equals("1"));
        assertEquals("1", text(root, R.id.live_count));

        // The mall sheet lists the room's products; buying one opens its page and tells the room.
        live.findViewById(R.id.btn_go_mall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog mall = ShadowDialog.getLatestDialog();
        assertTrue(mall instanceof MallDialog);
        RecyclerView products = mall.findViewById(R.id.rv_list);
        // The room has three products, counted and read through NewsAndMallTest's helpers.
        assertEquals(3, NewsAndMallTest.rows(products));
        ((MallProductAdapter.RankSportAdapterViewHolder) NewsAndMallTest.row(products, 0)).buyButton.performClick();
        // Buying starts a chooser. Its wrapped EXTRA_INTENT carries the product URL as its data.
        Intent chooser = shadowOf(live).getNextStartedActivity();
        assertEquals(room.products().getJSONObject(0).getString("productUrl"),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        // A purchase is also announced in the room chat.
        waitFor(() -> text(root, R.id.chat_message_list).contains("Ann is buying"));
        assertTrue(text(root, R.id.chat_message_list).contains("Ann is buying"));

        // The show ends: the notice comes back.
        room.endLive();
        waitFor(() -> live.findViewById(R.id.offlineText).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, live.findViewById(R.id.notice_image).getVisibility());
    }

    @Test
    public void aBlacklistedAccountCannotChat() throws Exception {
        // Blacklisted before the screen is built, so the chat input should open on the notice text
        // and stay disabled.
        room.blacklist.add(me.accountId);
        screen = Robolectric.buildActivity(LiveActivity.class).setup();
        LiveActivity live = screen.get();
        View root = live.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.chat_input).equals(live.getString(R.string.live_not_send)));
        assertEquals(live.getString(R.string.live_not_send), text(root, R.id.chat_input));
        assertFalse(live.findViewById(R.id.send_btn).isEnabled());
        assertFalse(live.findViewById(R.id.chat_input).isEnabled());
    }

    @Test
    public void theDialogOfThe3DScreensChatsUntilTheRoomPullsMeIntoTheBlacklist() throws Exception {
        // A plain Activity is enough to host the dialog.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = new LiveRoomDialog(host, R.style.LiveDialog);
        dialog.show();
        View root = dialog.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.live_count).equals("1") && root.findViewById(R.id.btn_send).isEnabled());
        assertEquals("1", text(root, R.id.live_count));
        // The dialog's title is the broadcast time followed by the title string.
        assertEquals(room.info.getString("liveBroadcastTime") + host.getString(R.string.live_title), text(root, R.id.tv_title));
        assertEquals(View.VISIBLE, root.findViewById(R.id.iv_end_tip).getVisibility());

        say(root, R.id.et_content, R.id.btn_send, "Riding along");
        waitFor(() -> text(root, R.id.text_content).contains("Ann：Riding along"));
        assertTrue(text(root, R.id.text_content).contains("Ann：Riding along"));

        // The pull happens while the dialog is connected, so the change must reach it through the
        // room.
        room.pullBlack(me.accountId);
        waitFor(() -> !root.findViewById(R.id.btn_send).isEnabled());
        assertFalse(root.findViewById(R.id.btn_send).isEnabled());
        say(root, R.id.et_content, R.id.btn_send, "Still here?");
        // The chat holds only the earlier line, so nothing sent after the pull reached the room.
        assertEquals(1, room.chat.length());
    }

    @Test
    public void aNewStreamWaitsUntilTheHiddenDialogShowsAgain() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = new LiveRoomDialog(host, R.style.LiveDialog);
        dialog.show();
        View root = dialog.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.live_count).equals("1"));
        // Hidden before the URL changes, so the new stream arrives while the dialog is not shown.
        dialog.hide();
        room.changeUrl("http://127.0.0.1/next.m3u8");
        Jzvd player = root.findViewById(R.id.play_view);
        waitFor(() -> player.jzDataSource != null && "http://127.0.0.1/next.m3u8".equals(player.jzDataSource.getCurrentUrl()));

        assertEquals("http://127.0.0.1/next.m3u8", player.jzDataSource.getCurrentUrl());
        // The player holds the new URL but stays in its normal state and does not start while
        // hidden.
        assertEquals(Jzvd.STATE_NORMAL, player.state);
    }
}
