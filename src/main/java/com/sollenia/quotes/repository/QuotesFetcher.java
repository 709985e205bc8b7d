package com.sollenia.quotes.repository;

import com.sollenia.quotes.api.ApiCall;
import com.sollenia.quotes.api.ApiCallRequest;
import com.sollenia.quotes.api.ApiClient;
import com.sollenia.quotes.db.QuoteData;
import com.sollenia.quotes.source.FakeSource;

import g.g0.d_2;
import g.s;
import g.y.h_2;
import g.y.w;
import g.y.x;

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
        return new ApiCallRequest("get", x.b(s.a("symbols", h_2.z(params, null, null, null, 0, null, null, 63, null))), null);
    }

    /**
     * Each entry of "quotes" is an array read by QuoteField ordinal: 0 symbol, 1 time, 2 last, 3
     * closePrev, 4 lastSync. A missing key or a non-numeric value throws JSONException.
     */
    @Override
    protected List<? extends QuoteData> parseJson(JSONObject result) throws JSONException {
        JSONArray quotesArr = result.getJSONArray("quotes");
        Iterable<Integer> range = d_2.g(0, quotesArr.length());
        List<QuoteData> quotes = new ArrayList<QuoteData>(h_2.l(range, 10));
        Iterator<Integer> iterator = range.iterator();

        while (iterator.hasNext()) {
            JSONArray arr = quotesArr.getJSONArray(((w) iterator).c());
            quotes.add(new QuoteData(arr.getString(QuoteField.SYMBOL.ordinal()), arr.getDouble(QuoteField.LAST.ordinal()), arr.getLong(QuoteField.TIME.ordinal()), arr.getDouble(QuoteField.CLOSE_PREV.ordinal()), arr.getLong(QuoteField.LAST_SYNC.ordinal())));
        }

        List<QuoteData> res = FakeSource.Companion.filterBySymbols(quotes, symbols);
        QuoteRepository.Companion.getLogger();
        return res;
    }

    public QuotesFetcher(ApiClient apiClient, Collection<String> symbols) {
        super(apiClient, symbols);
        this.symbols = symbols;
    }

    /**
     * The constant order is the order of values in each quote array; reordering the constants
     * changes which value lands in which field.
     */
    private enum QuoteField {
        SYMBOL, TIME, LAST, CLOSE_PREV, LAST_SYNC
    }
}
