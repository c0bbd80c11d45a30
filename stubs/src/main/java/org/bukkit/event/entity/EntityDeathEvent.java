// Stand-in for the Bukkit API: a living entity dies.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

public class EntityDeathEvent extends Event {
    private final LivingEntity entity;

    public EntityDeathEvent(LivingEntity _entity) {
        entity = _entity;
    }

    public LivingEntity getEntity() {
        return entity;
    }
}
