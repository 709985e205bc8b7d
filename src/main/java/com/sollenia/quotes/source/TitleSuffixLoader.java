package com.sollenia.quotes.source;

import android.content.Context;

import com.sollenia.quotes.R;

/**
 * Returns the CBR title suffix from string resources each time invoke() runs.
 */
final class TitleSuffixLoader extends kotlin.jvm.internal.Lambda<String> implements kotlin.jvm.functions.Function0<String> {
    TitleSuffixLoader(Context context) {
        super(0);
        this.context = context;
    }

    final Context context;

    @Override
    public final String invoke() {
        return context.getString(R.string.CBR_ASSET_TITLE_SUFFIX);
    }
}
