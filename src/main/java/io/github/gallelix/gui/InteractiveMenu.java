/*
 * Menus that receive every click event whole from MenuListener.
 */
package io.github.gallelix.gui;

import org.bukkit.event.inventory.InventoryClickEvent;

/** A GUI that manages its own clicks entirely. */
public interface InteractiveMenu {
    void click(InventoryClickEvent e);
}
