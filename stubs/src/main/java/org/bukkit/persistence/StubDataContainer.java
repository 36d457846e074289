// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

/** The data container of items, entities and players: values by key, copied and stored as plain maps. */
public class StubDataContainer implements PersistentDataContainer {
    /**
     * Values are stored as given, with no type adapters, so get on a value of another type throws
     * ClassCastException, where Bukkit throws IllegalArgumentException.
     */
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().cast(values.get(key));
    }

    /**
     * This accepts a null value, which Bukkit rejects.
     */
    @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }

    @Override public void remove(NamespacedKey key) { values.remove(key); }

    public StubDataContainer copy() {
        StubDataContainer c = new StubDataContainer();
        c.values.putAll(values);
        return c;
    }

    /** "namespace:key" -> {type: String|Byte, value}. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, v) -> {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("type", v.getClass().getSimpleName());
            entry.put("value", v instanceof Byte b ? (Object) b.intValue() : v);
            map.put(k.toString(), entry);
        });
        return map;
    }

    /** The reverse of toMap(); IllegalArgumentException for an unknown type or key. */
    public static StubDataContainer fromMap(Map<?, ?> map) {
        StubDataContainer c = new StubDataContainer();
        map.forEach((k, v) -> {
            Map<?, ?> entry = (Map<?, ?>) v;
            NamespacedKey key = NamespacedKey.fromString(String.valueOf(k));
            Object type = entry.get("type"), value = entry.get("value");
            if (key == null) throw new IllegalArgumentException("Invalid key " + k);
            if ("String".equals(type)) c.values.put(key, String.valueOf(value));
            else if ("Byte".equals(type)) c.values.put(key, ((Number) value).byteValue());
            else throw new IllegalArgumentException("Unknown data type " + type + " of " + k);
        });
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof StubDataContainer c && c.values.equals(values); }

    @Override public int hashCode() { return values.hashCode(); }
}
