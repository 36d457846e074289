// Stand-in for the PlayerPoints plug-in as GalleLix calls it by reflection, not part of GalleLix: whole points per
// player id, kept in memory (host.StandIn).
package org.black_ixx.playerpoints;

import host.StandIn;
import java.util.UUID;

public final class PlayerPoints extends StandIn {
    public static PlayerPoints getInstance() { return (PlayerPoints) StandIn.of("PlayerPoints"); }

    public PlayerPoints getAPI() { return this; }

    public int look(UUID player) { return (int) balance(player.toString()); }

    public boolean take(UUID player, int points) { return points >= 0 && add(player.toString(), -points); }

    public boolean give(UUID player, int points) { return points >= 0 && add(player.toString(), points); }
}
