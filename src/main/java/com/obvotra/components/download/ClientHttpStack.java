/*
 * Runs a Volley request through an OkHttp client and turns the reply into Volley's HttpResponse.
 * executeRequest copies the shared client with the request's own timeout, merges Volley's headers,
 * maps the method code to an HTTP verb and picks the body. It then executes the call synchronously
 * on the calling thread and hands back the status, the headers and the body stream. The response
 * body is not closed here; Volley reads it through the returned stream.
 */
package com.obvotra.components.download;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley's network stack on the app's OkHttp client: each Volley request becomes an OkHttp call
 * with the request's timeout, headers, method and body.
 */
public class ClientHttpStack extends BaseHttpStack {

    /**
     * Shared client; each request gets a copy from newBuilder, which keeps the same connection
     * pool.
     */
    private final OkHttpClient client;

    public ClientHttpStack(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // One value serves as the connect, read and write timeout, and each one is applied
        // separately.
        int timeout = request.getTimeoutMs();
        OkHttpClient call = client.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        Map<String, String> headers = new HashMap<>(request.getHeaders());
        // Applied after the request's own headers, so on a name clash the additional value wins;
        // builder.header then replaces any earlier value rather than adding another.
        headers.putAll(additionalHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        byte[] body = request.getBody();
        // The content type is used only when there is a body.
        RequestBody requestBody = body == null ? null
                : RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
        // POST, PUT and PATCH get an empty body when the request has none, because OkHttp rejects
        // those methods without one; other methods keep a null body when none is given.
        builder.method(methodName(request.getMethod(), body != null), requestBody != null ? requestBody
                : needsBody(request.getMethod()) ? RequestBody.create(null, new byte[0]) : null);

        Response response = call.newCall(builder.build()).execute();
        List<Header> responseHeaders = new ArrayList<>();
        // Copies every header line in order, so repeated names such as several Set-Cookie lines
        // stay separate.
        for (int i = 0; i < response.headers().size(); i++) {
            responseHeaders.add(new Header(response.headers().name(i), response.headers().value(i)));
        }
        ResponseBody responseBody = response.body();
        if (responseBody == null) return new HttpResponse(response.code(), responseHeaders);
        // contentLength is -1 when the length is unknown, and that value is passed on as is.
        return new HttpResponse(response.code(), responseHeaders, (int) responseBody.contentLength(),
                responseBody.byteStream());
    }

    private static String methodName(int method, boolean hasBody) {
        switch (method) {
            // The old combined method code: POST when the request has a body, GET otherwise.
            case Request.Method.DEPRECATED_GET_OR_POST: return hasBody ? "POST" : "GET";
            case Request.Method.GET: return "GET";
            case Request.Method.POST: return "POST";
            case Request.Method.PUT: return "PUT";
            case Request.Method.DELETE: return "DELETE";
            case Request.Method.HEAD: return "HEAD";
            case Request.Method.OPTIONS: return "OPTIONS";
            case Request.Method.TRACE: return "TRACE";
            case Request.Method.PATCH: return "PATCH";
            // Any other code throws before a call is made.
            default: throw new IllegalStateException("Unknown method type " + method);
        }
    }

    private static boolean needsBody(int method) {
        return method == Request.Method.POST || method == Request.Method.PUT || method == Request.Method.PATCH;
    }
}
