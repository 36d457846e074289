/*
 * A rarity's id, display name and colour prefix; COMMON is gray.
 */
package io.github.gallelix.crate;

public record Rarity(String id, String name, String color) {
    public static final Rarity COMMON = new Rarity("common", "<gray>Common", "<gray>");
}
