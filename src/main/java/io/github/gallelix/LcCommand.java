/*
 * Handles the /lc command: each call is lower-cased to a subcommand, gated by permission and
 * edition, then dispatched to a private handler. The handlers validate their arguments through the
 * shared crate and number helpers before calling the plugin's crate, key, data, opening and
 * location services. Player names the server does not know are resolved asynchronously through
 * byName, so those replies can arrive after the command has returned. For remote console senders,
 * storage reads are waited on for at most three seconds; other senders get their results handed
 * back to the main thread through the scheduler. Tab completion draws on the same subcommand lists
 * and permission nodes.
 */
package io.github.gallelix;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.github.gallelix.crate.Crate;
import io.github.gallelix.data.DataStore;
import io.github.gallelix.data.OpeningLog;
import io.github.gallelix.data.PlayerData;
import io.github.gallelix.data.Statistics;
import io.github.gallelix.edition.Edition;
import io.github.gallelix.gui.PendingMenu;
import io.github.gallelix.gui.PreviewMenu;
import io.github.gallelix.util.RateLimit;
import io.github.gallelix.util.Texts;
import io.github.gallelix.visual.Locations;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** /lc command with tab-completion. */
final class LcCommand implements TabExecutor {

    /**
     * Each of these subcommands needs its own gallelix.command.<name> permission on top of
     * gallelix.use. The same list decides whether admin help is shown and which names tab
     * completion offers.
     */
    private static final List<String> ADMIN = List.of("give", "giveall", "take", "set",
            "remove", "open", "list", "reload", "logs", "stats", "additem", "create", "edit", "check",
            "import", "recover");
    /**
     * Tab completion offers these to every sender without a per-command check; in onCommand their
     * only gates are gallelix.use and the premium check.
     */
    private static final List<String> PLAYER = List.of("help", "preview", "keys", "pending",
            "massopen", "withdraw", "deposit", "top", "version");
    /**
     * Template names accepted by create, in the order shown in usage and completion; each one maps
     * to a templates/<name>.yml resource looked up through plugin.localized.
     */
    private static final List<String> TEMPLATES =
            List.of("basic", "cinematic", "roulette", "daily");
    /** Commands only available in the premium edition. */
    private static final List<String> PREMIUM_ONLY =
            List.of("edit", "withdraw", "deposit", "top");
    /** Templates only available in the premium edition. */
    private static final List<String> PREMIUM_TEMPLATES = List.of("cinematic", "roulette");

    /**
     * Every service used here comes from this instance; apart from the static lists, this class
     * holds no state of its own.
     */
    private final GalleLix plugin;

    LcCommand(GalleLix plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // With no arguments the subcommand defaults to help. Lower-casing with Locale.ROOT keeps
        // matching the same whatever the server's default locale is.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);

        // The per-command permission is checked before gallelix.use, so an admin subcommand
        // needs both; a sender holding only gallelix.command.give still fails the next check.
        if (ADMIN.contains(sub) && !sender.hasPermission("gallelix.command." + sub)) {
            plugin.messages().send(sender, "no-permission");
            return true;
        }
        if (!sender.hasPermission("gallelix.use")) {
            plugin.messages().send(sender, "no-permission");
            return true;
        }
        // Premium gating runs after both permission checks, so a sender without permission sees
        // no-permission rather than the upgrade message.
        if (PREMIUM_ONLY.contains(sub) && !Edition.premium()) {
            premiumOnly(sender);
            return true;
        }

        // Names are matched as typed: take removes keys and remove unregisters a placed crate.
        // Unknown names fall through to help, and the method always returns true, so Bukkit never
        // prints its own usage text.
        switch (sub) {
            case "help" -> help(sender);
            case "version" -> {
                plugin.messages().send(sender, LcCommand.withStore("version"),
                        Map.of("version", plugin.getPluginMeta().getVersion(),
                                "edition", Edition.name(), "store", Edition.store()));
                sendSupport(sender);
            }
            case "give" -> give(sender, args, false);
            case "giveall" -> give(sender, args, true);
            case "take" -> take(sender, args);
            case "keys" -> keys(sender, args);
            case "set" -> place(sender, args);
            case "remove" -> removeCrate(sender);
            case "open" -> open(sender, args);
            case "massopen" -> mass(sender, args);
            case "preview" -> preview(sender, args);
            case "pending" -> {
                // A sender who is not a player gets no reply here.
                if (sender instanceof Player pl) new PendingMenu(pl).open();
            }
            case "list" -> {
                // The count comes from the loaded crate map, so it reflects the last load, not the
                // files on disk.
                plugin.messages().send(sender, "list-header",
                        Map.of("amount", Integer.toString(plugin.crates().crates().size())));
                for (Crate c : plugin.crates().crates().values()) {
                    plugin.messages().send(sender, "list-entry",
                            Map.of("id", c.id, "crate", c.name,
                                    "rewards", Integer.toString(c.rewards.size()), "animation", c.animation));
                }
            }
            case "reload" -> {
                // The warnings are read only after reload returns, so the message reports the list
                // that call left behind.
                plugin.reload();
                if (plugin.warnings().isEmpty()) {
                    plugin.messages().send(sender, "reloaded");
                } else {
                    plugin.messages().send(sender, "reloaded-warnings",
                            Map.of("amount", Integer.toString(plugin.warnings().size())));
                }
            }
            case "logs" -> logs(sender, args);
            case "stats" -> statistics(sender, args);
            case "additem" -> addItem(sender, args);
            case "create" -> create(sender, args);
            case "edit" -> edit(sender, args);
            case "check" -> review(sender);
            case "import" -> importYaml(sender);
            case "withdraw" -> withdrawKeys(sender, args);      // premium-gated above
            case "deposit" -> deposit(sender, args);
            case "top" -> top(sender, args);
            case "recover" -> recover(sender, args);
            default -> help(sender);
        }
        return true;
    }

