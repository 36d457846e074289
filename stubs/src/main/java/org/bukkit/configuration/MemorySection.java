// Stand-in for the Bukkit host API (not part of the plug-in): a section of a configuration tree,
// addressed by dotted paths, with Bukkit's typed getters and fall-back to the root's defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.inventory.ItemStack;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String path;

    /**
     * No check here that a root section is a Configuration, as Bukkit's constructor makes; here
     * root() fails later with a ClassCastException instead.
     */
    protected MemorySection() {
        this(null, "");
    }

    protected MemorySection(MemorySection parent, String key) {
        this.parent = parent;
        this.path = parent == null || parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    private MemoryConfiguration root() {
        MemorySection s = this;
        while (s.parent != null) s = s.parent;
        return (MemoryConfiguration) s;
    }

    /** This section's own value at a path (no defaults), or null. */
    private Object own(String p) {
        if (p.isEmpty()) return this;
        // The separator is always '.' here; Bukkit takes it from the root configuration's options.
        int i = p.indexOf('.');
        if (i < 0) return map.get(p);
        return map.get(p.substring(0, i)) instanceof MemorySection s ? s.own(p.substring(i + 1)) : null;
    }

    private Object getDefault(String p) {
        Configuration d = root().defaults;
        return d == null ? null : d.get(path.isEmpty() ? p : p.isEmpty() ? path : path + "." + p);
    }

    /** The own value when it has the type, else def (Bukkit's getX(path, def)). */
    private Object pick(String p, Class<?> type, Object def) {
        Object v = own(p);
        return type.isInstance(v) ? v : def;
    }

    /** The default value when it has the type, else zero (the def of Bukkit's getX(path)). */
    private Object dflt(String p, Class<?> type, Object zero) {
        Object d = getDefault(p);
        return type.isInstance(d) ? d : zero;
    }

    /** Own values in order, after those of the default section when the root copies defaults. */
    private Map<String, Object> values() {
        Map<String, Object> r = new LinkedHashMap<>();
        if (root().copiesDefaults() && getDefault("") instanceof ConfigurationSection d)
            for (String k : d.getKeys(false)) r.put(k, d.get(k));
        r.putAll(map);
        return r;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> r = new LinkedHashSet<>();
        values().forEach((k, v) -> {
            r.add(k);
            if (deep && v instanceof ConfigurationSection s) for (String c : s.getKeys(true)) r.add(k + "." + c);
        });
        return r;
    }

    public String getCurrentPath() {
        return path;
    }

    public Object get(String p) {
        Object v = own(p);
        return v != null ? v : getDefault(p);
    }

    public void set(String p, Object value) {
        // An empty path is stored under the empty key here; Bukkit throws IllegalArgumentException
        // for it.
        int i = p.indexOf('.');
        if (i >= 0) {
            String k = p.substring(0, i);
            if (!(map.get(k) instanceof MemorySection)) {
                if (value == null) return;
                map.put(k, new MemorySection(this, k));
            }
            ((MemorySection) map.get(k)).set(p.substring(i + 1), value);
        } else if (value == null) {
            map.remove(p);
        } else if (value instanceof Map<?, ?> m && !m.containsKey("==")) {
            MemorySection s = new MemorySection(this, p);
            map.put(p, s);
            m.forEach((k, v) -> s.set(String.valueOf(k), v));
        } else {
            map.put(p, value);
        }
    }

    public boolean contains(String p) {
        return get(p) != null;
    }

    public boolean isSet(String p) {
        return root().copiesDefaults() ? contains(p) : own(p) != null;
    }

    public String getString(String p) {
        Object d = getDefault(p);
        return getString(p, d != null ? d.toString() : null);
    }

    public String getString(String p, String def) {
        Object v = own(p);
        return v != null ? v.toString() : def;
    }

    public boolean isString(String p) {
        return get(p) instanceof String;
    }

    public int getInt(String p) {
        return getInt(p, ((Number) dflt(p, Number.class, 0)).intValue());
    }

    public int getInt(String p, int def) {
        return ((Number) pick(p, Number.class, def)).intValue();
    }

    public boolean isInt(String p) {
        return get(p) instanceof Integer;
    }

    public long getLong(String p) {
        return getLong(p, ((Number) dflt(p, Number.class, 0L)).longValue());
    }

    public long getLong(String p, long def) {
        return ((Number) pick(p, Number.class, def)).longValue();
    }

    public double getDouble(String p, double def) {
        return ((Number) pick(p, Number.class, def)).doubleValue();
    }

    public boolean getBoolean(String p) {
        return getBoolean(p, (Boolean) dflt(p, Boolean.class, false));
    }

    public boolean getBoolean(String p, boolean def) {
        return (Boolean) pick(p, Boolean.class, def);
    }

    public List<?> getList(String p) {
        return (List<?>) pick(p, List.class, dflt(p, List.class, null));
    }

    public List<String> getStringList(String p) {
        List<String> r = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) for (Object o : l)
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character)
                r.add(String.valueOf(o));
        return r;
    }

    public List<Integer> getIntegerList(String p) {
        List<Integer> r = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) for (Object o : l) {
            if (o instanceof Number n) r.add(n.intValue());
            else if (o instanceof Character c) r.add((int) c);
            else if (o instanceof String s) try { r.add(Integer.valueOf(s)); } catch (NumberFormatException e) { }
        }
        return r;
    }

    public List<Map<?, ?>> getMapList(String p) {
        List<Map<?, ?>> r = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) for (Object o : l) if (o instanceof Map<?, ?> m) r.add(m);
        return r;
    }

    public ItemStack getItemStack(String p) {
        return (ItemStack) pick(p, ItemStack.class, dflt(p, ItemStack.class, null));
    }

    public ConfigurationSection getConfigurationSection(String p) {
        Object v = own(p);
        if (v != null) return v instanceof ConfigurationSection s ? s : null;
        if (!(getDefault(p) instanceof ConfigurationSection)) return null;
        // Like Bukkit: a section only in the defaults gets an empty own section that reads through to them.
        return createSection(p);
    }

    /** A new empty section at the path, replacing what was there. */
    public ConfigurationSection createSection(String p) {
        set(p, new LinkedHashMap<>());
        return (ConfigurationSection) own(p);
    }

    public boolean isConfigurationSection(String p) {
        return get(p) instanceof ConfigurationSection;
    }
}
