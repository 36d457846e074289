/*
 * Appends one pipe-separated line per crate opening to a log file under the plugin's data folder,
 * and reads that file back filtered by player name and crate. Every write and every search runs on
 * one daemon single-thread executor, so lines land in the order registrar queued them, and a
 * search sees all writes queued before it. registrar cleans each field so separators cannot split
 * a record, and parsear reverses the format, skipping lines it cannot read. After cerrar, new
 * tasks are rejected: writes are dropped and searches answer with an empty list.
 */
package io.github.gallelix.datos;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Lleva el registro de aperturas a disco (logs/aperturas.log). */
public final class Registro {

    /** Una línea del registro. */
    public record Entrada(long cuando, UUID uuid, String nombre, String caja, List<String> premios) {
        /**
         * A null prize list becomes empty; List.copyOf makes the record's list unmodifiable and
         * rejects null elements.
         */
        public Entrada {
            premios = premios == null ? List.of() : List.copyOf(premios);
        }
    }

    private final JavaPlugin plugin;
    private final File archivo;
    /** Un solo hilo: serializa las escrituras y mantiene el orden de las líneas. */
    private final ExecutorService hilo = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GalleLix-registro");
        // As a daemon the thread does not hold the JVM open, so pending lines are only flushed if
        // cerrar is called.
        t.setDaemon(true);
        return t;
    });

    public Registro(JavaPlugin plugin) {
        this.plugin = plugin;
        this.archivo = new File(plugin.getDataFolder(), "logs/aperturas.log");
        File padre = archivo.getParentFile();
        // A failed mkdirs is not reported here; escribirLinea creates the directories again before
        // each write.
        if (padre != null) padre.mkdirs();
    }

    /** Añade una entrada al registro. No bloquea al hilo llamador. */
    public void registrar(Player p, String caja, List<String> premios) {
        // Without a player or a crate id nothing is written.
        if (p == null || caja == null || caja.isEmpty()) return;
        long ahora = System.currentTimeMillis();
        UUID uuid = p.getUniqueId();
        String nombre = limpiarCampo(p.getName());
        String idCaja = limpiarCampo(caja);
        String listaPremios = unirPremios(premios);
        // The prize list goes last, so parsear's split limit of 5 keeps it whole; for example
        // 123|<uuid>|Steve|basica|a,b.
        String linea = ahora + "|" + uuid + "|" + nombre + "|" + idCaja + "|" + listaPremios + "\n";
        try {
            // Only the file I/O runs on the executor; the line is built on the caller's thread.
            hilo.execute(() -> escribirLinea(linea));
        } catch (RejectedExecutionException ignorada) {
            // Instancia ya cerrada: no hay nada que registrar.
        }
    }

    /**
     * Busca entradas y resuelve el futuro fuera del hilo principal.
     * Si la instancia ya se cerró, el futuro resuelve a lista vacía (sin explotar).
     */
    public CompletableFuture<List<Entrada>> buscar(String jugadorONull, String cajaONull,
                                                   int limite, boolean recientesPrimero) {
        // A limit of 0 answers at once without touching the file.
        if (limite == 0) return CompletableFuture.completedFuture(List.of());
        String filtroJugador = normalizarFiltro(jugadorONull);
        String filtroCaja = normalizarFiltro(cajaONull);
        // A negative limit means no limit.
        int max = limite < 0 ? Integer.MAX_VALUE : limite;
        try {
            // Reading on the same executor as the writes means every line queued before this call
            // is already on disk.
            return CompletableFuture.supplyAsync(
                    () -> leerFiltrado(filtroJugador, filtroCaja, max, recientesPrimero), hilo);
        } catch (RejectedExecutionException e) {
            return CompletableFuture.completedFuture(List.of());
        }
    }

    /** Apagado limpio: no entran lecturas nuevas y las escrituras pendientes se vacían. */
    public void cerrar() {
        hilo.shutdown();
        try {
            // shutdown lets queued tasks finish; if they take over 5 seconds, shutdownNow
            // interrupts the thread and drops whatever is still queued.
            if (!hilo.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("El registro de aperturas tardó más de 5 s al apagar.");
                hilo.shutdownNow();
            }
        } catch (InterruptedException e) {
            hilo.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared.
            Thread.currentThread().interrupt();
        }
    }

    // --- internos ---

    private void escribirLinea(String linea) {
        try {
            Path ruta = archivo.toPath();
            Path padre = ruta.getParent();
            if (padre != null) Files.createDirectories(padre);
            // Each line opens, appends and closes the file, creating it if absent.
            Files.writeString(ruta, linea, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // On failure the line is lost; only the log message remains.
            plugin.getLogger().severe("No se pudo escribir en el registro de aperturas: " + e.getMessage());
        }
    }

    private List<Entrada> leerFiltrado(String filtroJugador, String filtroCaja, int max, boolean recientesPrimero) {
        // No file yet means no entries.
        if (!archivo.exists()) return List.of();
        if (recientesPrimero) {
            // The deque keeps only the last max matches; its initial capacity is capped at 256
            // because max may be Integer.MAX_VALUE.
            Deque<Entrada> ventana = new ArrayDeque<>(Math.min(max, 256));
            try (BufferedReader br = Files.newBufferedReader(archivo.toPath(), StandardCharsets.UTF_8)) {
                String linea;
                while ((linea = br.readLine()) != null) {
                    Entrada e = parsear(linea);
                    if (e == null || !coincide(e, filtroJugador, filtroCaja)) continue;
                    // Example with max 2 and matches A, B, C: after C the window holds B, C, and
                    // the descending iterator returns C, B.
                    if (ventana.size() >= max) ventana.pollFirst();
                    ventana.addLast(e);
                }
            } catch (IOException e) {
                plugin.getLogger().severe("No se pudo leer el registro de aperturas: " + e.getMessage());
                return List.of();
            }
            List<Entrada> resultado = new ArrayList<>(ventana.size());
            Iterator<Entrada> it = ventana.descendingIterator();
            while (it.hasNext()) resultado.add(it.next());
            return resultado;
        }
        List<Entrada> resultado = new ArrayList<>(Math.min(max, 256));
        try (BufferedReader br = Files.newBufferedReader(archivo.toPath(), StandardCharsets.UTF_8)) {
            String linea;
            // Oldest-first mode stops reading as soon as max matches are collected.
            while ((linea = br.readLine()) != null && resultado.size() < max) {
                Entrada e = parsear(linea);
                if (e != null && coincide(e, filtroJugador, filtroCaja)) resultado.add(e);
            }
        } catch (IOException e) {
            plugin.getLogger().severe("No se pudo leer el registro de aperturas: " + e.getMessage());
            return List.of();
        }
        return resultado;
    }

    private static boolean coincide(Entrada e, String filtroJugador, String filtroCaja) {
        // Filters arrive already lower-cased, so this is an exact, case-insensitive comparison; a
        // null filter matches everything.
        if (filtroJugador != null && !e.nombre().toLowerCase(Locale.ROOT).equals(filtroJugador)) return false;
        if (filtroCaja != null && !e.caja().toLowerCase(Locale.ROOT).equals(filtroCaja)) return false;
        return true;
    }

    /** Interpreta una línea del registro; devuelve null si está vacía o mal formada. */
    private static Entrada parsear(String linea) {
        if (linea == null || linea.isEmpty()) return null;
        // The limit of 5 keeps any later pipe inside the prize field instead of adding a sixth
        // part.
        String[] partes = linea.split("\\|", 5);
        if (partes.length < 5) return null;
        try {
            long cuando = Long.parseLong(partes[0]);
            UUID uuid = UUID.fromString(partes[1]);
            String nombre = partes[2];
            String caja = partes[3];
            // An empty field means no prizes; otherwise each comma-separated piece is one prize.
            List<String> premios = partes[4].isEmpty() ? List.of() : Arrays.asList(partes[4].split(","));
            return new Entrada(cuando, uuid, nombre, caja, premios);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String normalizarFiltro(String s) {
        // A blank filter counts as no filter.
        if (s == null || s.isBlank()) return null;
        return s.toLowerCase(Locale.ROOT);
    }

    private static String limpiarCampo(String s) {
        if (s == null) return "";
        // Pipes and line breaks are replaced so each entry stays one line with exactly five
        // fields; null becomes an empty field.
        return s.replace('|', '_').replace('\n', ' ').replace('\r', ' ');
    }

    private static String unirPremios(List<String> premios) {
        if (premios == null || premios.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < premios.size(); i++) {
            if (i > 0) sb.append(',');
            // Commas are also replaced, so each prize stays a single element when parsear splits
            // on commas; for example a,b and c become a_b,c.
            sb.append(limpiarCampo(premios.get(i)).replace(',', '_'));
        }
        return sb.toString();
    }
}
