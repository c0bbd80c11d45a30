// Stand-in for the Bukkit API: an entity is about to take damage from another one.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity _damager, Entity _damagee, double _damage) {
        super(_damagee, _damage);
        damager = _damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
