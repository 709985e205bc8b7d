/*
 * Carries a numeric status next to the message, which is prefixed "status N: ", for example
 * "status -1: quotes: ..." for a network failure. Positive codes come from the reply's "error"
 * field, negative ones from ApiClient itself, and callers branch on getStatus().
 */
package com.sollenia.quotes.api;

/**
 * A failed server call. status is the server's error code, or one of the client's own negative
 * codes when no usable reply arrived.
 */
public final class ApiException extends Exception {
    /** Server: a parameter is missing or malformed. */
    public static final int BAD_REQUEST = 1;
    /** Server: no such method. */
    public static final int UNKNOWN_METHOD = 2;
    /** Server: this app version is no longer served; only an update helps. */
    public static final int APP_VERSION_NOT_SERVED = 3;
    /** Client: the server could not be reached or the connection broke. */
    public static final int NETWORK_ERROR = -1;
    /** Client: the reply was not the JSON expected. */
    public static final int BAD_RESPONSE = -2;

    private final int status;

    public ApiException(int status, String message, Throwable cause) {
        super("status " + status + ": " + message, cause);
        this.status = status;
    }

    public final int getStatus() {
        return status;
    }

    /**
     * True when retrying cannot help: the server no longer serves this app version.
     */
    public static boolean isNonRetryable(int status) {
        // Every other code counts as retryable, the two client codes included.
        return status == APP_VERSION_NOT_SERVED;
    }
}
