package io.github.gallelix.anim;

import io.github.gallelix.util.Idioma;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Una tarea de una fase de animación, leída del YAML.
 * Lo que no entiende se avisa y se ignora: una animación mal escrita no puede tirar el show.
 *
 * @param tipo el tipo
 * @param en primer tick relativo a su fase en el que corre
 * @param repetir cuántas veces corre
 * @param cada cada cuántos ticks entre repetición y repetición
 * @param siRareza si trae valor, la tarea solo corre si la rareza del premio coincide
 * @param p todos los parámetros del YAML tal cual (el lector de cada tipo usa los suyos)
 */
public record Tarea(Tipo tipo, int en, int repetir, int cada, String siRareza,
    Map<String, Object> p) {

  /** El tipo de tarea que admite el flujo. */
  public enum Tipo {
    SOUND, PARTICLE, TITLE, ACTIONBAR, MESSAGE, COMMAND, SPIN, REVEAL, REVEAL_ALL, MOVE,
    ROTATE, SCALE, GLOW, SHOW_NAME, FIREWORK, LIGHTNING, HIDE_IDLE, SHOW_IDLE, SHAKE
  }

  /** Parsea una tarea del YAML, o {@code null} si no tiene sentido (con aviso ya emitido). */
  public static Tarea leer(Map<?, ?> m, String donde, Logger log) {
    Object t = m.get("type");
    if (t == null) {
      log.warning(Idioma.t("Tarea sin type en ", "Task without type at ") + donde + ": " + m);
      return null;
    }
    Tipo tipo;
    try {
      // Type names match case-insensitively, so "reveal_all" works.
      tipo = Tipo.valueOf(t.toString().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      log.warning(Idioma.t("Tipo de tarea desconocido «", "Unknown task type «") + t
          + Idioma.t("» en ", "» at ") + donde);
      return null;
    }
    Map<String, Object> p = new HashMap<>();
    for (Map.Entry<?, ?> e : m.entrySet()) {
      // Keys become strings so that lookups by name work whatever key type YAML produced.
      p.put(String.valueOf(e.getKey()), e.getValue());
    }
    Object rz = p.get("if-winner-rarity");
    // "repeat" and "every" are kept at 1 or more. This way ultimoTick never falls before "at", and
    // the modulo in Sesion.tick never divides by zero.
    return new Tarea(tipo, entero(p, "at", 0),
        Math.max(1, entero(p, "repeat", 1)),
        Math.max(1, entero(p, "every", 1)),
        rz == null ? null : rz.toString().toLowerCase(Locale.ROOT), p);
  }

  /** El último tick (relativo a la fase) en el que corre. */
  public int ultimoTick() {
    // With at=5, repeat=3 and every=10, the last tick is 5 + 2 × 10 = 25.
    return en + (repetir - 1) * cada;
  }

  /** Los ticks que la tarea necesita para terminar sola (rotar, mover, escalar, sacudir…). */
  public int duracionPropia() {
    return switch (tipo) {
      case SPIN, MOVE, ROTATE, SCALE, SHAKE -> entero("duration", 20);
      default -> 0;
    };
  }

  // === Lectores de parámetros (admiten número o texto) ===

  public String texto(String clave, String porDefecto) {
    Object o = p.get(clave);
    return o == null ? porDefecto : o.toString();
  }

  public int entero(String clave, int porDefecto) {
    return entero(p, clave, porDefecto);
  }

  public double decimal(String clave, double porDefecto) {
    Object o = p.get(clave);
    // Both a YAML number and numeric text are accepted. Bad text gives the default.
    if (o instanceof Number n) {
      return n.doubleValue();
    }
    try {
      return o == null ? porDefecto : Double.parseDouble(o.toString());
    } catch (NumberFormatException e) {
      return porDefecto;
    }
  }

  private static int entero(Map<String, Object> p, String clave, int porDefecto) {
    Object o = p.get(clave);
    if (o instanceof Number n) {
      // Numbers are truncated, so 2.9 reads as 2. Text is trimmed before parsing, and anything
      // unparsable gives the default.
      return n.intValue();
    }
    try {
      return o == null ? porDefecto : Integer.parseInt(o.toString().trim());
    } catch (NumberFormatException e) {
      return porDefecto;
    }
  }
}
