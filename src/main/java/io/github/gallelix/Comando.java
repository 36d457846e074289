/*
 * Turns the arguments of the plugin's /lc command into actions on crates, keys, placed blocks,
 * logs and crate files, and offers tab completions for the same words. onCommand applies three
 * gates in order: the admin permission for admin subcommands, then gallelix.use for every
 * subcommand, then the premium edition for paid ones. It then hands the raw argument array to one
 * private method per subcommand. Those methods read a crate and a count through caja and numero,
 * which send their own error message and return null or -1, so each caller simply returns on those
 * values. Results that arrive later (player data, log search, ranking) are sent from a callback;
 * log and ranking output is moved to the server thread with the Bukkit scheduler first.
 */
package io.github.gallelix;

import io.github.gallelix.crate.Caja;
import io.github.gallelix.datos.AlmacenDatos;
import io.github.gallelix.datos.DatosJugador;
import io.github.gallelix.datos.Estadisticas;
import io.github.gallelix.datos.Registro;
import io.github.gallelix.edicion.Edicion;
import io.github.gallelix.gui.MenuPendientes;
import io.github.gallelix.gui.MenuVista;
import io.github.gallelix.util.Idioma;
import io.github.gallelix.util.Texto;
import io.github.gallelix.visual.Ubicaciones;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Manejador del comando del plugin y de su autocompletado.
 *
 * <p>Una sola clase para todos los subcomandos.</p>
 */
final class Comando implements TabExecutor {

    /** Subcomandos que piden {@code gallelix.admin}. */
    private static final List<String> ADMIN = List.of(
            "give", "giveall", "take", "set", "remove", "open", "list", "reload",
            "logs", "stats", "additem", "create", "edit", "check");

    /** Las plantillas que trae el plugin. */
    private static final List<String> PLANTILLAS =
            List.of("basica", "cinematica", "ruleta", "diaria");

    /** Alias de nombres en inglés al nombre real del recurso. */
    private static final Map<String, String> PLANTILLA_ALIAS = Map.of(
            "basic", "basica", "cinematic", "cinematica",
            "roulette", "ruleta", "daily", "diaria");

    /** El nombre que se muestra de cada plantilla, en el idioma elegido. */
    private static List<String> nombresPlantillas() {
        // In English mode the English names are shown, and they still work in crear because
        // PLANTILLA_ALIAS maps each one back to its Spanish resource name, for example "roulette"
        // to "ruleta".
        return Idioma.ingles() ? List.of("basic", "cinematic", "roulette", "daily") : PLANTILLAS;
    }

    /**
     * Subcommands offered to every user as the first word in tab completion; being listed here
     * grants nothing, since onCommand only checks ADMIN and SOLO_PREMIUM.
     */
    private static final List<String> JUGADOR = List.of(
            "help", "preview", "keys", "pending", "massopen",
            "withdraw", "deposit", "top", "version");

    /** Subcomandos que no existen en el básico. */
    private static final List<String> SOLO_PREMIUM = List.of(
            "edit", "withdraw", "deposit", "top");

    /** Las plantillas que no se pueden crear en el básico. */
    private static final List<String> PLANTILLAS_PREMIUM = List.of("cinematica", "ruleta");

    /**
     * Shared entry point for messages, crates, key items, player data, logs, placed locations and
     * reloads; every subcommand goes through it.
     */
    private final GalleLix plugin;

