/*
 * Describes a prize rarity by its id, display name and color text.
 */
package io.github.gallelix.crate;

public record Rareza(String id, String nombre, String color) {

    public static final Rareza COMUN = new Rareza("comun", "<gray>Común", "<gray>");
}