    /** Runs {@code then} with the player's uuid once resolved, or says who is unknown. */
    private void byName(CommandSender sender, String name, Consumer<UUID> then) {
        // The callback runs when the lookup future completes, which can be after onCommand has
        // returned. A null result sends unknown-player instead of calling then.
        plugin.data().findByName(name).thenAccept(id -> {
            if (id == null) {
                plugin.messages().send(sender, "unknown-player", Map.of("player", Texts.safe(name)));
            } else {
                then.accept(id);
            }
        });
    }

    /** Entry point for {@code /lc import}. */
    private void importYaml(CommandSender sender) {
        // Without a database connection the import is refused with import-not-sql.
        if (plugin.database() == null) {
            plugin.messages().send(sender, "import-not-sql");
            return;
        }
        plugin.messages().send(sender, "import-started");
        // The result array is read by position: index 0 is players, 1 is log entries, 2 is failed
        // and 3 is skipped. The report is moved onto the main thread before it is logged and sent.
        plugin.importYaml().thenAccept(r -> Bukkit.getScheduler().runTask(plugin, () -> {
            plugin.getLogger().info("YAML import: " + r[0] + " players, " + r[1] + " log entries, "
                    + r[3] + " skipped, " + r[2] + " failed.");
            plugin.messages().send(sender, "import-done", Map.of(
                    "players", Integer.toString(r[0]),
                    "logs", Integer.toString(r[1]),
                    "skipped", Integer.toString(r[3]),
                    "failed", Integer.toString(r[2])));
        }));
    }

    private void help(CommandSender sender) {
        for (String line : plugin.messages().list("help")) {
            sender.sendMessage(Texts.mm(line));
        }
        // Admin help appears when the sender holds the permission for at least one admin
        // subcommand, not all of them.
        if (ADMIN.stream().anyMatch(c -> sender.hasPermission("gallelix.command." + c))) {
            for (String line : plugin.messages().list("help-admin")) {
                sender.sendMessage(Texts.mm(line));
            }
        }
        if (!Edition.premium()) {
            plugin.messages().send(sender, withStore("help-upgrade"), Map.of("store", Edition.store()));
        }
        sendSupport(sender);
    }

    /** Sends the support link when the edition has one. */
    private void sendSupport(CommandSender sender) {
        String url = Edition.support();
        if (!url.isBlank()) plugin.messages().send(sender, "support", Map.of("support", url));
    }

    /** Uses the no-link message variant when no store link is set. */
    private static String withStore(String key) {
        // For example, with a blank store link premium-only becomes premium-only-nolink, so the
        // message file needs both variants of each such key.
        return Edition.store().isBlank() ? key + "-nolink" : key;
    }

    private void premiumOnly(CommandSender sender) {
        plugin.messages().send(sender, withStore("premium-only"), Map.of("store", Edition.store()));
    }

    // ---------------------------------------------- argument helpers

    private Crate crate(CommandSender sender, String[] args, int i) {
        // args[0] always exists here, because a call with no arguments is dispatched to help, so
        // the usage text can echo it. Null is returned both for a missing and an unknown crate;
        // the message is already sent, so callers only need to return.
        if (args.length <= i) {
            plugin.messages().send(sender, "usage",
                    Map.of("usage", "/lc " + args[0] + " <crate> ..."));
            return null;
        }
        Crate c = plugin.crates().crate(args[i]);
        if (c == null) {
            plugin.messages().send(sender, "unknown-crate", Map.of("crate", Texts.safe(args[i])));
        }
        return c;
    }

    /**
     * Returns byDefault when the argument is absent, the parsed value when it lies in 1..100000,
     * and otherwise -1 after sending invalid-number. For example, '0', '250000' and 'abc' all
     * yield -1, and callers treat any negative result as already handled.
     */
    private int number(CommandSender sender, String[] args, int i, int byDefault) {
        if (args.length <= i) return byDefault;
        try {
            int n = Integer.parseInt(args[i]);
            if (n <= 0 || n > 100000) throw new NumberFormatException();
            return n;
        } catch (NumberFormatException e) {
            plugin.messages().send(sender, "invalid-number", Map.of("value", Texts.safe(args[i])));
            return -1;
        }
    }

