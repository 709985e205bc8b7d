package com.sollenia.quotes.source;

import android.content.Context;

import com.sollenia.quotes.R;

/**
 * Returns the CBR title suffix from string resources each time a() runs.
 */
final class TitleSuffixLoader extends g.d0.d.j<String> implements g.d0.c.a<String> {
    TitleSuffixLoader(Context context) {
        super(0);
        this.context = context;
    }

    final Context context;

    @Override
    public final String a() {
        return context.getString(R.string.CBR_ASSET_TITLE_SUFFIX);
    }
}
