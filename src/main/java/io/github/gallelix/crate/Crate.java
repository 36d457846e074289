/*
 * Holds one crate's resolved settings and draws the prizes for each open. roll asks eligible for a
 * fresh pool before every deal; eligible drops guaranteed and zero-weight rewards and asks canWin
 * about each of the rest. Pity can narrow the first pool to one rarity before draw picks by
 * weight, and guaranteed rewards are added last if canWin still allows them. Every limit check
 * adds up three counts: the Tally set through useTally, the static IN_FLIGHT reservations shared
 * by all crates, and the per-open claimed map. reserve and release must be paired, since entries
 * that are never released keep lowering globalRemaining and canWin.
 */
package io.github.gallelix.crate;

import io.github.gallelix.util.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Color;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** One loaded crate, fully resolved. */
public final class Crate {

    public record Milestone(int every, boolean repeatable, List<String> commands, List<String> messages) {
        public boolean isMet(int openings) {
            // A repeatable milestone fires on every multiple, so with every 5 it fires at 5, 10
            // and 15; the openings > 0 test keeps it from firing at 0. A non-repeatable one fires
            // only on the exact count.
            return repeatable ? openings > 0 && openings % every == 0 : openings == every;
        }
    }

    public record Particles(Particle type, String shape, double radius, double height, int amount, int every, Color color) {
    }

    public record Idle(ItemStack item, double height, float spinPerTick, double bob, float scale, Particles particles) {
    }

    /**
     * A 3D model shown for the crate, offset from its block, with the animations
     * to play while idle, on open and on close.
     */
    public record Model(String plugin, String id, double dx, double dy, double dz, String idle, String open,
                        String close, ItemStack closedItem, ItemStack openItem, float scale) {
    }

    public record Pity(String rarity, int after) {
    }

    public record NoKey(double knockback, String sound) {
    }

    /** The rarely used settings. */
    public record Extras(Set<String> worlds, int xpLevels, Map<String, Double> costs, int dailyLimit,
                         boolean showChances) {
        /**
         * No world whitelist, no XP or costs, no daily limit, and chances shown; the constructor
         * substitutes this when extras is null.
         */
        public static final Extras NONE = new Extras(Set.of(), 0, Map.of(), 0, true);

        /** An empty whitelist means the crate works on every world. */
        public boolean worldAllowed(String world) {
            // The asked world is lowercased with the root locale, so it only matches if the set
            // holds lowercase names.
            return worlds.isEmpty() || worlds.contains(world.toLowerCase(Locale.ROOT));
        }
    }

    /** What the crate already gave away, supplied from outside. */
    public interface Tally {
        public int ofPlayer(UUID player, String crate, String reward);
        public long global(String crate, String reward);
    }

    /**
     * The default counts nothing, so until useTally is called the limits only see reservations and
     * the current open. volatile makes a swapped tally visible to every thread.
     */
    private static volatile Tally tally = new Tally() {
        @Override
        public int ofPlayer(UUID player, String crate, String reward) { return 0; }
        @Override
        public long global(String crate, String reward) { return 0; }
    };

    public static void useTally(Tally value) { tally = value; }

    /**
     * Counted rewards that were drawn but not yet claimed or released, keyed by
     * "crate.reward" and shared by every crate.
     */
    private static final Map<String, Integer> IN_FLIGHT = new ConcurrentHashMap<>();

    /** Reserve every counted reward a ticket resolved to. */
    public static void reserve(String crate, List<Reward> rewards) {
        for (var reward : rewards) {
            // Only rewards with a global limit are reserved; the key joins the crate id and reward
            // id with a dot.
            if (reward.globalLimit() > 0) IN_FLIGHT.merge(crate + "." + reward.id(), 1, Integer::sum);
        }
    }

    /** Release the reservations taken by {@link #reserve}. */
    public static void release(String crate, List<Reward> rewards) {
        for (var reward : rewards) {
            // Removing the entry when its count would reach zero keeps the map free of zeros.
            // Releasing something never reserved does nothing, so a count never goes negative.
            if (reward.globalLimit() > 0) IN_FLIGHT.computeIfPresent(crate + "." + reward.id(),
                (k, v) -> v <= 1 ? null : v - 1);
        }
    }

    private long inFlight(Reward reward) {
        // Built from this crate's id, so it reads the same key that reserve and release write.
        return reward.globalLimit() > 0 ? IN_FLIGHT.getOrDefault(id + "." + reward.id(), 0) : 0;
    }

