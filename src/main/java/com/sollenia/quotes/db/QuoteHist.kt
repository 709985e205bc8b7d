/*
 * Holds a symbol's price history as parallel arrays of periods and open and close values, with
 * optional high and low arrays.
 */
package com.sollenia.quotes.db

data class QuoteHist(private val symbol: String, val periodList: LongArray, val openList: DoubleArray, val closeList: DoubleArray, val highList: DoubleArray?, val lowList: DoubleArray?) {

    // Arrays are compared and hashed by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires an exact class match, so a subclass instance never equals a QuoteHist.
        if (QuoteHist::class.java != other?.javaClass) return false

        other as QuoteHist

        if (symbol != other.symbol) return false
        if (!periodList.contentEquals(other.periodList)) return false
        if (!openList.contentEquals(other.openList)) return false
        if (!closeList.contentEquals(other.closeList)) return false
        // For the nullable arrays, two nulls are equal and null against non-null is not.
        if (highList != null) {
            if (other.highList == null) return false
            if (!highList.contentEquals(other.highList)) return false
        } else if (other.highList != null) return false
        if (lowList != null) {
            if (other.lowList == null) return false
            if (!lowList.contentEquals(other.lowList)) return false
        } else if (other.lowList != null) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the same fields equals compares, with a null array contributing 0, so equal
        // objects always hash alike.
        var result = symbol.hashCode()
        result = 31 * result + periodList.contentHashCode()
        result = 31 * result + openList.contentHashCode()
        result = 31 * result + closeList.contentHashCode()
        result = 31 * result + (highList?.contentHashCode() ?: 0)
        result = 31 * result + (lowList?.contentHashCode() ?: 0)
        return result
    }
}
