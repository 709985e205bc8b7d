/*
 * HTTP transport for ApiCall: send builds the URL, connects with the request's timeout, reads the
 * whole body, and then either returns it as a JSONObject or throws ApiException. The executor it
 * owns is the one ApiCall.enqueue runs send on.
 */
package com.sollenia.quotes.api;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sollenia.quotes.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the quote server: GET base/method?params&appVersion=versionCode, answered with a JSON
 * object. An error reply carries an HTTP error status and {"error": code}. The base URL is the
 * CONFIG_API_URL resource unless one is given.
 */
public final class ApiClient {
    /**
     * Used for both the connect and the read timeout when a request gives none.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 15000;

    private final String baseUrl;
    private final int appVersion;
    // Daemon threads, so pending calls never keep the process alive.
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "api");
        thread.setDaemon(true);
        return thread;
    });

    public ApiClient(Context context, String baseUrl) {
        // The method name is appended to this with no separator added, so the base must already
        // end with one.
        this.baseUrl = baseUrl != null ? baseUrl : context.getString(R.string.CONFIG_API_URL);
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always found.
            throw new IllegalStateException(e);
        }
    }

    final ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Sends the request on the calling thread and returns the reply's JSON object.
     */
    final JSONObject send(ApiCallRequest request) throws ApiException {
        int timeout = request.getTimeoutMillis() != null ? request.getTimeoutMillis() : DEFAULT_TIMEOUT_MILLIS;
        int httpStatus;
        String body;
        try {
            // A malformed URL or an encoding failure in query is an IOException as well, so it
            // ends as NETWORK_ERROR.
            HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + request.getMethod() + "?" + query(request.getParams())).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            try {
                httpStatus = conn.getResponseCode();
                // Bodies of statuses from 400 up come from the error stream, which can be null;
                // read turns that into an empty body, which then fails JSON parsing and becomes
                // BAD_RESPONSE.
                body = read(httpStatus < 400 ? conn.getInputStream() : conn.getErrorStream());
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            throw new ApiException(ApiException.NETWORK_ERROR, request.getMethod() + ": " + e, e);
        }

        try {
            JSONObject json = new JSONObject(body);
            // Any status but 200, other 2xx included, is an error: a 400 with {"error":1} becomes
            // ApiException BAD_REQUEST, while a body without an integer "error" throws
            // JSONException and becomes BAD_RESPONSE.
            if (httpStatus != HttpURLConnection.HTTP_OK) {
                throw new ApiException(json.getInt("error"), request.getMethod() + ": HTTP " + httpStatus, null);
            }
            return json;
        } catch (JSONException e) {
            throw new ApiException(ApiException.BAD_RESPONSE, request.getMethod() + ": HTTP " + httpStatus + " " + body, e);
        }
    }

    /**
     * Form-encodes each key and value in UTF-8 and appends appVersion last, so no '&' trails: {q=a
     * b} gives "q=a+b&appVersion=N", and an empty map gives just "appVersion=N".
     */
    private String query(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8")).append('&');
        }
        return query.append("appVersion=").append(appVersion).toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            // Decoding only after all chunks are collected keeps multi-byte characters that
            // straddle two 8 KiB reads intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
