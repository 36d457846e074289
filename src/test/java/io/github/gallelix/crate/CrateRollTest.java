/*
 * Checks Crate.roll and the limit and pity queries on crates and rewards built directly through
 * their constructors. Past wins come from a static tally set with Crate.useTally. Reservations are
 * static per crate id through Crate.reserve and Crate.release. Both are shared across crates,
 * which is why the tally is reset after each test.
 */
package io.github.gallelix.crate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.gallelix.util.Range;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules Crate.roll rests on, on crates built as CrateLoader builds them (pity and limits on, as in Premium). */
class CrateRollTest {

    private static final UUID ID = UUID.randomUUID();
    /** A player with no permissions: roll only asks for the id and permissions. */
    private static final Player PLAYER = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
            new Class<?>[] {Player.class}, (o, m, a) -> m.getName().equals("getUniqueId") ? ID : false);

    /**
     * The rarity string serves as both id and name. The tests give 0 as the limit of rewards that
     * may be won freely.
     */
    private static Reward reward(String id, double weight, String rarity, boolean guaranteed, int playerLimit, int globalLimit) {
        return new Reward(id, weight, new Rarity(rarity, rarity, ""), new ItemStack(Material.STONE), List.of(), Range.ONE,
                List.of(), List.of(), List.of(), "", guaranteed, playerLimit, globalLimit, false, Map.of());
    }

    /**
     * A fixed range makes every roll draw exactly perOpening prizes by weight. Guaranteed rewards
     * come on top of that count. The id "c" is the one Crate.reserve uses below.
     */
    private static Crate crate(int perOpening, Crate.Pity pity, Reward... rewards) {
        Map<String, Reward> m = new LinkedHashMap<>();
        for (Reward r : rewards) m.put(r.id(), r);
        return new Crate("c", "C", new ItemStack(Material.TRIPWIRE_HOOK), List.of(), 1.3, null, 1, "", 0, false, true, 64,
                "instant", new Range(perOpening, perOpening), m, List.of(), false, Map.of(), "C", pity, null, null, "c.yml", null);
    }

    /**
     * Every query, for any player, crate or reward, answers these fixed counts.
     */
    private static void tally(int ofPlayer, long global) {
        Crate.useTally(new Crate.Tally() {
            @Override public int ofPlayer(UUID player, String crate, String reward) { return ofPlayer; }
            @Override public long global(String crate, String reward) { return global; }
        });
    }

    @AfterEach
    void noTally() {
        tally(0, 0);
    }

    @Test
    void weightsDecideTheDrawAndGuaranteedRewardsComeOnTop() {
        // Drawn weights are 1 and 3, so "three" wins 3 of 4 draws. The weight 0 reward is never
        // drawn. The guaranteed reward is never drawn despite weight 50 and is always appended
        // last.
        Crate c = crate(1, null, reward("one", 1, "common", false, 0, 0), reward("three", 3, "common", false, 0, 0),
                reward("zero", 0, "common", false, 0, 0), reward("sure", 50, "common", true, 0, 0));
        int three = 0;
        for (int i = 0; i < 4000; i++) {
            List<Reward> r = c.roll(PLAYER);
            assertEquals(2, r.size());
            assertEquals("sure", r.get(1).id());
            assertFalse(r.get(0).id().equals("zero") || r.get(0).id().equals("sure"));
            if (r.get(0).id().equals("three")) three++;
        }
        // 3 of 4 on average (3000); the bounds are more than six standard deviations away.
        assertTrue(three > 2800 && three < 3200, "three drawn " + three + " times");
    }

    @Test
    void playerAndGlobalLimitsCountPastWinsReservationsAndThisOpen() {
        Reward once = reward("once", 1, "common", false, 1, 0);
        Crate c = crate(3, null, once, reward("free", 1, "common", false, 0, 0));
        // Even with three prizes in one opening, the player limit of 1 is never exceeded.
        for (int i = 0; i < 200; i++) assertTrue(c.roll(PLAYER).stream().filter(r -> r == once).count() <= 1);
        tally(1, 0);
        assertFalse(c.canWin(PLAYER, once, Map.of()));
        assertEquals(0, c.playerRemainingOf(PLAYER, once));

        Reward stock = reward("stock", 1, "common", false, 0, 3);
        Crate g = crate(1, null, stock);
        tally(0, 1);
        // Global limit 3 minus 1 past win gives 2. The reservation on the next line takes it to 1.
        assertEquals(2, g.globalRemaining(stock));
        Crate.reserve("c", List.of(stock));
        assertEquals(1, g.globalRemaining(stock));
        assertTrue(g.canWin(PLAYER, stock, Map.of()));
        // The map counts wins already picked in this opening, so one more "stock" would exceed
        // what is left.
        assertFalse(g.canWin(PLAYER, stock, Map.of("stock", 1)));
        Crate.release("c", List.of(stock));
        assertEquals(2, g.globalRemaining(stock));
        tally(0, 3);
        // With all 3 won, the roll gives nothing rather than another reward.
        assertTrue(g.roll(PLAYER).isEmpty());
    }

    @Test
    void pityForcesItsRarityOnTheFirstPrizeWhenDue() {
        // Pity on legendary after 3 openings. untilPity(1) gives 2, that is 3 minus 1.
        Crate c = crate(2, new Crate.Pity("legendary", 3), reward("common", 1000, "common", false, 0, 0),
                reward("legend", 1, "legendary", false, 0, 0));
        assertFalse(c.pityActive(1));
        assertEquals(2, c.untilPity(1));
        for (int i = 0; i < 50; i++) {
            // With a count of 2 the pity is due: the weight 1 legendary comes first every time
            // despite the 1000 weight common.
            List<Reward> r = c.roll(PLAYER, 2, new HashMap<>());
            assertEquals("legend", r.get(0).id());
            assertTrue(c.meetsPity(r));
        }
        assertFalse(c.meetsPity(List.of(c.rewards.get("common"))));
    }
}
