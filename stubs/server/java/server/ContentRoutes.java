// Part of the replacement of the app's backend (see StubServer), written for this project from the
// app's calls: the content screens' endpoints. News and products come from data/content.json,
// served paged as the app asks; the workout history, the community's upload token and posts are
// computed from the accounts the server holds; the live room answers its HTTP calls here and hands
// its socket.io side to netty-socketio (Engine.IO 3, the protocol of the app's socket.io client
// 1.0.2), reached through this server's own port.
package server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentRoutes implements StubServer.Routes {
    private static final String USER = "/antSport/user/api/";
    private static final String DATA_FILE = "stubs/server/data/content.json";
    private static final String TIME = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /** The live room of each running server. */
    private static final Map<StubServer, LiveRoom> ROOMS = new WeakHashMap<>();
    /**
     * Replies that wait on something (a long poll, a call to this server itself) are written from
     * here: the server's dispatcher is a single thread and must not block.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "content-routes");
        t.setDaemon(true);
        return t;
    });

    /** The live room of this server (its socket.io side starts when the first client calls). */
    public static LiveRoom liveRoom(StubServer server) throws Exception {
        synchronized (ROOMS) {
            LiveRoom room = ROOMS.get(server);
            if (room == null) {
                room = new LiveRoom(content());
                ROOMS.put(server, room);
            }
            return room;
        }
    }

    @Override
    public boolean handle(StubServer server, HttpExchange ex, String method, String path, Map<String, String> q,
                          String body) throws Exception {
        if (path.equals(USER + "news/findByType")) {
            // Pages from 0; a type with no news gives an empty page.
            JSONArray news = content().getJSONObject("news").optJSONArray(String.valueOf(q.get("type")));
            StubServer.reply(ex, 200, springPage(news == null ? new JSONArray() : news, number(q, "page", 0),
                    number(q, "size", 10)).toString());
        } else if (path.equals(USER + "product/findAll")) {
            StubServer.reply(ex, 200, springPage(content().getJSONArray("products"), number(q, "page", 0),
                    number(q, "size", 10)).toString());
        } else if (path.equals(USER + "user/limit/motion/limitUserMotionDataCon")) {
            StubServer.reply(ex, 200, history(server, q).toString());
        } else if (path.equals("/wx/boat/obtainQiniuToken")) {
            uploadToken(server, ex, q.get("accountId"));
        } else if (path.equals("/wx/boat/releaseInfo") && method.equals("POST")) {
            StubServer.reply(ex, 200, release(server, new JSONObject(body)).toString());
        } else if (path.equals("/isVerificationBlacklist")) {
            StubServer.reply(ex, 200, new JSONObject()
                    .put("isBlackListUser", liveRoom(server).blacklist.contains(String.valueOf(q.get("accountId")))).toString());
        } else if (path.equals("/liveRoom/api/obtainProductList")) {
            StubServer.reply(ex, 200, liveRoom(server).products().toString());
        } else if (path.startsWith("/socket.io/")) {
            liveRoom(server).forward(ex, method, body);
        } else {
            return false;
        }
        return true;
    }

    static JSONObject content() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
    }

    private static int number(Map<String, String> q, String name, int fallback) {
        try {
            return Integer.parseInt(q.get(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** One page (from 0) in the form the news and mall lists read: content and totalPages. */
    private static JSONObject springPage(JSONArray items, int page, int size) throws Exception {
        JSONArray content = new JSONArray();
        for (int i = page * size; page >= 0 && i < Math.min(items.length(), (page + 1) * size); i++) {
            content.put(items.get(i));
        }
        int pages = size > 0 ? (items.length() + size - 1) / size : 0;
        return new JSONObject().put("content", content).put("totalPages", pages).put("totalElements", items.length())
                .put("number", page).put("size", size).put("first", page == 0).put("last", page >= pages - 1);
    }

    /**
     * The account's workouts, newest first, one page (from 1) of pageSize rows: {total (pages),
     * currentPage, data}. Each row in the history's fields, from either upload's form.
     */
    private static JSONObject history(StubServer server, Map<String, String> q) throws Exception {
        StubServer.Account a = server.accountById(q.get("accountId"));
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; a != null && i < a.records.length(); i++) {
            JSONObject r = a.records.getJSONObject(i);
            long start = startTime(r, "startTime", "startDate");
            long end = startTime(r, "endTime", "endDate");
            rows.add(new JSONObject()
                    .put("modelId", r.has("modelId") ? r.optString("modelId") : r.optString("deviceName"))
                    .put("deviceType", r.has("deviceType") ? r.optString("deviceType") : r.optString("equipType"))
                    .put("sumMileage", String.valueOf(r.optDouble("sumMileage", 0)))
                    .put("sumCalorie", String.valueOf(r.optDouble("sumCalorie", 0)))
                    .put("sumCircle", String.valueOf(Math.round(r.has("sumCircle") ? r.optDouble("sumCircle", 0)
                            : r.optDouble("motionCount", 0))))
                    .put("sumDuration", (int) r.optDouble("sumDuration", 0))
                    .put("startTime", start < 0 ? r.optString("startTime") : format(start))
                    .put("endTime", end < 0 ? r.optString("endTime") : format(end))
                    .put("avgSpeed", r.has("avgSpeed") ? r.optString("avgSpeed") : r.optString("averageSpeed"))
                    .put("avgCadence", r.has("avgCadence") ? r.optString("avgCadence") : r.optString("averageFrequency"))
                    .put("avgHeart", r.has("avgHeart") ? r.optString("avgHeart") : r.optString("averageHeart"))
                    .put("detailRecordUrl", server.address() + USER + "once/motion/detail?accountId=" + a.accountId + "&index=" + i)
                    .put("start", start));
        }
        rows.sort((x, y) -> Long.compare(y.optLong("start"), x.optLong("start")));
        int page = number(q, "page", 1);
        int size = Math.max(1, number(q, "pageSize", 10));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(rows.size(), page * size); i++) {
            rows.get(i).remove("start");
            data.put(rows.get(i));
        }
        return new JSONObject().put("total", (rows.size() + size - 1) / size).put("currentPage", page).put("data", data);
    }

    /** A workout's time in ms: the text field (history form) or the seconds-or-ms field (upload form); -1 if none. */
    private static long startTime(JSONObject r, String textField, String numberField) {
        if (r.has(numberField)) {
            long t = r.optLong(numberField);
            return t < 100000000000L ? t * 1000 : t;
        }
        for (String form : new String[]{TIME, "yyyy-MM-dd HH:mm:ss"}) {
            try {
                return new SimpleDateFormat(form).parse(r.optString(textField)).getTime();
            } catch (java.text.ParseException e) {
                // the next form
            }
        }
        return -1;
    }

    private static String format(long ms) {
        return new SimpleDateFormat(TIME).format(new Date(ms));
    }

    /** The community pages name an account by its community id; the post composer by its own id. */
    private static StubServer.Account communityAccount(StubServer server, String id) {
        for (StubServer.Account a : server.accountsByPhone.values()) {
            if (!a.communityId.isEmpty() && a.communityId.equals(id)) {
                return a;
            }
        }
        return server.accountById(id);
    }

    /**
     * An upload token for a post's picture: one of the server's own upload tokens (so its form
     * upload takes the picture), as {code: 200, uptoken}.
     */
    private static void uploadToken(StubServer server, HttpExchange ex, String accountId) throws Exception {
        if (communityAccount(server, accountId) == null) {
            StubServer.reply(ex, 200, new JSONObject().put("code", 404).put("message", "no such account").toString());
            return;
        }
        WORKERS.execute(() -> {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(server.address()
                        + "/antSport/data/obtainAntSportAvatorQiniuToken?imageName=dynamic").openConnection();
                String token;
                try (InputStream in = con.getInputStream()) {
                    token = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("uptoken");
                }
                StubServer.reply(ex, 200, new JSONObject().put("code", 200).put("uptoken", token).toString());
            } catch (Exception e) {
                fail(ex, 500, e);
            }
        });
    }

    /** A post: text and, when given, the picture's address; kept on the account's posts. {code: 1} when taken. */
    private static JSONObject release(StubServer server, JSONObject in) throws Exception {
        StubServer.Account a = communityAccount(server, in.optString("accountId"));
        if (a == null) {
            return new JSONObject().put("code", 0).put("message", "no such account");
        }
        if (in.optString("releaseContent").trim().isEmpty() && in.optString("releaseImages").isEmpty()) {
            return new JSONObject().put("code", 0).put("message", "empty post");
        }
        JSONObject post = new JSONObject().put("content", in.optString("releaseContent"))
                .put("images", in.optString("releaseImages")).put("createTime", format(System.currentTimeMillis()));
        synchronized (a.posts) {
            a.posts.put(post);
            return new JSONObject().put("code", 1).put("data", new JSONObject().put("id", a.posts.length()));
        }
    }

    private static void fail(HttpExchange ex, int status, Exception e) {
        try {
            StubServer.reply(ex, status, JSONObject.quote(String.valueOf(e)));
        } catch (IOException ignored) {
            ex.close();
        }
    }

    /**
     * The live room: its info (liveInfo), who may not chat, the chat it passed on, its products,
     * and the socket.io server the app's client talks to. The methods below the events are what
     * the room's operator does (start and end the show, notices, pulling a viewer into the
     * blacklist).
     */
    public static class LiveRoom {
        public final JSONObject info;
        public final Set<String> blacklist = ConcurrentHashMap.newKeySet();
        /** The chat lines passed on to the room, as the app sent them. */
        public final JSONArray chat = new JSONArray();
        private final JSONArray products = new JSONArray();
        /** The account each client chats as (from its chat lines). */
        private final Map<UUID, String> accounts = new ConcurrentHashMap<>();
        private SocketIOServer io;
        private int port;
        private boolean stopped;

        LiveRoom(JSONObject content) throws Exception {
            info = new JSONObject(content.getJSONObject("liveRoom").toString());
            JSONArray all = content.getJSONArray("products");
            JSONArray picked = (JSONArray) info.remove("products");
            for (int i = 0; picked != null && i < picked.length(); i++) {
                JSONObject p = all.getJSONObject(picked.getInt(i));
                products.put(new JSONObject().put("productTitle", p.optString("title")).put("productImage", p.optString("productImageUrl"))
                        .put("productUrl", p.optString("detailUrl")).put("originalCost", p.optString("originalPrice"))
                        .put("currentPrice", p.optString("price")).put("index", i + 1));
            }
        }

        public JSONArray products() {
            return products;
        }

        /** Viewers connected now. */
        public int viewers() {
            SocketIOServer s = io;
            return s == null ? 0 : s.getAllClients().size();
        }

        public synchronized void stop() {
            stopped = true;
            if (io != null) {
                io.stop();
                io = null;
            }
        }

        private synchronized int port() throws Exception {
            if (io == null && !stopped) {
                try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                    port = free.getLocalPort();
                }
                Configuration c = new Configuration();
                c.setHostname("127.0.0.1");
                c.setPort(port);
                // Only long polling: a WebSocket upgrade cannot pass through the HTTP server in front.
                c.setTransports(Transport.POLLING);
                c.setBossThreads(1);
                c.setWorkerThreads(2);
                io = new SocketIOServer(c);
                io.addEventListener("whoComing", Map.class, (client, data, ack) -> whoComing(client, data));
                io.addEventListener("broadcastMessage", Map.class, (client, data, ack) -> chat(client, data));
                io.addEventListener("userGoBuyMessage", Map.class, (client, data, ack) ->
                        io.getBroadcastOperations().sendEvent("systemMsgAndType",
                                map("message", data.get("nickName") + " is buying from the live room")));
                io.addDisconnectListener(client -> {
                    accounts.remove(client.getSessionId());
                    SocketIOServer s = io;
                    if (s != null) {
                        long left = s.getAllClients().stream().filter(other -> !other.getSessionId().equals(client.getSessionId())).count();
                        s.getBroadcastOperations().sendEvent("liveNumber", map("userCount", left));
                    }
                });
                io.start();
            }
            return stopped ? -1 : port;
        }

        /** A viewer comes in: the room's info to it, the news and the count to everyone. */
        private void whoComing(SocketIOClient client, Map<?, ?> data) throws Exception {
            client.sendEvent("liveInfo", toMap(info));
            io.getBroadcastOperations().sendEvent("system", map("message", data.get("userName") + " joined the live room"));
            io.getBroadcastOperations().sendEvent("liveNumber", map("userCount", viewers()));
        }

        /** A chat line goes to everyone, the sender too; a blacklisted account's is refused. */
        private void chat(SocketIOClient client, Map<?, ?> data) {
            String accountId = String.valueOf(data.get("accountId"));
            accounts.put(client.getSessionId(), accountId);
            if (blacklist.contains(accountId)) {
                client.sendEvent("pullBlackList");
                return;
            }
            synchronized (chat) {
                chat.put(new JSONObject(data));
            }
            io.getBroadcastOperations().sendEvent("chatMessge", map("data", map("chateMessage", data.get("chateMessage"),
                    "userName", data.get("userName"), "sex", data.get("sex"))));
        }

        /** The show starts: viewers switch to the player. */
        public void startLive() throws Exception {
            info.put("IsLive", true);
            send("Liveing");
        }

        /** The show ends: viewers see the notice picture again. */
        public void endLive() throws Exception {
            info.put("IsLive", false);
            send("LiveEnd");
        }

        /** A sport show sells products: viewers get the mall button. */
        public void startSportLive() throws Exception {
            info.put("IsSportLive", true);
            send("IsLiving");
        }

        /** The show moves to another stream: viewers get its address. */
        public void changeUrl(String url) {
            send("changeLiveUrl", map("url", url));
        }

        /** A notice from the room to everyone. */
        public void notice(String text) {
            send("system", map("message", text));
        }

        /** The account may no longer chat; its viewers are told at once. */
        public void pullBlack(String accountId) {
            blacklist.add(accountId);
            SocketIOServer s = io;
            for (SocketIOClient client : s == null ? new ArrayList<SocketIOClient>() : s.getAllClients()) {
                if (accountId.equals(accounts.get(client.getSessionId()))) {
                    client.sendEvent("pullBlackList");
                }
            }
        }

        private void send(String event, Object... data) {
            SocketIOServer s = io;
            if (s != null) {
                s.getBroadcastOperations().sendEvent(event, data);
            }
        }

        /**
         * Passes one Engine.IO long-polling request on to the socket.io server and its answer back,
         * off the dispatcher (a poll waits until the room has something to say).
         */
        void forward(HttpExchange ex, String method, String body) throws Exception {
            int target = port();
            if (target < 0) {
                StubServer.reply(ex, 503, JSONObject.quote("the live room is closed"));
                return;
            }
            WORKERS.execute(() -> {
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + target + ex.getRequestURI()).openConnection();
                    con.setRequestMethod(method);
                    con.setReadTimeout(120000);
                    String type = ex.getRequestHeaders().getFirst("Content-Type");
                    if (type != null) {
                        con.setRequestProperty("Content-Type", type);
                    }
                    if (method.equals("POST")) {
                        con.setDoOutput(true);
                        try (OutputStream o = con.getOutputStream()) {
                            o.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    int status = con.getResponseCode();
                    InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
                    byte[] out = in == null ? new byte[0] : in.readAllBytes();
                    if (con.getContentType() != null) {
                        ex.getResponseHeaders().set("Content-Type", con.getContentType());
                    }
                    ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
                    try (OutputStream o = ex.getResponseBody()) {
                        o.write(out);
                    }
                } catch (IOException e) {
                    fail(ex, 502, e);
                }
            });
        }
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            m.put(String.valueOf(pairs[i]), pairs[i + 1]);
        }
        return m;
    }

    /** org.json's object as plain maps and lists, for the socket.io server's JSON writer. */
    private static Map<String, Object> toMap(JSONObject o) throws Exception {
        Map<String, Object> m = new HashMap<>();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String key = keys.next();
            m.put(key, plain(o.get(key)));
        }
        return m;
    }

    private static Object plain(Object v) throws Exception {
        if (v instanceof JSONObject) {
            return toMap((JSONObject) v);
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) {
                list.add(plain(((JSONArray) v).get(i)));
            }
            return list;
        }
        return v == JSONObject.NULL ? null : v;
    }
}
