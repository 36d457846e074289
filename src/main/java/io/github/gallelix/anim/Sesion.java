/*
 * Runs one crate opening for one player, one tick at a time. iniciar starts an optional camera and
 * hides the placed crate. Each tick call then moves through the animation's phases and runs every
 * task whose schedule matches the phase tick, then advances the spin and the camera. Tasks change
 * shared state (traslacion, rotacion, escala and the spawned displays), and later tasks build on
 * that state, so the order of tasks matters. terminar runs only once: it tears down the camera,
 * the entities and the crate hiding as separate steps, then runs alTerminar if delivery was asked
 * for.
 */
package io.github.gallelix.anim;

import io.github.gallelix.crate.Caja;
import io.github.gallelix.crate.Premio;
import io.github.gallelix.util.Texto;
import io.github.gallelix.visual.Ubicaciones;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Una apertura en curso: ejecuta las fases de la animación tick a tick para un jugador.
 * Las entidades que crea solo las ve ese jugador y se borran al terminar.
 */
public final class Sesion implements Animando {

  private final Motor motor;
  final Player jugador;
  private final Caja caja;

  /**
   * La caja colocada, si la hay; se oculta para el jugador durante la apertura.
   */
  private final io.github.gallelix.visual.Ubicaciones.Colocada colocada;
  private final DefAnimacion def;
  /**
   * The first element is the main prize, used for the placeholders, the SHOW_NAME label, the
   * initial display item and the rarity filter. The list may be empty.
   */
  private final List<Premio> premios;
  /**
   * Runs only from terminar(true), so at most once because terminada guards it.
   */
  private final Runnable alTerminar;

  /**
   * Fixed at construction. Every prize, particle and firework position is derived from this
   * location and its yaw.
   */
  private final Location origen;
  /**
   * Placeholder values (player, crate, reward, rarity) passed to Texto.mm and Texto.reemplazar.
   */
  private final Map<String, String> vars = new HashMap<>();

  /**
   * Index into def.fases. tickFase counts ticks within the current phase and resets to 0 when the
   * phase advances. tickTotal never resets and is the clock for the spin, the camera and the
   * shake.
   */
  private int faseIdx;
  private int tickFase;
  private int tickTotal;
  /**
   * Once true, tick returns false and terminar does nothing.
   */
  private boolean terminada;

  private Camara camara;
  private ItemDisplay premio;
  private TextDisplay nombre;
  /**
   * Displays spawned by REVEAL_ALL, removed in terminar.
   */
  private final List<Entity> extras = new ArrayList<>();

  /**
   * Accumulated MOVE offset, already in world axes via localf. SHOW_NAME and PARTICLE add it so
   * they follow the moved prize.
   */
  private final Vector3f traslacion = new Vector3f();
  private AxisAngle4f rotacion = new AxisAngle4f();
  private float escala;
  /**
   * -1 means no spin is running. Otherwise it is the tickTotal at which SPIN started, and giroFin
   * is the tick at which the spin stops.
   */
  private int giroInicio = -1;
  private int giroFin;
  private double giroDesde;
  private double giroHasta;
  /**
   * The tickTotal at which the spin next swaps the shown item.
   */
  private int proximoCambio;
  private String sonidoGiro;
  private float tonoGiro;

  Sesion(Motor motor, Player jugador, Caja caja,
      io.github.gallelix.visual.Ubicaciones.Colocada colocada, DefAnimacion def,
      List<Premio> premios, Runnable alTerminar) {
    this.motor = motor;
    this.jugador = jugador;
    this.caja = caja;
    this.colocada = colocada;
    this.def = def;
    this.premios = premios;
    this.alTerminar = alTerminar;

    // Sin caja colocada, el origen queda tres bloques delante del jugador, mirando hacia él.
    Location o = colocada != null ? colocada.centro() : null;
    if (o == null) {
      Location p = jugador.getLocation();
      Vector delante = p.getDirection().setY(0);
      // When the player looks straight up or down, the flattened direction is nearly zero and
      // cannot be normalized, so +Z is used instead.
      if (delante.lengthSquared() < 1e-4) {
        delante = new Vector(0, 0, 1);
      }
      o = p.clone().add(delante.normalize().multiply(3));
      // Turned 180 degrees so the origin's front faces back toward the player.
      o.setYaw(p.getYaw() + 180);
      o.setPitch(0);
    }
    this.origen = o;

    // Starts from the definition. SCALE sets it absolutely, and REVEAL_ALL uses 80% of it.
    escala = def.escalaPremio;

    // El primer premio es el principal.
    Premio principal = premios.isEmpty() ? null : premios.get(0);
    vars.put("player", jugador.getName());
    vars.put("crate", caja.nombre);
    // Calls the static nombre(Premio) below, not the nombre field.
    vars.put("reward", principal != null ? nombre(principal) : "-");
    vars.put("rarity", principal != null ? principal.rareza().nombre() : "-");
  }

