/*
 * Rethrows a stored throwable from run, on whichever thread executes the runnable. sneakyThrow
 * lets checked exceptions escape run without wrapping, so the original type and stack trace
 * surface unchanged.
 */
package com.sollenia.quotes.util;

final class RethrowRunnable implements Runnable {
    final Throwable throwable;

    RethrowRunnable(Throwable th) {
        this.throwable = th;
    }

    @Override
    public final void run() {
        try {
            throw this.throwable;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
