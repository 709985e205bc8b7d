/*
 * Persists two maps from quote id to date, the showing and the hidden notifications, in a
 * preferences store named notif_info. Each map is backed by a MapPrefProperty. On write it encodes
 * the map through the shared MapJsonCodec into a JSON object string, and on read it decodes that
 * string. The getters and setters reach these properties through the matching entry of the static
 * properties array. mergeHiddenNotifs hands a MergeNotifsAction to edit, which reads the stored
 * hidden map, adds the given entries and writes the result back.
 */
package com.sollenia.quotes.notif;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollenia.quotes.util.PrefsStore;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotifInfoStore extends PrefsStore<NotifInfoStore> {
    private final MapPrefProperty showingNotifsPref = new MapPrefProperty("showingNotifs", ShowingNotifsDefault.INSTANCE);
    private final MapPrefProperty hiddenNotifsPref = new MapPrefProperty("hiddenNotifs", HiddenNotifsDefault.INSTANCE);
    /**
     * Property references in a fixed order: index 0 is showingNotifs and index 1 is hiddenNotifs.
     * The getters and setters index into this array, so the order here and the indexes there must
     * stay in step.
     */
    static final KProperty[] properties;
    public static final MapJsonCodec codec;

    static {
        KProperty[] props = new KProperty[2];
        MutablePropertyReference1Impl showingRef = new MutablePropertyReference1Impl(NotifInfoStore.class, "showingNotifs", "getShowingNotifs()Ljava/util/Map;", 0);
        Reflection.mutableProperty1(showingRef);
        props[0] = showingRef;
        MutablePropertyReference1Impl hiddenRef = new MutablePropertyReference1Impl(NotifInfoStore.class, "hiddenNotifs", "getHiddenNotifs()Ljava/util/Map;", 0);
        Reflection.mutableProperty1(hiddenRef);
        props[1] = hiddenRef;
        properties = props;
        codec = new MapJsonCodec();
    }

    public NotifInfoStore(Context context) {
        super(context, "notif_info");
    }

    /**
     * Entries in map win over stored ones with the same id, because MapsKt.plus lets the
     * right-hand map override keys; stored ids that are not in map are kept.
     */
    public final void mergeHiddenNotifs(Map<String, LocalDate> map) {
        this.edit(new MergeNotifsAction(map));
    }

    public final Map<String, LocalDate> getHiddenNotifs() {
        return (Map) this.hiddenNotifsPref.getValue(this, properties[1]);
    }

    public final Map<String, LocalDate> getShowingNotifs() {
        return (Map) this.showingNotifsPref.getValue(this, properties[0]);
    }

    public final void setHiddenNotifs(Map<String, LocalDate> map) {
        this.hiddenNotifsPref.setValue(this, properties[1], map);
    }

    public final void setShowingNotifs(Map<String, LocalDate> map) {
        this.showingNotifsPref.setValue(this, properties[0], map);
    }

    // Converts the id-keyed map to and from a JSON object string.
    public static final class MapJsonCodec {
        private MapJsonCodec() {
        }

        /**
         * Each date is put as a LocalDate object, and JSONObject writes it out as its toString
         * text, the ISO yyyy-MM-dd form that decode reads back with LocalDate.parse. An empty map
         * gives an empty JSON object.
         */
        public final String encode(Map<String, LocalDate> map) {
            try {
                JSONObject object = new JSONObject();
                Iterator<Map.Entry<String, LocalDate>> iterator = map.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<String, LocalDate> entry = iterator.next();
                    object.put(entry.getKey(), entry.getValue());
                }

                return object.toString();
            } catch (JSONException error) {
                throw sneakyThrow(error);
            }
        }

        public final Map<String, LocalDate> decode(String json) {
            try {
                JSONObject jsonobj = new JSONObject(json);
                Sequence keys = SequencesKt.asSequence(jsonobj.keys());
                // A LinkedHashMap keeps the ids in the order in which the JSON object yields its
                // keys.
                Map result = new LinkedHashMap();
                Iterator iterator = keys.iterator();

                while (iterator.hasNext()) {
                    Object key = iterator.next();
                    result.put(key, LocalDate.parse(jsonobj.getString((String) key)));
                }

                return result;
            } catch (JSONException error) {
                throw sneakyThrow(error);
            }
        }

        /**
         * Rethrows any throwable without wrapping it and without a checked-exception declaration.
         * It never returns; its RuntimeException return type only lets callers write throw in
         * front of the call.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    public static final class MapPrefProperty extends PrefsStore.Pref {
        @Override
        public void writeValue(SharedPreferences.Editor editor, Object value) {
            this.writeMap(editor, (Map) value);
        }

        @Override
        public Map<String, LocalDate> readValue(SharedPreferences preferences) {
            // An absent key falls back to an empty map without decoding. A stored but malformed string
            // throws out of the decode below.
            String serialized = preferences.getString(this.getKey(), null);
            Map<String, LocalDate> result;
            if (serialized != null) {
                Map<String, LocalDate> decoded = NotifInfoStore.codec.decode(serialized);
                if (decoded != null) {
                    result = decoded;
                    return result;
                }
            }

            result = MapsKt.emptyMap();
            return result;
        }

        /**
         * Encodes the whole map into one string under this property's key and then applies the
         * editor itself.
         */
        public void writeMap(SharedPreferences.Editor editor, Map<String, LocalDate> map) {
            editor.putString(this.getKey(), NotifInfoStore.codec.encode(map));
            editor.apply();
        }

        public MapPrefProperty(String key, Function0<? extends Map<String, LocalDate>> def) {
            super(key, def, false);
        }
    }
}
