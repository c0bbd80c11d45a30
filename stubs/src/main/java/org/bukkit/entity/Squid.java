// Stand-in for the Bukkit API: a squid.
package org.bukkit.entity;

public interface Squid extends LivingEntity {
}
