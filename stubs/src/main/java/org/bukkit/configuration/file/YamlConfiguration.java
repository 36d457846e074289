// Stand-in for the Bukkit host API (not part of the plug-in): a configuration in YAML, on snakeyaml.
// Item stacks are written as maps tagged "==: org.bukkit.inventory.ItemStack" and rebuilt on load.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private static final String TAG = "==", ITEM = "org.bukkit.inventory.ItemStack";
    private static final Logger LOG = Logger.getLogger(YamlConfiguration.class.getName());

    public YamlConfiguration() {
    }

    private static Yaml yaml() {
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setIndent(2);
        LoaderOptions l = new LoaderOptions();
        l.setCodePointLimit(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(l), new Representer(d), d, l);
    }

    @Override
    public String saveToString() {
        String text = yaml().dump(plain(this));
        if (text.equals("{}\n")) text = "";
        String header = options().header;
        if (header == null) return text;
        StringBuilder b = new StringBuilder();
        for (String line : header.split("\n")) b.append("# ").append(line).append('\n');
        return b.append('\n').append(text).toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            // Comments in the text are dropped here and the header option keeps its old value,
            // whereas Bukkit's loader reads the file's leading comments into the header on load.
            root = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage());
        }
        if (root != null && !(root instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        if (root != null) ((Map<?, ?>) root).forEach((k, v) -> set(String.valueOf(k), loaded(v)));
    }

    /** A value as snakeyaml gave it, with tagged maps turned into item stacks where they rebuild. */
    private static Object loaded(Object o) {
        if (o instanceof List<?> l) {
            List<Object> r = new ArrayList<>();
            for (Object e : l) r.add(loaded(e));
            return r;
        }
        if (!(o instanceof Map<?, ?> m)) return o;
        Map<Object, Object> r = new LinkedHashMap<>();
        m.forEach((k, v) -> r.put(k, loaded(v)));
        // Only the item-stack tag is rebuilt here, and a stack whose deserialize throws stays a
        // plain map; Bukkit rebuilds any registered class the tag names and fails the whole load
        // with an InvalidConfigurationException when a tagged map cannot be deserialized.
        if (!ITEM.equals(r.get(TAG))) return r;
        Map<String, Object> fields = new LinkedHashMap<>();
        r.forEach((k, v) -> { if (!TAG.equals(k)) fields.put(String.valueOf(k), v); });
        try {
            return ItemStack.deserialize(fields);
        } catch (RuntimeException e) {
            return r;
        }
    }

    /** A value as plain YAML data: sections and item stacks become maps. */
    private static Object plain(Object o) {
        Map<Object, Object> r = new LinkedHashMap<>();
        if (o instanceof ConfigurationSection s) {
            for (String k : s.getKeys(false)) r.put(k, plain(s.get(k)));
        } else if (o instanceof ItemStack i) {
            r.put(TAG, ITEM);
            i.serialize().forEach((k, v) -> r.put(k, plain(v)));
        } else if (o instanceof Map<?, ?> m) {
            m.forEach((k, v) -> r.put(k, plain(v)));
        } else if (o instanceof List<?> l) {
            List<Object> list = new ArrayList<>();
            for (Object e : l) list.add(plain(e));
            return list;
        } else {
            return o;
        }
        return r;
    }

    /** The file's configuration; empty (with a logged error for a broken file) if it cannot be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(file);
        } catch (FileNotFoundException e) {
            // Like Bukkit: a missing file is simply empty.
        } catch (IOException | InvalidConfigurationException e) {
            LOG.log(Level.SEVERE, "Cannot load " + file + ": " + e.getMessage());
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            LOG.log(Level.SEVERE, "Cannot load configuration from stream: " + e.getMessage());
        }
        return c;
    }
}
