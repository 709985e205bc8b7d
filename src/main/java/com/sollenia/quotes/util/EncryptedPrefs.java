/*
 * Each slot is stored under the preference key type + slot, so type "pro" and slot 1 give "pro1".
 * The stored value is Base64 of a random 12-byte IV followed by the GCM ciphertext and tag. The
 * constructor rebuilds the key from the package, ANDROID_ID and type, so after a device id change,
 * or under a different type, stored values read as null. Subclasses reach the slots through the
 * protected read and write methods.
 */
package com.sollenia.quotes.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * String slots in a SharedPreferences file, each value AES-GCM encrypted with a key derived from
 * the package, the device id and the store's type.
 */
public class EncryptedPrefs {
    private static final int IV_LENGTH = 12;

    private final SharedPreferences prefs;
    private final String type;
    private final SecretKeySpec key;

    public EncryptedPrefs(Context context, String file, String type) {
        this.prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        this.type = type;
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] seed = (context.getPackageName() + ":" + deviceId + ":" + type).getBytes(StandardCharsets.UTF_8);
            // SHA-256 yields 32 bytes, so the key is AES-256.
            this.key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(seed), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the slot's value, or null when it is empty or cannot be decrypted.
     */
    protected final String readValue(int slot) {
        String stored = prefs.getString(type + slot, null);
        if (stored == null) return null;
        try {
            // Invalid Base64 throws IllegalArgumentException, which the catch below turns into
            // null.
            ByteBuffer data = ByteBuffer.wrap(Base64.decode(stored, Base64.NO_WRAP));
            byte[] iv = new byte[IV_LENGTH];
            // Fewer than 12 decoded bytes make get throw BufferUnderflowException, which is caught
            // below.
            data.get(iv);
            byte[] encrypted = new byte[data.remaining()];
            data.get(encrypted);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            // doFinal checks the 16-byte tag, so altered data or a different key throws
            // AEADBadTagException, a GeneralSecurityException, and the method returns null.
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException | java.nio.BufferUnderflowException e) {
            return null;
        }
    }

    /**
     * Stores the value in the slot; null empties it.
     */
    protected final void writeValue(int slot, String value) {
        if (value == null) {
            prefs.edit().remove(type + slot).apply();
            return;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // GCM must not reuse an IV under the same key, so each write draws a fresh one.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // A 5-byte value stores 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
            byte[] data = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            // apply updates the in-memory prefs at once and writes the file in the background.
            prefs.edit().putString(type + slot, Base64.encodeToString(data, Base64.NO_WRAP)).apply();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
