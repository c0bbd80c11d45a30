// Stand-in for the Bukkit API: a position in a world.
package org.bukkit;

public class Location {
    private final World world;
    private final double x, y, z;

    public Location(World _world, double _x, double _y, double _z) {
        world = _world;
        x = _x;
        y = _y;
        z = _z;
    }

    public World getWorld() {
        return world;
    }

    /** Straight-line distance to another position. */
    public double distance(Location _o) {
        // Ignores the worlds, unlike Bukkit, which throws for different worlds.
        return Math.sqrt((x - _o.x) * (x - _o.x) + (y - _o.y) * (y - _o.y) + (z - _o.z) * (z - _o.z));
    }
}