    /**
     * @param plugin El plugin.
     */
    Comando(GalleLix plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender s, Command cmd, String etiqueta, String[] a) {
        // An empty argument list falls back to help, so every later method can read a[0]; the name
        // is lower-cased with Locale.ROOT so "GIVE" and "give" reach the same branch.
        String sub = a.length == 0 ? "help" : a[0].toLowerCase(Locale.ROOT);

        // This check runs before the general one, so an admin subcommand also needs gallelix.use
        // to pass the next gate; "edit" is both admin and premium-only, and it meets the edition
        // check only after both permission checks.
        if (ADMIN.contains(sub) && !s.hasPermission("gallelix.admin")) {
            plugin.mensajes().enviar(s, "no-permission");
            return true;
        }
        if (!s.hasPermission("gallelix.use")) {
            plugin.mensajes().enviar(s, "no-permission");
            return true;
        }
        // The edition gate comes last, so a sender without permission gets no-permission rather
        // than the premium notice.
        if (SOLO_PREMIUM.contains(sub) && !Edicion.premium()) {
            soloPremium(s);
            return true;
        }

        // Unknown words fall to the default branch and print help, and every path returns true, so
        // Bukkit never prints the command's own usage line.
        switch (sub) {
            case "version" -> plugin.mensajes().enviar(s, conTienda("version"),
                    Map.of("version", plugin.getPluginMeta().getVersion(),
                            "edition", Edicion.nombre(), "store", Edicion.tienda()));
            case "give" -> dar(s, a, false);
            case "giveall" -> dar(s, a, true);
            case "take" -> quitar(s, a);
            case "keys" -> llaves(s, a);
            case "set" -> colocar(s, a);
            case "remove" -> retirar(s);
            case "open" -> abrir(s, a);
            case "massopen" -> masiva(s, a);
            case "preview" -> vista(s, a);
            case "pending" -> {
                // From the console, "pending" does nothing and sends no reply, because only a
                // Player gets the menu.
                if (s instanceof Player p) new MenuPendientes(p).abrir();
            }
            case "list" -> {
                plugin.mensajes().enviar(s, "list-header",
                        Map.of("amount", Integer.toString(plugin.cajas().cajas().size())));
                for (Caja c : plugin.cajas().cajas().values()) {
                    plugin.mensajes().enviar(s, "list-entry", Map.of(
                            "id", c.id, "crate", c.nombre,
                            "rewards", Integer.toString(c.premios.size()),
                            "animation", c.animacion));
                }
            }
            case "reload" -> {
                // The reload runs before avisos() is read, so the reply counts whatever warnings
                // are present after it.
                plugin.recargar();
                if (plugin.avisos().isEmpty()) {
                    plugin.mensajes().enviar(s, "reloaded");
                } else {
                    plugin.mensajes().enviar(s, "reloaded-warnings",
                            Map.of("amount", Integer.toString(plugin.avisos().size())));
                }
            }
            case "logs" -> registros(s, a);
            case "stats" -> estadisticas(s, a);
            case "additem" -> agregarItem(s, a);
            case "check" -> revisar(s);
            case "create" -> crear(s, a);
            case "edit" -> editar(s, a);
            case "withdraw" -> retirarLlaves(s, a);
            case "deposit" -> depositar(s, a);
            case "top" -> top(s, a);
            default -> ayuda(s);
        }
        return true;
    }

    // --- ayuda y versión ---------------------------------------------------

    private void ayuda(CommandSender s) {
        // Each help line is parsed as MiniMessage and sent without placeholders; admins get a
        // second list after the first.
        for (String l : plugin.mensajes().lista("help")) s.sendMessage(Texto.mm(l));
        if (s.hasPermission("gallelix.admin")) {
            for (String l : plugin.mensajes().lista("help-admin")) s.sendMessage(Texto.mm(l));
        }
        // En el básico, la ayuda termina apuntando al premium.
        if (!Edicion.premium()) {
            plugin.mensajes().enviar(s, conTienda("help-upgrade"), Map.of("store", Edicion.tienda()));
        }
    }

    /** Sin enlace de tienda se usa la variante {@code -nolink} del mensaje. */
    private static String conTienda(String clave) {
        // Example: with a blank store link, "version" becomes the key "version-nolink"; with a
        // link, the key stays "version" and the {store} placeholder is filled in.
        return Edicion.tienda().isBlank() ? clave + "-nolink" : clave;
    }

    /**
     * Una línea seca cuando alguien usa algo de pago desde el básico.
     */
    private void soloPremium(CommandSender s) {
        // Shared by the SOLO_PREMIUM gate in onCommand and by the premium template check in crear.
        plugin.mensajes().enviar(s, conTienda("premium-only"), Map.of("store", Edicion.tienda()));
    }

    // --- caja y número con el envío ya resuelto ---------------------------

    /** La caja del argumento {@code i}, avisando si no está o si falta. Nunca tira. */
    private Caja caja(CommandSender s, String[] a, int i) {
        // a is never empty here, because onCommand sends an empty argument list to help, so a[0]
        // is always the subcommand shown in the usage hint.
        if (a.length <= i) {
            plugin.mensajes().enviar(s, "usage", Map.of("usage", "/lc " + a[0] + " <caja> ..."));
            return null;
        }
        // A null return means a message has already been sent, so callers only need to stop.
        Caja c = plugin.cajas().caja(a[i]);
        if (c == null) plugin.mensajes().enviar(s, "unknown-crate", Map.of("crate", a[i]));
        return c;
    }

