package io.github.gallelix.anim;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** Una apertura en curso. Permite al {@link Motor} gestionarla sin conocer su tipo. */
public interface Animando {

    /**
     * The engine keys its session map by this player's UUID and removes entries with it, so it
     * must return the same player throughout.
     */
    Player jugador();

    /** Comienza la animación. */
    void iniciar();

    /** Un tick de la animación. @return {@code false} cuando ha terminado y debe retirarse. */
    boolean tick();

    /** Termina la animación y libera su infraestructura; {@code entregar} indica si se entrega el premio. */
    void terminar(boolean entregar);

    /** Si esta entidad es la cámara de la animación. */
    default boolean esCamara(Entity entidad) { return false; }

    /** Se llama cuando el menú de la animación deja de estar abierto (p. ej. el jugador lo cerró). */
    default void menuCerrado() {}
}
