// Stand-in for the Bukkit API: a farm animal.
package org.bukkit.entity;

public interface Animals extends LivingEntity {
}