    /**
     * El número del argumento {@code i}, o {@code -1} si ahí no hay un entero positivo.
     *
     * <p>Un número inválido no es un {@code NumberFormatException} arriba de la pared:
     * es un mensaje que se lee.</p>
     */
    private int numero(CommandSender s, String[] a, int i, int porDefecto) {
        // A missing argument is not an error and yields the caller's default, so "/lc give
        // <player> basica" gives 1 key; "0", "-3" and "abc" all send invalid-number and return -1.
        if (a.length <= i) return porDefecto;
        try {
            int n = Integer.parseInt(a[i]);
            if (n <= 0) throw new NumberFormatException();
            return n;
        } catch (NumberFormatException e) {
            plugin.mensajes().enviar(s, "invalid-number", Map.of("value", a[i]));
            return -1;
        }
    }

    // --- give / giveall ----------------------------------------------------

    /**
     * {@code /lc give <jugador> <caja> [cantidad] [virtual|physical]} y {@code giveall}.
     *
     * <p>Los conectados reciben llaves físicas o virtuales; los desconectados, solo
     * virtuales.</p>
     */
    private void dar(CommandSender s, String[] a, boolean todos) {
        // giveall has no player argument, so "/lc giveall <crate> [amount] [type]" puts the crate
        // at 1, the amount at 2 and the type at 3, while give shifts each of these one place
        // right.
        int base = todos ? 1 : 2; // indice de caja

        // giveall needs no minimum length here because caja() reports a missing crate argument by
        // itself.
        if (!todos && a.length < 3) {
            plugin.mensajes().enviar(s, "usage",
                    Map.of("usage", "/lc give <jugador> <caja> [cantidad] [virtual|physical]"));
            return;
        }

        Caja c = caja(s, a, base);
        if (c == null) return;
        int n = numero(s, a, base + 1, 1);
        if (n < 0) return;

        // Any type word starting with "v", such as "v" or "virtual", means virtual; any other
        // word, or none, means physical items.
        boolean virtual = a.length > base + 2
                && a[base + 2].toLowerCase(Locale.ROOT).startsWith("v");

        // A quiénes. Online los atendemos directo, offline solo en virtual.
        List<OfflinePlayer> destino = new ArrayList<>();
        if (todos) {
            destino.addAll(Bukkit.getOnlinePlayers());
        } else {
            // A named player who is online is served directly in either mode. An offline one is
            // accepted only for virtual keys and only if the server has seen them before, since
            // physical keys need an inventory.
            Player p = Bukkit.getPlayerExact(a[1]);
            if (p != null) destino.add(p);
            else if (virtual) {
                OfflinePlayer op = Bukkit.getOfflinePlayer(a[1]);
                if (op.hasPlayedBefore()) destino.add(op);
                else {
                    plugin.mensajes().enviar(s, "unknown-player", Map.of("player", a[1]));
                    return;
                }
            } else {
                plugin.mensajes().enviar(s, "player-offline-physical", Map.of("player", a[1]));
                return;
            }
        }

        Map<String, String> v = Map.of("crate", c.nombre, "amount", Integer.toString(n));
        for (OfflinePlayer op : destino) {
            UUID id = op.getUniqueId();
            if (virtual) {
                // Virtual keys are added to the stored player data by UUID, which is how offline
                // targets receive them; physical keys go only to an online Player.
                plugin.datos().modificar(id, d -> d.sumarLlaves(c.id, n));
            } else if (op instanceof Player p) {
                plugin.llaves().dar(p, c, n);
            }
            // Only online recipients get a notice, but the reply to the sender counts every
            // target; for example, giveall with 5 players online reports 5.
            if (op instanceof Player p) plugin.mensajes().enviar(p, "key-received", v);
        }

        plugin.mensajes().enviar(s, "key-given", Map.of(
                "crate", c.nombre, "amount", Integer.toString(n),
                "players", Integer.toString(destino.size())));
    }

    // --- take --------------------------------------------------------------

    private void quitar(CommandSender s, String[] a) {
        if (a.length < 3) {
            plugin.mensajes().enviar(s, "usage", Map.of("usage", "/lc take <jugador> <caja> [cantidad]"));
            return;
        }
        // The crate and the count are both read before either is checked, so a bad crate and a bad
        // number can each send their own message.
        Caja c = caja(s, a, 2);
        int n = numero(s, a, 3, 1);
        if (c == null || n < 0) return;

        // The player is looked up by name without needing to be online. Keys are removed by adding
        // -n to the virtual balance, and physical key items are not touched.
        OfflinePlayer op = Bukkit.getOfflinePlayer(a[1]);
        plugin.datos().modificar(op.getUniqueId(), d -> d.sumarLlaves(c.id, -n));
        plugin.mensajes().enviar(s, "key-taken",
                Map.of("crate", c.nombre, "amount", Integer.toString(n), "player", a[1]));
    }

    // --- keys --------------------------------------------------------------

