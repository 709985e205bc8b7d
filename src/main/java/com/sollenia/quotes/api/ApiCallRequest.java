/*
 * Holds one request that ApiClient.send turns into a URL: method "quotes" with params {id=7}
 * becomes the base plus "quotes?id=7&appVersion=N", with the timeout applied to both connect and
 * read.
 */
package com.sollenia.quotes.api;

import java.util.Map;

/**
 * One server method with its parameters, sent as GET base/method?params. A null timeout means the
 * client's default.
 */
public final class ApiCallRequest {
    private final String method;
    private final Map<String, String> params;
    private final Integer timeoutMillis;

    public ApiCallRequest(String method, Map<String, String> params, Integer timeoutMillis) {
        this.method = method;
        this.params = params;
        this.timeoutMillis = timeoutMillis;
    }

    public final String getMethod() {
        return method;
    }

    public final Map<String, String> getParams() {
        return params;
    }

    public final Integer getTimeoutMillis() {
        return timeoutMillis;
    }
}
