// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntitiesLoadEvent extends Event {
    private final List<Entity> entities;

    public EntitiesLoadEvent(List<Entity> entities) {
        this.entities = entities;
    }

    public List<Entity> getEntities() { return entities; }
}
