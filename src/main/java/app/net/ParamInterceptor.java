package app.net;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import o3.a0_2;
import o3.b0_2;
import o3.f0_2;
import o3.g0_2;
import o3.h0_2;
import o3.w_2;
import o3.y_2;
import o3.z_2;

/**
 * Adds and removes headers, appends query parameters to every request, and merges form parameters
 * into form-encoded POST bodies. The builder only sets query and form parameters.
 */
public class ParamInterceptor implements a0_2 {

    Map<String, String> queryParams = new HashMap<>();
    Map<String, String> formParams = new HashMap<>();
    Map<String, String> headers = new HashMap<>();
    List<String> removedHeaders = new ArrayList<>();

    private static String bodyToString(final g0_2 request){
        try {
            final a4.e_2 buffer = new a4.e_2();
            if(request != null)
                request.writeTo(buffer);
            else
                return "";
            return buffer.H();
        }  catch (final IOException e) {
            return "did not work";
        }
    }

    private boolean isFormPost(f0_2 request ) {
        if (request == null) {
            return false;
        }
        if (!TextUtils.equals(request.g(), "POST")) {
            return false;
        }

        g0_2 body = request.a();
        if (body == null) {
            return false;
        }

        b0_2 mediaType = body.contentType();
        if (mediaType == null) {
            return false;
        }

        // Only the subtype is compared, so a charset suffix on the content type does not stop the
        // match.
        return TextUtils.equals(mediaType.g(), "x-www-form-urlencoded");
    }

    /**
     * Returns null when params is empty. intercept only calls it with a non-empty map.
     */
    private f0_2 addParams(z_2.a_2 urlBuilder, f0_2.a_2 requestBuilder, Map<String, String> params) {
        if(params.size() > 0)
        {
            for(Map.Entry<String, String> entry: params.entrySet()){
                urlBuilder.a(entry.getKey(), entry.getValue());
            }
            requestBuilder.n(urlBuilder.b());

            return requestBuilder.b();
        }
        return null;
    }

    private ParamInterceptor(){

    }

    @Override
    public h0_2 intercept(a_2 chain) throws IOException {
        f0_2 original = chain.b();
        f0_2.a_2 requestBuilder = original.h();

        if(headers != null && headers.size() > 0) {
            for(String key: headers.keySet()) {
                requestBuilder.a(key, headers.get(key)).b();
            }
        }

        y_2.a_2 headersBuilder = original.e().c();

        if(removedHeaders.size() > 0) {
            // remove some headers
            for(String key: removedHeaders) {
                headersBuilder.a(key);
            }
            requestBuilder.e(headersBuilder.e());
        }


        if(queryParams.size() > 0) {
            // The rebuilt request replaces original, so the form check and body read below see the
            // new URL.
            original = addParams(original.k().j(), requestBuilder, queryParams);
        }

        if(formParams.size() > 0 && isFormPost(original)) {
            w_2.a_2 formParamsBuilder = new w_2.a_2();
            for(Map.Entry<String, String> entry: formParams.entrySet()) {
                formParamsBuilder.a(entry.getKey(), entry.getValue());
            }

            w_2 formParamsBody = formParamsBuilder.b();

            String existing = bodyToString(original.a());
            // An existing body "a=1" plus added "lang=en" gives "a=1&lang=en". An empty body gets
            // no leading "&".
            String formBody = existing + (existing.length() > 0 ? "&" : "") + bodyToString(formParamsBody);
            requestBuilder.h(g0_2.create(b0_2.f("application/x-www-form-urlencoded;charset=UTF-8"), formBody));
        }

        f0_2 request = requestBuilder.b();

        return chain.c(request);
    }

    /**
     * Every add call fills the same interceptor, and build returns that instance. A repeated key
     * overwrites the earlier value, and HashMap keeps no order.
     */
    public static class ParamBuilder {

        ParamInterceptor client;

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
