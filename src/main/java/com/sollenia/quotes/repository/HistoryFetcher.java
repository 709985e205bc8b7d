/*
 * Builds the gethist API request for a list of symbols and a last period, and turns the JSON reply
 * into history rows. The symbols and the period travel together as one pair given to the ApiCall
 * constructor. Each row in the reply is a positional array whose slot order is fixed by
 * HistoryField.
 */
package com.sollenia.quotes.repository;

import com.sollenia.quotes.api.ApiCall;
import com.sollenia.quotes.api.ApiCallRequest;
import com.sollenia.quotes.api.ApiClient;
import com.sollenia.quotes.db.QuoteHistRow;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HistoryFetcher extends ApiCall<Pair<? extends List<String>, Long>, List<? extends QuoteHistRow>> {
    private final List<String> symbols;

    @Override
    protected ApiCallRequest buildRequest(Pair<? extends List<String>, Long> args) {
        // Symbols are sent as one string joined with ', ' and no length limit, and lastPeriod as a
        // decimal string. For example, (["A", "B"], 100) gives symbols "A, B" and lastPeriod
        // "100".
        return new ApiCallRequest("gethist", MapsKt.mapOf(TuplesKt.to("symbols", CollectionsKt.joinToString(args.getFirst(), ", ", "", "", -1, "...", null)), TuplesKt.to("lastPeriod", String.valueOf(args.getSecond().longValue()))), null);
    }

    @Override
    protected List<? extends QuoteHistRow> parseJson(JSONObject result) throws JSONException {
        // A missing hist key, or an element that is not an array, throws JSONException; an empty
        // hist array yields an empty list.
        JSONArray histArr = result.getJSONArray("hist");
        Iterable<Integer> range = RangesKt.until(0, histArr.length());
        List<QuoteHistRow> rows = new ArrayList<QuoteHistRow>(CollectionsKt.collectionSizeOrDefault(range, 10));

        for (Iterator<Integer> iterator = range.iterator(); iterator.hasNext(); ) {
            JSONArray arr = histArr.getJSONArray(((IntIterator) iterator).nextInt());
            // Each field's index is its HistoryField ordinal, from symbol at 0 through low at 5,
            // so reordering the enum changes which array slot is read.
            rows.add(new QuoteHistRow(arr.getString(HistoryField.SYMBOL.ordinal()), arr.getLong(HistoryField.PERIOD.ordinal()), arr.getDouble(HistoryField.OPEN.ordinal()), arr.getDouble(HistoryField.CLOSE.ordinal()), readDouble(arr, HistoryField.HIGH.ordinal()), readDouble(arr, HistoryField.LOW.ordinal())));
        }

        return rows;
    }

    public HistoryFetcher(ApiClient apiClient, List<String> symbols, long lastPeriod) {
        super(apiClient, TuplesKt.to(symbols, lastPeriod));
        this.symbols = symbols;
    }

    private Double readDouble(JSONArray arr, int field) throws JSONException {
        // isNull is also true for an index past the end of the array, so a four-element row gets
        // null high and low instead of failing.
        return arr.isNull(field) ? null : arr.getDouble(field);
    }

    private enum HistoryField {
        SYMBOL, PERIOD, OPEN, CLOSE, HIGH, LOW
    }
}
