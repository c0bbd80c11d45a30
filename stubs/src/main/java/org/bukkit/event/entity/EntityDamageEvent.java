// Stand-in for the Bukkit API: an entity is about to take damage; a cancelled event deals none.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityDamageEvent extends Event {
    private final Entity entity;
    private final double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity _entity, double _damage) {
        entity = _entity;
        damage = _damage;
    }

    public Entity getEntity() {
        return entity;
    }

    public double getDamage() {
        return damage;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean _cancelled) {
        cancelled = _cancelled;
    }
}
