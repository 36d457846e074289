package io.github.gallelix.datos;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Datos de jugador guardados en un archivo YAML por jugador.
 *
 * <p>Los jugadores cargados mantienen sus datos en memoria. La escritura a
 * disco va a <b>una única hebra</b> en orden FIFO, así que los escritos no se
 * adelantan unos a otros. Los guardados urgentes esperan a que el disco
 * termine, pero con tiempo límite, para que un disco lento o bloqueado no
 * congele el hilo que los pide.
 */
public final class AlmacenDatos {

    private final JavaPlugin plugin;
    private final File carpeta;
    private final Map<UUID, DatosJugador> cargados = new ConcurrentHashMap<>();
    /**
     * A single thread runs every load and write in submission order. It is a daemon, so it never
     * keeps the JVM alive on its own.
     */
    private final ExecutorService hilo = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GalleLix-datos");
        t.setDaemon(true);
        return t;
    });

    public AlmacenDatos(JavaPlugin plugin) {
        this.plugin = plugin;
        this.carpeta = new File(plugin.getDataFolder(), "data/players");
        // The result is not checked; an existing folder is left as it is.
        carpeta.mkdirs();
    }

    /** Datos en memoria de un jugador en línea, o {@code null} si no lo están. */
    public DatosJugador enLinea(UUID uuid) {
        return cargados.get(uuid);
    }

    /**
     * Carga los datos del jugador. Si ya están en memoria se devuelven al
     * momento; si no, se leen del disco en el hilo asíncrono y se entregan de
     * vuelta en el hilo principal.
     */
    public CompletableFuture<DatosJugador> cargar(UUID uuid) {
        DatosJugador ya = cargados.get(uuid);
        if (ya != null) {
            return CompletableFuture.completedFuture(ya);
        }
        // The disk read runs on the writer thread. A load queued after a pending save of the same
        // player therefore reads the file that save just wrote.
        return CompletableFuture.supplyAsync(() -> {
            File f = archivo(uuid);
            YamlConfiguration y = f.exists() ? YamlConfiguration.loadConfiguration(f) : new YamlConfiguration();
            return DatosJugador.leer(uuid, y);
        }, hilo).thenApplyAsync(d -> {
            // This runs on the main thread. If two loads of the same player overlap, the first one
            // stored wins and both callers get that same object.
            DatosJugador previo = cargados.putIfAbsent(uuid, d);
            return previo != null ? previo : d;
        }, r -> Bukkit.getScheduler().runTask(plugin, r));
    }

    /**
     * Carga al jugador, aplica {@code cambio} y marca sus datos. Si el
     * jugador ya no está en línea, guarda el resultado de inmediato y lo
     * suelta de memoria.
     */
    public void modificar(UUID uuid, Consumer<DatosJugador> cambio) {
        // If the data was already in memory, this runs at once on the calling thread. Otherwise it
        // runs on the main thread after the read.
        cargar(uuid).thenAccept(d -> {
            cambio.accept(d);
            d.marcar();
            // For an offline player, the data is saved with a wait and then dropped. An online
            // player stays loaded and dirty for the periodic save.
            if (Bukkit.getPlayer(uuid) == null) {
                guardarYa(d);
                cargados.remove(uuid);
            }
        });
    }

    /** Salva este jugador en segundo plano y sigue conservando sus datos. */
    public void guardar(DatosJugador d) {
        // The data is serialized on the calling thread, so the writer thread only ever gets a
        // finished string and never the live maps.
        YamlConfiguration y = new YamlConfiguration();
        d.escribir(y);
        // The flag is cleared before the write is queued, so a change made after this point marks
        // the data again and is saved next time.
        d.sucio = false;
        String texto = y.saveToString();
        File f = archivo(d.uuid);
        hilo.execute(() -> escribirSeguro(f, texto));
    }

    /**
     * Salva y espera a que el disco termine, con tiempo límite.
     *
     * <p>Si el guardado no se completa a tiempo, los datos quedan marcados
     * como sucios para que un guardado posterior los vuelva a intentar.
     */
    public boolean guardarYa(DatosJugador d) {
        YamlConfiguration y = new YamlConfiguration();
        d.escribir(y);
        d.sucio = false;
        String texto = y.saveToString();
        File f = archivo(d.uuid);
        try {
            // This waits at most 10 s. On a timeout the write stays queued and may still finish
            // later.
            return hilo.submit(() -> escribirSeguro(f, texto)).get(10, TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            // El hilo de escritura ya cerró: escribo directamente.
            return escribirSeguro(f, texto);
        } catch (TimeoutException | ExecutionException e) {
            plugin.getLogger().severe("No se pudieron guardar a tiempo los datos de "
                + d.uuid + ": " + e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller, and the data is treated as unsaved.
            Thread.currentThread().interrupt();
        }
        // This is reached on a timeout, an exception or an interrupt. Marking the data dirty again
        // lets the periodic save retry it.
        d.sucio = true;
        return false;
    }

    /** Un puesto del ranking: quién y cuántas veces abrió una caja. */
    public record Puesto(UUID jugador, int aperturas) {}

    /** Caché del ranking por caja: {timestamp, lista completa ordenada}. */
    private final Map<String, Map.Entry<Long, List<Puesto>>> cacheTop = new ConcurrentHashMap<>();

    /**
     * Ranking de aperturas de una caja. Combina lo que hay en memoria con lo
     * que guardan los archivos de los que están desconectados; los archivos
     * se leen en el hilo asíncrono. El resultado se cachea un minuto.
     */
    public CompletableFuture<List<Puesto>> top(String caja, int n) {
        Map.Entry<Long, List<Puesto>> cache = cacheTop.get(caja);
        // Each crate's cache lives 60 000 ms whatever n is. A hit returns a prefix view of the
        // stored full list.
        if (cache != null && System.currentTimeMillis() - cache.getKey() < 60_000L) {
            return CompletableFuture.completedFuture(
                cache.getValue().subList(0, Math.min(n, cache.getValue().size())));
        }
        // Los datos en memoria se copian ya, en este hilo; los ceros se
        // descartan después, al ordenar.
        Map<UUID, Integer> enMemoria = new HashMap<>();
        // This copy is taken on the calling thread, so the async step never touches loaded
        // players' maps.
        for (DatosJugador d : cargados.values()) {
            enMemoria.put(d.uuid, d.aperturas.getOrDefault(caja, 0));
        }
        return CompletableFuture.supplyAsync(() -> {
            Map<UUID, Integer> todos = new HashMap<>(enMemoria);
            // listFiles returns null if the folder is missing or unreadable.
            File[] archivos = carpeta.listFiles((dir, nombre) -> nombre.endsWith(".yml"));
            if (archivos != null) {
                for (File f : archivos) {
                    try {
                        // This strips ".yml" (4 chars). A name that is not a UUID makes fromString
                        // throw IllegalArgumentException.
                        UUID id = UUID.fromString(f.getName().substring(0, f.getName().length() - 4));
                        if (todos.containsKey(id)) {
                            continue; // los de memoria mandan: su archivo va un poco atrás
                        }
                        todos.put(id, YamlConfiguration.loadConfiguration(f).getInt("opens." + caja, 0));
                    } catch (IllegalArgumentException ignorado) {
                        // Un archivo cuyo nombre no es un uuid: se ignora.
                    }
                }
            }
            // Counts of 0 or less are dropped. The rest are sorted by opens, highest first.
            List<Puesto> r = todos.entrySet().stream()
                .filter(e -> e.getValue() > 0)
                .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                .map(e -> new Puesto(e.getKey(), e.getValue()))
                .toList();
            // The full list is cached, so later calls with any n share it.
            cacheTop.put(caja, Map.entry(System.currentTimeMillis(), r));
            return r.subList(0, Math.min(n, r.size()));
        }, hilo);
    }

    /** Salva y suelta sus datos de memoria (jugador desconectado). */
    public void descargar(UUID uuid) {
        // The player is removed first. A later load goes to the writer thread behind this save, so
        // it reads the saved file.
        DatosJugador d = cargados.remove(uuid);
        if (d != null) {
            guardar(d); // en segundo plano, sin trabar la desconexión
        }
    }

    /** Guardado periódico: solo salva a los que cambiaron. */
    public void guardarSucios() {
        for (DatosJugador d : cargados.values()) {
            if (d.sucio) {
                guardar(d);
            }
        }
    }

    /** Salvado final al apagar: espera, con tiempo límite, a que todo quede en disco. */
    public void cerrar() {
        // shutdown still runs the tasks already queued, so these saves are not discarded.
        for (DatosJugador d : cargados.values()) {
            guardar(d);
        }
        hilo.shutdown();
        try {
            // This waits at most 10 s. Since the thread is a daemon, writes still pending can be
            // lost at JVM exit.
            if (!hilo.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("La escritura de datos tardó más de 10 s al apagar.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private File archivo(UUID uuid) {
        return new File(carpeta, uuid + ".yml");
    }

    /**
     * Escribe primero en un archivo temporal y luego reemplaza al bueno. Si el
     * servidor cae a medio escribir, se queda el viejo y válido, sin medio
     * archivo ilegible.
     */
    private boolean escribirSeguro(File f, String texto) {
        try {
            // The temp file sits in the same folder as the target, so the move is a rename on the
            // same file system.
            File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
            Files.writeString(tmp.toPath(), texto, StandardCharsets.UTF_8);
            try {
                // REPLACE_EXISTING is needed because the target exists after the first save.
                Files.move(tmp.toPath(), f.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException atomicidadNoSoportada) {
                // Algún sistema de archivos no garantiza mover atómicamente;
                // usamos el reemplazo normal, que al menos ya no escribe
                // directamente sobre el archivo bueno.
                Files.move(tmp.toPath(), f.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("No se pudieron guardar los datos de " + f.getName() + ": " + e.getMessage());
            return false;
        }
    }
}
