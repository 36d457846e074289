/*
 * One prize: its draw weight, rarity, what it gives, and per-player and global limits, where zero
 * or below means unlimited; guaranteed prizes skip the draw.
 */
package io.github.gallelix.crate;

import io.github.gallelix.util.Range;

import java.util.List;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

public record Reward(String id, double weight, Rarity rarity, ItemStack show, List<ItemStack> items, Range amount, List<String> commands, List<String> messages, List<String> broadcast, String permission, boolean guaranteed, int playerLimit, int globalLimit, boolean hidden, Map<String, Double> payouts) {
}
