package io.github.gallelix.crate;

import io.github.gallelix.util.Rango;

import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * Un premio de una caja.
 */
public record Premio(
        String id,
        double peso,
        Rareza rareza,
        ItemStack mostrar,
        List<ItemStack> items,
        Rango cantidad,
        List<String> comandos,
        List<String> mensajes,
        List<String> anuncio,
        String permiso,
        boolean garantizado,
        int limiteJugador,   // veces que un jugador puede ganarlo. <= 0 = sin tope
        int limiteGlobal     // veces en todo el servidor. <= 0 = sin tope
) {}
