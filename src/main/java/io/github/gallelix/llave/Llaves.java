package io.github.gallelix.llave;

import io.github.gallelix.crate.Caja;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Fábrica y contador de LLAVES FÍSICAS.
 *
 * <p>Cada caja declara en su {@code llave} el ítem que hace de llave. Aquí guardamos
 * de qué caja es cada llave escribiendo su {@code id} en el PersistentDataContainer
 * del ítem, así que dos llaves de la misma caja se apilan y dos de cajas distintas no.
 */
public final class Llaves {

    private final NamespacedKey clave;

    /**
     * Crea la fábrica ligada al plugin (para las claves de PDC).
     *
     * @param plugin plugin propietario de las claves.
     */
    public Llaves(Plugin plugin) {
        this.clave = new NamespacedKey(plugin, "key");
    }

    /**
     * Construye {@code cantidad} llaves físicas de la caja.
     *
     * @param caja     caja de la llave.
     * @param cantidad unidades (se ajusta al máximo de pila del ítem).
     * @return ítem de llaves marcado con el id de la caja.
     */
    public ItemStack crear(Caja caja, int cantidad) {
        ItemStack it = caja.llave.clone();
        // Clamped to 1..max stack, e.g. 100 with a maximum of 64 gives 64, and 0 or negative gives
        // 1.
        it.setAmount(Math.max(1, Math.min(cantidad, it.getMaxStackSize())));

        ItemMeta meta = it.getItemMeta();
        meta.getPersistentDataContainer().set(clave, PersistentDataType.STRING, caja.id);
        it.setItemMeta(meta);
        return it;
    }

    /**
     * Caja a la que pertenece el ítem si es una llave de GalleLix.
     *
     * @param it ítem.
     * @return id de la caja, o null si no es una llave nuestra.
     */
    public String cajaDe(ItemStack it) {
        // Null, empty, meta-less or untagged items all give null.
        if (it == null || it.isEmpty() || !it.hasItemMeta()) {
            return null;
        }
        return it.getItemMeta().getPersistentDataContainer().get(clave, PersistentDataType.STRING);
    }

    /**
     * Cuenta las llaves físicas de la caja que el jugador lleva encima (inventario y
     * mano secundaria).
     *
     * @param p    jugador.
     * @param caja id de la caja.
     * @return total de llaves en su inventario.
     */
    public int contarFisicas(Player p, String caja) {
        int n = 0;
        // Storage contents cover only the main 36 slots, so the off hand is added separately and
        // nothing is counted twice.
        for (ItemStack it : p.getInventory().getStorageContents()) {
            if (caja.equals(cajaDe(it))) {
                n += it.getAmount();
            }
        }
        ItemStack mano = p.getInventory().getItemInOffHand();
        if (caja.equals(cajaDe(mano))) {
            n += mano.getAmount();
        }
        return n;
    }

    /**
     * Retira del inventario del jugador hasta {@code n} llaves físicas de la caja.
     *
     * @param p    jugador.
     * @param caja id de la caja.
     * @param n    unidades a retirar.
     * @return cuántas se retiraron de verdad (puede ser menos).
     */
    public int quitarFisicas(Player p, String caja, int n) {
        PlayerInventory inv = p.getInventory();
        int quedan = n;
        // Primero la mano principal y la secundaria (slot 40); luego el resto del almacén.
        quedan = quitarDe(inv, inv.getHeldItemSlot(), caja, quedan);
        // Slot 40 is the off hand. Revisiting the held slot in the loop is harmless because it is
        // already emptied or holds no keys of this crate.
        quedan = quitarDe(inv, 40, caja, quedan);
        for (int i = 0; i < 36 && quedan > 0; i++) {
            quedan = quitarDe(inv, i, caja, quedan);
        }
        return n - quedan;
    }

    /** Retira llaves de la caja de un slot concreto y devuelve lo que aún falta. */
    private int quitarDe(PlayerInventory inv, int slot, String caja, int quedan) {
        if (quedan <= 0) {
            return 0;
        }
        ItemStack it = inv.getItem(slot);
        if (!caja.equals(cajaDe(it))) {
            return quedan;
        }
        int q = Math.min(quedan, it.getAmount());
        it.setAmount(it.getAmount() - q);
        // An emptied slot is cleared rather than left with a zero-size stack.
        inv.setItem(slot, it.getAmount() <= 0 ? null : it);
        return quedan - q;
    }

    /**
     * Llaves de la caja que caben en el inventario (apilando sobre las que ya tiene
     * y usando las casillas vacías).
     *
     * @param p    jugador.
     * @param caja caja de la llave.
     * @return unidades que caben.
     */
    public int cabe(Player p, Caja caja) {
        // The model carries the crate tag, and isSimilar ignores amount, so only keys of this
        // crate can be topped up.
        ItemStack modelo = crear(caja, 1);
        int max = modelo.getMaxStackSize();
        int n = 0;
        for (ItemStack it : p.getInventory().getStorageContents()) {
            if (it == null || it.isEmpty()) {
                n += max;
            } else if (it.isSimilar(modelo)) {
                // Never negative, even if a stack holds more than its maximum.
                n += Math.max(0, max - it.getAmount());
            }
        }
        return n;
    }

    /**
     * Entrega llaves al jugador. Lo que no cabe cae al suelo: nunca se pierden.
     *
     * @param p        jugador.
     * @param caja     caja de la llave.
     * @param cantidad unidades a entregar.
     */
    public void dar(Player p, Caja caja, int cantidad) {
        int quedan = cantidad;
        while (quedan > 0) {
            // crear caps each batch at the stack size, e.g. 150 with a maximum of 64 gives 64, 64
            // and 22. The loop guard matters because crear would produce one key even for 0 or
            // less.
            ItemStack it = crear(caja, quedan);
            quedan -= it.getAmount();
            for (ItemStack sobra : p.getInventory().addItem(it).values()) {
                // Whatever addItem cannot place is dropped at the player's feet, so no key is
                // lost.
                p.getWorld().dropItemNaturally(p.getLocation(), sobra);
            }
        }
    }
}
