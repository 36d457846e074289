/*
 * Runs a player's crate opening from the admission checks through the roll, the charge, a durable
 * record and the delivery, and also moves stored rewards into the inventory and keys between the
 * virtual balance and physical keys. Every multi-step action follows one order: take what is owed,
 * write a record into PlayerData and commit it with saveNow, change the inventory and set a mark
 * through Marks, then clear the record. After a crash, recover reads that record together with the
 * "c:" mark (physical keys taken) and the "d:" mark (items reached the player file), so it
 * finishes without charging or delivering twice. A per-player queue replays opens as commands, one
 * at a time, through the scheduler. On shared storage each record carries a server id, and every
 * other server refuses to touch it.
 */
package io.github.gallelix.opening;

import io.github.gallelix.GalleLix;
import io.github.gallelix.crate.Crate;
import io.github.gallelix.crate.Reward;
import io.github.gallelix.data.PlayerData;
import io.github.gallelix.visual.Locations;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The complete lifecycle of an opening: eligibility checks, the roll, the charge,
 * pending items and delivery, and crash recovery. Every step that can fail midway is
 * made safe by a {@link PlayerData.InProgress} record written to storage before the
 * delivery, plus a mark on the player. What started cannot be finished twice, and what
 * was finished is never reversed.
 */
public final class Opening {

    /**
     * The plugin gives access to data, keys, crates, engine, messages, settings and statistics,
     * which all the steps below use.
     */
    private final GalleLix plugin;
    /**
     * One mark store serves opens, deliveries, claims, transfers and recover; a mark holds a
     * step's id, and recover trusts the marks about what already happened.
     */
    private final Marks marks;

    public Opening(GalleLix plugin) {
        this.plugin = plugin;
        this.marks = new Marks(plugin);
    }

    public Marks marks() {
        return marks;
    }

    /**
     * The keys a player could use to open now: virtual balance plus the physical keys
     * on the person.
     */
    public int availableKeysOf(Player p, PlayerData d, Crate crate) {
        // Missing data counts as zero virtual keys. For example, 2 virtual keys plus 3 physical
        // keys in the inventory give 5.
        return (d != null ? d.keys(crate.id) : 0) + plugin.keys().countPhysical(p, crate.id);
    }

    /**
     * Opens a crate with the normal rate limit.
     *
     * @param placed the physical crate when this open comes from the world, else null
     */
    public boolean open(Player p, Crate crate, Locations.Placed placed, boolean mass, boolean free) {
        // Delegates with forced set to false, so the per-player rate limit applies.
        return open(p, crate, placed, mass, free, false);
    }

    /**
     * Queues an open of a crate, run once nothing else is in progress for the player.
     * Queued opens run one at a time.
     */
    public void openQueued(Player p, String crateId, boolean free) {
        // The deque is created on first use. Only the add that brings it to size 1 starts a drain,
        // so three quick calls give one chain, not three.
        var q = queued.computeIfAbsent(p.getUniqueId(), k -> new java.util.ArrayDeque<>());
        q.add(new Queued(crateId, free, p.getName()));
        if (q.size() == 1) drainLater(p.getUniqueId(), 1);
    }

    /**
     * Maps a player's UUID to the opens still waiting for them. drain and saveQueued remove an
     * entry once its deque is empty or has been moved to storage.
     */
    private final java.util.Map<java.util.UUID, java.util.ArrayDeque<Queued>> queued = new java.util.HashMap<>();

    /**
     * Holds the player's name as well as the crate id, so the replay command can still be built
     * when the player is offline.
     */
    private record Queued(String crate, boolean free, String name) {
        /** Replays this open as an ordinary command, so everything goes through the full open path. */
        String command() {
            // The name goes through Texts.commandName. A free open appends " -nokey", so crate
            // vote queued as free ends in "lc open vote <name> -nokey".
            return "lc open " + crate + " " + io.github.gallelix.util.Texts.commandName(name) + (free ? " -nokey" : "");
        }
    }

