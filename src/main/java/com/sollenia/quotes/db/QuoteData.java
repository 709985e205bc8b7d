/*
 * Holds one quote row, with equality, hashing and text form each built field by field over all
 * five fields.
 */
package com.sollenia.quotes.db;

import kotlin.jvm.internal.Intrinsics;

public final class QuoteData {
    private String symbol;
    private double last;
    private long time;
    private double closePrev;
    private long lastSync;

    public final String getSymbol() {
        return this.symbol;
    }

    public final double getLast() {
        return this.last;
    }

    public final long getTime() {
        return this.time;
    }

    public final double getClosePrev() {
        return this.closePrev;
    }

    public final long getLastSync() {
        return this.lastSync;
    }

    public QuoteData(String symbol, double last, long time, double closePrev, long lastSync) {
        this.symbol = symbol;
        this.last = last;
        this.time = time;
        this.closePrev = closePrev;
        this.lastSync = lastSync;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof QuoteData) {
                QuoteData quoteData = (QuoteData) obj;
                // Doubles are compared with Double.compare, so two NaN prices count as equal while
                // 0.0 and -0.0 do not; a null symbol equals only another null symbol.
                if (!Intrinsics.areEqual(this.symbol, quoteData.symbol) || Double.compare(this.last, quoteData.last) != 0 || this.time != quoteData.time || Double.compare(this.closePrev, quoteData.closePrev) != 0 || this.lastSync != quoteData.lastSync) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String str = this.symbol;
        // Each step multiplies the running value by 31 and adds the next field's hash, in field
        // order; a null symbol contributes 0.
        int hashCode = (Double.hashCode(this.last) + ((str != null ? str.hashCode() : 0) * 31)) * 31;
        long timeValue = this.time;
        // Each long is folded by XORing its high and low halves, as Long.hashCode does. For time
        // 0x100000001, the shift gives 1, the XOR gives 0x100000000, and the int cast keeps 0.
        int hashCode2 = (Double.hashCode(this.closePrev) + ((hashCode + ((int) (timeValue ^ (timeValue >>> 32)))) * 31)) * 31;
        long lastSyncValue = this.lastSync;
        return hashCode2 + ((int) (lastSyncValue ^ (lastSyncValue >>> 32)));
    }

    @Override
    public String toString() {
        return "QuoteData(symbol=" + this.symbol + ", last=" + this.last + ", time=" + this.time + ", closePrev=" + this.closePrev + ", lastSync=" + this.lastSync + ")";
    }
}