  @Override
  public Player jugador() { return jugador; }

  Premio principal() { return premios.isEmpty() ? null : premios.get(0); }

  Ubicaciones.Colocada colocada() { return colocada; }

  @Override
  public void iniciar() {
    // A camera exists only for CINEMATIC animations, and the camera-only tasks (SHAKE, esCamara)
    // do nothing without it.
    if (def.tipo == DefAnimacion.Tipo.CINEMATIC) {
      camara = new Camara(motor.plugin(), jugador, origen, def.camara);
      camara.iniciar();
    }
    // La caja se oculta para el jugador durante la apertura.
    if (colocada != null) {
      motor.plugin().visuales().ocultarPara(jugador, colocada, true);
    }
  }

  @Override
  public boolean tick() {
    if (terminada) {
      return false;
    }
    // A player who went offline still gets delivery, and the session reports it is over.
    if (!jugador.isOnline()) {
      // Si se desconecta, se termina entregando igual.
      terminar(true);
      return false;
    }
    // Salta las fases ya terminadas (las de duración cero incluidas).
    while (faseIdx < def.fases.size() && tickFase >= def.fases.get(faseIdx).duracion()) {
      faseIdx++;
      tickFase = 0;
    }
    // Past the last phase the session delivers and returns false.
    if (faseIdx >= def.fases.size()) {
      terminar(true);
      return false;
    }
    DefAnimacion.Fase fase = def.fases.get(faseIdx);
    for (Tarea t : fase.tareas()) {
      // A task runs at en, en+cada, and so on up to ultimoTick. Example: en=2, repetir=3, cada=4
      // runs at ticks 2, 6 and 10 of the phase.
      if (tickFase < t.en() || tickFase > t.ultimoTick() || (tickFase - t.en()) % t.cada() != 0) {
        continue;
      }
      // siRareza is lowercased by Tarea.leer and compared with the rarity id as is. Without a main
      // prize, conditional tasks never run.
      if (t.siRareza() != null && (principal() == null
          || !principal().rareza().id().equals(t.siRareza()))) {
        continue;
      }
      ejecutar(t);
    }
    // Runs after the tasks, so a SPIN started this tick swaps its first item at once, because
    // proximoCambio equals tickTotal.
    actualizarGiro();
    if (camara != null) {
      camara.tick(tickTotal);
    }
    // The counters grow after the work, so a task with en=0 runs on its phase's first tick.
    tickFase++;
    tickTotal++;
    return true;
  }

  @Override
  public void terminar(boolean entregar) {
    if (terminada) {
      return;
    }
    // Set before any cleanup so a repeated or reentrant call returns right away.
    terminada = true;
    // Cada paso por su lado: si uno cae, no debe llevarse a los demás.
    intentar("restaurar la cámara", () -> {
      if (camara != null) {
        camara.terminar();
      }
    });
    intentar("borrar las entidades", () -> {
      if (premio != null) {
        premio.remove();
      }
      if (nombre != null) {
        nombre.remove();
      }
      for (Entity e : extras) {
        e.remove();
      }
    });
    // La caja vuelve a mostrarse.
    intentar("mostrar la caja", () -> {
      if (colocada != null && jugador.isOnline()) {
        motor.plugin().visuales().ocultarPara(jugador, colocada, false);
      }
    });
    // Delivery is not wrapped by intentar, so an exception from alTerminar reaches the caller,
    // after all cleanup has run.
    if (entregar) {
      alTerminar.run();
    }
  }

