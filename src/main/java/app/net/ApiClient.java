/*
 * Wraps one shared OkHttp client that makes blocking GET, PUT, POST and DELETE calls. The static
 * methods route through a lazily created singleton, so every request passes the same
 * ParamInterceptor and timeouts. Most calls read the whole body as a string and return it for a
 * 2xx status; otherwise they pass status and body to ApiErrorHandler and return null. Each call
 * runs on the calling thread, so Android requires callers to keep it off the main thread.
 */
package app.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import app.util.AppUtils;
import app.database.SettingsStore;
import app.util.DebugLog;

public class ApiClient {

    private Map<String, String> defaultParams = new HashMap<>();

    private OkHttpClient client = null;

    private Handler mainHandler = null;

    private com.google.gson.Gson gson;


    public ApiClient()

    {
        // The locale code is read once here and stored in the interceptor. Every request from this
        // client carries the same lang query parameter, and form-encoded POST bodies also get a
        // lang field.
        ParamInterceptor paramInterceptor = new ParamInterceptor.ParamBuilder()
                .addQueryParam("lang", AppUtils.getLocaleCode())
                .addFormParam("lang", AppUtils.getLocaleCode())
                .build();
        // Connects time out after 10 seconds, and reads and writes after 30. The interceptor runs
        // before sending, so it can rewrite every call made through this client.
        client = new OkHttpClient().newBuilder().addInterceptor(paramInterceptor)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS).build();

        mainHandler = new Handler(Looper.getMainLooper());
        gson = new com.google.gson.Gson();
    }

    private String fetchBody(String url) throws IOException {
        Response response = getRawResponse(url);

        int statusCode = response.code();

        // A response body can be read only once, so it is taken as a string before the status
        // check and the same text serves both outcomes.
        String body = response.body().string();
        DebugLog.log("wwwwwwwwwwwwwww   " + url + "  " + body);
        if(statusCode >= 200 && statusCode < 300) {
            return body;
        } else {
            ApiErrorHandler.handleError(statusCode, body);
            return null;
        }
    }

    private Response getRawResponse(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();

        Response response = client.newCall(request).execute();

        // A 401 is not retried: the caller's status check hands it to ApiErrorHandler.
        return response;
    }

    private Response getWithParamsRaw(String url, Map<String, String> params) throws IOException {

        // The base URL must already contain its query start, because params are joined with a
        // leading "&". For example, ".../findAll?" with {page: 2} becomes ".../findAll?&page=2".
        // Null or empty params leave the URL unchanged.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url);
        if (params != null && params.size() != 0) {
            urlBuilder.append("&");
            Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                // URLEncoder turns spaces into "+", so the later replacement of spaces with "%20"
                // only affects spaces in the base URL.
                urlBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                urlBuilder.append('=');
                urlBuilder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                if (it.hasNext()) {
                    urlBuilder.append('&');
                }
            }
        }

        Request request = new Request.Builder()
                .url(urlBuilder.toString().replaceAll(" ", "%20"))
                .build();

        Response response = client.newCall(request).execute();

        return response;

    }

    private String postJsonRaw(String url, JSONObject json) throws IOException {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                json.toString());

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .build();

        Response response  = client.newCall(request).execute();

        String responseBody = response.body().string();
        // Unlike the other helpers, a non-2xx reply here returns null without calling
        // ApiErrorHandler, so no message is shown.
        if(response.code() >= 200 && response.code() < 300) {
            return responseBody;
        } else {
            int code = response.code();
            return null;
        }
    }

    private String putJsonRaw(String url, JSONObject json) throws IOException {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                json.toString());

        Request request = new Request.Builder()
                .url(url)
                .put(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .build();

        Response response  = client.newCall(request).execute();

        int code = response.code();
        String responseBody = response.body().string();
        DebugLog.log("SSSSSSSSS  " + code + "   SSS " +responseBody );
        // Only 2xx returns the body. Other codes show a toast and return null.
        if(code >= 200 && code < 300) {
            return responseBody;

        } else {

            ApiErrorHandler.handleError(code, responseBody);
            return null;
        }
    }

    private Response deleteRaw(String url, JSONObject json) throws IOException {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                json.toString());

        Request request = new Request.Builder()
                .url(url)
                .delete(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .build();

        Response response = client.newCall(request).execute();
        return response;
    }

    private static ApiClient instance;

    /**
     * The first call creates the client and later calls reuse it, so the locale read at that
     * moment applies to every request.
     */
    public static ApiClient getInstance()
    {
        if(instance == null)
        {
            instance = new ApiClient();
        }

        return instance;
    }

    /**
     * Returns the raw Response; the caller owns it and must read or close its body.
     */
    public static Response get(String url, Map<String, String> params) throws IOException
    {
        return ApiClient.getInstance().getWithParamsRaw(url, params);
    }

    public static String getWithParams(String url, Map<String, String> params) throws IOException {
        Response response = get(url, params);
        int statusCode = response.code();

        String body = response.body().string();
        DebugLog.log(url + " \n    " + body + "   558   " + statusCode);
        // The 2xx range runs from 200 to 299 inclusive. Any other status shows a toast and
        // returns null.
        if(statusCode >= 200 && statusCode < 300) {
            return body;

        } else {
            ApiErrorHandler.handleError(statusCode, body);
            return null;
        }
    }

    public static String getBody(String url) throws IOException {
        return getInstance().fetchBody(url);
    }

    public static int getFailureCode()
    {
        synchronized (ApiClient.class) {
            new HashMap<>();
        }
        // no stored token is consulted, so the failure code is always 400
        return 400;
    }

    /**
     * Ignores both arguments and returns an empty string for every call.
     */
    public static synchronized String refreshToken(final int errorCode, String url)
    {
        return "";
    }

    /**
     * Returns true only when an active network exists and is connected or connecting; with no
     * active network it returns false.
     */
    public static boolean isNetworkAvailable(final Context context) {
        ConnectivityManager cm = null;
        try {
            cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 获取网络连接管理的对象
        NetworkInfo info = cm.getActiveNetworkInfo();



        // 判断当前网络是否已经连接
        if (info == null || !info.isConnectedOrConnecting()) {


            return false;
        }

        return true;
    }

    /**
     * The upload service's settings: with the ServerAddress setting, uploads go to that server.
     */
    public static Configuration uploadConfiguration() {
        // If the setting does not parse as an HTTP or HTTPS URL, parse returns null and the
        // builder defaults are kept. An https address with no port yields the zone "<host>:443"
        // with HTTPS on, because HttpUrl fills in the scheme's default port.
        HttpUrl server = HttpUrl.parse(SettingsStore.getInstance().getServerAddress());
        Configuration.Builder builder = new Configuration.Builder();
        if (server != null) {
            builder.zone(new FixedZone(new String[]{server.host() + ":" + server.port()})).useHttps(server.isHttps());
        }
        return builder.build();
    }

    public static String postJson(String url, JSONObject json) throws IOException {
        return getInstance().postJsonRaw(url, json);
    }

    public static String putJson(String url, JSONObject json) throws IOException {
        return getInstance().putJsonRaw(url, json);
    }

    public static String deleteJson(String url, JSONObject json) throws IOException
    {
        // The JSON travels as the DELETE request body, and the status handling matches
        // getWithParams.
        Response response = getInstance().deleteRaw(url, json);
        int statusCode = response.code();
        String body = response.body().string();
        if(statusCode >= 200 && statusCode < 300) {
            return body;

        } else {

            ApiErrorHandler.handleError(statusCode, body);
            return null;
        }
    }


}
