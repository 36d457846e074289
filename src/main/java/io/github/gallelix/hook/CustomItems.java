/*
 * Turns a provider:id reference into an ItemStack from one of five item plugins and reports the
 * outcome as a Result whose Status says why no item came back. resolve parses and normalises the
 * reference, maps provider aliases to a plugin name and checks that the plugin is enabled. It then
 * dispatches to a per-plugin method that walks that plugin's API through Reflect. Every lookup
 * failure, whether thrown or returned as null or air, becomes a Result rather than an exception.
 */
package io.github.gallelix.hook;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

/**
 * Builds reward items from other plugins: {@code mythicmobs:<id>} (also as {@code crucible:<id>}),
 * {@code itemsadder:<id>}, {@code nexo:<id>}, {@code oraxen:<id>} and
 * {@code mmoitems:<type>:<id>}. Everything is resolved reflectively so the plugin still
 * loads and runs when none of these are installed.
 */
public final class CustomItems {

    private CustomItems() { }

    /** Outcome of resolving a reference. */
    public enum Status { OK, UNKNOWN_PROVIDER, PLUGIN_MISSING, NOT_FOUND, ERROR }

    /**
     * item is non-null only with Status.OK; detail is empty on success and a readable reason
     * otherwise.
     */
    public record Result(Status status, ItemStack item, String detail) { }

    /**
     * These are the names shown in error messages; resolve also accepts the aliases mythic,
     * mythiccrucible, ia and mmo.
     */
    public static final List<String> PROVIDERS =
            List.of("mythicmobs", "crucible", "itemsadder", "nexo", "oraxen", "mmoitems");

    public static Result resolve(String reference) {
        if (reference == null || !reference.contains(":")) {
            return new Result(Status.UNKNOWN_PROVIDER, null,
                    "use <plugin>:<id>, plugins: " + String.join(", ", PROVIDERS));
        }
        int i = reference.indexOf(':');
        // Only the first colon splits, so the id may hold further colons. The provider is trimmed
        // and lower-cased, while the id keeps its case: " IA : ruby" gives provider ia and id
        // ruby.
        String provider = reference.substring(0, i).toLowerCase(Locale.ROOT).trim();
        String id = reference.substring(i + 1).trim();
        String plugin = switch (provider) {
            case "mythicmobs", "mythic", "crucible", "mythiccrucible" -> "MythicMobs";
            case "itemsadder", "ia" -> "ItemsAdder";
            case "nexo" -> "Nexo";
            case "oraxen" -> "Oraxen";
            case "mmoitems", "mmo" -> "MMOItems";
            default -> null;
        };
        if (plugin == null) {
            return new Result(Status.UNKNOWN_PROVIDER, null,
                    "unknown plugin «" + provider + "»; supported: " + String.join(", ", PROVIDERS));
        }
        // Checks run in this order: unknown provider, empty id, plugin not enabled, then the API
        // call.
        if (id.isEmpty()) {
            return new Result(Status.NOT_FOUND, null, "empty item id");
        }
        if (!Bukkit.getPluginManager().isPluginEnabled(plugin)) {
            return new Result(Status.PLUGIN_MISSING, null, plugin + " is not installed or not enabled");
        }
        try {
            ItemStack item = switch (plugin) {
                case "MythicMobs" -> mythic(id);
                case "ItemsAdder" -> itemsAdder(id);
                case "Nexo" -> nexo(id);
                case "Oraxen" -> oraxen(id);
                // MMOItems is the only plugin name left at this point.
                default -> mmoItems(id);
            };
            // Null and air both count as no such item.
            if (item == null || item.getType().isAir()) {
                return new Result(Status.NOT_FOUND, null, plugin + " has no item «" + id + "» (yet)");
            }
            // The Result holds a clone, so callers may change the item freely.
            return new Result(Status.OK, item.clone(), "");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // An InvocationTargetException is unwrapped so the message shows the provider's own
            // exception.
            Throwable c = e instanceof InvocationTargetException ite && ite.getCause() != null
                    ? ite.getCause() : e;
            return new Result(Status.ERROR, null, plugin + " API error: " + c);
        }
    }

    private static ItemStack mythic(String id) throws ReflectiveOperationException {
        Class<?> api = Reflect.find("io.lumine.mythic.bukkit.MythicBukkit");
        if (api == null) {
            throw new ClassNotFoundException("io.lumine.mythic.bukkit.MythicBukkit (MythicMobs 5+ is required)");
        }
        Object inst = Reflect.call(api, "inst");
        Object manager = Reflect.call(inst, "getItemManager");
        Object item = Reflect.call(manager, "getItemStack", id);
        // Any result that is not an ItemStack is treated as not found.
        return item instanceof ItemStack it ? it : null;
    }

    private static ItemStack itemsAdder(String id) throws ReflectiveOperationException {
        Class<?> custom = Reflect.find("dev.lone.itemsadder.api.CustomStack");
        if (custom == null) throw new ClassNotFoundException("dev.lone.itemsadder.api.CustomStack");
        Object stack = Reflect.call(custom, "getInstance", id);
        // A null from getInstance means the id is unknown.
        return stack == null ? null : (ItemStack) Reflect.call(stack, "getItemStack");
    }

    private static ItemStack nexo(String id) throws ReflectiveOperationException {
        Class<?> items = Reflect.find("com.nexomc.nexo.api.NexoItems");
        if (items == null) throw new ClassNotFoundException("com.nexomc.nexo.api.NexoItems");
        Object builder = Reflect.call(items, "itemFromId", id);
        return builder == null ? null : (ItemStack) Reflect.call(builder, "build");
    }

    private static ItemStack oraxen(String id) throws ReflectiveOperationException {
        Class<?> items = Reflect.find("io.th0rgal.oraxen.api.OraxenItems");
        if (items == null) throw new ClassNotFoundException("io.th0rgal.oraxen.api.OraxenItems");
        Object builder = Reflect.call(items, "getItemById", id);
        // The lookup may return an Optional, which is unwrapped before building.
        if (builder instanceof Optional<?> o) builder = o.orElse(null);
        return builder == null ? null : (ItemStack) Reflect.call(builder, "build");
    }

    private static ItemStack mmoItems(String id) throws ReflectiveOperationException {
        int i = id.indexOf(':');
        // This is a RuntimeException, so resolve reports it as ERROR rather than NOT_FOUND.
        if (i < 0) throw new IllegalArgumentException("MMOItems needs mmoitems:<TYPE>:<ID>");
        Class<?> main = Reflect.find("net.Indyuce.mmoitems.MMOItems");
        if (main == null) throw new ClassNotFoundException("net.Indyuce.mmoitems.MMOItems");
        // Reads the public static plugin field to get the instance.
        Object plugin = main.getField("plugin").get(null);
        Object item = Reflect.call(plugin, "getItem",
                id.substring(0, i).toUpperCase(Locale.ROOT), id.substring(i + 1).toUpperCase(Locale.ROOT));
        return item instanceof ItemStack it ? it : null;
    }
}