    public final String id;
    public final String name;
    public final ItemStack key;
    public final List<String> hologram;
    public final double hologramHeight;
    public final Idle idle;
    public final int keyCost;
    public final String permission;
    public final int cooldownSeconds;
    public final boolean requiresFreeSlot;
    public final boolean massOpen;
    public final int maximumMass;
    public final String animation;
    public final Range rewardsPerOpening;
    public final Map<String, Reward> rewards;
    public final List<Milestone> milestones;
    public final boolean reroll;
    public final Map<String, Integer> rerollGroups;
    public final String previewTitle;
    public final Pity pity;
    public final NoKey noKey;
    public final Extras extras;
    public final Model model;
    public final String file;

    public Crate(String id, String name, ItemStack key, List<String> hologram, double hologramHeight, Idle idle,
                 int keyCost, String permission, int cooldownSeconds, boolean requiresFreeSlot, boolean massOpen,
                 int maximumMass, String animation, Range rewardsPerOpening, Map<String, Reward> rewards,
                 List<Milestone> milestones, boolean reroll, Map<String, Integer> rerollGroups, String previewTitle,
                 Pity pity, NoKey noKey, Extras extras, String file, Model model) {
        this.file = file; this.model = model;
        // Replacing a null keeps later calls such as worldAllowed from needing a null check.
        this.extras = extras == null ? Extras.NONE : extras;
        this.id = id; this.name = name; this.key = key; this.hologram = List.copyOf(hologram);
        this.hologramHeight = hologramHeight; this.idle = idle; this.keyCost = keyCost;
        this.permission = permission; this.cooldownSeconds = cooldownSeconds;
        this.requiresFreeSlot = requiresFreeSlot; this.massOpen = massOpen; this.maximumMass = maximumMass;
        this.animation = animation; this.rewardsPerOpening = rewardsPerOpening;
        // The LinkedHashMap copies keep insertion order, which fixes the order draw walks the pool
        // and the order guaranteed rewards are dealt.
        this.rewards = new LinkedHashMap<>(rewards); this.milestones = List.copyOf(milestones);
        this.reroll = reroll; this.rerollGroups = new LinkedHashMap<>(rerollGroups);
        this.previewTitle = previewTitle; this.pity = pity; this.noKey = noKey;
    }

    /** Chance weights exclude guaranteed rewards — a guaranteed prize is not drawn, it is dealt. */
    public List<Reward> eligible(Player player) {
        return eligible(player, Map.of());
    }

    /**
     * `inFlight` counts the rewards the same ticket has already been dealt this
     * draw, so each deal of a counted prize sees the ones that preceded it.
     */
    public List<Reward> eligible(Player player, Map<String, Integer> inFlight) {
        var result = new ArrayList<Reward>();
        for (var reward : rewards.values()) {
            // Guaranteed rewards are dealt separately by roll, and a weight of zero or less could
            // never be drawn anyway.
            if (reward.guaranteed() || reward.weight() <= 0) continue;
            if (canWin(player, reward, inFlight)) result.add(reward);
        }
        return result;
    }

    /**
     * Whether this one prize can still be dealt to him: his permission, how many
     * times he has won it, how many times the server has.
     */
    public boolean canWin(Player player, Reward reward, Map<String, Integer> inFlight) {
        if (!reward.permission().isEmpty() && !player.hasPermission(reward.permission())) return false;
        // pending is keyed by the bare reward id and only covers the current open.
        var pending = inFlight.getOrDefault(reward.id(), 0);
        // With a limit of 3, two past wins and one already dealt this open, 2 + 1 >= 3 blocks it.
        if (reward.playerLimit() > 0 && tally.ofPlayer(player.getUniqueId(), id, reward.id()) + pending >= reward.playerLimit()) return false;
        // With a global limit of 10, 7 tallied and 2 reserved, it is allowed while pending is 0 (9
        // < 10) and blocked at pending 1 (10).
        return reward.globalLimit() <= 0 || tally.global(id, reward.id()) + inFlight(reward) + pending < reward.globalLimit();
    }

    /** How much is left of a prize for this player. -1 means there is no limit to run out of. */
    public int playerRemainingOf(Player player, Reward reward) {
        // Clamped so a player who has won more than the limit reads 0, not a negative;
        // reservations are not subtracted here.
        return reward.playerLimit() <= 0 ? -1
            : Math.max(0, reward.playerLimit() - tally.ofPlayer(player.getUniqueId(), id, reward.id()));
    }

    /**
     * Stock left of a prize: the global limit minus what the tally counts and what
     * is reserved but not yet claimed. -1 means there is no limit.
     */
    public long globalRemaining(Reward reward) {
        return reward.globalLimit() <= 0 ? -1
            : Math.max(0, reward.globalLimit() - tally.global(id, reward.id()) - inFlight(reward));
    }

