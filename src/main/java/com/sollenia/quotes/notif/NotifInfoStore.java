package com.sollenia.quotes.notif;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollenia.quotes.util.PrefsStore;

import g.d0.d.l;
import g.d0.d.t;
import g.y.x;

import h.b.a.n;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps two id-keyed maps in the "notif_info" preferences, each stored as a JSON string under
 * "showingNotifs" or "hiddenNotifs".
 */
public final class NotifInfoStore extends PrefsStore<NotifInfoStore> {
    private final MapPrefProperty showingNotifsPref = new MapPrefProperty("showingNotifs", ShowingNotifsDefault.INSTANCE);
    private final MapPrefProperty hiddenNotifsPref = new MapPrefProperty("hiddenNotifs", HiddenNotifsDefault.INSTANCE);
    /**
     * Index 0 refers to showingNotifs and index 1 to hiddenNotifs; the getters and setters below
     * depend on this order.
     */
    static final g.h0.f_2[] properties;
    public static final MapJsonCodec codec;

    static {
        g.h0.f_2[] props = new g.h0.f_2[2];
        l showingRef = new l(NotifInfoStore.class, "showingNotifs", "getShowingNotifs()Ljava/util/Map;", 0);
        t.c(showingRef);
        props[0] = showingRef;
        l hiddenRef = new l(NotifInfoStore.class, "hiddenNotifs", "getHiddenNotifs()Ljava/util/Map;", 0);
        t.c(hiddenRef);
        props[1] = hiddenRef;
        properties = props;
        codec = new MapJsonCodec(null);
    }

    public NotifInfoStore(Context context) {
        super(context, "notif_info");
    }

    /**
     * Runs MergeNotifsAction inside edit, so the hidden map is read and rewritten within the same
     * edit call.
     */
    public final void mergeHiddenNotifs(Map<String, n> map) {
        this.edit(new MergeNotifsAction(map));
    }

    public final Map<String, n> getHiddenNotifs() {
        return (Map) this.hiddenNotifsPref.getValue(this, properties[1]);
    }

    public final Map<String, n> getShowingNotifs() {
        return (Map) this.showingNotifsPref.getValue(this, properties[0]);
    }

    public final void setHiddenNotifs(Map<String, n> map) {
        this.hiddenNotifsPref.setValue(this, properties[1], map);
    }

    public final void setShowingNotifs(Map<String, n> map) {
        this.showingNotifsPref.setValue(this, properties[0], map);
    }

    // Converts the id-keyed map to and from a JSON object string.
    public static final class MapJsonCodec {
        private MapJsonCodec() {
        }

        public MapJsonCodec(g.d0.d.g_2 marker) {
            this();
        }

        /**
         * Entries are written in the map's iteration order, and an empty map gives "{}".
         */
        public final String encode(Map<String, n> map) {
            try {
                JSONObject object = new JSONObject();
                Iterator<Map.Entry<String, n>> iterator = map.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<String, n> entry = iterator.next();
                    object.put(entry.getKey(), entry.getValue());
                }

                return object.toString();
            } catch (JSONException error) {
                // Rethrows the JSONException itself without wrapping, so callers get the original
                // type even though it is not declared.
                throw sneakyThrow(error);
            }
        }

        /**
         * Malformed JSON makes this throw. The result keeps the key order of the parsed object,
         * and "{}" gives an empty map.
         */
        public final Map<String, n> decode(String json) {
            try {
                JSONObject jsonobj = new JSONObject(json);
                g.i0.b_2 keys = g.i0.c_2.a(jsonobj.keys());
                Map result = new LinkedHashMap();
                Iterator iterator = keys.iterator();

                while (iterator.hasNext()) {
                    Object key = iterator.next();
                    result.put(key, n.g(jsonobj.getString((String) key)));
                }

                return result;
            } catch (JSONException error) {
                throw sneakyThrow(error);
            }
        }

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
        public Map<String, n> readValue(SharedPreferences preferences) {
            // An absent key falls back to x.d() without decoding. A stored but malformed string
            // throws out of the decode below.
            String serialized = preferences.getString(this.getKey(), null);
            Map<String, n> result;
            if (serialized != null) {
                Map<String, n> decoded = NotifInfoStore.codec.decode(serialized);
                if (decoded != null) {
                    result = decoded;
                    return result;
                }
            }

            result = x.d();
            return result;
        }

        public void writeMap(SharedPreferences.Editor editor, Map<String, n> map) {
            // apply() updates the in-memory values at once and writes to disk in the background,
            // with no failure reported here.
            editor.putString(this.getKey(), NotifInfoStore.codec.encode(map));
            editor.apply();
        }

        public MapPrefProperty(String key, g.d0.c.a<? extends Map<String, n>> def) {
            super(key, def, false, 4, null);
        }
    }
}
