/*
 * Builds the get API request for a collection of symbols and turns the JSON reply into quote
 * values. It then hands the parsed list and the requested symbols to FakeSource, and returns what
 * that call gives back.
 */
package com.sollenia.quotes.repository;

import com.sollenia.quotes.api.ApiCall;
import com.sollenia.quotes.api.ApiCallRequest;
import com.sollenia.quotes.api.ApiClient;
import com.sollenia.quotes.db.QuoteData;
import com.sollenia.quotes.source.FakeSource;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuotesFetcher extends ApiCall<Collection<? extends String>, List<? extends QuoteData>> {
    private final Collection<String> symbols;

    @Override
    protected ApiCallRequest buildRequest(Collection<? extends String> params) {
        // Symbols are sent as one string joined with ', ', for example [A, B] becomes "A, B".
        return new ApiCallRequest("get", MapsKt.mapOf(TuplesKt.to("symbols", CollectionsKt.joinToString(params, ", ", "", "", -1, "...", null))), null);
    }

    @Override
    protected List<? extends QuoteData> parseJson(JSONObject result) throws JSONException {
        // A missing quotes key, or a row that is not an array or has the wrong value types, throws
        // JSONException.
        JSONArray quotesArr = result.getJSONArray("quotes");
        Iterable<Integer> range = RangesKt.until(0, quotesArr.length());
        List<QuoteData> quotes = new ArrayList<QuoteData>(CollectionsKt.collectionSizeOrDefault(range, 10));
        Iterator<Integer> iterator = range.iterator();

        while (iterator.hasNext()) {
            JSONArray arr = quotesArr.getJSONArray(((IntIterator) iterator).nextInt());
            // Indices come from QuoteField ordinals, whose order differs from the constructor's:
            // time is slot 1 and last is slot 2. For example, [X, 5, 9.5, 9.0, 7] gives last 9.5,
            // time 5, closePrev 9.0 and lastSync 7.
            quotes.add(new QuoteData(arr.getString(QuoteField.SYMBOL.ordinal()), arr.getDouble(QuoteField.LAST.ordinal()), arr.getLong(QuoteField.TIME.ordinal()), arr.getDouble(QuoteField.CLOSE_PREV.ordinal()), arr.getLong(QuoteField.LAST_SYNC.ordinal())));
        }

        // symbols is the collection this fetcher was constructed with; it is kept in a field
        // because parseJson receives only the reply.
        List<QuoteData> res = FakeSource.Companion.addFakeQuotes(quotes, symbols);
        return res;
    }

    public QuotesFetcher(ApiClient apiClient, Collection<String> symbols) {
        super(apiClient, symbols);
        this.symbols = symbols;
    }

    private enum QuoteField {
        SYMBOL, TIME, LAST, CLOSE_PREV, LAST_SYNC
    }
}
