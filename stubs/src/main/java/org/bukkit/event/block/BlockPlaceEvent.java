// Stand-in for the Bukkit API: a player places a block.
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class BlockPlaceEvent extends Event {
    private final Player player;

    public BlockPlaceEvent(Player _player) {
        player = _player;
    }

    public Player getPlayer() {
        return player;
    }
}
