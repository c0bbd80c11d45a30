// Stand-in for the Bukkit API: a player moves from one position to another.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerMoveEvent extends PlayerEvent {
    private final Location from, to;

    public PlayerMoveEvent(Player _player, Location _from, Location _to) {
        super(_player);
        from = _from;
        to = _to;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }
}
