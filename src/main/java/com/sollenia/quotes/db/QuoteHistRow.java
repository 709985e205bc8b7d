/*
 * Holds one stored history row for a symbol: a period, open and close prices, and high and low
 * values that may be null. The Room history DAO reads these getters when binding inserts, and
 * equals, hashCode and toString cover all six fields.
 */
package com.sollenia.quotes.db;

import kotlin.jvm.internal.Intrinsics;

public final class QuoteHistRow {

   private double close;
   /**
    * Nullable, as is low. A null here is stored as SQL NULL, and readHistory later turns any such
    * row into a null highs or lows array.
    */
   private Double high;
   private Double low;
   private double open;
   private long period;
   private String symbol;


   public QuoteHistRow(String symbol, long period, double open, double close, Double high, Double low) {
      this.symbol = symbol;
      this.period = period;
      this.open = open;
      this.close = close;
      this.high = high;
      this.low = low;
   }


   public final double getClose() {
      return this.close;
   }

   public final Double getHigh() {
      return this.high;
   }

   public final Double getLow() {
      return this.low;
   }

   public final double getOpen() {
      return this.open;
   }

   public final long getPeriod() {
      return this.period;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof QuoteHistRow) {
            QuoteHistRow row = (QuoteHistRow)other;
            // Doubles compare through Double.compare, so two NaN opens count as equal while 0.0
            // and -0.0 do not. High and low use a null-safe equality, so two nulls match.
            if (Intrinsics.areEqual(this.symbol, row.symbol) && this.period == row.period
                  && Double.compare(this.open, row.open) == 0 && Double.compare(this.close, row.close) == 0
                  && Intrinsics.areEqual(this.high, row.high) && Intrinsics.areEqual(this.low, row.low)) {
               return true;
            }
         }
         return false;
      }
      return true;
   }

   public final String getSymbol() {
      return this.symbol;
   }

   @Override
   public int hashCode() {
      String symbol = this.symbol;
      int result = (symbol != null ? symbol.hashCode() : 0) * 31;
      long period = this.period;
      long openBits = Double.doubleToLongBits(this.open);
      long closeBits = Double.doubleToLongBits(this.close);
      Double high = this.high;
      // Each long and double is folded to an int by xoring its upper 32 bits into its lower ones.
      // Double.hashCode folds the same way, which keeps the hash consistent with equals. For
      // example, period 1 folds to 1 ^ 0 = 1.
      int partial = ((((result + (int)(period ^ period >>> 32)) * 31 + (int)(openBits ^ openBits >>> 32)) * 31
            + (int)(closeBits ^ closeBits >>> 32)) * 31 + (high != null ? high.hashCode() : 0)) * 31;
      Double low = this.low;
      return partial + (low != null ? low.hashCode() : 0);
   }

   @Override
   public String toString() {
      return "QuoteHistRow(symbol=" + this.symbol + ", period=" + this.period + ", open=" + this.open + ", close="
            + this.close + ", high=" + this.high + ", low=" + this.low + ")";
   }

}
