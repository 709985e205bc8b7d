/*
 * Thin EncryptedPrefs subclass exposing two strings through slots 1 and 2 of readValue and
 * writeValue; each getter reads the slot its matching setter writes. File and type go straight to
 * the superclass.
 */
package com.sollenia.quotes;

import android.content.Context;

import com.sollenia.quotes.util.EncryptedPrefs;

public final class LicenseStorage extends EncryptedPrefs {
    public LicenseStorage(Context context, String file, String type) {
        super(context, file, type);
    }

    public final String getFirstValue() {
        return readValue(1);
    }

    public final String getSecondValue() {
        return readValue(2);
    }

    public final void setFirstValue(String str) {
        writeValue(1, str);
    }

    public final void setSecondValue(String str) {
        writeValue(2, str);
    }
}