    /** The one place that sums the weights. */
    public double totalWeight(List<Reward> pool) {
        double total = 0;
        for (var reward : pool) total += reward.weight();
        return total;
    }

    /**
     * Weighted draw over a pool, given as a list so a caller can narrow the pool first
     * (pity does) without rebuilding it from the crate. Null means the pool has nothing
     * to draw.
     */
    public Reward draw(List<Reward> pool) {
        var total = totalWeight(pool);
        // An empty pool gives a total of 0; an infinite or NaN weight makes the total non-finite.
        // Either way nothing is drawn.
        if (total <= 0 || !Double.isFinite(total)) return null;
        // pick lies in [0, total). With weights 1 and 3 and pick 2.5, subtracting 1 leaves 1.5,
        // subtracting 3 leaves -1.5, so the second reward wins.
        var pick = ThreadLocalRandom.current().nextDouble(total);
        for (var reward : pool) {
            pick -= reward.weight();
            if (pick < 0) return reward;
        }
        // Reached only if floating-point rounding leaves pick at or above zero after every
        // subtraction.
        return pool.get(pool.size() - 1);
    }

    /** Whether this open is the one the guarantee lands on. */
    public boolean pityActive(int counter) {
        // counter + 1 is the open being made now: with after 10, a counter of 9 triggers it.
        return pity != null && pity.after() > 0 && counter + 1 >= pity.after();
    }

    /** Opens left until the guarantee, at least one; -1 when the crate has no pity. */
    public int untilPity(int counter) {
        // With after 10, a counter of 4 gives 6; a counter of 12 is clamped to 1.
        return pity == null || pity.after() <= 0 ? -1 : Math.max(1, pity.after() - counter);
    }

    /** Whether the pool still holds a drawn prize of the pity rarity. */
    public boolean meetsPity(List<Reward> eligible) {
        if (pity == null) return false;
        for (var reward : eligible) {
            // Guaranteed rewards are skipped as in eligible, since they are never drawn.
            if (!reward.guaranteed() && reward.rarity().id().equals(pity.rarity())) return true;
        }
        return false;
    }

    /** Draw this open's prizes. Weighted; pity overrides by forcing a rarity; guaranteed rewards are dealt on top. */
    public List<Reward> roll(Player player) {
        // Counter 0 activates pity only when after is 1; the fresh map means limits see just the
        // tally and reservations.
        return roll(player, 0, new HashMap<>());
    }

    /** Pity arrives through the counter; `claimed` collects every reward dealt so far and is updated in place. */
    public List<Reward> roll(Player player, int pityCounter, Map<String, Integer> claimed) {
        var result = new ArrayList<Reward>();
        // Running tally for the whole open: every deal has to see the ones before it.
        var inFlight = claimed;
        // A negative roll means no draws, but guaranteed rewards are still dealt below.
        var amount = Math.max(0, rewardsPerOpening.roll());
        for (var i = 0; i < amount; i++) {
            var pool = eligible(player, inFlight);
            // Pity forces its rarity on the first prize only.
            if (i == 0 && pityActive(pityCounter)) {
                var forced = new ArrayList<Reward>();
                for (var reward : pool) if (reward.rarity().id().equals(pity.rarity())) forced.add(reward);
                // When no eligible reward has the pity rarity, the full pool is kept, so pity does
                // not always deliver that rarity.
                if (!forced.isEmpty()) pool = forced;
            }
            var drawn = draw(pool);
            // A null draw is not retried, so an emptied pool yields fewer prizes than amount.
            if (drawn != null) { result.add(drawn); inFlight.merge(drawn.id(), 1, Integer::sum); }
        }
        for (var reward : rewards.values()) {
            // Dealt after the draws, so each check counts the drawn prizes too; the weight of a
            // guaranteed reward plays no part.
            if (!reward.guaranteed() || !canWin(player, reward, inFlight)) continue;
            result.add(reward);
            inFlight.merge(reward.id(), 1, Integer::sum);
        }
        return result;
    }

    /** Rerolls the viewer's groups allow. "default" applies to everyone; the others by permission. */
    public int rerollsOf(Player player) {
        if (!reroll) return 0;
        var max = 0;
        for (var group : rerollGroups.entrySet()) {
            // The largest allowance wins rather than a sum: default 1 and a held group of 3 give
            // 3.
            if (group.getKey().equals("default") || player.hasPermission(group.getKey())) max = Math.max(max, group.getValue());
        }
        return max;
    }
}