    // ---------------------------------------------- subcommands

    private void give(CommandSender sender, String[] args, boolean all) {
        // give takes the player at args[1] and the crate at args[2], while giveall has no player,
        // so its crate sits at args[1]. base points at the crate, with amount and mode at base+1
        // and base+2.
        int base = all ? 1 : 2;
        if (!all && args.length < 3) {
            plugin.messages().send(sender, "usage",
                    Map.of("usage", "/lc give <player> <crate> [amount] [virtual|physical]"));
            return;
        }
        Crate c = crate(sender, args, base);
        if (c == null) return;
        int n = number(sender, args, base + 1, 1);
        if (n < 0) return;

        // Any mode word starting with v selects virtual keys; any other word, or none at all,
        // means physical items.
        boolean virtual = args.length > base + 2 && args[base + 2].toLowerCase(Locale.ROOT).startsWith("v");
        // The physical cap is 36 * 16 = 576, so 577 physical keys are refused, while virtual
        // amounts pass up to the 100000 limit of number.
        if (!virtual && n > 36 * 16) {
            plugin.messages().send(sender, "physical-limit");
            return;
        }

        List<OfflinePlayer> target = new ArrayList<>();
        if (all) {
            target.addAll(Bukkit.getOnlinePlayers());
        } else {
            // Physical keys go through keys().give, which takes an online Player. An offline name
            // therefore ends here unless virtual keys were asked for.
            Player p = Bukkit.getPlayerExact(args[1]);
            if (p != null) {
                target.add(p);
            } else if (!virtual) {
                plugin.messages().send(sender, "player-offline-physical",
                        Map.of("player", Texts.safe(args[1])));
                return;
            } else {
                // A cached offline player counts only if they have joined before. Otherwise the
                // name goes through byName; that branch sends its own key-given with players 1 and
                // returns before the loop.
                OfflinePlayer op = Bukkit.getOfflinePlayerIfCached(args[1]);
                if (op != null && op.hasPlayedBefore()) {
                    target.add(op);
                } else {
                    // Not cached and not on: resolve the name before touching data.
                    byName(sender, args[1], id -> {
                        plugin.data().addKeys(id, c.id, n);
                        plugin.messages().send(sender, "key-given", Map.of(
                                "crate", c.name, "amount", Integer.toString(n), "players", "1"));
                    });
                    return;
                }
            }
        }

        Map<String, String> vars = Map.of("crate", c.name, "amount", Integer.toString(n));
        // Each target gets a virtual balance through addKeys or items through keys().give, and
        // only online players are told with key-received. The summary's players count is the size
        // of the target list, so giveall on an empty server reports 0.
        for (OfflinePlayer op : target) {
            UUID id = op.getUniqueId();
            if (virtual) {
                plugin.data().addKeys(id, c.id, n);
            } else if (op instanceof Player p) {
                plugin.keys().give(p, c, n);
            }
            if (op instanceof Player p) plugin.messages().send(p, "key-received", vars);
        }
        plugin.messages().send(sender, "key-given", Map.of("crate", c.name,
                "amount", Integer.toString(n), "players", Integer.toString(target.size())));
    }

    private void take(CommandSender sender, String[] args) {
        if (args.length < 3) {
            plugin.messages().send(sender, "usage", Map.of("usage", "/lc take <player> <crate> [amount]"));
            return;
        }
        // Both helpers run before either result is checked, so a bad crate and a bad number can
        // each send a message.
        Crate c = crate(sender, args, 2);
        int n = number(sender, args, 3, 1);
        if (c == null || n < 0) return;
        // Keys are removed by adding a negative amount: take 3 calls addKeys with -3. Only the
        // virtual balance changes here; physical key items are not touched.
        OfflinePlayer op = Bukkit.getOfflinePlayerIfCached(args[1]);
        if (op == null) {
            // Never cached: resolve the name before touching data.
            byName(sender, args[1], id -> {
                plugin.data().addKeys(id, c.id, -n);
                plugin.messages().send(sender, "key-taken", Map.of(
                        "crate", c.name, "amount", Integer.toString(n), "player", Texts.safe(args[1])));
            });
            return;
        }
        plugin.data().addKeys(op.getUniqueId(), c.id, -n);
        plugin.messages().send(sender, "key-taken", Map.of("crate", c.name,
                "amount", Integer.toString(n), "player", Texts.safe(args[1])));
    }