  /**
   * Runs one cleanup step, turning any RuntimeException into a warning that names the step and the
   * player.
   */
  private void intentar(String que, Runnable r) {
    try {
      r.run();
    } catch (RuntimeException e) {
      // Un fallo de limpieza solo se registra.
      motor.plugin().getLogger().warning("No se pudo " + que + " al terminar la apertura de "
          + jugador.getName() + ": " + e);
    }
  }

  @Override
  public boolean esCamara(Entity e) {
    // True only for the camera's support entity while a camera exists.
    return camara != null && camara.esSoporte(e);
  }

  // === Ejecución de tareas =======================================================

  private void ejecutar(Tarea t) {
    // Any RuntimeException from a task, such as an unknown particle name or bad hex color, is
    // logged with the task type and animation id, and the loop in tick carries on with the next
    // task.
    try {
      switch (t.tipo()) {
        case SOUND -> {
          // source "player" plays at the player. Any other value plays at the prize position.
          org.bukkit.Location l = t.texto("source", "crate").equalsIgnoreCase("player")
              ? jugador.getLocation() : lugarPremio();
          jugador.playSound(l, t.texto("sound", "block.note_block.pling"),
              (float) t.decimal("volume", 1), (float) t.decimal("pitch", 1));
        }
        case PARTICLE -> particula(t);
        // Fade times are given in ticks and converted at 50 ms per tick, so the default stay of 40
        // becomes 2000 ms.
        case TITLE -> jugador.showTitle(Title.title(Texto.mm(t.texto("title", ""), vars, jugador),
            Texto.mm(t.texto("subtitle", ""), vars, jugador), Title.Times.times(
            Duration.ofMillis(t.entero("fade-in", 5) * 50L),
            Duration.ofMillis(t.entero("stay", 40) * 50L),
            Duration.ofMillis(t.entero("fade-out", 10) * 50L))));
        case ACTIONBAR -> jugador.sendActionBar(Texto.mm(t.texto("text", ""), vars, jugador));
        case MESSAGE -> jugador.sendMessage(Texto.mm(t.texto("text", ""), vars, jugador));
        case COMMAND -> {
          // Only placeholder substitution applies here, not MiniMessage. A leading slash is
          // dropped because both dispatch methods take the bare command.
          String cmd = Texto.reemplazar(t.texto("command", ""), vars);
          if (cmd.startsWith("/")) {
            cmd = cmd.substring(1);
          }
          // Any value other than "player" runs the command as the console.
          if (t.texto("as", "console").equalsIgnoreCase("player")) {
            jugador.performCommand(cmd);
          } else {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
          }
        }
        case SPIN -> {
          asegurarPremio();
          giroInicio = tickTotal;
          giroFin = tickTotal + t.entero("duration", 40);
          // from and to are tick intervals between item swaps, clamped to at least 1.
          giroDesde = Math.max(1, t.decimal("from", 2));
          giroHasta = Math.max(1, t.decimal("to", 8));
          proximoCambio = tickTotal;
          sonidoGiro = t.texto("sound", "block.note_block.hat");
          tonoGiro = (float) t.decimal("pitch", 1.4);
        }
        case REVEAL -> {
          asegurarPremio();
          // REVEAL stops any running spin. The index is clamped to the list's range. With an empty
          // list the clamp yields 0, and the isEmpty guard skips the get.
          giroInicio = -1;
          int i = Math.max(0, Math.min(premios.size() - 1, t.entero("index", 0)));
          if (!premios.isEmpty()) {
            premio.setItemStack(premios.get(i).mostrar());
          }
          String s = t.texto("sound", "");
          if (!s.isEmpty()) {
            jugador.playSound(lugarPremio(), s, 1f, 1f);
          }
        }
        case REVEAL_ALL -> revelarTodos(t.decimal("radius", 1.2));
        case MOVE -> {
          asegurarPremio();
          // The offset is in origin-local axes and is added to the running traslacion, so two
          // MOVEs of 0;0.5;0 leave the prize one block higher.
          Vector v = DefAnimacion.vector(t.texto("offset", "0;0.5;0"), new Vector(0, 0.5, 0));
          traslacion.add(localf(v));
          aplicar(t.entero("duration", 20));
        }
        case ROTATE -> {
          asegurarPremio();
          Vector eje = DefAnimacion.vector(t.texto("axis", "0;1;0"), new Vector(0, 1, 0));
          // A zero-length axis cannot be normalized, so it falls back to Y.
          if (eje.lengthSquared() < 1e-6) {
            eje = new Vector(0, 1, 0);
          }
          eje.normalize();
          float rad = (float) Math.toRadians(t.decimal("degrees", 360));
          // Girar sobre el mismo eje suma; sobre uno nuevo arranca desde la base.
          boolean mismoEje = Math.abs(rotacion.x - eje.getX()) < 1e-3
              && Math.abs(rotacion.y - eje.getY()) < 1e-3
              && Math.abs(rotacion.z - eje.getZ()) < 1e-3;
          float base = mismoEje ? rotacion.angle : 0;
          rotacion = new AxisAngle4f(base + rad, (float) eje.getX(), (float) eje.getY(), (float) eje.getZ());
          aplicar(t.entero("duration", 20));
        }
        case SCALE -> {
          asegurarPremio();
          escala = (float) t.decimal("scale", 1.2);
          aplicar(t.entero("duration", 10));
        }
        case GLOW -> {
          asegurarPremio();
          String c = t.texto("color", "");
          // An empty color turns the glow off.
          if (c.isEmpty()) {
            premio.setGlowing(false);
          } else {
            premio.setGlowColorOverride(color(c));
            premio.setGlowing(true);
          }
        }
        case SHOW_NAME -> mostrarNombre(t.decimal("height", 0.6));
        case FIREWORK -> fuegos(t);
        // Only a visual effect, with no damage or fire.
        case LIGHTNING -> lugarPremio().getWorld().strikeLightningEffect(lugarPremio());
        case HIDE_IDLE -> {
          if (colocada != null) {
            motor.plugin().visuales().ocultarPara(jugador, colocada, true);
          }
        }
        case SHOW_IDLE -> {
          if (colocada != null) {
            motor.plugin().visuales().ocultarPara(jugador, colocada, false);
          }
        }
        case SHAKE -> {
          if (camara != null) {
            // Shakes until tickTotal plus duration, and only when a camera exists.
            camara.sacudir(t.decimal("intensity", 0.05), tickTotal + t.entero("duration", 10));
          }
        }
      }
    } catch (RuntimeException e) {
      // Un YAML mal hecho no puede matar el show: se avisa y se sigue.
      motor.plugin().getLogger().warning("Tarea " + t.tipo() + " de la animación " + def.id
          + " falló: " + e.getMessage());
    }
  }

