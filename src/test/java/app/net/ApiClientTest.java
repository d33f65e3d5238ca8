/*
 * Starts a JDK HttpServer on loopback for each test. Its single handler records the raw query and
 * the method of the latest request and picks a reply from the path: a path ending in "/fail" gets
 * 400 with a numeric status in the body, one ending in "/expired" gets 401 with invalid_token, and
 * any other path gets 200 with {"ok":true}. The tests check that ApiClient adds its parameters and
 * the device language to every request, and that a refused request returns null and shows a
 * message on the main thread.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private HttpServer server;
    private String base;
    private String lastQuery;
    private String lastMethod;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; the port it chose is read back to build base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            lastQuery = exchange.getRequestURI().getRawQuery();
            lastMethod = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            // Only the end of the path decides the status, so "base + fail" and "base + expired"
            // reach the two error branches and every other URL gets 200.
            int status = path.endsWith("/fail") ? 400 : path.endsWith("/expired") ? 401 : 200;
            byte[] body = (status == 400 ? "{\"status\":101001001}" : status == 401 ? "{\"error\":\"invalid_token\"}"
                    : "{\"ok\":true}").getBytes(StandardCharsets.UTF_8);
            // The body length is sent in the headers first. Closing the stream in
            // try-with-resources then ends the exchange.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream o = exchange.getResponseBody()) {
                o.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void everyRequestCarriesItsParamsAndTheLanguage() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("apkName", "ant sport");
        // The URL already ends in "?" and the parameters are appended to it; the space in "ant
        // sport" comes out form-encoded as "+".
        assertEquals("{\"ok\":true}", ApiClient.getWithParams(base + "updateapk?", params));
        assertTrue(lastQuery, lastQuery.contains("apkName=ant+sport"));
        assertTrue(lastQuery, lastQuery.contains("lang=" + Locale.getDefault().getLanguage()));

        assertEquals("{\"ok\":true}", ApiClient.putJson(base + "account", new JSONObject().put("a", 1)));
        assertEquals("PUT", lastMethod);
        // putJson has no parameters of its own, so the language is the first item of the query.
        assertTrue(lastQuery.startsWith("lang="));
    }

    @Test
    public void aRefusedRequestGivesNullAndTheServersMessage() throws Exception {
        assertNull(ApiClient.getBody(base + "fail"));
        // The message is posted to the main looper, so the looper has to run before a toast exists
        // to read.
        shadowOf(Looper.getMainLooper()).idle();
        // The number in the 400 body, 101001001, appears in the message.
        assertEquals("Request refused (101001001)", ShadowToast.getTextOfLatestToast());

        // The 401 reply gives a different message, the one about the sign-in, in place of the
        // status number.
        assertNull(ApiClient.putJson(base + "expired", new JSONObject()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Your sign-in is no longer valid", ShadowToast.getTextOfLatestToast());
    }
}