    /**
     * The delay is in server ticks. Once the plugin is disabled nothing is scheduled, and the
     * entries stay in the map for saveAllQueued to store.
     */
    private void drainLater(java.util.UUID id, long delay) {
        // The chain is re-armed from the drain itself: anything that refuses the open
        // reschedules itself rather than silently dropping the queue.
        if (plugin.isEnabled()) org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> drain(id), delay);
    }

    /**
     * One step of the chain: it either waits, stores the queue, or runs exactly one open and then
     * re-arms.
     */
    private void drain(java.util.UUID id) {
        var q = queued.get(id);
        // Dropping the empty deque lets a later openQueued see size 1 and start a fresh chain.
        if (q == null || q.isEmpty()) {
            queued.remove(id);
            return;
        }
        // An offline player cannot open. The whole queue moves into stored pendingCommands and
        // this chain ends.
        var p = org.bukkit.Bukkit.getPlayer(id);
        if (p == null) {
            saveQueued(id);   // quit during the wait: survives the restart
            return;
        }
        // Data that is not loaded yet counts as busy below, so the open waits instead of failing
        // with "data-not-loaded".
        var d = plugin.data().online(id);
        // Wait out anything that owes the player: their own opening, their pick in the
        // menu, a record that recovery has not dealt with yet.
        if (d == null || plugin.engine().busy(p) || d.inProgress != null
                || io.github.gallelix.gui.MenuReroll.pending(id)) {
            // Retries every 10 ticks until the animation, the reroll menu and any leftover record
            // are gone.
            drainLater(id, 10);
            return;
        }
        // The entry leaves the queue before the open runs, so it is not tried again whatever the
        // open returns; the rest of the queue continues.
        var next = q.poll();
        var crate = plugin.crates().crate(next.crate());
        // forced is true, so the queued open skips the rate limit. A crate id that no longer
        // resolves is skipped.
        if (crate != null) open(p, crate, null, false, next.free(), true);
        if (q.isEmpty()) queued.remove(id);
        else drainLater(id, 10); // the next one waits for this one to finish
    }

    /** Writes the whole queue into the record: the player's next login runs the rest. */
    public void saveQueued(java.util.UUID id) {
        // Removing the deque first means a drain that is already scheduled finds nothing and
        // stops.
        var q = queued.remove(id);
        if (q == null || q.isEmpty()) return;
        // Each entry becomes its replay command, and the order of the queue is kept.
        java.util.List<String> cmds = q.stream().map(Queued::command).toList();
        var d = plugin.data().online(id);
        // Loaded data is changed in place and saved. Otherwise the stored record is updated
        // through modify.
        if (d != null) {
            d.pendingCommands.addAll(cmds);
            d.markDirty();
            plugin.data().save(d);
        } else {
            plugin.data().modify(id, dd -> dd.pendingCommands.addAll(cmds));
        }
    }

    /** Puts every queued open into the stored records, so it survives a restart. */
    public void saveAllQueued() {
        // Iterates over a copy of the keys because saveQueued removes entries from the map.
        for (java.util.UUID id : new java.util.ArrayList<>(queued.keySet())) saveQueued(id);
    }

    /**
     * Returns true once an animated opening has started or a mass open was delivered. Every
     * refusal returns false, and all of them happen before anything is charged; the rate limit
     * refuses without a message.
     */
    public boolean open(Player p, Crate crate, Locations.Placed placed, boolean mass, boolean free, boolean forced) {
        PlayerData d = plugin.data().online(p.getUniqueId());
        // Nothing can be charged or recorded without loaded data.
        if (d == null) { plugin.messages().send(p, "data-not-loaded"); return false; }
        var v = java.util.Map.of("crate", crate.name);
        // Per player, calls closer than 300 ms (1500 ms for mass opens) are refused. Forced opens
        // from the queue skip this.
        if (!forced && !io.github.gallelix.util.RateLimit.allow(p.getUniqueId(), "open", mass ? 1500 : 300)) return false;
        // An unfinished record owned by another server blocks this one.
        if (foreignRecord(p, d)) return false;

        // Too many unclaimed rewards are already waiting.
        if (d.pending.size() >= MAX_PENDING) { plugin.messages().send(p, "inventory-full", v); return false; }
        // A record that no animation or reroll menu is working on is left over from an earlier
        // run, and recover finishes it before this open is considered.
        if (d.inProgress != null && !plugin.engine().busy(p) && !io.github.gallelix.gui.MenuReroll.pending(p.getUniqueId()))
            // Unfinished opening that nothing runs any more — recovery finishes it without a second charge.
            recover(p, d);
        // If recovery could not clear the record, or something is still running, a second opening
        // would overwrite the record, so this one is refused.
        if (plugin.engine().busy(p) || d.inProgress != null) {
            plugin.messages().send(p, "already-opening", v);
            return false;
        }

        // All admission checks and the rolls run before the charge: a refused open must
        // never eat a key.
        if (!crate.permission.isEmpty() && !p.hasPermission(crate.permission)
                && !p.hasPermission("gallelix.bypass.crate-permission")) {
            plugin.messages().send(p, "no-crate-permission", v);
            return false;
        }
        // Free opens and the bypass permission ignore the cooldown, and further down they also do
        // not set a new one.
        boolean noCooldown = free || p.hasPermission("gallelix.bypass.cooldown");
        Long cd = d.cooldowns.get(crate.id);
        if (!noCooldown && cd != null && cd > System.currentTimeMillis()) {
            // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, and 1 ms
            // gives 1.
            long s = (cd - System.currentTimeMillis() + 999) / 1000;
            plugin.messages().send(p, "cooldown", Map.of("crate", crate.name, "seconds", Long.toString(s)));
            return false;
        }
        // Crates that require a free slot refuse a full inventory; others put overflow
        // into the pending list.
        if (crate.requiresFreeSlot && p.getInventory().firstEmpty() == -1) {
            plugin.messages().send(p, "inventory-full", v);
            return false;
        }
        // Refuse when the player cannot win anything from this crate.
        if (crate.rewards.isEmpty() || !canWinAnything(p, crate)) {
            plugin.messages().send(p, "crate-empty", v);
            return false;
        }
        // Either a globally disabled world or the crate's own world rule triggers the refusal, and
        // one permission bypasses both.
        if (plugin.settings().worldDisabled(p.getWorld().getName()) || !crate.extras.worldAllowed(p.getWorld().getName()))
        {
            if (!p.hasPermission("gallelix.bypass.worlds")) {
                plugin.messages().send(p, "world-disabled", v);
                return false;
            }
        }
        Crate.Extras ex = crate.extras;
        // Each limit caps how many openings are possible; Integer.MAX_VALUE means no limit.
        int maxToday = ex.dailyLimit() <= 0 || p.hasPermission("gallelix.bypass.daily-limit") ? Integer.MAX_VALUE : ex.dailyLimit() - d.openingsToday(crate.id);
        if (maxToday <= 0) { plugin.messages().send(p, "daily-limit", Map.of("crate", crate.name, "limit", Integer.toString(ex.dailyLimit()))); return false; }
        // With 30 levels and 10 levels per opening, maxXp is 3. With 9 levels it is 0 and the open
        // is refused.
        int maxXp = free || ex.xpLevels() <= 0 ? Integer.MAX_VALUE : p.getLevel() / ex.xpLevels();
        if (maxXp <= 0) { plugin.messages().send(p, "not-enough-xp", Map.of("crate", crate.name, "levels", Integer.toString(ex.xpLevels()))); return false; }

        // Costs are checked before the charge: a crate that cannot be paid is a refused
        // click, not an open with zero rewards.
        int maxMoney = Integer.MAX_VALUE;
        // Each configured currency must cover at least one opening, whether or not this is a mass
        // open.
        if (!free) for (Map.Entry<String, Double> cost : ex.costs().entrySet()) {
            if (!io.github.gallelix.hook.Currencies.has(p, cost.getKey(), cost.getValue())) {
                plugin.messages().send(p, "not-enough-money", Map.of("crate", crate.name,
                        "money", io.github.gallelix.hook.Currencies.format(cost.getKey(), cost.getValue())));
                return false;
            }
            if (mass) {
                // In a mass open, the balance caps the number of openings (at least one).
                maxMoney = (int) Math.max(1, Math.min(maxMoney,
                        Math.floor(io.github.gallelix.hook.Currencies.balance(p, cost.getKey()) / cost.getValue())));
            }
        }

        int times = 1;
        if (mass) {
            if (!crate.massOpen || !p.hasPermission("gallelix.massopen")) { plugin.messages().send(p, "massopen-disabled", v); return false; }
            // The per-crate maximum and the global maximum both cap a mass open.
            int cap = Math.min(crate.maximumMass, plugin.settings().maxMassGlobal());
            // A crate with a cooldown that applies to this player opens only once.
            int availableKeys = free ? cap
                    : crate.keyCost <= 0 || crate.cooldownSeconds > 0 && !noCooldown ? 1
                    : availableKeysOf(p, d, crate) / crate.keyCost;
            // The smallest cap wins. For example, cap 64, keys 3, xp 3 and money 2 give 2
            // openings. If keys allow 0, times is 0 and the key check below refuses.
            times = Math.min(Math.min(cap, availableKeys), Math.min(maxToday, Math.min(maxXp, maxMoney)));
        }

        // This id ties the record to its "c:" and "d:" marks and to its leftovers.
        String id = Marks.newId();
        int physical = 0, virtual = 0, xpPaid = 0;
        // The exact earlier cooldown is kept so that undo can restore it, or remove it when there
        // was none.
        Long previousCooldown = d.cooldowns.get(crate.id);
        // Only the currencies actually taken end up here, so undo refunds no more than was
        // charged.
        Map<String, Double> paid = new java.util.LinkedHashMap<>();
        boolean chargeFailed = false;
        var rolls = new java.util.ArrayList<List<Reward>>();
        PlayerData.InProgress rec;
        try {
            // The pity counter advances locally from roll to roll, so each roll of a mass open
            // sees the ones before it. The stored counter only changes later, in count.
            int counter = d.pity.getOrDefault(crate.id, 0);
            // The same reservation map goes into every roll of this open.
            var reserved = new java.util.HashMap<String, Integer>();
            for (int i = 0; i < times; i++) {
                var r = crate.roll(p, counter, reserved);
                // Only later rolls may stop the loop, so the first roll is always kept even when
                // it is empty.
                if (i > 0 && r.isEmpty()) break;   // nothing left to roll: stop early
                rolls.add(r);
                counter = crate.meetsPity(r) ? 0 : counter + 1;
            }
            // times shrinks to the rolls that actually happened, so the charge and the daily count
            // match the rewards.
            if (!rolls.isEmpty()) times = rolls.size();

            // Charge priority: virtual balance first, then physical keys.
            if (!free && crate.keyCost > 0) {
                // A key cost of 2 over 3 openings needs 6 keys.
                int needed = crate.keyCost * times;
                // The hint names the cost of a single opening, for mass open as well.
                if (times <= 0 || availableKeysOf(p, d, crate) < needed) {
                    plugin.messages().send(p, "no-key", Map.of("crate", crate.name, "amount", Integer.toString(crate.keyCost)));
                    rejectNoKey(p, crate, placed);
                    return false;
                }
                // charge returns how many physical keys were removed, and the rest of needed is
                // booked as virtual.
                physical = charge(p, d, crate, needed);
                virtual = needed - physical;
                // The "c:" mark shows that the physical keys left the inventory, and recover
                // checks it before removing keys.
                if (physical > 0) marks.put(p, "c:" + id);
            }
            // Each step records what it took, so undoOpening can give it back on failure.
            if (!noCooldown && crate.cooldownSeconds > 0) {
                // The multiplication is in long, so a large cooldown in seconds does not overflow
                // int milliseconds.
                d.cooldowns.put(crate.id, System.currentTimeMillis() + crate.cooldownSeconds * 1000L);
                d.markDirty();
            }
            if (!free) {
                // The levels taken never exceed the current level.
                if (ex.xpLevels() > 0) { xpPaid = Math.min(p.getLevel(), ex.xpLevels() * times); p.setLevel(p.getLevel() - xpPaid); }
                for (Map.Entry<String, Double> cost : ex.costs().entrySet()) {
                    double amount = cost.getValue() * times;
                    // A refused take sets chargeFailed and throws. The currencies already in paid
                    // are refunded by undoOpening in the catch.
                    if (!io.github.gallelix.hook.Currencies.take(p, cost.getKey(), amount)) {
                        chargeFailed = true;
                        throw new IllegalStateException("could not charge " + amount + " " + cost.getKey());
                    }
                    paid.put(cost.getKey(), amount);
                }
            }
            // The record fixes the reward ids and the exact item stacks, including their rolled
            // amounts, so recovery hands out the same items.
            rec = inProgress(id, crate, rolls, physical, mass);
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Opening of " + crate.id + " by " + p.getName() + " undone: " + e);
            // Refunds only what the counters and paid say was taken; the catch can run after any
            // step of the try.
            undoOpening(p, d, crate, virtual, physical, previousCooldown, paid, xpPaid, id);
            if (chargeFailed) {
                // The message shows the first configured currency and its per-opening amount.
                plugin.messages().send(p, "not-enough-money", Map.of("crate", crate.name,
                        "money", io.github.gallelix.hook.Currencies.format(ex.costs().keySet().iterator().next(),
                        ex.costs().values().iterator().next())));
            } else plugin.messages().send(p, "save-failed");
            return false;
        }
        // Stamp first, save next: one single write commits the payment AND the record
        // of the rewards.
        d.inProgress = rec;
        d.recordServer = plugin.data().serverId();
        // saveNow is the commit point. If it fails, nothing has been delivered yet: the record is
        // dropped from memory and every charge is refunded.
        if (!plugin.data().saveNow(d)) {
            d.inProgress = null;   // never leave a phantom record in memory
            undoOpening(p, d, crate, virtual, physical, previousCooldown, paid, xpPaid, id);
            plugin.messages().send(p, "save-failed");
            return false;
        }
        // Limited rewards are reserved only once the payment is saved.
        for (var r : rolls) Crate.reserve(crate.id, r);
        // The daily counter grows by the number of openings actually rolled.
        if (ex.dailyLimit() > 0) d.addToday(crate.id, times);

        if (mass) {
            // Mass opens skip the animation and are delivered at once, with a summary.
            deliver(p, d, crate, rec, rolls);
            return true;
        }
        // Only the first roll exists outside a mass open.
        List<Reward> rewards = rolls.get(0);
        // The engine runs this callback when the animation ends.
        plugin.engine().open(p, crate, placed, rewards, () -> {
            // The extra spins come BEFORE delivery: the result is final only once they
            // were used up.
            int rerolls = crate.rerollsOf(p);
            // The reroll menu appears only while the player is online and the plugin enabled;
            // otherwise the rolled rewards are delivered as they are.
            if (rerolls > 0 && p.isOnline() && plugin.isEnabled()) {
                new io.github.gallelix.gui.MenuReroll(plugin, p, crate, rewards, rerolls,
                        chosen -> finalizeOpening(p, crate, chosen)).open();
            } else finalizeOpening(p, crate, rewards);
        });
        return true;
    }

    // === Cross-server safety =================================================

    /**
     * Whether an unfinished record — open, being claimed, being handed over — belongs to
     * another server on shared storage. The stored server id decides it.
     */
    public boolean foreignRecord(Player p, PlayerData d) {
        // With no open record, claim or transfer there is nothing to protect.
        if (d.inProgress == null && d.claim == null && d.transfer == null) return false;
        String here = plugin.data().serverId();
        // A record is foreign only on shared storage whose stamp names another server; a missing
        // stamp counts as this server.
        if (!plugin.data().sharedStorage() || d.recordServer == null || d.recordServer.equals(here))
            return false;
        // At most every three seconds, so repeated clicks do not flood the chat.
        if (io.github.gallelix.util.RateLimit.allow(p.getUniqueId(), "foreign-record", 3000))
            plugin.messages().send(p, "pending-other-server", Map.of("server",
                    io.github.gallelix.util.Texts.safe(d.recordServer)));
        // Returns true even when the rate limit suppresses the message.
        return true;
    }

    /**
     * The operator's way out of a record that its server will never finish. This
     * DELIVERS whatever the record says is open.
     */
    public boolean forceRecover(Player p, PlayerData d) {
        // Refuses while an animation or a reroll menu still holds the record, because recover
        // would then skip it anyway.
        if (d.inProgress == null && d.claim == null && d.transfer == null) return false;
        if (plugin.engine().busy(p) || io.github.gallelix.gui.MenuReroll.pending(p.getUniqueId())) return false;
        plugin.getLogger().warning("Forced recovery of " + p.getName()
                + "'s unfinished record from server " + d.recordServer + ".");
        // Clearing the stamp makes foreignRecord pass inside recover, and this server takes the
        // record over.
        d.recordServer = null;
        d.markDirty();
        recover(p, d);
        return true;
    }

    // === Undoing a failed charge ============================================

    /** Gives back what a failed opening already took: keys, cooldown, levels and money. */
    private void undoOpening(Player p, PlayerData d, Crate crate, int virtual, int physical, Long previousCooldown,
                             Map<String, Double> paid, int xpPaid, String id) {
        // The keys are returned below, so the "c:" mark must not claim they were taken.
        marks.remove(p, "c:" + id);
        if (virtual > 0) d.addKeys(crate.id, virtual);
        if (physical > 0) plugin.keys().give(p, crate, physical);
        // A null earlier cooldown means none was set, so the entry is removed instead of put back.
        if (previousCooldown == null) d.cooldowns.remove(crate.id);
        else d.cooldowns.put(crate.id, previousCooldown);
        if (xpPaid > 0) p.setLevel(p.getLevel() + xpPaid);
        // Refunds each currency by the amount recorded when it was taken.
        paid.forEach((key, amount) -> io.github.gallelix.hook.Currencies.give(p, key, amount));
    }

    /**
     * Finishes an opening whose animation (and reroll choice) is over: delivers the
     * final rewards without rolling or charging again.
     */
    public void finalizeOpening(Player p, Crate crate, List<Reward> rewards) {
        // Called from the animation callback or the reroll menu, possibly after the player has
        // left.
        PlayerData d = plugin.data().online(p.getUniqueId());
        if (d != null && p.isOnline()) {
            var rec = d.inProgress;
            // A null record means another path has already delivered and cleared it.
            if (rec == null) {
                // Another delivery path already moved the items/commands and cleared the
                // record; delivering again would duplicate the reward.
                plugin.getLogger().warning("Delivery of " + crate.id + " to " + p.getName()
                        + " ignored: it was already delivered.");
                return;
            }
            // If the menu choice changed the rewards, the durable record must follow
            // before anything is handed out. Otherwise crash recovery could replay the
            // originally rolled reward after the player has already received their choice.
            if (!sameRoll(rec, rewards)) {
                // The rebuilt record keeps the id and the physical key count but rolls fresh item
                // amounts through itemsOf.
                rec = inProgress(rec.id(), crate, java.util.List.of(rewards), rec.physical(), false);
                d.inProgress = rec;
                // If saveNow fails, delivery still goes ahead after a normal save.
                if (!plugin.data().saveNow(d)) plugin.data().save(d);
            }
            deliver(p, d, crate, rec, java.util.List.of(rewards));
        } else plugin.data().modify(p.getUniqueId(), dd -> {
            // Offline fallback: re-read the record inside the storage update and only move
            // it to the pending list if no other path already completed it.
            var rec = dd.inProgress;
            if (rec == null) return;
            // When the choice matches the record, the recorded stacks are used so the amounts stay
            // the same. Otherwise new stacks are built from the chosen rewards.
            var items = rec != null && sameRoll(rec, rewards) ? rec.items() : itemsOf(rewards);
            dd.inProgress = null;
            // One opening is counted, and the items go straight to the pending list because nobody
            // can receive them now.
            count(p, dd, crate, rewards);
            dd.pending.addAll(items);
            // Commands and payouts wait in pendingCommands until runQueuedCommands runs them.
            for (Reward r : rewards) queueCommands(p, dd, crate, r);
        });
    }

    // === Crash recovery ==================================================

    /**
     * Finishes whatever this player left unfinished. Returns true if an unfinished
     * opening was handled.
     */
    public boolean recover(Player p, PlayerData d) {
        // Another server's record is left alone.
        if (foreignRecord(p, d)) return false;
        // Unfinished claims and key transfers are resolved first.
        recoverClaim(p, d);
        recoverTransfer(p, d);
        var rec = d.inProgress;
        // The opening is still running: its record is not recovery's job, the in-memory
        // run will finish on its own.
        if (rec == null || plugin.engine().busy(p) || io.github.gallelix.gui.MenuReroll.pending(p.getUniqueId())) return false;
        // The crate may be gone from the configuration. Then its rewards are not resolved, but
        // delivery still uses the recorded items.
        Crate crate = plugin.crates().crate(rec.crate());
        var rolls = new java.util.ArrayList<List<Reward>>();
        for (List<String> t : rec.rolls()) {
            List<Reward> l = new java.util.ArrayList<>();
            // Reward ids the crate no longer has are dropped from counting and commands.
            for (String id : t) { Reward r = crate != null ? crate.rewards.get(id) : null; if (r != null) l.add(r); }
            rolls.add(l);
        }

        // Did the delivery already reach the inventory — possibly right before the crash?
        // Then the bookkeeping and the reward commands are left, which run after the record is
        // closed; delivering again would duplicate the reward.
        if (marks.has(p, "d:" + rec.id())) {
            plugin.getLogger().info("Completing a delivery of " + rec.crate() + " to " + p.getName() + " that was already in their inventory.");
            // The leftovers that did not fit go to the pending list.
            complete(p, d, crate, rec, rolls, marks.leftovers(p, rec.id()));
            if (crate != null) for (List<Reward> t : rolls) for (Reward r : t) runCommands(p, crate, r);
            if (!d.pending.isEmpty()) plugin.messages().send(p, "rewards-pending");
            return true;
        }
        // The physical keys were not yet taken: take them now, before delivering.
        if (rec.physical() > 0 && !marks.has(p, "c:" + rec.id())) {
            int removed = plugin.keys().removePhysical(p, rec.crate(), rec.physical());
            marks.put(p, "c:" + rec.id());
            // Only a warning: the delivery still happens even when fewer keys could be removed.
            if (removed < rec.physical()) plugin.getLogger().warning(p.getName() + " no longer had all the physical keys of a half-finished opening ("
                    + removed + "/" + rec.physical() + ").");
        }

        // Deliver, then close the record.
        plugin.getLogger().info("Delivering to " + p.getName() + " an unfinished opening of " + rec.crate() + ".");
        plugin.messages().send(p, "rewards-recovered", Map.of("crate", crate != null ? crate.name : rec.crate()));
        // deliver returns true when items went to pending. The message is sent here only when
        // deliver did not send it.
        if (!deliver(p, d, crate, rec, rolls) && !d.pending.isEmpty())
            plugin.messages().send(p, "rewards-pending");
        return true;
    }

    /**
     * Hands over an opening whose result is final.
     *
     * @return whether some items did not fit and were put into the pending list
     */
    private boolean deliver(Player p, PlayerData d, Crate crate,
                            PlayerData.InProgress rec, List<List<Reward>> rolls) {
        // The items go in first, then the leftovers and the delivery mark are stored and
        // the player file is saved at once, so recovery can trust the mark.
        var leftovers = new java.util.ArrayList<org.bukkit.inventory.ItemStack>();
        // A dead player cannot take anything: everything goes to the pending list.
        if (p.isDead()) {
            // Copies, so the pending list never shares stacks with the record.
            for (var it : rec.items()) leftovers.add(it.clone());
        } else {
            // addItem returns the stacks that did not fit, and they are all collected as
            // leftovers.
            for (var it : rec.items()) leftovers.addAll(p.getInventory().addItem(it.clone()).values());
            // Leftovers and the "d:" mark are stored before the player file is saved, so a crash
            // after the save leaves proof of delivery.
            marks.putLeftovers(p, rec.id(), leftovers);
            marks.put(p, "d:" + rec.id());
            p.saveData();
            // A test crash point right after the durable delivery.
            testCrash("entrega");
        }
        // A dead player gets no "d:" mark, and complete puts every recorded stack into pending.
        complete(p, d, crate, rec, rolls, leftovers);
        // Commands and messages are past the durable point. A broken plugin or placeholder
        // there must not turn an already-delivered reward into a failed open; the reward
        // record is already closed.
        java.util.Map<String, Integer> summary = new java.util.HashMap<>();
        // Each reward has its own try, so one failing command does not stop the others.
        for (List<Reward> t : rolls) for (Reward r : t) try {
            if (crate != null) { runCommands(p, crate, r); announce(p, crate, r); }
            // The summary counts rewards by display name for the mass-open report.
            summary.merge(io.github.gallelix.anim.Session.name(r), 1, Integer::sum);
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().log(java.util.logging.Level.WARNING, "Reward " + r.id() + " of "
                    + rec.crate() + " for " + p.getName() + " was delivered, but its commands or messages failed", e);
        }
        if (!leftovers.isEmpty()) plugin.messages().send(p, "rewards-pending");
        // A mass open runs without an animation, so the result is summed up here.
        if (rec.mass() && crate != null) {
            plugin.messages().send(p, "massopen-header", Map.of(
                    "crate", crate.name, "amount", Integer.toString(rolls.size())));
            summary.forEach((name, n) -> plugin.messages().send(p, "massopen-entry",
                    Map.of("reward", name, "amount", Integer.toString(n))));
        }
        // True when something went to pending.
        return !leftovers.isEmpty();
    }

    /**
     * Closes the record: leftovers go to the pending list, the record is cleared and
     * every roll is counted.
     */
    private void complete(Player p, PlayerData d, Crate crate, PlayerData.InProgress rec,
            List<List<Reward>> rolls, List<org.bukkit.inventory.ItemStack> leftovers) {
        // Leftovers are added before the record is cleared, and both are saved together below.
        d.pending.addAll(leftovers);
        // Clears the record only when it is still this one, so a newer record survives.
        if (d.inProgress != null && d.inProgress.id().equals(rec.id())) d.inProgress = null;
        // Each roll is counted on its own, so one failing count does not stop the rest.
        if (crate != null) for (var t : rolls) try { count(p, d, crate, t); }
            catch (RuntimeException e) {
                plugin.getLogger().warning("Could not count an opening of " + crate.id + " for " + p.getName() + ": " + e);
            }
        // Once the leftovers are in the player data, the copy held with the marks is no longer
        // needed.
        marks.removeLeftovers(p, rec.id());
        d.markDirty();
        plugin.data().save(d);
    }

    /**
     * Moves one stored reward into the inventory. The reward stays stored if the save
     * fails.
     */
    public void claimPending(Player p, PlayerData d, int index) {
        // An out-of-range index is ignored.
        if (index < 0 || index >= d.pending.size()) return;
        if (foreignRecord(p, d)) return;
        ItemStack original = d.pending.get(index);
        // A clone goes into the inventory, so the stored stack does not change unless the save
        // below succeeds.
        var leftover = p.getInventory().addItem(original.clone());
        // One stack was added, so there is at most one leftover.
        ItemStack rest = leftover.isEmpty() ? null : leftover.values().iterator().next();
        // Nothing fits: keep the stored stack untouched.
        if (rest != null && rest.getAmount() == original.getAmount()) return;

        // The delivery mark and the claim record are saved before the pending list changes.
        String id = Marks.newId();
        // The "d:" mark and the claim record let recoverClaim tell whether the inventory received
        // the stack.
        marks.put(p, "d:" + id);
        d.claim = new PlayerData.Claim(id, original.clone(), rest);
        d.recordServer = plugin.data().serverId();
        if (!plugin.data().saveNow(d)) {
            // The save failed: take back what was just added, the stored pending list
            // still contains the original.
            ItemStack moved = original.clone();
            // A stack of 64 with 20 left over removes 44 from the inventory.
            moved.setAmount(original.getAmount() - (rest == null ? 0 : rest.getAmount()));
            p.getInventory().removeItem(moved);
            marks.remove(p, "d:" + id);
            d.claim = null;
            plugin.messages().send(p, "save-failed");
            return;
        }
        // The player file is saved before pending changes, so the claim is durable in the
        // inventory first.
        p.saveData();
        testCrash("reclamo");
        // What did not fit replaces the claimed stack in the same slot.
        if (rest == null) d.pending.remove(index);
        else d.pending.set(index, rest);
        d.claim = null;
        d.markDirty();
        plugin.data().save(d);
    }

    // === Transfers ========================================================

    /** Turns virtual keys into physical ones. A failed save is undone at once. */
    public boolean withdrawKeys(Player p, PlayerData d, Crate crate, int n) {

        if (foreignRecord(p, d)) return false;
        String id = Marks.newId();
        // The physical keys go in first, then the mark, the balance change and the record, all
        // committed by saveNow.
        plugin.keys().give(p, crate, n);
        marks.put(p, "d:" + id);
        d.addKeys(crate.id, -n);
        d.transfer = new PlayerData.Transfer(id, crate.id, n, true);
        d.recordServer = plugin.data().serverId();
        if (!plugin.data().saveNow(d)) {
            // On a failed save the keys, the mark and the balance are put back as they were.
            plugin.keys().removePhysical(p, crate.id, n);
            marks.remove(p, "d:" + id);
            d.addKeys(crate.id, n);
            d.transfer = null;   // never leave a phantom record in memory
            plugin.messages().send(p, "save-failed");
            return false;
        }
        // The record is saved; now the player file follows.
        p.saveData();
        testCrash("traspaso");
        d.transfer = null;
        d.markDirty();
        plugin.data().save(d);
        return true;
    }

    /** @return the number deposited, or -1 if the balance could not be secured (nothing changed) */
    public int depositKeys(Player p, PlayerData d, Crate crate) {
        if (foreignRecord(p, d)) return -1;
        // The whole stack of physical keys for this crate is deposited.
        int n = plugin.keys().countPhysical(p, crate.id);
        if (n <= 0) return 0;
        String id = Marks.newId();
        // Fewer keys may be removed than were counted; the record and the balance use removed.
        int removed = plugin.keys().removePhysical(p, crate.id, n);
        marks.put(p, "c:" + id);
        // The record marks a deposit, so recoverTransfer reads the "c:" mark.
        d.transfer = new PlayerData.Transfer(id, crate.id, removed, false);
        d.recordServer = plugin.data().serverId();
        if (!plugin.data().saveNow(d)) {
            // Balance could not be secured: the keys go back into the inventory.
            plugin.keys().give(p, crate, removed);
            marks.remove(p, "c:" + id);
            d.transfer = null;   // never leave a phantom record in memory
            plugin.messages().send(p, "save-failed");
            return -1;
        }
        p.saveData();
        testCrash("traspaso");
        // The balance grows only after the player file no longer holds the keys.
        d.addKeys(crate.id, removed);
        d.transfer = null;
        plugin.data().save(d);
        return removed;
    }

    /** Resolves an unfinished transfer: the marks decide whether the balance gets the keys. */
    private void recoverTransfer(Player p, PlayerData d) {
        var t = d.transfer;
        if (t == null) return;
        // A withdrawal without a "d:" mark never reached the player file, so the balance gets its
        // keys back. A deposit with a "c:" mark did leave the inventory, so the balance is
        // credited. Every other case needs no change.
        if (t.withdrawal() && !marks.has(p, "d:" + t.id())) d.addKeys(t.crate(), t.amount());
        else if (!t.withdrawal() && marks.has(p, "c:" + t.id())) d.addKeys(t.crate(), t.amount());
        plugin.getLogger().info("Resolved an unfinished key transfer of " + p.getName() + " (" + t.crate() + ").");
        // The record is cleared in every case, so it is resolved only once.
        d.transfer = null;
        d.markDirty();
        plugin.data().save(d);
    }

    /** Claim delivered? Then whatever it took — the whole stack or part of it — must not stay stored. */
    private void recoverClaim(Player p, PlayerData d) {
        var r = d.claim;
        if (r == null) return;
        // Without the "d:" mark the claim never reached the inventory and pending keeps the stack.
        if (marks.has(p, "d:" + r.id())) {
            // The claimed stack is replaced by what did not fit, or removed.
            for (int i = 0; i < d.pending.size(); i++) {
                ItemStack it = d.pending.get(i);
                // Only the first stack that is similar and has the original amount is treated as
                // the claimed one.
                if (it == null || !it.isSimilar(r.original()) || it.getAmount() != r.original().getAmount()) continue;
                if (r.rest() == null) d.pending.remove(i); else d.pending.set(i, r.rest());
                break;
            }
        }
        // The claim is cleared whether or not it was delivered.
        d.claim = null;
        d.markDirty();
        plugin.data().save(d);
    }
    /**
     * Test seam for real process death: halt skips the shutdown hooks.
     */
    private static void testCrash(String point) {
        // Halts only when the system property names this point. halt skips shutdown hooks, as a
        // real process death would.
        if (point.equals(System.getProperty("gallelix.test.crash"))) Runtime.getRuntime().halt(137);
    }




    // === The individual steps ============================================

    private PlayerData.InProgress inProgress(String id, Crate crate, List<List<Reward>> rolls, int physical, boolean mass) {
        // Keeps one id list per roll, with the items of all rolls flattened into one list.
        var ids = new java.util.ArrayList<List<String>>();
        var items = new java.util.ArrayList<ItemStack>();
        for (var t : rolls) {
            ids.add(t.stream().map(Reward::id).toList());
            items.addAll(itemsOf(t));
        }
        return new PlayerData.InProgress(id, crate.id, ids, items, physical, mass);
    }

    /** Whether the record delivers exactly the menu's choice. */
    private static boolean sameRoll(PlayerData.InProgress rec, List<Reward> rewards) {
        // Only single-roll records match, and the ids must match in order.
        return rec.rolls().size() == 1
                && rec.rolls().get(0).equals(rewards.stream().map(Reward::id).toList());
    }

    /** Whether the player can win at least one reward of this crate. */
    private static boolean canWinAnything(Player p, Crate crate) {
        // Guaranteed rewards count as well, checked with an empty map.
        if (!crate.eligible(p).isEmpty()) return true;

        for (Reward r : crate.rewards.values()) if (r.guaranteed() && crate.canWin(p, r, Map.of())) return true;
        return false;
    }

    /** The configured "key missing" signal: a sound and a knockback. */
    private void rejectNoKey(Player p, Crate crate, Locations.Placed placed) {
        // A crate without a no-key setting gives no signal.
        Crate.NoKey s = crate.noKey;
        if (s == null) return;
        // A failing sound is ignored so the refusal still completes.
        if (!s.sound().isEmpty()) try { p.playSound(p.getLocation(), s.sound(), 1f, 1f); } catch (RuntimeException ignored) {}
        if (placed != null && s.knockback() > 0 && placed.center() != null) {
            // Push away from the crate center; standing right on it, push backwards.
            org.bukkit.util.Vector v = p.getLocation().toVector().subtract(placed.center().toVector()).setY(0);
            // Within 0.01 blocks of the center, the push goes against the player's facing.
            if (v.lengthSquared() < 1.0E-4) v = p.getLocation().getDirection().multiply(-1).setY(0);
            // The strength is the configured knockback, with a fixed upward 0.3.
            if (v.lengthSquared() > 1.0E-4) p.setVelocity(v.normalize().multiply(s.knockback()).setY(0.3));
        }
    }

    /**
     * The limit of stored stacks above which open refuses.
     */
    private static final int MAX_PENDING = 300;

    /** Returns how many physical keys were consumed (for undo). */
    private int charge(Player p, PlayerData d, Crate crate, int n) {
        // Virtual keys are used first: needing 5 with 3 virtual takes those 3 and removes 2
        // physical keys, and returns the number removed.
        int virtual = Math.min(n, d.keys(crate.id));
        if (virtual > 0) d.addKeys(crate.id, -virtual);
        int rest = n - virtual;
        return rest > 0 ? plugin.keys().removePhysical(p, crate.id, rest) : 0;
    }

    private void count(Player p, PlayerData d, Crate crate, List<Reward> rewards) {
        // total is the count after this opening and drives the milestones.
        int total = d.addOpening(crate.id, 1);
        plugin.statistics().addOpening(crate.id, 1);
        var ids = new java.util.ArrayList<String>();
        boolean limited = false;
        for (Reward r : rewards) {
            ids.add(r.id());
            // The won counter is keyed "crate.reward".
            d.won.merge(crate.id + "." + r.id(), 1, Integer::sum);
            plugin.statistics().addReward(crate.id, r.id());
            if (r.globalLimit() > 0) limited = true;
        }
        // A limited reward just lost a share of its cap: save the statistics soon.
        if (limited) plugin.statistics().saveSoon();
        // The opening is logged with its reward ids.
        plugin.log().record(p, crate.id, ids);
        // Reservations of these rewards are released now that they are counted.
        Crate.release(crate.id, rewards);
        // Pity resets when the roll meets it, otherwise it grows by one.
        if (crate.pity != null)
            d.pity.put(crate.id, crate.meetsPity(rewards) ? 0 :
                    d.pity.getOrDefault(crate.id, 0) + 1);
        // The milestones are checked against the new total. Message values use safe names and
        // commands use command names and the crate id.
        for (var h : crate.milestones) if (h.isMet(total)) {
            var v = Map.of("player", io.github.gallelix.util.Texts.safe(p.getName()), "crate", crate.name, "opens", Integer.toString(total));
            var vc = Map.of("player", io.github.gallelix.util.Texts.commandName(p.getName()), "crate", crate.id, "opens", Integer.toString(total));
            for (String c : h.commands()) {
                String cmd = io.github.gallelix.util.Texts.replace(io.github.gallelix.util.Texts.papiCommand(p, c), vc);
                // When the player is offline, milestone commands wait in pendingCommands.
                if (p.isOnline()) dispatch(cmd); else d.pendingCommands.add(cmd);
            }
            // Milestone messages only go to an online player.
            if (p.isOnline()) for (String m : h.messages()) p.sendMessage(io.github.gallelix.util.Texts.mm(m, v, p));
        }
    }

    private List<ItemStack> itemsOf(List<Reward> rewards) {
        var r = new java.util.ArrayList<ItemStack>();
        for (Reward x : rewards) r.addAll(itemsOf(x));
        return r;
    }

    private List<ItemStack> itemsOf(Reward reward) {
        // The rolled amount multiplies every item, split into full stacks; both are capped.
        int mult = Math.max(1, Math.min(10_000, reward.amount().roll()));
        var r = new java.util.ArrayList<ItemStack>();
        for (ItemStack base : reward.items()) {
            // An amount of 16 times 10 is 160, which splits into 64, 64 and 32 with a stack size
            // of 64. The total per base item is capped at 100000.
            for (long total = Math.min(100_000L, (long) base.getAmount() * mult); total > 0; ) {
                ItemStack it = base.clone();
                int n = (int) Math.min(total, it.getMaxStackSize());
                it.setAmount(n);
                r.add(it);
                total -= n;
            }
        }
        return r;
    }

    private void announce(Player p, Crate crate, Reward reward) {
        Map<String, String> v = Map.of("player", io.github.gallelix.util.Texts.safe(p.getName()), "crate", crate.name,
                "reward", io.github.gallelix.anim.Session.name(reward), "rarity", reward.rarity().name());
        // Personal messages are always sent; broadcasts only when the settings allow them.
        for (String m : reward.messages()) p.sendMessage(io.github.gallelix.util.Texts.mm(m, v, p));
        if (plugin.settings().broadcasts()) for (String m : reward.broadcast())
            Bukkit.broadcast(io.github.gallelix.util.Texts.mm(m, v, p));
    }

    /** Runs a command as the console; a failing command is only logged. */
    private void dispatch(String cmd) {
        try {
            // A leading slash is stripped, since the console command needs none.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.startsWith("/") ? cmd.substring(1) : cmd);
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().warning("Reward command «" + cmd + "» failed: " + e);
        }
    }

    /** Queues a reward's commands and payouts for the player's next login. */
    private void queueCommands(Player p, PlayerData d, Crate crate, Reward reward) {
        // Same placeholders as runCommands, but the lines are stored instead of run.
        Map<String, String> v = Map.of("player", io.github.gallelix.util.Texts.commandName(p.getName()), "crate", crate.id, "reward", reward.id());
        for (String c : reward.commands())
            d.pendingCommands.add(io.github.gallelix.util.Texts.replace(io.github.gallelix.util.Texts.papiCommand(p, c), v));
        // Payouts are queued as payout lines that runQueuedCommands reads back.
        for (var pay : reward.payouts().entrySet())
            d.pendingCommands.add(PAYOUT + pay.getKey() + " " + pay.getValue());
    }

    private static final String PAYOUT = "#gallelix-pay ";

    public void runQueuedCommands(Player p, PlayerData d) {
        if (d.pendingCommands.isEmpty()) return;
        // The list is copied and cleared, then saved before anything runs.
        var run = new java.util.ArrayList<>(d.pendingCommands);
        d.pendingCommands.clear();
        d.markDirty();
        // Persisted BEFORE the first dispatch, or a crash here runs every one of these twice.
        if (!plugin.data().saveNow(d)) {
            // On a failed save the lines go back in front, in their old order, and nothing runs.
            d.pendingCommands.addAll(0, run);
            return;
        }
        for (String cmd : run) if (cmd.startsWith(PAYOUT)) try {
            // The first token is the currency key and the second is the amount.
            String[] t = cmd.substring(PAYOUT.length()).split(" ");
            io.github.gallelix.hook.Currencies.give(p, t[0], Double.parseDouble(t[1]));
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().warning("Queued payout «" + cmd + "» for " + p.getName() + " failed: " + e);
        } else dispatch(cmd);
    }

    private void runCommands(Player p, Crate crate, Reward reward) {
        // Runs the commands and payouts of one reward now; each failure is logged.
        Map<String, String> v = Map.of("player", io.github.gallelix.util.Texts.commandName(p.getName()), "crate", crate.id, "reward", reward.id());
        for (String c : reward.commands()) dispatch(io.github.gallelix.util.Texts.replace(io.github.gallelix.util.Texts.papiCommand(p, c), v));
        for (var pay : reward.payouts().entrySet()) try {
            io.github.gallelix.hook.Currencies.give(p, pay.getKey(), pay.getValue());
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().warning("Payout of " + pay.getValue() + " " + pay.getKey() + " to " + p.getName() + " failed: " + e);
        }
    }


}
