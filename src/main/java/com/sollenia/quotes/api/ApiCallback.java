/*
 * Receives the outcome of enqueue: onSuccess gets the parsed result, onError gets the failure.
 */
package com.sollenia.quotes.api;

/**
 * Receives the outcome of ApiCall.enqueue, on the client's worker thread (never the main thread).
 */
public interface ApiCallback<T> {

    void onSuccess(T result);

    void onError(ApiException e);
}
