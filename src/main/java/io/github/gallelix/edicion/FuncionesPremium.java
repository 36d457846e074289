package io.github.gallelix.edicion;

import io.github.gallelix.GalleLix;
import io.github.gallelix.anim.Animando;
import io.github.gallelix.anim.DefAnimacion;
import io.github.gallelix.anim.Motor;
import io.github.gallelix.crate.Caja;
import io.github.gallelix.crate.Premio;

import java.util.List;

import org.bukkit.entity.Player;

/**
 * Puente hacia las funciones Premium. El núcleo Gratis invoca esta interfaz sin
 * saber si la implementación se carga.
 */
public interface FuncionesPremium {

    /** Crea una animación de ruleta. */
    Animando crearRuleta(Motor motor, Player jugador, Caja caja, DefAnimacion anim,
                         List<Premio> premios, Runnable alTerminar);

    /** Abre el editor visual de cajas. */
    void abrirEditor(GalleLix plugin, Player jugador, Caja caja);
}