  // === Premio ====================================================================

  private void actualizarGiro() {
    if (giroInicio < 0 || premio == null) {
      return;
    }
    // When the spin ends, the last randomly shown item stays until a REVEAL.
    if (tickTotal >= giroFin) {
      giroInicio = -1;
      return;
    }
    if (tickTotal >= proximoCambio) {
      // Muestra premios de la caja al azar; el intervalo entre cambios va de "from" a "to".
      List<Premio> todos = caja.elegibles(jugador);
      if (todos.isEmpty()) {
        todos = new ArrayList<>(caja.premios.values());
      }
      if (!todos.isEmpty()) {
        premio.setItemStack(todos.get(ThreadLocalRandom.current().nextInt(todos.size())).mostrar());
      }
      if (!sonidoGiro.isEmpty()) {
        jugador.playSound(lugarPremio(), sonidoGiro, 0.6f, tonoGiro);
      }
      // u is the elapsed fraction of the spin, so the gap between swaps grows linearly from "from"
      // to "to". Example: from 2, to 8, duration 40; at 20 ticks in, u=0.5 and the next swap comes
      // 5 ticks later.
      double u = (double) (tickTotal - giroInicio) / Math.max(1, giroFin - giroInicio);
      proximoCambio = tickTotal + (int) Math.round(giroDesde + (giroHasta - giroDesde) * u);
    }
  }

  private Location lugarPremio() {
    // traslacion is left out here because the display's transformation applies it.
    return origen.clone().add(local(def.desfasePremio));
  }

