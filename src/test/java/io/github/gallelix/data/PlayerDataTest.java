/*
 * Round-trips a PlayerData through toText and fromText and checks what survives and what the
 * reader refuses. Each rejection is an InvalidConfigurationException, including for items that do
 * not rebuild.
 */
package io.github.gallelix.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The page text of a player (SQL storage keeps it as is): round trip, and what it refuses to read. */
class PlayerDataTest {

    final UUID id = UUID.randomUUID();

    @Test
    void textRoundTripKeepsThePageAndDropsWhatExpired() throws Exception {
        PlayerData d = new PlayerData(id);
        d.addKeys("gem", 3);
        d.addKeys("old", 2);
        // 2 minus 5 leaves no positive count, so "old" is absent after the round trip.
        d.addKeys("old", -5);
        d.addOpening("gem", 4);
        d.addToday("gem", 2);
        d.won.put("gem.sword", 1);
        d.pity.put("gem", 7);
        // A cooldown a minute ahead survives. The one at 1 ms after the epoch is long past and is
        // dropped.
        d.cooldowns.put("gem", System.currentTimeMillis() + 60_000);
        d.cooldowns.put("spent", 1L);
        d.pending.add(new ItemStack(Material.DIAMOND, 3));
        d.pendingCommands.add("say hi");
        d.inProgress = new PlayerData.InProgress("o1", "gem", List.of(List.of("a", "b"), List.of()),
                List.of(new ItemStack(Material.STONE)), 2, true);
        d.claim = new PlayerData.Claim("c1", new ItemStack(Material.IRON_INGOT, 9), null);
        d.transfer = new PlayerData.Transfer("t1", "gem", 4, true);
        d.recordServer = "lobby";

        PlayerData r = PlayerData.fromText(id, d.toText());
        assertEquals(Map.of("gem", 3), r.keys);
        assertEquals(Map.of("gem", 4), r.openings);
        assertEquals(2, r.openingsToday("gem"));
        assertEquals(Map.of("gem.sword", 1), r.won);
        assertEquals(Map.of("gem", 7), r.pity);
        assertEquals(d.cooldowns.get("gem"), r.cooldowns.get("gem"));
        assertNull(r.cooldowns.get("spent"));
        assertEquals(d.pending, r.pending);
        assertEquals(d.pendingCommands, r.pendingCommands);
        assertEquals(d.inProgress, r.inProgress);
        assertEquals(d.claim, r.claim);
        assertEquals(d.transfer, r.transfer);
        assertEquals("lobby", r.recordServer);
        // Empty text gives empty data rather than an error.
        assertTrue(PlayerData.fromText(id, "").empty());
    }

    @Test
    void refusesMalformedTextAndItemsThatDoNotRebuild() {
        assertThrows(InvalidConfigurationException.class, () -> PlayerData.fromText(id, "keys: [gem"));
        // Valid YAML, but its top level is a list, not a map.
        assertThrows(InvalidConfigurationException.class, () -> PlayerData.fromText(id, "- a list\n"));
        // A serialized item whose type does not exist, so it cannot be rebuilt.
        String unknown = "{==: org.bukkit.inventory.ItemStack, type: NO_SUCH_ITEM}";
        var e = assertThrows(InvalidConfigurationException.class,
                () -> PlayerData.fromText(id, "keys: {gem: 5}\npending:\n- " + unknown + "\n"));
        // The message names the section that held the bad item.
        assertTrue(e.getMessage().contains("'pending'"), e.getMessage());
        assertThrows(InvalidConfigurationException.class,
                () -> PlayerData.fromText(id, "in-progress: {id: o1, crate: gem, items: [" + unknown + "]}\n"));
        assertThrows(InvalidConfigurationException.class,
                () -> PlayerData.fromText(id, "claim: {id: c1, original: " + unknown + "}\n"));
    }
}
