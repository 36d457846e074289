package io.github.gallelix.hook;

import io.github.gallelix.GalleLix;
import io.github.gallelix.crate.Caja;
import io.github.gallelix.datos.DatosJugador;
import io.github.gallelix.datos.Estadisticas;
import io.github.gallelix.util.Texto;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Expansión de PlaceholderAPI con identificador {@code %gallelix_...%}.
 *
 * <p>Placeholders soportados:
 * <ul>
 *   <li>{@code %gallelix_keys_<caja>%} — llaves de esa caja que tiene el jugador;</li>
 *   <li>{@code %gallelix_pity_<caja>%} — aperturas restantes hasta la piedad
 *       (vacío si la caja no tiene piedad);</li>
 *   <li>{@code %gallelix_opened_<caja>%} — aperturas totales por ese jugador;</li>
 *   <li>{@code %gallelix_global_opened_<caja>%} — aperturas globales de la caja:
 *       total (sin sufijo) / hoy ({@code _daily}) / esta semana ({@code _weekly}) /
 *       este mes ({@code _monthly});</li>
 *   <li>{@code %gallelix_crate_name_<caja>%} — nombre visible de la caja.</li>
 * </ul>
 *
 * <p>{@code persist()} devuelve true para no desregistrarse al recargar
 * PlaceholderAPI.
 */
public final class ExpansionPapi extends PlaceholderExpansion {

    /**
     * Plugin cuyos datos/cajas/estadísticas se consultan al resolver cada request.
     * Si es {@code null}, se usa la instancia global al consultar.
     */
    private final GalleLix plugin;

    /** Construye la expansión ligada a la instancia única de GalleLix. */
    public ExpansionPapi() {
        this(GalleLix.instancia());
    }

    /**
     * Construye la expansión ligada a un plugin concreto. Si es {@code null}, se
     * resuelve la instancia global al consultar, en lugar de fallar de inmediato.
     *
     * @param plugin plugin a consultar, o {@code null} para usar la instancia global.
     */
    public ExpansionPapi(GalleLix plugin) {
        this.plugin = plugin;
    }

    /** Identificador de la expansión: el placeholder debe empezar por {@code gallelix_}. */
    @Override
    public @NotNull String getIdentifier() {
        return "gallelix";
    }

    /** Autor de la expansión (obligatorio para PlaceholderAPI). */
    @Override
    public @NotNull String getAuthor() {
        return "GalleLix";
    }

    /** Versión, siempre alineada con la del plugin. */
    @Override
    public @NotNull String getVersion() {
        return plugin().getPluginMeta().getVersion();
    }

    /** Persiste tras {@code /papi reload}. */
    @Override
    public boolean persist() {
        return true;
    }

    /**
     * Resuelve un placeholder. Devuelve {@code null} si no coincide con ninguno
     * conocido (para que PlaceholderAPI deje el texto intacto en vez de vaciarlo).
     *
     * @param jugador jugador sobre el que se resuelve (puede ser {@code null}).
     * @param params  parte tras {@code gallelix_}.
     * @return valor del placeholder, o {@code null} si no se reconoce.
     */
    @Override
    public @Nullable String onRequest(OfflinePlayer jugador, @NotNull String params) {
        GalleLix pl = plugin();
        // The plugin may not exist yet. Returning null leaves the placeholder text untouched.
        if (pl == null || params.isEmpty()) {
            return null;
        }
        // The whole request is lowercased, so crate ids are looked up in lowercase. An id stored
        // with capitals would not match.
        String p = params.toLowerCase(Locale.ROOT);

        // pity_<caja> → aperturas restantes hasta la piedad; vacío si la caja no tiene
        // piedad (no hay nada que mostrar).
        if (p.startsWith("pity_")) {
            Caja caja = pl.cajas().caja(p.substring("pity_".length()));
            if (caja == null) {
                return null;
            }
            // An offline player whose data is not loaded counts as having no pity progress.
            DatosJugador d = jugador != null ? pl.datos().enLinea(jugador.getUniqueId()) : null;
            int faltan = caja.faltanParaPiedad(
                    d == null ? 0 : d.piedad.getOrDefault(caja.id, 0));
            // A negative count means the crate has no pity and yields an empty string. A crate
            // without pity is different from an unknown crate, which returns null.
            return faltan < 0 ? "" : String.valueOf(faltan);
        }

        // keys_<caja> → llaves del jugador (0 si no está en memoria o no las tiene).
        if (p.startsWith("keys_")) {
            String caja = p.substring("keys_".length());
            if (caja.isEmpty()) {
                return null;
            }
            DatosJugador d = jugador != null ? pl.datos().enLinea(jugador.getUniqueId()) : null;
            // The crate is not checked here, so an unknown id gives "0" rather than null. A player
            // whose data is not loaded also gives 0.
            return String.valueOf(d == null ? 0 : d.llaves.getOrDefault(caja, 0));
        }

        // opened_<caja> → aperturas totales de ese jugador en esa caja.
        if (p.startsWith("opened_")) {
            String caja = p.substring("opened_".length());
            if (caja.isEmpty()) {
                return null;
            }
            DatosJugador d = jugador != null ? pl.datos().enLinea(jugador.getUniqueId()) : null;
            return String.valueOf(d == null ? 0 : d.aperturas.getOrDefault(caja, 0));
        }

        // global_opened_<caja>[_periodo] → aperturas globales de la caja por periodo
        // (sin sufijo = total; _daily/_weekly/_monthly por periodo).
        if (p.startsWith("global_opened_")) {
            String resto = p.substring("global_opened_".length());
            Estadisticas.Periodo periodo;
            String caja;
            // The suffix is stripped from the end, e.g. "vote_daily" reads as crate "vote" for the
            // daily period. Any other ending is taken whole as the crate id for the total.
            if (resto.endsWith("_daily")) {
                periodo = Estadisticas.Periodo.DIARIO;
                caja = resto.substring(0, resto.length() - "_daily".length());
            } else if (resto.endsWith("_weekly")) {
                periodo = Estadisticas.Periodo.SEMANAL;
                caja = resto.substring(0, resto.length() - "_weekly".length());
            } else if (resto.endsWith("_monthly")) {
                periodo = Estadisticas.Periodo.MENSUAL;
                caja = resto.substring(0, resto.length() - "_monthly".length());
            } else {
                periodo = Estadisticas.Periodo.TOTAL;
                caja = resto;
            }
            // Requests such as "global_opened__daily", with an empty crate after the period is
            // removed, are left unresolved.
            if (caja.isEmpty()) {
                return null;
            }
            return String.valueOf(pl.estadisticas().aperturas(caja, periodo));
        }

        // crate_name_<caja> → nombre visible de la caja (MiniMessage → texto plano).
        if (p.startsWith("crate_name_")) {
            String id = p.substring("crate_name_".length());
            if (id.isEmpty()) {
                return null;
            }
            Caja caja = pl.cajas().caja(id);
            // The name is stripped of MiniMessage formatting. An unknown crate leaves the
            // placeholder untouched.
            return caja == null ? null : Texto.plano(caja.nombre);
        }

        return null;
    }

    /**
     * Instancia a consultar: la capturada al construir la expansión, o (solo si era
     * null) la instancia estática global.
     */
    private GalleLix plugin() {
        // Resolved on every call, so a null captured at construction picks up the instance once it
        // exists.
        return plugin != null ? plugin : GalleLix.instancia();
    }
}
