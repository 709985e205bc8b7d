/*
 * Immutable outcome of a billing operation, holding an int code and an optional payload. Code 0
 * means success. Service response codes are stored through encodeCode, and local failure codes are
 * stored as given. CANCELED and UNAVAILABLE are encoded service codes, so they are compared
 * against results that came from error().
 */
package e.d.a.a.billing;

import app.core.lib.common.IntUtils;

public class BillingResult<T> {
    /**
     * Matches error(1), so isCanceled is true only for a service response code of 1 and never for
     * failure(1).
     */
    public static final int CANCELED = encodeCode(1);
    public static final int UNAVAILABLE = encodeCode(4);

    private int code;
    private T payload;

    private BillingResult(int code, T payload) {
        this.code = code;
        this.payload = payload;
    }

    public static <P> BillingResult<P> error(int message) {
        return new BillingResult<P>(encodeCode(message), null);
    }

    public static int encodeCode(int message) {
        return mask(16, message);
    }

    public static <P> BillingResult<P> failure(int message) {
        return new BillingResult<P>(message, null);
    }

    public static <P> BillingResult<P> success(P data) {
        return new BillingResult<P>(0, data);
    }

    /**
     * The bit layout is whatever IntUtils.setBits produces for the arguments 16 and 15 with the
     * message.
     */
    private static int mask(int space, int message) {
        return IntUtils.setBits(space, message, 15);
    }

    public T getPayload() {
        return this.payload;
    }

    public int getCode() {
        return this.code;
    }

    public boolean isSuccess() {
        return this.code == 0;
    }

    public boolean isCanceled() {
        return this.code == CANCELED;
    }

    @Override
    public String toString() {
        // Prints the code as at least four hex digits; for example, code 6 prints as 0x0006.
        return String.format("PlayResult {code=0x%04x, payload=%s}", new Object[]{this.code, this.payload});
    }
}
