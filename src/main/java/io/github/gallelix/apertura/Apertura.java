package io.github.gallelix.apertura;

import io.github.gallelix.GalleLix;
import io.github.gallelix.anim.Sesion;
import io.github.gallelix.crate.Caja;
import io.github.gallelix.crate.Premio;
import io.github.gallelix.datos.DatosJugador;
import io.github.gallelix.gui.MenuReroll;
import io.github.gallelix.util.Idioma;
import io.github.gallelix.util.Texto;
import io.github.gallelix.visual.Ubicaciones;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Orquesta una apertura de principio a fin, cuidando que no se pierda la
 * recompensa ni se cobre una llave en vano.
 *
 * <p>El estado de la apertura, las llaves cobradas y la espera se guardan en el
 * registro del jugador en un solo paso antes de entregar nada; si ese guardado
 * falla, todo se deshace. Si la entrega ya estaba en el inventario se distingue
 * con etiquetas en {@link Marcas}.</p>
 *
 * <p>{@link #recuperar} completa una apertura, un reclamo o un paso de llaves
 * que quedaron a medias.</p>
 */
public final class Apertura {

    private final GalleLix plugin;
    private final Marcas marcas;

    public Apertura(GalleLix plugin) {
        this.plugin = plugin;
        this.marcas = new Marcas(plugin);
    }

    public Marcas marcas() {
        return marcas;
    }

    /** Llaves totales que tiene, sumando las virtuales y las físicas. */
    public int llavesDisponibles(Player p, DatosJugador d, Caja caja) {
        return (d != null ? d.llaves(caja.id) : 0) + plugin.llaves().contarFisicas(p, caja.id);
    }

    /**
     * Intenta abrir la caja para un jugador. Devuelve {@code true} si la apertura
     * se llegó a iniciar.
     */
    @SuppressWarnings("deprecation")
    public boolean abrir(Player p, Caja caja, Ubicaciones.Colocada colocada,
                         boolean masiva, boolean gratis) {
        DatosJugador d = plugin.datos().enLinea(p.getUniqueId());
        if (d == null) {
            plugin.mensajes().enviar(p, "data-not-loaded");
            return false;
        }
        Map<String, String> v = Map.of("crate", caja.nombre);

        // Una apertura colgada sin nadie que la lleve: se entrega ahora, no luego.
        if (d.enCurso != null && !plugin.motor().ocupado(p)
                && !(p.getOpenInventory().getTopInventory().getHolder(false) instanceof MenuReroll)) {
            recuperar(p, d);
        }
        if (plugin.motor().ocupado(p) || d.enCurso != null) {
            plugin.mensajes().enviar(p, "already-opening", v);
            return false;
        }
        if (!caja.permiso.isEmpty() && !p.hasPermission(caja.permiso)) {
            plugin.mensajes().enviar(p, "no-crate-permission", v);
            return false;
        }
        Long espera = d.esperas.get(caja.id);
        if (!gratis && espera != null && espera > System.currentTimeMillis()) {
            // The seconds are rounded up. For example, 1500 ms left gives (1500+999)/1000 = 2, and
            // 1 ms left still shows 1, never 0.
            long s = (espera - System.currentTimeMillis() + 999L) / 1000L;
            plugin.mensajes().enviar(p, "cooldown", Map.of("crate", caja.nombre, "seconds", Long.toString(s)));
            return false;
        }
        if (caja.exigeEspacio && p.getInventory().firstEmpty() == -1) {
            plugin.mensajes().enviar(p, "inventory-full", v);
            return false;
        }
        if (caja.premios.isEmpty() || !puedeGanarAlgo(p, caja)) {
            plugin.mensajes().enviar(p, "crate-empty", v);
            return false;
        }

        // ¿Cuántas veces se abre? Una sola, o todas las que las llaves alcancen.
        int veces = 1;
        if (masiva) {
            if (!caja.aperturaMasiva || !p.hasPermission("gallelix.massopen")) {
                plugin.mensajes().enviar(p, "massopen-disabled", v);
                return false;
            }
            // When no keys are charged, the limit is maximoMasivo alone. Otherwise it is the
            // number of whole batches the keys pay for: 7 keys at a cost of 3 gives 2.
            int disponibles = (!gratis && caja.costoLlaves > 0)
                ? llavesDisponibles(p, d, caja) / caja.costoLlaves : caja.maximoMasivo;
            // This can be 0 when the keys do not cover a single batch. The key check below then
            // rejects the opening.
            veces = Math.min(caja.maximoMasivo, disponibles);
        }

        // Toda la mutación se acumula en el registro y se guarda en UN solo paso
        // al final. Si ese guardado cae, se deshace el cobro y no hay animación.
        String id = Marcas.nuevoId();
        int fisicas = 0, virtuales = 0;
        if (!gratis && caja.costoLlaves > 0) {
            int necesarias = caja.costoLlaves * veces;
            if (veces <= 0 || llavesDisponibles(p, d, caja) < necesarias) {
                plugin.mensajes().enviar(p, "no-key",
                    Map.of("crate", caja.nombre, "amount", Integer.toString(caja.costoLlaves)));
                rechazarSinLlave(p, caja, colocada);
                return false;
            }
            // cobrar returns the physical keys actually removed, and the rest of the amount needed
            // is counted as virtual.
            fisicas = cobrar(p, d, caja, necesarias);
            virtuales = necesarias - fisicas;
            // El corte puede caer entre quitar la llave y el guardado: la etiqueta,
            // puesta aquí, es la prueba de que el cobro ocurrió.
            if (fisicas > 0) marcas.poner(p, "c:" + id);
        }

        // The old cooldown is read before it is overwritten, so a failed save can restore it. If
        // there was none, the entry is removed instead.
        Long esperaAnterior = d.esperas.get(caja.id);
        if (!gratis && caja.esperaSegundos > 0) {
            d.esperas.put(caja.id, System.currentTimeMillis() + caja.esperaSegundos * 1000L);
            d.marcar();
        }
        List<List<Premio>> tiradas = new ArrayList<>();
        int contador = d.piedad.getOrDefault(caja.id, 0);
        Map<String, Integer> reservados = new HashMap<>();
        // The pity counter and the reservation map are carried across the batch, so each roll sees
        // the state left by the earlier ones. The stored pity value is only updated when contar
        // runs at delivery.
        for (int i = 0; i < veces; i++) {
            List<Premio> t = caja.tirada(p, contador, reservados);
            tiradas.add(t);
            contador = caja.cumplePiedad(t) ? 0 : contador + 1;
        }
        DatosJugador.EnCurso ec = registro(id, caja, tiradas, fisicas, masiva);
        d.enCurso = ec;
        // The rollback mirrors the charge: virtual keys are added back, physical keys are handed
        // out again, and the cooldown is restored.
        if (!plugin.datos().guardarYa(d)) {
            d.enCurso = null;
            if (virtuales > 0) d.sumarLlaves(caja.id, virtuales);
            if (fisicas > 0) plugin.llaves().dar(p, caja, fisicas);
            if (esperaAnterior == null) d.esperas.remove(caja.id);
            else d.esperas.put(caja.id, esperaAnterior);
            plugin.mensajes().enviar(p, "save-failed");
            return false;
        }
        // Recién con el registro a salvo se reservan los premios: un corte antes
        // no deja reservas huérfanas.
        for (List<Premio> t : tiradas) Caja.reservar(caja.id, t);

        // A mass opening skips the animation and the reroll menu and delivers at once.
        if (masiva) {
            entregar(p, d, caja, ec, tiradas);
            return true;
        }
        List<Premio> premios = tiradas.get(0);
        // The callback runs when the animation ends. The reroll menu opens only when the player
        // has rerolls, is online and the plugin is enabled.
        plugin.motor().abrir(p, caja, colocada, premios, () -> {
            int rerolls = caja.rerollsDe(p);
            if (rerolls > 0 && p.isOnline() && plugin.isEnabled()) {
                new MenuReroll(plugin, p, caja, premios, rerolls,
                    elegidos -> finalizar(p, caja, elegidos)).abrir();
            } else {
                finalizar(p, caja, premios);
            }
        });
        return true;
    }

    /** Cierra una apertura simple: confirma si es el mismo premio, o lo corrige. */
    public void finalizar(Player p, Caja caja, List<Premio> premios) {
        DatosJugador d = plugin.datos().enLinea(p.getUniqueId());
        // The stored items are reused only when the record still matches these rewards. Otherwise
        // itemsDe builds new items, which rolls the quantity again.
        if (d == null || !p.isOnline()) {
            // Se desconectó o ya no hay datos en línea: todo va a pendientes.
            plugin.datos().modificar(p.getUniqueId(), dd -> {
                DatosJugador.EnCurso ec = dd.enCurso;
                List<ItemStack> items = (ec != null && mismaTirada(ec, premios))
                    ? ec.items() : itemsDe(premios);
                dd.enCurso = null;
                contar(p, dd, caja, premios);
                dd.pendientes.addAll(items);
                for (Premio pr : premios) ejecutarComandos(p, caja, pr);
            });
            return;
        }
        DatosJugador.EnCurso ec = d.enCurso;
        if (ec == null || !mismaTirada(ec, premios)) {
            // El reroll cambió el premio: se regraba con lo que realmente se le
            // mostró al jugador.
            ec = registro(ec != null ? ec.id() : Marcas.nuevoId(), caja, List.of(premios),
                ec != null ? ec.fisicas() : 0, false);
            d.enCurso = ec;
            plugin.datos().guardarYa(d);
        }
        entregar(p, d, caja, ec, List.of(premios));
    }

    /**
     * Repara una apertura que quedó a medias, después de resolver un reclamo o
     * un paso de llaves pendientes. Sin apertura en curso, o con la animación
     * todavía activa, no hace nada más. Devuelve {@code true} si resolvió una
     * apertura.
     */
    @SuppressWarnings("deprecation")
    public boolean recuperar(Player p, DatosJugador d) {
        recuperarReclamo(p, d);
        recuperarTraspaso(p, d);
        DatosJugador.EnCurso ec = d.enCurso;
        if (ec == null) return false;
        if (plugin.motor().ocupado(p)) return false; // la animación lo resolverá
        Caja caja = plugin.cajas().caja(ec.caja());
        List<List<Premio>> tiradas = new ArrayList<>();
        for (List<String> t : ec.tiradas()) {
            List<Premio> l = new ArrayList<>();
            for (String idp : t) {
                // Rewards missing from the current crate are dropped from the rolls. Items still
                // come from the stored record in entregar, so only their commands, notices and
                // counters are skipped.
                Premio pr = caja != null ? caja.premios.get(idp) : null;
                if (pr != null) l.add(pr);
            }
            tiradas.add(l);
        }
        if (marcas.tiene(p, "d:" + ec.id())) {
            // La entrega ya estaba en su inventario antes del corte: se cierra
            // y se ejecutan los comandos, que van después del guardado de datos.
            plugin.getLogger().info(Idioma.t("Completando una entrega de ", "Completing a delivery of ")
                + ec.caja() + Idioma.t(" a ", " to ") + p.getName()
                + Idioma.t(" que ya estaba en su inventario.", " that was already in their inventory."));
            // The leftovers saved with the marks go to pending instead of being added to the
            // inventory again.
            completar(p, d, caja, ec, tiradas, marcas.sobras(p, ec.id()));
            if (caja != null) for (List<Premio> t : tiradas) for (Premio pr : t) ejecutarComandos(p, caja, pr);
            if (!d.pendientes.isEmpty()) plugin.mensajes().enviar(p, "rewards-pending");
            return true;
        }
        // Sin la marca del cobro, las llaves físicas siguen en el inventario y se
        // quitan ahora.
        if (ec.fisicas() > 0 && !marcas.tiene(p, "c:" + ec.id())) {
            // This can remove fewer keys than recorded if the player no longer holds them. The
            // mark is set anyway, so a later recovery will not try to remove them again.
            int quitadas = plugin.llaves().quitarFisicas(p, ec.caja(), ec.fisicas());
            marcas.poner(p, "c:" + ec.id());
            if (quitadas < ec.fisicas()) {
                plugin.getLogger().warning(p.getName()
                    + " ya no ten\u00eda todas las llaves f\u00edsicas de una apertura a medias ("
                    + quitadas + "/" + ec.fisicas() + ").");
            }
        }
        plugin.getLogger().info(Idioma.t("Entregando a ", "Delivering to ") + p.getName()
            + Idioma.t(" una apertura de ", " an unfinished opening of ") + ec.caja()
            + Idioma.t(" que qued\u00f3 a medias.", "."));
        plugin.mensajes().enviar(p, "rewards-recovered", Map.of("crate", caja != null ? caja.nombre : ec.caja()));
        // entregar already sends this message when it has leftovers. This call only covers rewards
        // that were pending from earlier.
        if (!entregar(p, d, caja, ec, tiradas) && !d.pendientes.isEmpty()) {
            plugin.mensajes().enviar(p, "rewards-pending");
        }
        return true;
    }

    /** Entrega recompensas al inventario, cierra y completa. Devuelve si hay sobras. */
    @SuppressWarnings("deprecation")
    private boolean entregar(Player p, DatosJugador d, Caja caja,
                             DatosJugador.EnCurso ec, List<List<Premio>> tiradas) {
        List<ItemStack> sobras = new ArrayList<>();
        // Each item is cloned so the inventory call works on a copy, never on the stacks held in
        // the record.
        for (ItemStack it : ec.items()) {
            sobras.addAll(p.getInventory().addItem(it.clone()).values());
        }
        // Se anotan las sobras y la marca "d:" y se fuerza el guardado del
        // jugador: quien vea "d:" sabe que la entrega ya está en su inventario.
        marcas.ponerSobras(p, ec.id(), sobras);
        marcas.poner(p, "d:" + ec.id());
        // The player file, holding the items and the "d:" mark, is written to disk before
        // completar clears the opening record. A crash between the two saves leaves "d:" on the
        // player, so recuperar closes the opening without adding the items a second time.
        p.saveData();
        // This hook sits between the player save and the data save.
        caidaDePrueba("entrega");
        completar(p, d, caja, ec, tiradas, sobras);
        Map<String, Integer> resumen = new HashMap<>();
        for (List<Premio> t : tiradas) {
            for (Premio pr : t) {
                if (caja != null) {
                    ejecutarComandos(p, caja, pr);
                    avisar(p, caja, pr);
                }
                resumen.merge(Sesion.nombre(pr), 1, Integer::sum);
            }
        }
        if (!sobras.isEmpty()) plugin.mensajes().enviar(p, "rewards-pending");
        if (ec.masiva() && caja != null) {
            plugin.mensajes().enviar(p, "massopen-header",
                Map.of("crate", caja.nombre, "amount", Integer.toString(tiradas.size())));
            resumen.forEach((nombre, n) -> plugin.mensajes().enviar(p, "massopen-entry",
                Map.of("reward", nombre, "amount", Integer.toString(n))));
        }
        return !sobras.isEmpty();
    }

    /** Contadores, sobras, cierre del registro y guardado en disco. */
    private void completar(Player p, DatosJugador d, Caja caja, DatosJugador.EnCurso ec,
                           List<List<Premio>> tiradas, List<ItemStack> sobras) {
        if (caja != null) for (List<Premio> t : tiradas) contar(p, d, caja, t);
        d.pendientes.addAll(sobras);
        // The record is cleared only if it is still this opening, so a newer record is never
        // dropped.
        if (d.enCurso != null && d.enCurso.id().equals(ec.id())) d.enCurso = null;
        marcas.quitarSobras(p, ec.id());
        d.marcar();
        plugin.datos().guardar(d);
    }

    /**
     * Mueve al inventario una recompensa pendiente.
     *
     * <p>Primero mete el ítem, pone la marca "d:" y guarda el reclamo en el
     * registro; luego fuerza el guardado del jugador y solo entonces quita de la
     * cola lo entregado. Lo que no cupo queda pendiente.</p>
     */
    public void reclamarPendiente(Player p, DatosJugador d, int indice) {
        ItemStack original = d.pendientes.get(indice);
        java.util.Map<Integer, ItemStack> sobra = p.getInventory().addItem(original.clone());
        ItemStack resto = sobra.isEmpty() ? null : sobra.values().iterator().next();
        // If nothing fit, it returns without touching the queue or the marks.
        if (resto != null && resto.getAmount() == original.getAmount()) return;
        // La marca "d:" y el reclamo guardado permiten a recuperarReclamo() saber
        // si lo movido llegó al inventario.
        String id = Marcas.nuevoId();
        marcas.poner(p, "d:" + id);
        d.reclamo = new DatosJugador.Reclamo(id, original.clone(), resto);
        if (!plugin.datos().guardarYa(d)) {
            // Se retira lo que entró al inventario; la cola sigue intacta y a lo
            // sumo queda la marca huérfana, que es inofensiva.
            ItemStack movido = original.clone();
            // The amount actually moved is the original minus the leftover: 64 original with 10
            // left over removes 54.
            movido.setAmount(original.getAmount() - (resto == null ? 0 : resto.getAmount()));
            p.getInventory().removeItem(movido);
            d.reclamo = null;
            plugin.mensajes().enviar(p, "save-failed");
            return;
        }
        p.saveData();
        caidaDePrueba("reclamo");
        // The queue changes only after both saves have succeeded. The index must still point at
        // the same entry it had when the item was taken from it at the start.
        if (resto == null) d.pendientes.remove(indice);
        else d.pendientes.set(indice, resto);
        d.reclamo = null;
        d.marcar();
        plugin.datos().guardar(d);
    }

    /** Saca {@code n} llaves virtuales como llaves físicas. {@code false} si el guardado cayó. */
    public boolean retirarLlaves(Player p, DatosJugador d, Caja caja, int n) {
        String id = Marcas.nuevoId();
        // The keys and the mark are given before the save. On failure the keys are taken back and
        // the virtual count restored.
        plugin.llaves().dar(p, caja, n);
        marcas.poner(p, "d:" + id);
        d.sumarLlaves(caja.id, -n);
        d.traspaso = new DatosJugador.Traspaso(id, caja.id, n, true);
        if (!plugin.datos().guardarYa(d)) {
            plugin.llaves().quitarFisicas(p, caja.id, n);
            d.sumarLlaves(caja.id, n);
            d.traspaso = null;
            plugin.mensajes().enviar(p, "save-failed");
            return false;
        }
        p.saveData();
        caidaDePrueba("traspaso");
        d.traspaso = null;
        d.marcar();
        plugin.datos().guardar(d);
        return true;
    }

    /**
     * Convierte las llaves físicas de la caja en llaves virtuales. {@code -1} si
     * el guardado cayó (las llaves se devuelven), {@code 0} si no había.
     *
     * <p>Las llaves se quitan y se pone la marca "c:" antes de guardar el
     * traspaso; la cuenta virtual se suma solo después de guardar el jugador.</p>
     */
    public int depositarLlaves(Player p, DatosJugador d, Caja caja) {
        int n = plugin.llaves().contarFisicas(p, caja.id);
        if (n <= 0) return 0;
        String id = Marcas.nuevoId();
        int quitadas = plugin.llaves().quitarFisicas(p, caja.id, n);
        marcas.poner(p, "c:" + id);
        d.traspaso = new DatosJugador.Traspaso(id, caja.id, quitadas, false);
        if (!plugin.datos().guardarYa(d)) {
            plugin.llaves().dar(p, caja, quitadas);
            d.traspaso = null;
            plugin.mensajes().enviar(p, "save-failed");
            return -1;
        }
        p.saveData();
        caidaDePrueba("traspaso");
        d.sumarLlaves(caja.id, quitadas);
        d.traspaso = null;
        plugin.datos().guardar(d);
        return quitadas;
    }

    /**
     * Cierra un paso de llaves a medias según las marcas del jugador: un retiro
     * sin su marca "d:" se deshace devolviendo las llaves virtuales; un depósito
     * con su marca "c:" se completa sumándolas.
     */
    private void recuperarTraspaso(Player p, DatosJugador d) {
        DatosJugador.Traspaso t = d.traspaso;
        if (t == null) return;
        // If a withdrawal lacks its "d:" mark, the physical keys never reached the saved
        // inventory, so the virtual keys are restored. If a deposit has its "c:" mark, the keys
        // left the saved inventory, so they are added. In every other case the balance stays as
        // saved, and the record is cleared either way.
        if (t.retiro() && !marcas.tiene(p, "d:" + t.id())) {
            d.sumarLlaves(t.caja(), t.cantidad());
        } else if (!t.retiro() && marcas.tiene(p, "c:" + t.id())) {
            d.sumarLlaves(t.caja(), t.cantidad());
        }
        plugin.getLogger().info(Idioma.t("Resuelto un paso de llaves a medias de ",
                "Resolved an unfinished key transfer of ") + p.getName()
            + " (" + t.caja() + ").");
        d.traspaso = null;
        d.marcar();
        plugin.datos().guardar(d);
    }

    /**
     * Prueba de caídas: si la propiedad del sistema coincide con el punto, el
     * proceso se detiene con {@link Runtime#halt}, sin apagado limpio. Sin la
     * propiedad no hace nada.
     */
    private static void caidaDePrueba(String punto) {
        // It halts only when the property equals this exact point name.
        if (punto.equals(System.getProperty("gallelix.prueba.caida"))) Runtime.getRuntime().halt(137);
    }

    /** Resuelve un reclamo de pendiente que quedó a medias. */
    private void recuperarReclamo(Player p, DatosJugador d) {
        DatosJugador.Reclamo r = d.reclamo;
        if (r == null) return;
        if (marcas.tiene(p, "d:" + r.id())) {
            // La entrega llegó al inventario: se quita de pendientes si sigue ahí.
            for (int i = 0; i < d.pendientes.size(); i++) {
                ItemStack it = d.pendientes.get(i);
                // Only the first entry with a similar item and the original amount is replaced or
                // removed. An identical entry further down the queue stays untouched.
                if (it != null && it.isSimilar(r.original())
                        && it.getAmount() == r.original().getAmount()) {
                    if (r.resto() == null) d.pendientes.remove(i);
                    else d.pendientes.set(i, r.resto());
                    break;
                }
            }
        }
        d.reclamo = null;
        d.marcar();
        plugin.datos().guardar(d);
    }

    /** Registro en curso a partir de una fila por apertura. */
    private DatosJugador.EnCurso registro(String id, Caja caja, List<List<Premio>> tiradas,
                                          int fisicas, boolean masiva) {
        List<List<String>> ids = new ArrayList<>();
        List<ItemStack> items = new ArrayList<>();
        for (List<Premio> t : tiradas) {
            ids.add(t.stream().map(Premio::id).toList());
            items.addAll(itemsDe(t));
        }
        return new DatosJugador.EnCurso(id, caja.id, ids, items, fisicas, masiva);
    }

    private static boolean mismaTirada(DatosJugador.EnCurso ec, List<Premio> premios) {
        // This matches only a single-roll record with the same reward ids in the same order.
        return ec.tiradas().size() == 1
            && ec.tiradas().get(0).equals(premios.stream().map(Premio::id).toList());
    }

    private static boolean puedeGanarAlgo(Player p, Caja caja) {
        // It also returns true when no reward is eligible but a guaranteed one can still be won.
        if (!caja.elegibles(p).isEmpty()) return true;
        for (Premio pr : caja.premios.values()) {
            if (pr.garantizado() && caja.puedeGanar(p, pr, Map.of())) return true;
        }
        return false;
    }

    private void rechazarSinLlave(Player p, Caja caja, Ubicaciones.Colocada colocada) {
        Caja.SinLlave s = caja.sinLlave;
        if (s == null) return;
        if (!s.sonido().isEmpty()) p.playSound(p.getLocation(), s.sonido(), 1f, 1f);
        if (colocada != null && s.empuje() > 0 && colocada.centro() != null) {
            Vector v = p.getLocation().toVector().subtract(colocada.centro().toVector()).setY(0);
            // When the player stands at the centre, the push goes opposite to where they are
            // looking. If that is still nearly zero, as when looking straight up or down, there is
            // no push.
            if (v.lengthSquared() < 1.0E-4) v = p.getLocation().getDirection().multiply(-1).setY(0);
            if (v.lengthSquared() > 1.0E-4) p.setVelocity(v.normalize().multiply(s.empuje()).setY(0.3));
        }
    }

    /** Cobra {@code n} llaves: primero las virtuales y luego las físicas. */
    private int cobrar(Player p, DatosJugador d, Caja caja, int n) {
        // Virtual keys are used first. For example, n=5 with 3 virtual takes those 3 and asks for
        // 2 physical keys; only the physical keys actually removed are returned.
        int virtuales = Math.min(n, d.llaves(caja.id));
        if (virtuales > 0) d.sumarLlaves(caja.id, -virtuales);
        int resto = n - virtuales;
        return resto > 0 ? plugin.llaves().quitarFisicas(p, caja.id, resto) : 0;
    }

    private void contar(Player p, DatosJugador d, Caja caja, List<Premio> premios) {
        // The total is the opening count including this one, and it is checked against the
        // milestones.
        int total = d.sumarApertura(caja.id, 1);
        plugin.estadisticas().sumarApertura(caja.id, 1);
        List<String> ids = new ArrayList<>();
        for (Premio pr : premios) {
            ids.add(pr.id());
            d.ganados.merge(caja.id + "." + pr.id(), 1, Integer::sum);
            plugin.estadisticas().sumarPremio(caja.id, pr.id());
        }
        plugin.registro().registrar(p, caja.id, ids);
        // This releases the reservations made once the record was saved in abrir.
        Caja.liberar(caja.id, premios);
        if (caja.piedad != null) {
            d.piedad.put(caja.id, caja.cumplePiedad(premios)
                ? 0 : d.piedad.getOrDefault(caja.id, 0) + 1);
        }
        for (Caja.Hito h : caja.hitos) {
            if (h.seCumple(total)) {
                Map<String, String> v = Map.of("player", p.getName(), "crate", caja.nombre,
                    "opens", Integer.toString(total));
                Map<String, String> vc = Map.of("player", p.getName(), "crate", caja.id,
                    "opens", Integer.toString(total));
                for (String c : h.comandos()) {
                    String cmd = Texto.papi(p, Texto.reemplazar(c, vc));
                    // A leading slash is stripped before the command goes to the console.
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.startsWith("/") ? cmd.substring(1) : cmd);
                }
                if (p.isOnline()) {
                    for (String m : h.mensajes()) p.sendMessage(Texto.mm(m, v, p));
                }
            }
        }
    }

    /** Los ítems de todos los premios de una tirada. */
    private List<ItemStack> itemsDe(List<Premio> premios) {
        List<ItemStack> r = new ArrayList<>();
        for (Premio pr : premios) r.addAll(itemsDe(pr));
        return r;
    }

    /**
     * Los ítems de UN premio: cada ítem con su cantidad multiplicada por la
     * cantidad rodada del premio, repartida en stacks que respetan
     * {@code ItemStack#getMaxStackSize()}.
     */
    private List<ItemStack> itemsDe(Premio pr) {
        // La cantidad rodada del premio (al menos 1) multiplica cada ítem.
        int mult = Math.max(1, pr.cantidad().tirar());
        List<ItemStack> r = new ArrayList<>();
        for (ItemStack base : pr.items()) {
            int total = base.getAmount() * mult;
            while (total > 0) {
                ItemStack it = base.clone();
                int n = Math.min(total, it.getMaxStackSize());
                it.setAmount(n);
                r.add(it);
                total -= n;
            }
        }
        return r;
    }

    private void avisar(Player p, Caja caja, Premio pr) {
        Map<String, String> v = Map.of("player", p.getName(), "crate", caja.nombre,
            "reward", Sesion.nombre(pr), "rarity", pr.rareza().nombre());
        for (String m : pr.mensajes()) p.sendMessage(Texto.mm(m, v, p));
        for (String m : pr.anuncio()) Bukkit.broadcast(Texto.mm(m, v, p));
    }

    private void ejecutarComandos(Player p, Caja caja, Premio pr) {
        Map<String, String> v = Map.of("player", p.getName(), "crate", caja.id, "reward", pr.id());
        for (String c : pr.comandos()) {
            String cmd = Texto.papi(p, Texto.reemplazar(c, v));
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.startsWith("/") ? cmd.substring(1) : cmd);
        }
    }
}
