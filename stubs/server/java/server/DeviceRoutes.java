// Part of the backend replacement written for this project (see StubServer): the device calls.
// Binding and unbinding a BLE device on the account (the list that log-in reads back through
// userdevice/findByAccountId), and the rope page's daily count, computed from the workouts the
// account uploaded.
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class DeviceRoutes implements StubServer.Routes {
    private static final String USER = "/antSport/user/api/";
    /** The reply the app takes as "this account has no such device" (it then drops its row too). */
    static final String NOT_BOUND = "当前用户未绑定蓝牙设备";

    @Override
    public boolean handle(StubServer server, HttpExchange ex, String method, String path, Map<String, String> q,
                          String body) throws Exception {
        if (path.equals(USER + "userdevice/bindDeviceForBLE") && method.equals("POST")) {
            bind(server, ex, new JSONObject(body));
        } else if (path.equals(USER + "userdevice/unbindDeviceForBLE") && method.equals("PUT")) {
            unbind(server, ex, new JSONObject(body));
        } else if (path.equals(USER + "motion/equip/select/selUserEquipDayAllCountCon")) {
            dayCount(server, ex, q);
        } else {
            return false;
        }
        return true;
    }

    /**
     * {accountId, deviceId (the MAC), deviceName, type}: the account keeps one device per type, as
     * the app does; a device bound to another account is refused.
     */
    private void bind(StubServer server, HttpExchange ex, JSONObject in) throws Exception {
        StubServer.Account a = server.accountById(in.optString("accountId"));
        String deviceId = in.optString("deviceId");
        if (a == null || deviceId.isEmpty() || in.optString("type").isEmpty()) {
            StubServer.reply(ex, 200, new JSONObject().put("success", false).put("message", "no such account or device").toString());
            return;
        }
        for (StubServer.Account other : server.accountsByPhone.values()) {
            if (other != a && indexOf(other.devices, deviceId, null) >= 0) {
                StubServer.reply(ex, 200, new JSONObject().put("success", false)
                        .put("message", "device bound to another account").toString());
                return;
            }
        }
        synchronized (a.devices) {
            for (int i = a.devices.length() - 1; i >= 0; i--) {
                JSONObject d = a.devices.getJSONObject(i);
                if (d.optString("type").equals(in.optString("type")) || d.optString("deviceId").equalsIgnoreCase(deviceId)) {
                    a.devices.remove(i);
                }
            }
            a.devices.put(new JSONObject().put("binding", true).put("deviceId", deviceId)
                    .put("deviceName", in.optString("deviceName")).put("deviceAlias", "").put("type", in.optString("type"))
                    .put("accountId", a.accountId).put("instruction", "").put("createAt", System.currentTimeMillis()));
        }
        StubServer.reply(ex, 200, new JSONObject().put("success", true).toString());
    }

    /** {accountId, deviceId, type}: drops that device from the account. */
    private void unbind(StubServer server, HttpExchange ex, JSONObject in) throws Exception {
        StubServer.Account a = server.accountById(in.optString("accountId"));
        int at = a == null ? -1 : indexOf(a.devices, in.optString("deviceId"), in.optString("type"));
        if (at < 0) {
            StubServer.reply(ex, 200, new JSONObject().put("success", false).put("message", NOT_BOUND).toString());
            return;
        }
        synchronized (a.devices) {
            a.devices.remove(at);
        }
        StubServer.reply(ex, 200, new JSONObject().put("success", true).toString());
    }

    /** Index of the device with this MAC (and this type, when given), else -1. */
    private static int indexOf(JSONArray devices, String deviceId, String type) {
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.optJSONObject(i);
            if (d != null && d.optString("deviceId").equalsIgnoreCase(deviceId)
                    && (type == null || d.optString("type").equals(type))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The rope page's day report (dayDate yyyy-MM-dd, equipType, userId): the jumps and seconds of
     * that day's uploaded workouts of the type, and the jumps of all of them.
     */
    private void dayCount(StubServer server, HttpExchange ex, Map<String, String> q) throws Exception {
        StubServer.Account a = server.accountById(q.get("userId"));
        if (a == null) {
            StubServer.reply(ex, 200, new JSONObject().put("rcode", 1).put("message", "no such account").toString());
            return;
        }
        String day = q.get("dayDate");
        String equipType = q.get("equipType");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        long circles = 0, seconds = 0, all = 0;
        for (int i = 0; i < a.records.length(); i++) {
            JSONObject r = a.records.optJSONObject(i);
            String equip = r.has("equipType") ? r.optString("equipType") : r.optString("deviceType");
            if (!equip.equals(equipType)) {
                continue;
            }
            long count = r.has("motionCount") ? r.optLong("motionCount") : r.optLong("sumCircle");
            all += count;
            long start = r.optLong("startDate");
            if (format.format(new Date(start < 100000000000L ? start * 1000 : start)).equals(day)) {
                circles += count;
                seconds += r.optLong("sumDuration");
            }
        }
        StubServer.reply(ex, 200, new JSONObject().put("rcode", 0).put("countCircle", circles)
                .put("countDuration", seconds).put("rCount", all).toString());
    }
}
