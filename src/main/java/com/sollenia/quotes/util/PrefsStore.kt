/*
 * Base for typed settings stores over SharedPreferences, whose properties are delegates made from
 * the Pref subclasses. Each get and set locks on the store, the same monitor that the
 * @Synchronized edit holds. A set made inside an edit block goes onto that block's shared editor,
 * which is applied once when the block ends. A set made outside edit applies its own editor at
 * once. A subclass can override isEnabled to false to make prefs created with defaultWhenDisabled
 * read their default instead of the stored value.
 */
package com.sollenia.quotes.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import kotlin.reflect.KProperty

abstract class PrefsStore<T : PrefsStore<T>>(val prefs: SharedPreferences) {

    constructor(context: Context) : this(PreferenceManager.getDefaultSharedPreferences(context))
    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    constructor(context: Context, name: String) : this(context.getSharedPreferences(name, 0))

    /**
     * defaultValue is null only for the nullable kinds; a pref with defaultWhenDisabled must have
     * a default, since it is called with !!.
     */
    abstract class Pref<T>(val key: String, val defaultValue: (()-> T)?, private val defaultWhenDisabled: Boolean=false) {
        // Reads always go to prefs rather than to a pending editor, so inside edit a get returns
        // the value stored before the block began.
        operator fun getValue(thisRef: PrefsStore<*>, property: KProperty<*>): T = synchronized(thisRef) {
            if (defaultWhenDisabled && !thisRef.isEnabled) {
                defaultValue!!()
            } else {
                readValue(thisRef.prefs)
            }
        }

        operator fun setValue(thisRef: PrefsStore<*>, property: KProperty<*>, value: T) = synchronized(thisRef) {
            val editor = thisRef.editor
            if (editor != null) {
                writeValue(editor, value)
            } else {
                thisRef.prefs.edit().also {
                    writeValue(it, value)
                }.apply()
            }
        }

        abstract fun readValue(prefs: SharedPreferences): T
        abstract fun writeValue(editor: SharedPreferences.Editor, value: T)
    }

    class NullableIntPref(key: String) : Pref<Int?>(key, null) {
        /**
         * The contains check keeps a missing key, read as null, apart from a stored 0.
         */
        override fun readValue(prefs: SharedPreferences): Int? = if (prefs.contains(key)) prefs.getInt(key, 0) else null
        /**
         * Writing null removes the key, so the next read returns null.
         */
        override fun writeValue(editor: SharedPreferences.Editor, value: Int?) { if (value == null) editor.remove(key) else editor.putInt(key, value) }
    }

    class IntPref(key: String, defaultValue: ()-> Int) : Pref<Int>(key, defaultValue) {
        /**
         * The default lambda runs on every read and is used only when the key is missing.
         */
        override fun readValue(prefs: SharedPreferences): Int = prefs.getInt(key, defaultValue!!())
        override fun writeValue(editor: SharedPreferences.Editor, value: Int) { editor.putInt(key, value) }
    }

    class NullableLongPref(key: String) : Pref<Long?>(key, null) {
        override fun readValue(prefs: SharedPreferences): Long? = if (prefs.contains(key)) prefs.getLong(key, 0) else null
        override fun writeValue(editor: SharedPreferences.Editor, value: Long?) { if (value == null) editor.remove(key) else editor.putLong(key, value) }
    }

    class LongPref(key: String, defaultValue: ()-> Long) : Pref<Long>(key, defaultValue) {
        override fun readValue(prefs: SharedPreferences): Long = prefs.getLong(key, defaultValue!!())
        override fun writeValue(editor: SharedPreferences.Editor, value: Long) { editor.putLong(key, value) }
    }

    class BooleanPref(key: String, defaultWhenDisabled: Boolean=false, defaultValue: ()-> Boolean) : Pref<Boolean>(key, defaultValue, defaultWhenDisabled) {
        override fun readValue(prefs: SharedPreferences): Boolean = prefs.getBoolean(key, defaultValue!!())
        override fun writeValue(editor: SharedPreferences.Editor, value: Boolean) { editor.putBoolean(key, value) }
    }

    //############# special ###################

    class StringListPref(key: String, defaultWhenDisabled: Boolean=false, defaultValue: ()-> List<String>) : Pref<List<String>>(key, defaultValue, defaultWhenDisabled) {
        /**
         * Values are stored joined with ", "; reading splits on commas, trims each item and drops
         * blanks, e.g. "a, b,,c" gives [a, b, c]. A present but empty value gives an empty list,
         * while a missing key parses the joined default.
         */
        override fun readValue(prefs: SharedPreferences): List<String> {
            val stringValue = prefs.getString(key, if (prefs.contains(key)) "" else defaultValue!!().joinToString())!!
            val result = ArrayList<String>()
            stringValue.split(",").forEach {
                val item = it.trim()
                if (!item.isBlank()) {
                    result.add(item)
                }
            }
            return result
        }

        override fun writeValue(editor: SharedPreferences.Editor, value: List<String>) {
            editor.putString(key, value.joinToString())
        }
    }

    class IntAsStringPref(key: String, defaultWhenDisabled: Boolean, defaultValue: ()-> Int) : Pref<Int>(key, defaultValue, defaultWhenDisabled) {
        /**
         * The value is stored as text, e.g. "42" reads as 42; text that is not an integer makes
         * toInt throw NumberFormatException.
         */
        override fun readValue(prefs: SharedPreferences): Int = prefs.getString(key, defaultValue!!().toString())!!.toInt()
        override fun writeValue(editor: SharedPreferences.Editor, value: Int) {
            editor.putString(key, value.toString())
        }
    }

    /**
     * Non-null only while edit runs; Pref.setValue uses it to batch writes.
     */
    private var editor: SharedPreferences.Editor? = null

    open val isEnabled = true

    /**
     * Holding the lock for the whole block keeps other threads' gets and sets out until the single
     * apply. If block throws, apply is skipped and nothing is saved, and finally still clears
     * editor. The cast requires each subclass to pass itself as T.
     */
    @Synchronized fun edit(block: T.() -> Unit) {
        val editor = prefs.edit()
        this.editor = editor
        try {
            (this as T).block()
            editor.apply()
        } finally {
            this.editor = null
        }
    }
}