  private void asegurarPremio() {
    // Spawns again when absent or no longer valid; REVEAL_ALL, for instance, leaves premio null.
    if (premio != null && premio.isValid()) {
      return;
    }
    Location l = lugarPremio();
    l.setYaw(origen.getYaw());
    l.setPitch(0);
    Premio inicial = principal();
    // The spawn consumer configures the display before it enters the world, so it starts hidden
    // and is then shown only to this player.
    premio = l.getWorld().spawn(l, ItemDisplay.class, d -> {
      d.setVisibleByDefault(false);
      d.setPersistent(false);
      d.setItemStack(inicial != null ? inicial.mostrar() : new ItemStack(Material.CHEST));
      d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
      d.setBillboard(Display.Billboard.FIXED);
      d.setTransformation(transformacion());
    });
    motor.plugin().visuales().marcar(premio);
    jugador.showEntity(motor.plugin(), premio);
  }

  private Transformation transformacion() {
    // The vectors are copied, so later changes to traslacion and rotacion don't reach a
    // transformation already handed to the display. The display turns traslacion by its own yaw,
    // the origin's, so it is turned back here.
    return new Transformation(new Vector3f(traslacion).rotateY((float) Math.toRadians(origen.getYaw())),
        new AxisAngle4f(rotacion),
        new Vector3f(escala, escala, escala), new AxisAngle4f());
  }

  /**
   * Callers ensure premio exists first. Delay 0 starts the blend at once, and duration is clamped
   * to 0 or more, with the current traslacion, rotacion and escala applied together.
   */
  private void aplicar(int duracion) {
    premio.setInterpolationDelay(0);
    premio.setInterpolationDuration(Math.max(0, duracion));
    premio.setTransformation(transformacion());
  }

  private void mostrarNombre(double altura) {
    Premio p = principal();
    if (p == null) {
      return;
    }
    if (nombre != null) {
      nombre.remove();
    }
    // Placed above the moved prize. The CENTER billboard keeps the text facing the viewer, over a
    // fully transparent background.
    Location l = lugarPremio().add(new Vector(traslacion.x, traslacion.y, traslacion.z))
        .add(0, altura, 0);
    nombre = l.getWorld().spawn(l, TextDisplay.class, t -> {
      t.setVisibleByDefault(false);
      t.setPersistent(false);
      t.text(Texto.mm(p.rareza().color() + nombre(p)));
      t.setBillboard(Display.Billboard.CENTER);
      t.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
      t.setShadowed(true);
    });
    motor.plugin().visuales().marcar(nombre);
    jugador.showEntity(motor.plugin(), nombre);
  }

  /**
   * Sustituye el premio por todos los premios, repartidos en abanico alrededor de su lugar.
   */
  private void revelarTodos(double radio) {
    // Removed and nulled so a later prize task spawns a fresh display through asegurarPremio.
    if (premio != null) {
      premio.remove();
      premio = null;
    }
    int n = premios.size();
    for (int i = 0; i < n; i++) {
      // Angles spread evenly from -60 to +60 degrees; three prizes sit at -60, 0 and 60. The depth
      // is scaled by 0.4 to flatten the arc. With radius 1.2, the first prize sits about 1.04 to
      // the side and 0.24 ahead.
      double ang = n == 1 ? 0 : Math.toRadians(-60 + 120.0 * i / (n - 1));
      Vector off = new Vector(Math.sin(ang) * radio, 0, Math.cos(ang) * radio * 0.4);
      Location l = lugarPremio().add(local(off));
      l.setYaw(origen.getYaw());
      Premio p = premios.get(i);
      ItemDisplay d = l.getWorld().spawn(l, ItemDisplay.class, e -> {
        e.setVisibleByDefault(false);
        e.setPersistent(false);
        e.setItemStack(p.mostrar());
        e.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
        e.setTransformation(new Transformation(new Vector3f(), new AxisAngle4f(),
            new Vector3f(escala * 0.8f, escala * 0.8f, escala * 0.8f), new AxisAngle4f()));
      });
      motor.plugin().visuales().marcar(d);
      jugador.showEntity(motor.plugin(), d);
      extras.add(d);
    }
  }

  // === Efectos ===================================================================

