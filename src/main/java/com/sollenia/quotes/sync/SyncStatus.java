/*
 * Holds an immutable snapshot of synchronization state: whether a sync is running, the last
 * success and attempt times, a count of sync errors and the error code of the last attempt. New
 * states come from copy or copy$default rather than from mutation. equals and hashCode cover every
 * field and handle the nullable ones without failing on null, so two snapshots with the same
 * values are interchangeable when checking for change or used as keys.
 */
package com.sollenia.quotes.sync;

import kotlin.jvm.internal.Intrinsics;

public final class SyncStatus {
    private final boolean running;
    /**
     * Nullable, like the attempt time and the error code. toString prints null for them, and
     * equals and hashCode treat two nulls as equal.
     */
    private final Long lastSuccessTime;
    private final Long lastAttemptTime;
    private final int syncErrorCount;
    private final Integer lastAttemptErrorCode;

    // Copies the status, replacing the fields whose bit is clear in mask.
    public static SyncStatus copy$default(SyncStatus status, boolean running, Long lastSuccessTime, Long lastAttemptTime, int syncErrorCount, Integer lastAttemptErrorCode, int mask, Object marker) {
        // Bit 1 is running, 2 lastSuccessTime, 4 lastAttemptTime, 8 syncErrorCount and 16
        // lastAttemptErrorCode. For example, mask 30 takes everything except running from status
        // and takes running from the argument.
        if ((mask & 1) != 0) {
            running = status.running;
        }

        if ((mask & 2) != 0) {
            lastSuccessTime = status.lastSuccessTime;
        }

        if ((mask & 4) != 0) {
            lastAttemptTime = status.lastAttemptTime;
        }

        if ((mask & 8) != 0) {
            syncErrorCount = status.syncErrorCount;
        }

        if ((mask & 16) != 0) {
            lastAttemptErrorCode = status.lastAttemptErrorCode;
        }

        return status.copy(running, lastSuccessTime, lastAttemptTime, syncErrorCount, lastAttemptErrorCode);
    }

    public final boolean isRunning() {
        return this.running;
    }

    public final Long getLastSuccessTime() {
        return this.lastSuccessTime;
    }

    public final Long getLastAttemptTime() {
        return this.lastAttemptTime;
    }

    public final int getSyncErrorCount() {
        return this.syncErrorCount;
    }

    public final Integer getLastAttemptErrorCode() {
        return this.lastAttemptErrorCode;
    }

    public final SyncStatus copy(boolean running, Long lastSuccessTime, Long lastAttemptTime, int syncErrorCount, Integer lastAttemptErrorCode) {
        return new SyncStatus(running, lastSuccessTime, lastAttemptTime, syncErrorCount, lastAttemptErrorCode);
    }

    @Override
    public String toString() {
        return "SyncStatus(isRunning=" + this.running + ", lastSuccessTime=" + this.lastSuccessTime + ", lastAttemptTime=" + this.lastAttemptTime + ", syncErrorCount=" + this.syncErrorCount + ", lastAttemptErrorCode=" + this.lastAttemptErrorCode + ")";
    }

    @Override
    public int hashCode() {
        // Starts from 1 or 0 for running, then folds in each later field with the factor 31,
        // adding 0 for a null field. Equal snapshots get equal hashes because equals checks the
        // same fields.
        int result = this.running ? 1 : 0;
        int hash;
        if (result != 0) {
            hash = 1;
        } else {
            hash = result;
        }

        result = hash * 31;
        Long time = this.lastSuccessTime;
        hash = result + (time != null ? time.hashCode() : 0);
        result = hash * 31;
        time = this.lastAttemptTime;
        result = (result + (time != null ? time.hashCode() : 0)) * 31 + this.syncErrorCount;
        Integer errorCode = this.lastAttemptErrorCode;
        return result * 31 + (errorCode != null ? errorCode.hashCode() : 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof SyncStatus) {
                SyncStatus other = (SyncStatus) o;
                // Compares all five fields; the Long and Integer fields use a null-safe equality,
                // so two nulls match.
                if (this.running == other.running && Intrinsics.areEqual(this.lastSuccessTime, other.lastSuccessTime) && Intrinsics.areEqual(this.lastAttemptTime, other.lastAttemptTime) && this.syncErrorCount == other.syncErrorCount && Intrinsics.areEqual(this.lastAttemptErrorCode, other.lastAttemptErrorCode)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public SyncStatus(boolean running, Long lastSuccessTime, Long lastAttemptTime, int syncErrorCount, Integer lastAttemptErrorCode) {
        this.running = running;
        this.lastSuccessTime = lastSuccessTime;
        this.lastAttemptTime = lastAttemptTime;
        this.syncErrorCount = syncErrorCount;
        this.lastAttemptErrorCode = lastAttemptErrorCode;
    }
}