    private void keys(CommandSender sender, String[] args) {
        // Looking up another player needs both an argument and gallelix.keys.others. Without
        // the permission the argument is ignored and a player sees their own keys.
        if (args.length > 1 && sender.hasPermission("gallelix.keys.others")) {
            Player online = Bukkit.getPlayerExact(args[1]);
            // The online player is preferred so that their physical keys can be counted; otherwise
            // the server's offline cache is used.
            OfflinePlayer cached = online != null ? online : Bukkit.getOfflinePlayerIfCached(args[1]);
            // RCON needs the reply before the command returns.
            if (sender instanceof RemoteConsoleCommandSender) {
                keysForRcon(sender, cached, args[1]);
                return;
            }
            if (cached == null) {
                // Not cached: resolve the name before answering.
                byName(sender, args[1], id -> showKeys(sender, id, args[1]));
                return;
            }
            // The cache can hold a player without a name, in which case the name as typed is
            // shown.
            showKeys(sender, cached.getUniqueId(), cached.getName() == null ? args[1] : cached.getName());
        } else if (sender instanceof Player pl) {
            showKeys(sender, pl.getUniqueId(), pl.getName());
        } else {
            plugin.messages().send(sender, "usage", Map.of("usage", "/lc keys <player>"));
        }
    }

    /** Loads the player's data and prints their key balances. */
    private void showKeys(CommandSender sender, UUID id, String name) {
        // Printing happens in the future's completion callback, not through the scheduler.
        plugin.data().view(id).thenAccept(d -> printKeys(sender, id, name, d));
    }

    /** Prints the virtual and physical key counts per crate. */
    private void printKeys(CommandSender sender, UUID id, String name, PlayerData d) {
        // Physical keys are counted only for online players and show 0 for offline ones. The
        // virtual count comes from the PlayerData passed in.
        Player target = Bukkit.getPlayer(id);
        plugin.messages().send(sender, "keys-header", Map.of("player", Texts.safe(name)));
        for (Crate c : plugin.crates().crates().values()) {
            int physicalCount = target != null ? plugin.keys().countPhysical(target, c.id) : 0;
            plugin.messages().send(sender, "keys-entry", Map.of("crate", c.name,
                    "virtual", Integer.toString(d.keys(c.id)),
                    "physical", Integer.toString(physicalCount)));
        }
    }

    /**
     * RCON variant: waits up to three seconds for each read and reports a timeout otherwise.
     */
    private void keysForRcon(CommandSender sender, OfflinePlayer cached, String name) {
        // The name lookup and the data read each wait up to three seconds, so the calling thread
        // can be held for up to six seconds. A timeout or a failed future sends keys-timeout, and
        // an interrupt restores the flag without any reply.
        try {
            UUID id = cached != null ? cached.getUniqueId()
                    : plugin.data().findByNameDirect(name).get(3, TimeUnit.SECONDS);
            if (id == null) {
                plugin.messages().send(sender, "unknown-player", Map.of("player", Texts.safe(name)));
                return;
            }
            PlayerData d =
                    plugin.data().viewDirect(id).get(3, TimeUnit.SECONDS);
            printKeys(sender, id, cached != null && cached.getName() != null ? cached.getName() : name, d);
        } catch (TimeoutException | ExecutionException e) {
            plugin.messages().send(sender, "keys-timeout");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void place(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            plugin.messages().send(sender, "players-only");
            return;
        }
        Crate c = crate(sender, args, 1);
        if (c == null) return;
        // Only blocks within six blocks count; an air result is treated as nothing targeted.
        Block b = p.getTargetBlockExact(6);
        if (b == null || b.getType().isAir()) {
            plugin.messages().send(sender, "look-at-block");
            return;
        }
        // Snapped to the nearest of four facings, turned toward the player.
        float yaw = Math.round((p.getLocation().getYaw() + 180F) / 90F) * 90F;
        // The stored yaw is normalised into 0..359. Yaw -30 gives 150 / 90 = 1.67, which rounds to
        // 2, so 180. Yaw 170 gives 350 / 90 ≈ 3.9, which rounds to 4, so 360, stored as 0.
        plugin.locations().add(new Locations.Placed(c.id, b.getWorld().getName(),
                b.getX(), b.getY(), b.getZ(), (yaw % 360 + 360) % 360));
        plugin.messages().send(sender, "crate-placed", Map.of("crate", c.name));
    }

    private void removeCrate(CommandSender sender) {
        if (!(sender instanceof Player p)) {
            plugin.messages().send(sender, "players-only");
            return;
        }
        Block b = p.getTargetBlockExact(6);
        // A false result from locations().remove, meaning the block holds no placed crate, gets
        // the same not-a-crate reply as looking at nothing.
        if (b == null || !plugin.locations().remove(b)) {
            plugin.messages().send(sender, "not-a-crate");
            return;
        }
        plugin.messages().send(sender, "crate-removed");
    }

    private void open(CommandSender sender, String[] args) {
        Crate c = crate(sender, args, 1);
        if (c == null) return;
        // -nokey may appear anywhere in the arguments. The target is args[2] only when it does not
        // start with '-', so '/lc open vote -nokey' opens the crate for the sender.
        boolean noKey = Arrays.asList(args).contains("-nokey");
        Player p = args.length > 2 && !args[2].startsWith("-")
                ? Bukkit.getPlayerExact(args[2])
                : (sender instanceof Player pp ? pp : null);
        // A console with no named player, or a name that is not online, ends here; '-' is shown
        // when no name was given.
        if (p == null) {
            plugin.messages().send(sender, "unknown-player",
                    Map.of("player", args.length > 2 ? Texts.safe(args[2]) : "-"));
            return;
        }
        // Openings started from outside the game go through the queue.
        if (sender instanceof Player) {
            // In-game senders open the crate object directly, with a null third argument and the
            // mass flag off.
            plugin.opening().open(p, c, null, false, noKey);
        } else {
            plugin.opening().openQueued(p, c.id, noKey);
        }
    }

    /**
     * Forces recovery of an online player's opening by hand.
     */
    private void recover(CommandSender sender, String[] args) {
        Player p = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
        if (p == null) {
            plugin.messages().send(sender, args.length > 1 ? "unknown-player" : "usage",
                    args.length > 1 ? Map.of("player", Texts.safe(args[1]))
                            : Map.of("usage", "/lc recover <player>"));
            return;
        }
        // Recovery needs the player's loaded data. The boolean from forceRecover picks between
        // recover-done and recover-nothing.
        PlayerData data = plugin.data().online(p.getUniqueId());
        if (data == null) {
            plugin.messages().send(sender, "data-not-loaded");
            return;
        }
        plugin.messages().send(sender, plugin.opening().forceRecover(p, data)
                ? "recover-done" : "recover-nothing", Map.of("player", Texts.safe(p.getName())));
    }

    private void mass(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            plugin.messages().send(sender, "players-only");
            return;
        }
        Crate c = crate(sender, args, 1);
        // Unlike open, this passes true for the mass flag and never skips the key requirement.
        if (c != null) plugin.opening().open(p, c, null, true, false);
    }

