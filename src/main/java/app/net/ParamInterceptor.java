/*
 * Runs inside OkHttp's interceptor chain for every request of the client it is added to. intercept
 * builds one new request in a fixed order: server override, extra headers, header removal, query
 * parameters, then form parameters for form POSTs. It then passes the result on with
 * chain.proceed. The parameter maps are filled through ParamBuilder.
 */
package app.net;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

import app.database.SettingsStore;

/**
 * Adds and removes headers, appends query parameters to every request, and merges form parameters
 * into form-encoded POST bodies. The builder only sets query and form parameters. With the
 * ServerAddress setting, every request goes to that server, path and query unchanged.
 */
public class ParamInterceptor implements Interceptor {

    Map<String, String> queryParams = new HashMap<>();
    Map<String, String> formParams = new HashMap<>();
    Map<String, String> headers = new HashMap<>();
    List<String> removedHeaders = new ArrayList<>();

    /**
     * A null body gives "". An IOException while writing gives a fixed placeholder text, which is
     * then merged into the outgoing body.
     */
    private static String bodyToString(final RequestBody request){
        try {
            final Buffer buffer = new Buffer();
            if(request != null)
                request.writeTo(buffer);
            else
                return "";
            return buffer.readUtf8();
        }  catch (final IOException e) {
            return "did not work";
        }
    }

    /**
     * Only a POST whose body type has the subtype x-www-form-urlencoded qualifies. JSON bodies,
     * such as those from ApiClient.postJson, have the subtype "json" and are left alone.
     */
    private boolean isFormPost(Request request ) {
        if (request == null) {
            return false;
        }
        if (!TextUtils.equals(request.method(), "POST")) {
            return false;
        }

        RequestBody body = request.body();
        if (body == null) {
            return false;
        }

        MediaType mediaType = body.contentType();
        if (mediaType == null) {
            return false;
        }

        return TextUtils.equals(mediaType.subtype(), "x-www-form-urlencoded");
    }

    /**
     * addQueryParameter appends rather than replaces, so a URL that already carries "lang" ends up
     * with two. The built request replaces original in intercept, so later steps see the new URL.
     * An empty map returns null, which intercept avoids by calling this only when entries exist.
     */
    private Request addParams(HttpUrl.Builder urlBuilder, Request.Builder requestBuilder, Map<String, String> params) {
        if(params.size() > 0)
        {
            for(Map.Entry<String, String> entry: params.entrySet()){
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            requestBuilder.url(urlBuilder.build());

            return requestBuilder.build();
        }
        return null;
    }

    private ParamInterceptor(){

    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        // If the setting is empty or cannot be parsed, parse returns null and the request URL is
        // kept.
        HttpUrl server = HttpUrl.parse(SettingsStore.getInstance().getServerAddress());
        if (server != null) {
            original = original.newBuilder().url(original.url().newBuilder()
                    .scheme(server.scheme()).host(server.host()).port(server.port()).build()).build();
        }
        Request.Builder requestBuilder = original.newBuilder();

        if(headers != null && headers.size() > 0) {
            for(String key: headers.keySet()) {
                requestBuilder.addHeader(key, headers.get(key)).build();
            }
        }

        Headers.Builder headersBuilder = original.headers().newBuilder();

        if(removedHeaders.size() > 0) {
            // remove some headers
            for(String key: removedHeaders) {
                headersBuilder.removeAll(key);
            }
            // headers() replaces the builder's whole set with the original headers minus the
            // removed ones. Any header added by the loop above is therefore dropped whenever a
            // removal happens.
            requestBuilder.headers(headersBuilder.build());
        }


        if(queryParams.size() > 0) {
            original = addParams(original.url().newBuilder(), requestBuilder, queryParams);
        }

        if(formParams.size() > 0 && isFormPost(original)) {
            FormBody.Builder formParamsBuilder = new FormBody.Builder();
            for(Map.Entry<String, String> entry: formParams.entrySet()) {
                formParamsBuilder.add(entry.getKey(), entry.getValue());
            }

            FormBody formParamsBody = formParamsBuilder.build();

            String existing = bodyToString(original.body());
            // Existing fields and the new ones are joined as form text. For example, "a=1" plus
            // lang=en becomes "a=1&lang=en", and an empty body becomes "lang=en".
            String formBody = existing + (existing.length() > 0 ? "&" : "") + bodyToString(formParamsBody);
            requestBuilder.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), formBody));
        }

        Request request = requestBuilder.build();

        return chain.proceed(request);
    }

    public static class ParamBuilder {

        ParamInterceptor client;

        /**
         * Each builder owns one interceptor, and put replaces an earlier value for the same key.
         * build returns that same instance, so calls made after build still change it.
         */
        public ParamBuilder(){
            client = new ParamInterceptor();
        }
        public ParamBuilder addFormParam(String key, String value) {
            client.formParams.put(key, value);
            return this;
        }

        public ParamBuilder addQueryParam(String key, String value) {
            client.queryParams.put(key, value);
            return this;
        }

        public ParamInterceptor build(){
            return client;
        }

    }
}
