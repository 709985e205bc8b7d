/*
 * Base for typed server calls: a subclass supplies buildRequest and parseJson, get() chains them
 * around ApiClient.send, and enqueue() moves that same chain onto the client's executor. Failures
 * reach the caller only as ApiException.
 */
package com.sollenia.quotes.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One server call: buildRequest turns the params into a request, the client sends it, and parseJson
 * reads the reply. get() blocks; enqueue() runs it on the client's worker thread.
 */
public abstract class ApiCall<P, R> {
    private final ApiClient apiClient;
    private final P params;

    protected ApiCall(ApiClient apiClient, P params) {
        this.apiClient = apiClient;
        this.params = params;
    }

    protected abstract ApiCallRequest buildRequest(P params);

    protected abstract R parseJson(JSONObject result) throws JSONException;

    public R get() throws ApiException {
        // The request is rebuilt on every get(), so one call object can be run more than once.
        JSONObject result = apiClient.send(buildRequest(params));
        try {
            return parseJson(result);
        } catch (JSONException e) {
            // A reply that is valid JSON but lacks the fields parseJson reads becomes
            // BAD_RESPONSE; ApiExceptions from send pass through unchanged.
            throw new ApiException(ApiException.BAD_RESPONSE, "unexpected reply", e);
        }
    }

    /**
     * Runs get() off the calling thread; the callback is called on that worker thread.
     */
    public void enqueue(ApiCallback<R> callback) {
        apiClient.getExecutor().execute(() -> {
            R result;
            try {
                result = get();
            } catch (ApiException e) {
                callback.onError(e);
                return;
            }
            callback.onSuccess(result);
        });
    }
}