    private void preview(CommandSender sender, String[] args) {
        Crate c = crate(sender, args, 1);
        if (c == null) return;
        // Previewing for someone else needs gallelix.preview.others. Without it the extra
        // argument is ignored; a player then views the crate themselves and a console gets
        // players-only.
        Player p = args.length > 2 && sender.hasPermission("gallelix.preview.others")
                ? Bukkit.getPlayerExact(args[2])
                : (sender instanceof Player pp ? pp : null);
        if (p == null) {
            plugin.messages().send(sender, "players-only");
            return;
        }
        // The crate permission is checked on the sender, not the viewer, so a permitted sender can
        // show a restricted crate to a player who lacks it.
        if (!c.permission.isEmpty() && !sender.hasPermission(c.permission)
                && !sender.hasPermission("gallelix.preview.any")) {
            plugin.messages().send(sender, "no-crate-permission", Map.of("crate", c.name));
            return;
        }
        // Rate limited per viewer under the preview key with the value 300; a refused call returns
        // with no message.
        if (!RateLimit.allow(p.getUniqueId(), "preview", 300)) return;
        new PreviewMenu(c, p, 0).open();
    }

    private void logs(CommandSender sender, String[] args) {
        // '-' skips a filter, so '/lc logs - vote' searches crate vote for every player. The crate
        // id is lower-cased but the player name is passed as typed, and at most 15 entries are
        // requested.
        String player = args.length > 1 && !args[1].equals("-") ? args[1] : null;
        String crateId = args.length > 2 && !args[2].equals("-") ? args[2].toLowerCase(Locale.ROOT) : null;
        CompletableFuture<List<OpeningLog.Entry>> searchResult =
                plugin.log().search(player, crateId, 15, true);
        // RCON needs the reply before the command returns, so wait briefly.
        if (sender instanceof RemoteConsoleCommandSender) {
            try {
                showLogs(sender, searchResult.get(3, TimeUnit.SECONDS));
            } catch (TimeoutException | ExecutionException e) {
                plugin.messages().send(sender, "log-timeout");
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        // Other senders get the list through the scheduler, so the messages go out on the main
        // thread.
        searchResult.thenAccept(list ->
                Bukkit.getScheduler().runTask(plugin, () -> showLogs(sender, list)));
    }

    private void showLogs(CommandSender sender, List<OpeningLog.Entry> list) {
        // A fresh formatter per call means no SimpleDateFormat state is shared between the threads
        // that reach this method. It formats in the JVM's default time zone.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM HH:mm");
        plugin.messages().send(sender, "logs-header", Map.of("amount", Integer.toString(list.size())));
        for (OpeningLog.Entry e : list) {
            // Reward names are joined as stored, while player and crate names go through
            // Texts.safe.
            plugin.messages().send(sender, "logs-entry", Map.of(
                    "date", df.format(new Date(e.when())),
                    "player", Texts.safe(e.name()),
                    "crate", Texts.safe(e.crate()),
                    "rewards", String.join(", ", e.rewards())));
        }
    }

    private void statistics(CommandSender sender, String[] args) {
        Crate c = crate(sender, args, 1);
        if (c == null) return;
        Statistics stats = plugin.statistics();
        // Each period is a separate statistics lookup; the reward lines below report only totals.
        plugin.messages().send(sender, "stats-header", Map.of("crate", c.name,
                "daily", Long.toString(stats.openings(c.id, Statistics.Period.DAILY)),
                "weekly", Long.toString(stats.openings(c.id, Statistics.Period.WEEKLY)),
                "monthly", Long.toString(stats.openings(c.id, Statistics.Period.MONTHLY)),
                "total", Long.toString(stats.openings(c.id, Statistics.Period.TOTAL))));
        // Iterates the crate's current rewards, so a reward dropped from the config is not listed
        // even if openings counted it.
        for (String reward : c.rewards.keySet()) {
            plugin.messages().send(sender, "stats-entry", Map.of("reward", reward,
                    "total", Long.toString(stats.rewards(c.id, reward, Statistics.Period.TOTAL))));
        }
    }

    /** Adds the item in hand to a crate as a new reward. */
    private void addItem(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            plugin.messages().send(sender, "players-only");
            return;
        }
        Crate c = crate(sender, args, 1);
        if (c == null) return;
        if (args.length < 3) {
            plugin.messages().send(sender, "usage",
                    Map.of("usage", "/lc additem <crate> <reward-id> [weight] [rarity]"));
            return;
        }
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.isEmpty()) {
            plugin.messages().send(sender, "hold-item");
            return;
        }
        double weight;
        try {
            // Weight defaults to 10. An unparsable weight becomes -1 so that it fails the same
            // check as a negative one.
            weight = args.length > 3 ? Double.parseDouble(args[3]) : 10D;
        } catch (NumberFormatException e) {
            weight = -1;
        }
        // NaN slips past a `< 0` test, so finiteness is checked too.
        if (!Double.isFinite(weight) || weight < 0 || !args[2].matches("[A-Za-z0-9_-]{1,40}")) {
            plugin.messages().send(sender, "usage",
                    Map.of("usage", "/lc additem <crate> <reward-id> [weight] [rarity]"));
            return;
        }
        // The crate's YAML is loaded fresh from disk rather than rebuilt from the loaded Crate, so
        // edits made to the file since the last load are kept when it is saved.
        File file = new File(plugin.getDataFolder(), "crates/" + c.file);
        // A crate file that fails to load is left untouched rather than overwritten.
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            plugin.messages().send(sender, "io-error",
                    Map.of("error", Texts.safe(String.valueOf(e.getMessage()))));
            return;
        }
        // The id check above allows only letters, digits, _ and -, so the id is a single path
        // segment under rewards and cannot nest deeper with a dot.
        String path = "rewards." + args[2];
        // An existing reward with the same id is never overwritten.
        if (yaml.contains(path)) {
            plugin.messages().send(sender, "reward-exists", Map.of("reward", Texts.safe(args[2])));
            return;
        }
        yaml.set(path + ".weight", weight);
        // Rarity is stored as typed, defaulting to common, and is not checked against any list
        // here.
        yaml.set(path + ".rarity", args.length > 4 ? args[4] : "common");
        yaml.set(path + ".display.serialized", hand.clone());   // stores exactly this item
        yaml.set(path + ".give-display", true);                 // the display item is the reward
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.messages().send(sender, "io-error", Map.of("error", Texts.safe(String.valueOf(e.getMessage()))));
            return;
        }
        // Reloading the crates makes the new reward live. A failed save returns before this, so
        // the loaded crates stay as they were.
        plugin.reloadCrates();
        plugin.messages().send(sender, "item-added", Map.of("crate", c.name, "reward", args[2]));
    }

    /** {@code /lc check} — the same broken-config warnings reload prints, on demand. */
    private void review(CommandSender sender) {
        // Reads the warnings kept from the last load rather than re-reading the files.
        List<String> warnings = plugin.warnings();
        if (warnings.isEmpty()) {
            plugin.messages().send(sender, "check-ok",
                    Map.of("crates", Integer.toString(plugin.crates().crates().size())));
            return;
        }
        plugin.messages().send(sender, "check-header", Map.of("amount", Integer.toString(warnings.size())));
        for (String line : warnings) {
            // Warnings may contain tag-like text; escape it so it is shown as written.
            plugin.messages().send(sender, "check-entry", Map.of("text",
                    MiniMessage.miniMessage().escapeTags(line)));
        }
    }

    /** {@code /lc create <id> [template]} — adds a new crate from the bundled starters. */
    private void create(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.messages().send(sender, "usage", Map.of("usage", "/lc create <id> [" + String.join("|", TEMPLATES) + "]"));
            return;
        }
        // The id is lower-cased before the 1 to 32 character check, so 'Vote' becomes 'vote' and
        // passes.
        String id = args[1].toLowerCase(Locale.ROOT);
        if (!id.matches("[a-z0-9_-]{1,32}")) {
            plugin.messages().send(sender, "create-bad-id");
            return;
        }
        String template = (args.length > 2 ? args[2] : "basic").toLowerCase(Locale.ROOT);
        if (!TEMPLATES.contains(template)) {
            plugin.messages().send(sender, "create-unknown-template", Map.of("templates", String.join(", ", TEMPLATES)));
            return;
        }
        // Premium templates are refused in the free edition even though they are listed and
        // completed.
        if (PREMIUM_TEMPLATES.contains(template) && !Edition.premium()) {
            premiumOnly(sender);
            return;
        }

        File file = new File(plugin.getDataFolder(), "crates/" + id + ".yml");
        // Refuses when a file with that name exists or a loaded crate already uses the id, since a
        // crate's file name and its id can differ.
        if (file.exists() || plugin.crates().crate(id) != null) {
            plugin.messages().send(sender, "create-exists", Map.of("id", id));
            return;
        }
        // Display name example: the id 'vote_key-2' becomes 'Vote key 2', with the first letter
        // upper-cased and underscores and hyphens turned into spaces.
        String name = Character.toUpperCase(id.charAt(0)) + id.substring(1).replace('_', ' ').replace('-', ' ');
        // The template is read from the plugin jar through a localized path. A null stream for a
        // missing entry is turned into an IOException so that one catch reports every failure.
        try (InputStream in = plugin.getResource(plugin.localized("templates/" + template + ".yml"))) {
            if (in == null) throw new IOException("template missing from the jar");
            // Only the {id} and {Name} placeholders are replaced, and the text is written back as
            // UTF-8.
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("{id}", id).replace("{Name}", name);
            // Creates the crates folder when it is missing. The result is not checked, so a
            // failure shows up as an IOException from writeString.
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.messages().send(sender, "create-failed", Map.of("error", Texts.safe(String.valueOf(e.getMessage()))));
            return;
        }
        plugin.reloadCrates();
        // The free edition gets a separate done message key.
        plugin.messages().send(sender, Edition.premium() ? "create-done" : "create-done-free",
                Map.of("id", id, "template", template));
    }

    /** {@code /lc edit <crate>} — opens the in-game crate editor. */
    private void edit(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            plugin.messages().send(sender, "players-only");
            return;
        }
        Crate c = crate(sender, args, 1);
        if (c == null) return;
        // The editor comes from the edition's feature set; onCommand has already limited this
        // subcommand to premium.
        Edition.features().openEditor(plugin, p, c);
    }

    // ------------------------------------------------ withdraw / deposit / top

    /** {@code /lc withdraw <crate> [amount]} — keys to physical items (premium). */
    private void withdrawKeys(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            plugin.messages().send(sender, "players-only");
            return;
        }
        // Needs gallelix.withdraw in addition to gallelix.use and the premium gate.
        if (!p.hasPermission("gallelix.withdraw")) {
            plugin.messages().send(sender, "no-permission");
            return;
        }
        Crate c = crate(sender, args, 1);
        int n = number(sender, args, 2, 1);
        // Data is fetched only once the crate has resolved. The crate and number messages may
        // already have been sent before the return below.
        PlayerData data = c == null ? null : plugin.data().online(p.getUniqueId());
        if (c == null || n < 0) return;
        if (data == null) {
            plugin.messages().send(sender, "data-not-loaded");
            return;
        }
        Map<String, String> vars = Map.of("crate", c.name, "amount", Integer.toString(n));
        // Compares only the virtual balance: with 5 keys, withdrawing 6 is refused with
        // withdraw-not-enough.
        if (data.keys(c.id) < n) {
            plugin.messages().send(sender, "withdraw-not-enough", vars);
            return;
        }
        // Never strands virtual keys: only converts what physically fits.
        if (plugin.keys().fits(p, c) < n) {
            plugin.messages().send(sender, "withdraw-no-space", vars);
            return;
        }
        // opening().withdrawKeys does the conversion; on a false result nothing further is sent
        // from here.
        if (plugin.opening().withdrawKeys(p, data, c, n)) {
            plugin.messages().send(sender, "withdraw-done", vars);
        }
    }

    /** {@code /lc deposit [crate]} — carried physical keys back into virtual balance (premium). */
    private void deposit(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            plugin.messages().send(sender, "players-only");
            return;
        }
        if (!p.hasPermission("gallelix.deposit")) {
            plugin.messages().send(sender, "no-permission");
            return;
        }
        PlayerData data = plugin.data().online(p.getUniqueId());
        if (data == null) {
            plugin.messages().send(sender, "data-not-loaded");
            return;
        }
        // With a crate argument only that crate is deposited; otherwise every loaded crate is
        // tried in turn.
        List<Crate> crates = new ArrayList<>();
        if (args.length > 1) {
            Crate c = crate(sender, args, 1);
            if (c == null) return;
            crates.add(c);
        } else {
            crates.addAll(plugin.crates().crates().values());
        }
        boolean some = false;
        for (Crate c : crates) {
            // A negative result ends the whole command, skipping later crates and the deposit-none
            // message. A result of 0 moves on to the next crate.
            int removed = plugin.opening().depositKeys(p, data, c);
            if (removed < 0) return;            // deposit failed: stop here
            if (removed == 0) continue;
            some = true;
            plugin.messages().send(sender, "deposit-done",
                    Map.of("crate", c.name, "amount", Integer.toString(removed)));
        }
        if (!some) plugin.messages().send(sender, "deposit-none");
    }

    /**
     * {@code /lc top <crate>} (premium) — ranking read from storage.
     */
    private void top(CommandSender sender, String[] args) {
        Crate c = crate(sender, args, 1);
        if (c == null) return;
        // Uses the same crate permission rule as preview, including the gallelix.preview.any
        // override.
        if (!c.permission.isEmpty() && !sender.hasPermission(c.permission)
                && !sender.hasPermission("gallelix.preview.any")) {
            plugin.messages().send(sender, "no-crate-permission", Map.of("crate", c.name));
            return;
        }
        // Only players are rate limited, under the top key with the value 1000; console senders
        // are not.
        if (sender instanceof Player pl && !RateLimit.allow(pl.getUniqueId(), "top", 1000)) return;
        // Requests the top 10 entries for this crate.
        CompletableFuture<List<DataStore.Rank>> ranking = plugin.data().top(c.id, 10);
        if (sender instanceof RemoteConsoleCommandSender) {
            try {
                showTop(sender, c, ranking.get(3, TimeUnit.SECONDS));
            } catch (TimeoutException | ExecutionException e) {
                plugin.messages().send(sender, "ranking-timeout");
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        ranking.thenAccept(list -> {
            // The plugin may be disabled while the query runs, and Bukkit's scheduler rejects
            // tasks from a disabled plugin, so the reply is dropped in that case.
            if (plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin, () -> showTop(sender, c, list));
        });
    }

    private void showTop(CommandSender sender, Crate c, List<DataStore.Rank> list) {
        if (list.isEmpty()) {
            plugin.messages().send(sender, "top-empty", Map.of("crate", c.name));
            return;
        }
        plugin.messages().send(sender, "top-header", Map.of("crate", c.name));
        // Positions count from 1 in the order storage returned the ranks.
        int pos = 1;
        for (DataStore.Rank r : list) {
            // Name order: the online name, then the stored name, then the server's profile cache,
            // and finally the first 8 characters of the UUID.
            Player online = Bukkit.getPlayer(r.player());
            String name = online != null ? online.getName() : r.name();
            if (name == null) {
                // Cache-only profile lookup, so this thread never waits on a web request.
                PlayerProfile profile = Bukkit.createProfile(r.player());
                profile.completeFromCache();
                name = profile.getName();
            }
            plugin.messages().send(sender, "top-entry", Map.of(
                    "pos", Integer.toString(pos++),
                    "player", Texts.safe(name != null ? name : r.player().toString().substring(0, 8)),
                    "opens", Integer.toString(r.openings())));
        }
    }

    // ---------------------------------------------- completion

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        List<String> result = new ArrayList<>();
        // First argument: player subcommands are offered to everyone, admin ones only with their
        // permission.
        if (args.length == 1) {
            result.addAll(PLAYER);
            ADMIN.stream().filter(c -> sender.hasPermission("gallelix.command." + c)).forEach(result::add);
        } else {
            String sub = args[0].toLowerCase(Locale.ROOT);
            boolean withPlayer = sub.equals("give") || sub.equals("take") || sub.equals("recover");
            // cratePos is the args length at which the crate is being typed: 3 for give and take,
            // where the player comes first, 2 for the rest, and -1 for recover, which takes no
            // crate. For example, '/lc give Steve vo' has length 3 and completes crate ids.
            int cratePos = sub.equals("recover") ? -1 : withPlayer ? 3 : 2;
            if (withPlayer && args.length == 2) {
                if (sender.hasPermission("gallelix.command." + sub)) {
                    // Player names are offered only with the subcommand's permission, and player
                    // senders do not see players hidden from them.
                    Bukkit.getOnlinePlayers().stream()
                            .filter(p -> !(sender instanceof Player self) || self.canSee(p))
                            .forEach(p -> result.add(p.getName()));
                }
            } else if (sub.equals("create")) {
                if (args.length == 3) result.addAll(TEMPLATES);
            } else if (args.length == cratePos && !sub.equals("keys") && !sub.equals("pending")
                    && !sub.equals("logs") && !sub.equals("check")) {
                // Reached only for subcommands other than keys, pending, logs and check. Crates
                // are listed when the sender passes the crate permission, or holds
                // gallelix.preview.any, which lists them all.
                boolean admin = sender.hasPermission("gallelix.preview.any");
                plugin.crates().crates().values().stream()
                        .filter(c -> admin || c.permission.isEmpty() || sender.hasPermission(c.permission))
                        .forEach(c -> result.add(c.id));
            } else if ((sub.equals("give") && args.length == 5) || (sub.equals("giveall") && args.length == 4)) {
                result.addAll(List.of("physical", "virtual"));
            }
        }
        // Filters case-insensitively by the word being typed; an empty last word keeps every
        // suggestion.
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        result.removeIf(x -> !x.toLowerCase(Locale.ROOT).startsWith(last));
        return result;
    }
}