    /** Llaves virtuales y físicas de un jugador; las físicas solo si está conectado. */
    private void llaves(CommandSender s, String[] a) {
        OfflinePlayer objetivo;
        // Only an admin can name another player. A non-admin's argument is ignored and their own
        // keys are shown, while the console without a name gets the usage line.
        if (a.length > 1 && s.hasPermission("gallelix.admin")) objetivo = Bukkit.getOfflinePlayer(a[1]);
        else if (s instanceof Player p) objetivo = p;
        else { plugin.mensajes().enviar(s, "usage", Map.of("usage", "/lc keys <jugador>")); return; }

        // getName() can be null for an unknown offline player, and then the typed name is shown;
        // a[1] exists in that case, because a name is only looked up from a[1].
        String nombre = objetivo.getName() == null ? a[1] : objetivo.getName();
        // The messages are sent inside the callback, once the player's data has loaded.
        plugin.datos().cargar(objetivo.getUniqueId()).thenAccept(d -> {
            plugin.mensajes().enviar(s, "keys-header", Map.of("player", nombre));
            for (Caja c : plugin.cajas().cajas().values()) {
                // Solo se puede mirar el inventario del que está conectado.
                int fis = objetivo instanceof Player p ? plugin.llaves().contarFisicas(p, c.id) : 0;
                plugin.mensajes().enviar(s, "keys-entry", Map.of(
                        "crate", c.nombre,
                        "virtual", Integer.toString(d.llaves(c.id)),
                        "physical", Integer.toString(fis)));
            }
        });
    }

    // --- set / remove ------------------------------------------------------

    private void colocar(CommandSender s, String[] a) {
        if (!(s instanceof Player p)) {
            plugin.mensajes().enviar(s, "players-only");
            return;
        }
        Caja c = caja(s, a, 1);
        if (c == null) return;

        // The target block must be within 6 blocks and not air; otherwise the player is asked to
        // look at a block.
        Block b = p.getTargetBlockExact(6);
        if (b == null || b.getType().isAir()) {
            plugin.mensajes().enviar(s, "look-at-block");
            return;
        }
        // El yaw, redondeado al angulo recto mas cercano.
        float yaw = Math.round((p.getLocation().getYaw() + 180f) / 90f) * 90f;
        // Yaw example: facing -90 gives (-90+180)/90 = 1, so 90; facing 170 gives 350/90 ≈ 3.89,
        // which rounds to 4 and gives 360. The double modulo then turns 360 into 0 and keeps any
        // result in 0 to 359.
        plugin.ubicaciones().agregar(new Ubicaciones.Colocada(
                c.id, b.getWorld().getName(), b.getX(), b.getY(), b.getZ(),
                ((yaw % 360) + 360) % 360));
        plugin.mensajes().enviar(s, "crate-placed", Map.of("crate", c.nombre));
    }

    private void retirar(CommandSender s) {
        if (!(s instanceof Player p)) {
            plugin.mensajes().enviar(s, "players-only");
            return;
        }
        Block b = p.getTargetBlockExact(6);
        // A null target block and a block with no placed crate both get the same not-a-crate
        // reply.
        if (b != null && plugin.ubicaciones().quitar(b)) {
            plugin.mensajes().enviar(s, "crate-removed");
        } else {
            plugin.mensajes().enviar(s, "not-a-crate");
        }
    }

    // --- open / massopen ---------------------------------------------------

    private void abrir(CommandSender s, String[] a) {
        Caja c = caja(s, a, 1);
        if (c == null) return;

        // -nokey abre sin gastar llaves.
        boolean sinLlave = Arrays.asList(a).contains("-nokey");

        // "-nokey" is matched anywhere in the arguments. The target is a[2] when it is a name
        // rather than a flag, and otherwise the sender, so "/lc open basica -nokey" opens the
        // crate for the sending player without spending keys; from the console, that same line has
        // no target.
        Player p = a.length > 2 && !a[2].startsWith("-") ? Bukkit.getPlayerExact(a[2])
                : s instanceof Player pp ? pp : null;
        if (p == null) {
            // "-" stands in the message when no player name was typed.
            plugin.mensajes().enviar(s, "unknown-player", Map.of("player", a.length > 2 ? a[2] : "-"));
            return;
        }
        // The arguments differ from massopen's call only in the fourth one, which massopen passes
        // as true.
        plugin.apertura().abrir(p, c, null, false, sinLlave);
    }

    private void masiva(CommandSender s, String[] a) {
        if (!(s instanceof Player p)) {
            plugin.mensajes().enviar(s, "players-only");
            return;
        }
        Caja c = caja(s, a, 1);
        // massopen always works on the sender, and it reads no target player and no -nokey flag.
        if (c != null) plugin.apertura().abrir(p, c, null, true, false);
    }