  private void particula(Tarea t) {
    // An unknown particle name throws IllegalArgumentException, which ejecutar logs.
    Particle tipo = Particle.valueOf(
        t.texto("particle", "HAPPY_VILLAGER").toUpperCase(Locale.ROOT));
    Location l = lugarPremio().add(new Vector(traslacion.x, traslacion.y, traslacion.z))
        .add(local(DefAnimacion.vector(t.texto("offset", "0;0;0"), new Vector())));
    double esp = t.decimal("spread", 0.3);
    int n = t.entero("count", 10);
    double vel = t.decimal("speed", 0.02);
    Object datos = null;
    // Dust is the only data-bearing particle supported. Any other one throws, so the task is
    // logged and skipped.
    Class<?> tipoDatos = tipo.getDataType();
    if (tipoDatos == Particle.DustOptions.class) {
      datos = new Particle.DustOptions(color(t.texto("color", "#ffffff")),
          (float) t.decimal("size", 1));
    } else if (tipoDatos != Void.class) {
      throw new IllegalArgumentException("la partícula " + tipo + " necesita datos que no se admiten");
    }
    // Spawned through the player, so only this player sees the particles.
    jugador.spawnParticle(tipo, l, n, esp, esp, esp, vel, datos);
  }

  private void fuegos(Tarea t) {
    Location l = lugarPremio();
    FireworkEffect.Builder b = FireworkEffect.builder();
    // An optional list of hex colors. Without it, the default gold and white are used.
    Object cs = t.p().get("colors");
    if (cs instanceof List<?> lista && !lista.isEmpty()) {
      for (Object c : lista) {
        b.withColor(color(c.toString()));
      }
    } else {
      b.withColor(Color.fromRGB(0xffc857), Color.WHITE);
    }
    // An unknown shape falls back to BALL instead of failing the whole task.
    try {
      b.with(FireworkEffect.Type.valueOf(t.texto("shape", "BALL").toUpperCase(Locale.ROOT)));
    } catch (IllegalArgumentException e) {
      b.with(FireworkEffect.Type.BALL);
    }
    if (Boolean.parseBoolean(t.texto("flicker", "false"))) {
      b.withFlicker();
    }
    if (Boolean.parseBoolean(t.texto("trail", "false"))) {
      b.withTrail();
    }
    Firework f = l.getWorld().spawn(l, Firework.class, fw -> {
      FireworkMeta m = fw.getFireworkMeta();
      m.addEffect(b.build());
      m.setPower(0);
      fw.setFireworkMeta(m);
      motor.marcarFuego(fw);
    });
    // Se detona en el siguiente tick.
    Bukkit.getScheduler().runTask(motor.plugin(), f::detonate);
  }

  // === Espacio local (x a la derecha, y arriba, z al frente del origen) ==========

  private Vector local(Vector v) {
    // Minecraft yaw 0 faces +Z. For yaw 0, forward is (0,0,1) and right is (-1,0,0).
    double yaw = Math.toRadians(origen.getYaw());
    Vector delante = new Vector(-Math.sin(yaw), 0, Math.cos(yaw));
    Vector derecha = new Vector(-Math.cos(yaw), 0, -Math.sin(yaw));
    return derecha.multiply(v.getX()).add(new Vector(0, v.getY(), 0)).add(delante.multiply(v.getZ()));
  }

  private Vector3f localf(Vector v) {
    Vector w = local(v);
    return new Vector3f((float) w.getX(), (float) w.getY(), (float) w.getZ());
  }

  private static Color color(String hex) {
    // Accepts an optional '#' and parses base 16, masked to 24 bits, so "#ff8000" gives 0xff8000.
    // Malformed text throws NumberFormatException, which ejecutar catches.
    String h = hex.startsWith("#") ? hex.substring(1) : hex;
    return Color.fromRGB(Integer.parseInt(h, 16) & 0xffffff);
  }

  /** El nombre del premio tal como lo verá el jugador (con el MiniMessage que tenga el ítem). */
  public static String nombre(Premio p) {
    // A custom display name is serialized back to MiniMessage. Otherwise the material name is
    // prettified: DIAMOND_SWORD becomes "Diamond sword".
    ItemMeta m = p.mostrar().getItemMeta();
    if (m != null && m.hasDisplayName() && m.displayName() != null) {
      return MiniMessage.miniMessage().serialize(m.displayName());
    }
    String mat = p.mostrar().getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
    return Character.toUpperCase(mat.charAt(0)) + mat.substring(1);
  }
}
