package io.github.gallelix.gui;

import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Contrato comun para los menus que procesan ellos mismos el evento de clic completo.
 */
public interface MenuInteractivo {
    /** Procesa un clic ya cancelado por EscuchaMenus. */
    void click(InventoryClickEvent evento);
}