    // --- preview -----------------------------------------------------------

    private void vista(CommandSender s, String[] a) {
        Caja c = caja(s, a, 1);
        if (c == null) return;

        // An admin may open the preview for another online player named in a[2]; an unknown name,
        // or the console without a name, ends in players-only.
        Player p = a.length > 2 && s.hasPermission("gallelix.admin")
                ? Bukkit.getPlayerExact(a[2])
                : s instanceof Player pp ? pp : null;
        if (p == null) {
            plugin.mensajes().enviar(s, "players-only");
            return;
        }
        new MenuVista(c, p, 0).abrir();
    }

    // --- logs --------------------------------------------------------------

    private void registros(CommandSender s, String[] a) {
        // "-" skips a filter, so "/lc logs - basica" lists one crate's entries for any player. The
        // crate id is lower-cased, but the player name is passed as typed.
        String jugador = a.length > 1 && !a[1].equals("-") ? a[1] : null;
        String cajaId = a.length > 2 && !a[2].equals("-") ? a[2].toLowerCase(Locale.ROOT) : null;

        // At most 15 entries are requested.
        CompletableFuture<List<Registro.Entrada>> busqueda =
                plugin.registro().buscar(jugador, cajaId, 15, true);

        if (s instanceof RemoteConsoleCommandSender) {
            // La consola remota recibe la respuesta en el acto: se espera hasta 3 segundos.
            try {
                mostrarRegistros(s, busqueda.get(3, TimeUnit.SECONDS));
            } catch (TimeoutException | ExecutionException e) {
                s.sendMessage(Texto.mm(Idioma.t("<red>No se pudo leer el registro a tiempo.",
                        "<red>Could not read the log in time.")));
            } catch (InterruptedException e) {
                // Restoring the interrupt flag keeps the interruption visible to the calling
                // thread; the sender then gets no reply.
                Thread.currentThread().interrupt();
            }
            return;
        }
        // Other senders are answered when the search finishes, with the output moved to the server
        // thread by runTask; the command itself returns at once.
        busqueda.thenAccept(lista -> Bukkit.getScheduler().runTask(plugin,
                () -> mostrarRegistros(s, lista)));
    }

    /** Muestra las entradas del registro. */
    private void mostrarRegistros(CommandSender s, List<Registro.Entrada> lista) {
        // A new formatter is created on each call; it uses the JVM's default time zone and prints
        // day, month and time, with no year.
        SimpleDateFormat f = new SimpleDateFormat("dd/MM HH:mm");
        plugin.mensajes().enviar(s, "logs-header", Map.of("amount", Integer.toString(lista.size())));
        for (Registro.Entrada e : lista) {
            plugin.mensajes().enviar(s, "logs-entry", Map.of(
                    "date", f.format(new Date(e.cuando())),
                    "player", e.nombre(), "crate", e.caja(),
                    "rewards", String.join(", ", e.premios())));
        }
    }

    // --- stats -------------------------------------------------------------

    private void estadisticas(CommandSender s, String[] a) {
        Caja c = caja(s, a, 1);
        if (c == null) return;

        Estadisticas st = plugin.estadisticas();
        // Openings are counted over four periods, while each reward below shows only its total;
        // rewards follow the key order of the crate's reward map.
        plugin.mensajes().enviar(s, "stats-header", Map.of(
                "crate", c.nombre,
                "daily", Long.toString(st.aperturas(c.id, Estadisticas.Periodo.DIARIO)),
                "weekly", Long.toString(st.aperturas(c.id, Estadisticas.Periodo.SEMANAL)),
                "monthly", Long.toString(st.aperturas(c.id, Estadisticas.Periodo.MENSUAL)),
                "total", Long.toString(st.aperturas(c.id, Estadisticas.Periodo.TOTAL))));
        for (String pr : c.premios.keySet()) {
            plugin.mensajes().enviar(s, "stats-entry", Map.of("reward", pr,
                    "total", Long.toString(st.premios(c.id, pr, Estadisticas.Periodo.TOTAL))));
        }
    }

    // --- additem -----------------------------------------------------------

    private void agregarItem(CommandSender s, String[] a) {
        if (!(s instanceof Player p)) {
            plugin.mensajes().enviar(s, "players-only");
            return;
        }
        Caja c = caja(s, a, 1);
        if (c == null) return;
        if (a.length < 3) {
            plugin.mensajes().enviar(s, "usage", Map.of("usage", "/lc additem <caja> <id-premio> [peso] [rareza]"));
            return;
        }

        // The item must be in the main hand; an empty hand sends hold-item before the weight is
        // even parsed.
        ItemStack mano = p.getInventory().getItemInMainHand();
        if (mano.isEmpty()) {
            plugin.mensajes().enviar(s, "hold-item");
            return;
        }

        // Un peso negativo o no numérico, o un id con puntos (separan rutas en el yml),
        // es un uso incorrecto.
        double peso;
        try {
            // The weight defaults to 10; a value that cannot be parsed becomes -1, so the single
            // check below rejects it together with negative weights and dotted ids.
            peso = a.length > 3 ? Double.parseDouble(a[3]) : 10;
        } catch (NumberFormatException e) {
            peso = -1;
        }
        if (peso < 0 || a[2].contains(".")) {
            plugin.mensajes().enviar(s, "usage", Map.of("usage", "/lc additem <caja> <id-premio> [peso] [rareza]"));
            return;
        }

        // Se escribe el premio en el yml de la caja con el item de la mano.
        File f = new File(plugin.getDataFolder(), "crates/" + c.archivo);
        // The crate's own yml is read from crates/ inside the data folder, the reward keys are
        // set, and the file is written back; for an existing reward with the same id, these four
        // keys are overwritten and any others stay.
        YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
        String ruta = "rewards." + a[2];
        y.set(ruta + ".weight", peso);
        // Rarity defaults to "comun" when no fifth argument is given.
        y.set(ruta + ".rarity", a.length > 4 ? a[4] : "comun");
        // A clone of the held stack is stored, so the item in the player's hand is left as it is.
        y.set(ruta + ".display.serialized", mano.clone());
        y.set(ruta + ".give-display", true);
        try {
            y.save(f);
        } catch (IOException e) {
            s.sendMessage(Texto.mm("<red>" + e.getMessage()));
            return;
        }
        // The full reload is what makes the new reward take effect; it and the item-added reply
        // happen only after the save succeeded.
        plugin.recargar();
        plugin.mensajes().enviar(s, "item-added", Map.of("crate", c.nombre, "reward", a[2]));
    }

    // --- check -------------------------------------------------------------

    private void revisar(CommandSender s) {
        // check-ok, with the crate count, is sent only when no warnings exist.
        List<String> avisos = plugin.avisos();
        if (avisos.isEmpty()) {
            plugin.mensajes().enviar(s, "check-ok",
                    Map.of("crates", Integer.toString(plugin.cajas().cajas().size())));
            return;
        }
        plugin.mensajes().enviar(s, "check-header",
                Map.of("amount", Integer.toString(avisos.size())));
        for (String linea : avisos) {
            // Los avisos pueden traer texto del yml: se escapan sus tags.
            plugin.mensajes().enviar(s, "check-entry",
                    Map.of("text", MiniMessage.miniMessage()
                            .escapeTags(linea)));
        }
    }

    // --- create ------------------------------------------------------------

    /**
     * {@code /lc create <id> [plantilla]}.
     *
     * <p>Copia una plantilla del plugin a {@code crates/<id>.yml} y recarga las cajas.</p>
     */
    private void crear(CommandSender s, String[] a) {
        if (a.length < 2) {
            plugin.mensajes().enviar(s, "usage",
                    Map.of("usage", "/lc create <id> [" + String.join("|", PLANTILLAS) + "]"));
            return;
        }
        // The id is lower-cased before the check, so "Mi_Caja" is accepted as "mi_caja". The
        // pattern allows letters, digits, "_" and "-" from 1 to 32 characters, which keeps the
        // file name free of slashes and dots.
        String id = a[1].toLowerCase(Locale.ROOT);
        if (!id.matches("[a-z0-9_-]{1,32}")) {
            plugin.mensajes().enviar(s, "create-bad-id");
            return;
        }

        // The typed template is looked up as an English alias and, if it isn't one, kept as typed;
        // with no argument it is "basica". For example, "cinematic" becomes "cinematica", "ruleta"
        // stays "ruleta", and "x" fails the check below.
        String plantilla = PLANTILLA_ALIAS.getOrDefault(a.length > 2
                ? a[2].toLowerCase(Locale.ROOT) : "basica", a.length > 2
                ? a[2].toLowerCase(Locale.ROOT) : "basica");
        if (!PLANTILLAS.contains(plantilla)) {
            plugin.mensajes().enviar(s, "create-unknown-template",
                    Map.of("templates", String.join(", ", nombresPlantillas())));
            return;
        }

        // Algunas plantillas son solo del premium.
        if (PLANTILLAS_PREMIUM.contains(plantilla) && !Edicion.premium()) {
            soloPremium(s);
            return;
        }

        File f = new File(plugin.getDataFolder(), "crates/" + id + ".yml");
        // An id counts as taken if its file exists or a loaded crate already answers to it.
        if (f.exists() || plugin.cajas().caja(id) != null) {
            plugin.mensajes().enviar(s, "create-exists", Map.of("id", id));
            return;
        }

        // El nombre visible se deduce del id.
        String nombre = Character.toUpperCase(id.charAt(0)) + id.substring(1)
                .replace('_', ' ').replace('-', ' ');

        // The name built above upper-cases the first letter and turns "_" and "-" into spaces, so
        // "vip_box-2" becomes "Vip box 2". The template resource is read as UTF-8, its {id} and
        // {Nombre} placeholders are filled, and the text is written to the new file. A missing
        // resource becomes an IOException, so it takes the same error path as a failed write.
        try (InputStream in = plugin.getResource(plugin.recurso("templates/" + plantilla + ".yml"))) {
            if (in == null) throw new IOException("falta la plantilla en el jar");
            String texto = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("{id}", id)
                    .replace("{Nombre}", nombre);
            // Creates crates/ first if it does not exist yet.
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), texto, StandardCharsets.UTF_8);
        } catch (IOException e) {
            s.sendMessage(Texto.mm(Idioma.t("<red>No se pudo crear la caja: ", "<red>Could not create the crate: ") + e.getMessage()));
            return;
        }

        // Only crates are reloaded here, unlike additem, which runs the full reload.
        plugin.recargarCajas();
        // The reply key depends on the edition, and {template} holds the resource name, so English
        // input such as "daily" is echoed as "diaria".
        plugin.mensajes().enviar(s, Edicion.premium() ? "create-done" : "create-done-free",
                Map.of("id", id, "template", plantilla));
    }

    // --- edit --------------------------------------------------------------

    /** El editor visual es de pago. La plantilla que crea {@code /lc create} si va libre. */
    private void editar(CommandSender s, String[] a) {
        if (s instanceof Player p) {
            Caja c = caja(s, a, 1);
            // The editor is reached through Edicion.funciones(); onCommand has already turned this
            // subcommand away in the basic edition.
            if (c != null) Edicion.funciones().abrirEditor(plugin, p, c);
        } else {
            plugin.mensajes().enviar(s, "players-only");
        }
    }

    // --- withdraw / deposit / top ------------------------------------------

    /**
     * Saca llaves virtuales convertidas en items.
     */
    private void retirarLlaves(CommandSender s, String[] a) {
        if (!(s instanceof Player p)) {
            plugin.mensajes().enviar(s, "players-only");
            return;
        }
        // Needed on top of gallelix.use.
        if (!p.hasPermission("gallelix.withdraw")) {
            plugin.mensajes().enviar(s, "no-permission");
            return;
        }
        Caja c = caja(s, a, 1);
        int n = numero(s, a, 2, 1);
        // Player data is fetched only when the crate exists, and it must already be held for the
        // online player; a null result sends data-not-loaded.
        DatosJugador d = c == null ? null : plugin.datos().enLinea(p.getUniqueId());
        if (c == null || n < 0) return;
        if (d == null) {
            plugin.mensajes().enviar(s, "data-not-loaded");
            return;
        }

        Map<String, String> v = Map.of("crate", c.nombre, "amount", Integer.toString(n));
        // Example: with 3 virtual keys, "/lc withdraw basica 5" stops here. With 5 keys but room
        // for only 2 items, it stops at the space check instead, so in neither case is anything
        // taken.
        if (d.llaves(c.id) < n) {
            plugin.mensajes().enviar(s, "withdraw-not-enough", v);
            return;
        }
        // El espacio se mira antes de retirar.
        if (plugin.llaves().cabe(p, c) < n) {
            plugin.mensajes().enviar(s, "withdraw-no-space", v);
            return;
        }
        // withdraw-done is sent only when retirarLlaves reports success; a false result sends
        // nothing from here.
        if (plugin.apertura().retirarLlaves(p, d, c, n)) {
            plugin.mensajes().enviar(s, "withdraw-done", v);
        }
    }

    /**
     * Convierte llaves físicas en llaves virtuales. La inversa de {@link #retirarLlaves}.
     */
    private void depositar(CommandSender s, String[] a) {
        if (!(s instanceof Player p)) {
            plugin.mensajes().enviar(s, "players-only");
            return;
        }
        if (!p.hasPermission("gallelix.deposit")) {
            plugin.mensajes().enviar(s, "no-permission");
            return;
        }
        DatosJugador d = plugin.datos().enLinea(p.getUniqueId());
        if (d == null) {
            plugin.mensajes().enviar(s, "data-not-loaded");
            return;
        }

        // Sin caja se intenta con todas.
        List<Caja> cajas = new ArrayList<>();
        // With a crate argument only that crate is tried; a bad name stops before anything is
        // deposited.
        if (a.length > 1) {
            Caja c = caja(s, a, 1);
            if (c == null) return;
            cajas.add(c);
        } else {
            cajas.addAll(plugin.cajas().cajas().values());
        }

        boolean alguna = false;
        for (Caja c : cajas) {
            // Each call returns how many physical keys became virtual for that crate, and zero
            // means the player held none.
            int quitadas = plugin.apertura().depositarLlaves(p, d, c);
            // Negativo: se detiene el depósito.
            if (quitadas < 0) return;
            if (quitadas == 0) continue;
            plugin.mensajes().enviar(s, "deposit-done",
                    Map.of("crate", c.nombre, "amount", Integer.toString(quitadas)));
            alguna = true;
        }
        // deposit-none is sent only when the loop reaches its end without any deposit; an early
        // stop on a negative result sends neither message.
        if (!alguna) plugin.mensajes().enviar(s, "deposit-none");
    }

    /**
     * El top de aperturas. La consulta va al almacén de datos y el resultado se muestra
     * en el hilo principal.
     */
    private void top(CommandSender s, String[] a) {
        Caja c = caja(s, a, 1);
        if (c == null) return;

        // The ten best entries for the crate are requested. The callback checks isEnabled because
        // the Bukkit scheduler does not accept tasks from a disabled plugin.
        plugin.datos().top(c.id, 10).thenAccept(lista -> {
            if (!plugin.isEnabled()) return;
            Bukkit.getScheduler().runTask(plugin, () -> mostrarTop(s, c, lista));
        });
    }

    private void mostrarTop(CommandSender s, Caja c,
            List<AlmacenDatos.Puesto> lista) {
        if (lista.isEmpty()) {
            plugin.mensajes().enviar(s, "top-empty", Map.of("crate", c.nombre));
            return;
        }
        plugin.mensajes().enviar(s, "top-header", Map.of("crate", c.nombre));
        // Positions start at 1 and follow the order in which the list is returned.
        int pos = 1;
        for (var puesto : lista) {
            // getName() puede ser null: entonces se muestra el inicio del UUID.
            String nombre = Bukkit.getOfflinePlayer(puesto.jugador()).getName();
            // When the name is unknown, the first 8 characters of the UUID's text form stand in
            // for it.
            plugin.mensajes().enviar(s, "top-entry", Map.of(
                    "pos", Integer.toString(pos++),
                    "player", nombre != null ? nombre : puesto.jugador().toString().substring(0, 8),
                    "opens", Integer.toString(puesto.aperturas())));
        }
    }

    // --- tab ---------------------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender s, Command cmd, String etiqueta, String[] a) {
        List<String> r = new ArrayList<>();
        // The first word offers JUGADOR to everyone and ADMIN to admins, whatever the edition;
        // premium-only words are listed in the basic edition too.
        if (a.length == 1) {
            r.addAll(JUGADOR);
            if (s.hasPermission("gallelix.admin")) r.addAll(ADMIN);
        } else {
            String sub = a[0].toLowerCase(Locale.ROOT);
            // give and take carry a player name first, so their crate comes one argument later, at
            // length 3 instead of 2.
            boolean conJugador = sub.equals("give") || sub.equals("take");
            int posCaja = conJugador ? 3 : 2;
            if (conJugador && a.length == 2) {
                // Only online players are suggested as names, although give with virtual keys and
                // take also accept offline ones.
                Bukkit.getOnlinePlayers().forEach(p -> r.add(p.getName()));
            } else if (sub.equals("create")) {
                // Template names follow the language setting; create is handled before the crate
                // case, so its id slot gets no suggestions.
                if (a.length == 3) r.addAll(nombresPlantillas());
            } else if (a.length == posCaja && !sub.equals("keys") && !sub.equals("pending")
                    && !sub.equals("logs") && !sub.equals("check")) {
                // keys, pending, logs y check no reciben una caja ahí.
                r.addAll(plugin.cajas().cajas().keySet());
            } else if (sub.equals("give") && a.length == 5 || sub.equals("giveall") && a.length == 4) {
                // El tipo va al final en ambos.
                r.addAll(List.of("physical", "virtual"));
            }
        }
        // Every candidate is then filtered by a case-insensitive prefix match against the word
        // being typed, so "gi" keeps "give" and "giveall".
        String ultimo = a[a.length - 1].toLowerCase(Locale.ROOT);
        r.removeIf(x -> !x.toLowerCase(Locale.ROOT).startsWith(ultimo));
        return r;
    }
}
